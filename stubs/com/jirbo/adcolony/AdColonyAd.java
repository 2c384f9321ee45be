// Stand-in for the AdColony SDK's AdColonyAd: one attempt to play a zone's ad. Shown when the zone has an ad: it
// starts at once and ends when the main looper runs next, as AdColony.testEnd says (by default watched to its end).
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyAd {
	final String zoneId;
	AdColonyAdListener listener;
	private boolean shown;
	private String end;

	AdColonyAd(String zoneId) {
		this.zoneId = zoneId;
	}

	public boolean isReady() {
		return "active".equals(AdColony.statusForZone(zoneId));
	}

	public void show() {
		shown = isReady();
		if (shown) {
			end = AdColony.testEnd;
			AdColony.testEnd = null;
		}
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
		return shown && end == null;
	}

	public boolean noFill() {
		return !shown;
	}

	public boolean notShown() {
		return false;
	}

	public boolean canceled() {
		return "canceled".equals(end);
	}

	public boolean skipped() {
		return "skipped".equals(end);
	}
}
