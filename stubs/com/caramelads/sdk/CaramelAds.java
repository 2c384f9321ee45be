// Stand-in for the Caramel ads SDK's CaramelAds. There is no ad server here: initialize() reports sdkReady, and a
// cache answers adFailed ("no fill") unless a test's own call sets testFill; show() opens only a cached ad. Every
// event reaches the listener on the main thread, as the SDK's do. The user's close and click are played by a test
// through listener.
package com.caramelads.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class CaramelAds {
	/** Whether the next caches get an ad. Only a test sets it. */
	public static boolean testFill = false;

	public static CaramelAdListener listener;
	private static boolean loaded;

	public static void initialize(Activity activity) {
		post(new Runnable() {
			public void run() {
				listener.sdkReady();
			}
		});
	}

	public static void setAdListener(CaramelAdListener adListener) {
		listener = adListener;
	}

	public static void cache(Activity activity) {
		final boolean fill = testFill;
		post(new Runnable() {
			public void run() {
				loaded = fill;
				if (fill) {
					listener.adLoaded();
				} else {
					listener.adFailed();
				}
			}
		});
	}

	public static void show() {
		if (loaded) {
			loaded = false;
			post(new Runnable() {
				public void run() {
					listener.adOpened();
				}
			});
		}
	}

	private static void post(Runnable event) {
		new Handler(Looper.getMainLooper()).post(event);
	}
}
