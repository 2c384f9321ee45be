// Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener: told whether a zone has an ad.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
