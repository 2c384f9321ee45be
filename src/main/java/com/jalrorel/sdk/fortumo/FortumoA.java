/*
 * Runs one payment as an Android activity. It reads a product and a verbose flag from its launch
 * intent, starts the payment on its first start, and finishes when the payment is canceled, fails,
 * succeeds or is redirected to another method. While a purchase runs it registers itself with
 * FortumoBase, and it clears that registration on destroy. A receiver event with a matching
 * product id and status 0 also finishes it, and close keeps finish to a single call.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

public class FortumoA extends PaymentActivity {

	private static final String TAG = "_fortumoA_";

	static final String EXTRA_PRODUCT 	= "prdct";
	static final String EXTRA_VERBOSE	= "vrbs";

	private FortumoBase.Product product = null;
	private boolean verbose = false;
	private boolean bStarted = false;
	private boolean bClosed = false;

	//---ACTIVITY-LIFECYCLE--------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onCreate(" + savedInstanceState + ")");
		}
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		product = intent.getParcelableExtra(EXTRA_PRODUCT);
		verbose = intent.getBooleanExtra(EXTRA_VERBOSE, false);
	}

	@Override
	protected void onDestroy() {
		if (verbose) {
			Log.v(TAG, "FortumoA.onDestroy()");
		}
		super.onDestroy();
		// Clears the registration made in startPurchase, so FortumoBase no longer holds this
		// destroyed activity.
		FortumoBase.setActivePurchaseActivity(null);
	}

	@Override
	protected void onStart() {
		if (verbose) {
			Log.v(TAG, "FortumoA.onStart()");
		}
		super.onStart();
		// onStart runs again each time the activity returns to the foreground, so bStarted makes
		// the payment request go out only on the first start.
		if (!bStarted) {
			bStarted = true;
			startPurchase();
		}
	}

	@Override
	protected void onPaymentCanceled(PaymentResponse response) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onPaymentCanceled(" + response + ")");
		}
		close();
	}

	@Override
	protected void onPaymentFailed(PaymentResponse response) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onPaymentFailed(" + response + ")");
		}
		close();
	}

	/**
	 * Unlike the other outcomes, a pending payment does not close the activity, which stays open
	 * until a later callback or receiver event arrives.
	 */
	@Override
	protected void onPaymentPending(PaymentResponse response) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onPaymentPending(" + response + ")");
		}
	}

	@Override
	protected void onPaymentSuccess(PaymentResponse response) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onPaymentSuccess(" + response + ")");
		}
		close();
	}

	@Override
	protected void onUseAlternativePaymentMethod(PaymentResponse response) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onUseAlternativePaymentMethod(" + response + ")");
		}
		close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	final void onReceiverEvent(String productId, int statusCode) {
		if (verbose) {
			Log.v(TAG, "FortumoA.onReceiverEvent(" + productId + ", " + statusCode + ")");
		}
		FortumoBase.Product product = this.product;
		// Only an event for this activity's own product with status code 0 closes it; null ids,
		// other ids and other codes are ignored.
		if (product!=null && productId!=null && productId.equals(product.id) && statusCode==0) {
			close();
		}
	}

	private final void startPurchase() {
		try {
			if (product == null) {
				// Thrown into the catch below, so a launch without a product closes the activity
				// instead of starting a payment.
				throw new RuntimeException("FortumoA null product");
			}
			FortumoBase.setActivePurchaseActivity(this);
			PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
			// The product id serves as both the service id and the product name.
			builder.setService(product.id, product.secret);
			builder.setProductName(product.id);
			if (product.title != null) {
				builder.setDisplayString(product.title);
			}
			// 0 for consumable products, 1 for non-consumable ones
			builder.setType(product.consumable ? 0 : 1);
			makePayment(builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			close();
		}
	}

	/**
	 * Payment callbacks and receiver events can both reach close, so synchronized and bClosed keep
	 * finish to one call.
	 */
	private final synchronized void close() {
		if (!bClosed) {
			bClosed = true;
			finish();
		}
	}

}
