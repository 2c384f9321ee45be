// Stand-in for the AdColony SDK's AdColonyAdListener: the events of one attempt to play an ad.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
	void onAdColonyAdAttemptFinished(AdColonyAd ad);

	void onAdColonyAdStarted(AdColonyAd ad);
}
