// Stand-in for Google Play services' AdMob AdView: an empty view that keeps its settings and answers loads
// through AdRequest's test answer ("no fill" by default).
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdSize adSize;
	public String adUnitId;
	public AdListener adListener;
	public AdRequest request;
	public boolean paused;
	public boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * No size or unit id check; AdMob's AdView throws then.
	 */
	public void loadAd(AdRequest request) {
		this.request = request;
		AdRequest.answer(adListener);
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void destroy() {
		destroyed = true;
	}
}
