// Stand-in for the AdColony SDK's AdColonyAd: one attempt to play a zone's ad. Shown when the zone has an ad: it
// starts at once and is watched to its end when the main looper runs next.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyAd {
	final String zoneId;
	AdColonyAdListener listener;
	private boolean shown;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public boolean isReady() {
		return "active".equals(AdColony.statusForZone(zoneId));
	}

	public void show() {
		shown = isReady();
		if (listener == null) {
			return;
		}
		if (shown) {
			listener.onAdColonyAdStarted(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdColonyAdAttemptFinished(AdColonyAd.this);
			}
		});
	}

	public boolean shown() {
		return shown;
	}

	public boolean noFill() {
		return !shown;
	}

	public boolean notShown() {
		return false;
	}

	public boolean canceled() {
		return false;
	}

	public boolean skipped() {
		return false;
	}
}
