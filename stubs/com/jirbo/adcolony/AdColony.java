// Stand-in for the AdColony SDK's AdColony (a video ad network, not rebuilt): it keeps the configured zones and tells
// the availability listeners whether they have an ad, which they have only when a test sets testFill. A test's testEnd
// says how the viewer ends the next ad that plays.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
	/** Whether the configured zones have an ad. Only a test sets it. */
	public static boolean testFill;
	/** How the viewer ends the next ad that plays: "skipped" or "canceled"; null, it is watched to its end. Only a test sets it. */
	public static String testEnd;

	private static final Set<String> zones = new HashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		for (final String zoneId : zoneIds) {
			zones.add(zoneId);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					for (AdColonyAdAvailabilityListener listener : availabilityListeners) {
						listener.onAdColonyAdAvailabilityChange(testFill, zoneId);
					}
				}
			});
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		availabilityListeners.add(listener);
	}

	/** No zone here rewards its viewers, so this listener is never called. */
	public static void addV4VCListener(AdColonyV4VCListener listener) {
	}

	public static boolean isZoneV4VC(String zoneId) {
		return false;
	}

	public static String statusForZone(String zoneId) {
		if (!zones.contains(zoneId)) {
			return "unknown";
		}
		return testFill ? "active" : "off";
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
