// Stand-in for Unity Ads 1.x's UnityAds (a video ad network, not rebuilt): its campaigns hold an ad only when a test
// sets testFill. Init tells the listener the fetch's result; a shown ad starts at once and is watched to its end
// when the main looper runs next, or skipped when a test sets testSkip.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class UnityAds {
	/** Whether the fetched campaigns hold an ad. Only a test sets it. */
	public static boolean testFill;
	/** Whether the viewer skips the next video that plays. Only a test sets it. */
	public static boolean testSkip;

	private static IUnityAdsListener listener;
	private static String zoneId;

	public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
		setListener(listener);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (testFill) {
					UnityAds.listener.onFetchCompleted();
				} else {
					UnityAds.listener.onFetchFailed();
				}
			}
		});
	}

	public static void setListener(IUnityAdsListener listener) {
		UnityAds.listener = listener;
	}

	public static boolean canShow() {
		return testFill;
	}

	public static boolean canShowAds() {
		return testFill;
	}

	public static void setZone(String zoneId) {
		UnityAds.zoneId = zoneId;
	}

	public static boolean show(HashMap<String, Object> options) {
		if (!testFill) {
			return false;
		}
		final boolean skipped = testSkip;
		testSkip = false;
		listener.onShow();
		listener.onVideoStarted();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onVideoCompleted(zoneId, skipped);
				listener.onHide();
			}
		});
		return true;
	}

	public static void changeActivity(Activity activity) {
	}
}
