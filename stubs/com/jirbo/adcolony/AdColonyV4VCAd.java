// Stand-in for the AdColony SDK's AdColonyV4VCAd: a rewarded ad of a zone, played as AdColonyAd says.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		this.listener = listener;
		return this;
	}
}
