// Stand-in for SFR's in-app payment SDK (fr.pixtel.pxinapp), as com.jalrorel.sdk.sfrjeux.SFRJeuxIAP calls it. There is
// no SFR operator here: the catalogue is what a test puts in testProducts, and a payment fails (-3) unless a test's own
// call has put the product id in testPaid (one entry pays one payment). The answer reaches the payment callback on the
// main thread. A paid payment stays paid (checkPayment) until it is cleared; clearing fails (-3) for the ids that a test
// puts in testUnclearable. It has no texts of its own: getUIText and getUIPaymentErrorText answer null. state tells
// what the app last did with it, so that a test can read it. checked holds the product ids that checkPayment was asked
// about since the last create; only a test reads it, to wait until the app's startup status query has asked about each.
package fr.pixtel.pxinapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PXInapp {
	private static final int PAYMENT_NOT_CREATED = -2;
	private static final int PAYMENT_ERROR = -3;
	private static final int PAYMENT_OFFER_NOT_AVAILABLE = -6;

	public interface PaymentCallback {
		void onPayment(PXInappProduct product, int status);
	}

	/** The operator's catalogue by product id. Only a test fills it. */
	public static final Map<Integer, PXInappProduct> testProducts = Collections.synchronizedMap(new HashMap<Integer, PXInappProduct>());
	/** Product ids whose next payment is paid. Only a test adds one. */
	public static final Set<Integer> testPaid = Collections.synchronizedSet(new HashSet<Integer>());
	/** Product ids whose paid payment cannot be cleared. Only a test adds one. */
	public static final Set<Integer> testUnclearable = Collections.synchronizedSet(new HashSet<Integer>());
	/** "created", "created in test mode", "paused", "resumed" or "destroyed"; null before create. */
	public static volatile String state = null;
	/** The operator's record of the paid payments that are not cleared yet. */
	public static final Set<Integer> paid = Collections.synchronizedSet(new HashSet<Integer>());
	/** The product ids that checkPayment was asked about since the last create. */
	public static final Set<Integer> checked = Collections.synchronizedSet(new HashSet<Integer>());

	private static volatile PaymentCallback callback = null;

	public static void create(Activity activity, String key, int flags, boolean test) {
		callback = null;
		checked.clear();
		state = test ? "created in test mode" : "created";
	}

	public static int setPaymentCallback(PaymentCallback paymentCallback) {
		if (state == null || "destroyed".equals(state)) {
			return PAYMENT_NOT_CREATED;
		}
		callback = paymentCallback;
		return 1;
	}

	public static int initiatePayment(final int productId) {
		final PXInappProduct product = testProducts.get(productId);
		final PaymentCallback to = callback;
		if (to == null) {
			return PAYMENT_NOT_CREATED;
		} else if (product == null) {
			return PAYMENT_OFFER_NOT_AVAILABLE;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				int status = PAYMENT_ERROR;
				if (testPaid.remove(productId)) {
					paid.add(productId);
					status = 0;
				}
				to.onPayment(product, status);
			}
		});
		return 0;
	}

	public static int checkPayment(int productId) {
		checked.add(productId);
		return paid.contains(productId) ? 0 : PAYMENT_NOT_CREATED;
	}

	public static int clearPayment(int productId) {
		if (testUnclearable.contains(productId)) {
			return PAYMENT_ERROR;
		}
		return paid.remove(productId) ? 0 : PAYMENT_NOT_CREATED;
	}

	public static PXInappProduct getInappProduct(int productId) {
		return testProducts.get(productId);
	}

	public static String getUIText(int textId) {
		return null;
	}

	public static String getUIPaymentErrorText(int status) {
		return null;
	}

	public static void pause() {
		state = "paused";
	}

	public static void resume() {
		state = "resumed";
	}

	public static void destroy() {
		state = "destroyed";
		callback = null;
	}
}
