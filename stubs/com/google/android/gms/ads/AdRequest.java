// Stand-in for Google Play services' AdMob AdRequest. There is no ad server here: a load answers with
// testAnswer, which is "no fill" unless a test's own call sets it to TEST_FILL or to another error code.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	/** The answer to the next loads: an error code, or TEST_FILL for an ad. Only a test sets it. */
	public static int testAnswer = ERROR_CODE_NO_FILL;
	public static final int TEST_FILL = -1;

	public final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	/** Answers a load on the main thread, as the ads SDK does; returns whether it filled. */
	static boolean answer(final AdListener listener) {
		final int answer = testAnswer;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener == null) {
					return;
				}
				if (answer == TEST_FILL) {
					listener.onAdLoaded();
				} else {
					listener.onAdFailedToLoad(answer);
				}
			}
		});
		return answer == TEST_FILL;
	}

	public static final class Builder {
		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
