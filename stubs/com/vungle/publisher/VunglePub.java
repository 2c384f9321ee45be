// Stand-in for the Vungle SDK's VunglePub (a video ad network, not rebuilt): an ad is cached only when a test sets
// testFill. Init tells the event listener whether there is one; a played ad starts at once and is watched to its end
// when the main looper runs next, its call to action tapped only when a test sets testClick.
package com.vungle.publisher;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
	/** Whether an ad is cached. Only a test sets it. */
	public static boolean testFill;
	/** Whether the viewer taps the call to action of the next ad that plays. Only a test sets it. */
	public static boolean testClick;

	private static final VunglePub instance = new VunglePub();
	private EventListener eventListener;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Activity activity, String appId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (eventListener == null) {
					return;
				}
				if (testFill) {
					eventListener.onCachedAdAvailable();
				} else {
					eventListener.onAdUnavailable("no ad cached");
				}
			}
		});
	}

	public boolean isCachedAdAvailable() {
		return testFill;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	public void playAd() {
		if (!testFill || eventListener == null) {
			return;
		}
		final boolean clicked = testClick;
		testClick = false;
		eventListener.onAdStart();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				eventListener.onVideoView(true, 15000, 15000);
				eventListener.onAdEnd(clicked);
			}
		});
	}

	public void onPause() {
	}

	public void onResume() {
	}
}
