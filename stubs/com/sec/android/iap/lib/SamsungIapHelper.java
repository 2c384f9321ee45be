// Stand-in for the Samsung IAP library (Samsung Apps in-app purchase), as com.jalrorel.sdk.samsung.SamsungIAP calls it.
// There is no Samsung Apps store here: each payment is answered on the main thread and fails, unless a test's own call
// has put the item id in testPaidItems (one entry pays one payment). The mode changes nothing here.
package com.sec.android.iap.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SamsungIapHelper {
	public static final int IAP_ERROR_NONE = 0;
	public static final int IAP_ERROR_PAYMENT_FAILED = 1;

	/** Item ids whose next payment is paid. Only a test adds one. */
	public static final List<String> testPaidItems = Collections.synchronizedList(new ArrayList<String>());

	public interface OnPaymentListener {
		void onPayment(int errorCode, String errorString, String itemId);
	}

	public SamsungIapHelper(Context context, int mode) {
	}

	public void startPayment(String itemGroupId, final String itemId, final OnPaymentListener listener) {
		final boolean paid = testPaidItems.remove(itemId);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onPayment(IAP_ERROR_NONE, null, itemId);
				} else {
					listener.onPayment(IAP_ERROR_PAYMENT_FAILED, "Payment failed", itemId);
				}
			}
		});
	}
}
