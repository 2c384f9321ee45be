package com.zaltator.managers;

import android.content.Context;

/**
 * Gets the device's push (GCM) registration id. This build has no push library, so no registration
 * can be had: every request is answered with a failure.
 */
public class GcmManager {

	private static final String TAG = "GcmManager";

	public interface IGcmRegisterationListener {
		void onGcmRegistered(String regId);

		void onGcmRegistrationFailed();
	}

	private static GcmManager sInstance;

	public static synchronized GcmManager getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new GcmManager();
		}

		return sInstance;
	}

	private GcmManager() {
	}

	public void getGcmRegistrationId(IGcmRegisterationListener listener) {
		Logger.w(TAG, "no push registration is available");
		listener.onGcmRegistrationFailed();
	}
}
