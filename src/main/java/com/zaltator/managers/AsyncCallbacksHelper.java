package com.zaltator.managers;

import android.content.Context;
import android.os.Bundle;

import com.zaltator.api.ZaltatorListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the page's requests to the host's answers: a request (developer payload, grant of credits or of a SKU)
 * is kept under its callback id and handed to the listener, and the answer that the host gives for that id
 * (ZaltatorSDK.setDeveloperPayload / grantResult) goes back to the request's callback.
 */
public class AsyncCallbacksHelper {

	private static final String TAG = "AsyncCallbacksHelper";

	public interface Callback {
		/**
		 * @param extras the answer, under "com.zaltator.extras.INTERNAL_PARAM1"
		 */
		void onResult(Bundle extras);
	}

	private static AsyncCallbacksHelper sInstance;

	public static synchronized AsyncCallbacksHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AsyncCallbacksHelper();
		}

		return sInstance;
	}

	private final Map<String, Callback> mPendingCalls = new HashMap<String, Callback>();

	private AsyncCallbacksHelper() {
	}

	public void requestDeveloperPayload(String callbackId, Callback callback) {
		ZaltatorListener listener = keep(callbackId, callback);
		if (listener != null) {
			listener.generateDeveloperPayload(callbackId);
		}
	}

	public void requestGrantCredits(String callbackId, String type, String count, Callback callback) {
		ZaltatorListener listener = keep(callbackId, callback);
		if (listener != null) {
			listener.grantCredits(callbackId, type, count);
		}
	}

	public void requestGrantSku(String callbackId, String sku, String count, Callback callback) {
		ZaltatorListener listener = keep(callbackId, callback);
		if (listener != null) {
			listener.grantSku(callbackId, sku, count);
		}
	}

	public void incomingCall(Context ctx, String callbackId, Bundle extras) {
		Callback callback;
		synchronized (mPendingCalls) {
			callback = mPendingCalls.remove(callbackId);
		}

		if (callback == null) {
			Logger.w(TAG, "no pending call for callbackId: " + callbackId);
		} else {
			callback.onResult(extras);
		}
	}

	private ZaltatorListener keep(String callbackId, Callback callback) {
		synchronized (mPendingCalls) {
			mPendingCalls.put(callbackId, callback);
		}

		return ZaltatorManager.getInstance().getListener();
	}
}
