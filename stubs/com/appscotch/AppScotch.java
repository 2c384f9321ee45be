// Stand-in for the AppScotch SDK's AppScotch (a video ad network, not rebuilt): an ad is available only when a test
// sets testFill. Init tells the event listener whether there is one; a played ad starts at once and is watched to
// its end when the main looper runs next.
package com.appscotch;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AppScotch {
	/** Whether an ad is available. Only a test sets it. */
	public static boolean testFill;

	private static AppScotchEventListener eventListener;

	public static void setEventListener(AppScotchEventListener eventListener) {
		AppScotch.eventListener = eventListener;
	}

	public static boolean isAdAvailable() {
		return testFill;
	}

	public static void init(Activity activity, String appId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (testFill) {
					eventListener.onAdAvailable();
				} else {
					eventListener.onAdUnavailable();
				}
			}
		});
	}

	public static void playAd(Activity activity) {
		if (!testFill) {
			return;
		}
		eventListener.onAdStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				eventListener.onView(true);
				eventListener.onAdEnd();
			}
		});
	}

	public static void pause() {
	}

	public static void resume(Activity activity) {
	}
}
