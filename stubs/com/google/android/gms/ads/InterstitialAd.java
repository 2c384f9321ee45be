// Stand-in for Google Play services' AdMob InterstitialAd: loads answer through AdRequest's test answer ("no fill"
// by default); showing a loaded ad reports it opened. The user's close is played by a test through adListener.
// Like its callers here, it is used on the main thread: isLoaded called from another thread throws.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Looper;

public class InterstitialAd {
	/** The last one created, for a test to reach. */
	public static InterstitialAd last;

	public String adUnitId;
	public AdListener adListener;
	public AdRequest request;
	private boolean loaded;

	public InterstitialAd(Context context) {
		last = this;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		this.request = request;
		// Loaded at once here; AdMob's waits until onAdLoaded.
		loaded = AdRequest.answer(adListener);
	}

	public boolean isLoaded() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("isLoaded must be called on the main UI thread.");
		}
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			if (adListener != null) {
				adListener.onAdOpened();
			}
		}
	}
}
