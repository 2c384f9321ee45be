/*
 * A single shared object that wraps SamsungIapHelper to run one payment at a time and reports the
 * outcomes to a StateListener. init must run first; it stores the item group id and listener,
 * builds the helper and reports success at once. purchase marks the item as active and starts a
 * payment. The inner payment listener clears the mark and forwards success or an Error. deinit
 * drops the helper, so later purchases return NOT_INITED until init runs again.
 */
package com.jalrorel.sdk.samsung;

import android.app.Activity;
import android.util.Log;

import com.sec.android.iap.lib.SamsungIapHelper;

public final class SamsungIAP {
	private static final String TAG = "SaIap_";

	/**
	 * One listener instance is reused for every payment and reaches this object's fields through
	 * the outer instance.
	 */
	private final MyPaymentListener paymentListener = new MyPaymentListener();
	private SamsungIapHelper helper = null;
	private StateListener stateListener = null;
	private String itemGroupId = null;
	/**
	 * Non-null while a payment is running; purchase refuses new payments with IN_PROGRESS until
	 * onPayment clears it.
	 */
	private String activeItemId = null;

	private static volatile SamsungIAP inst = null;

	private SamsungIAP(){}

	public static synchronized SamsungIAP getInstance(){
		if( inst == null ){
			inst = new SamsungIAP();
		}
		return inst;
	}

	/**
	 * @param appId the Samsung Apps item group id of the game
	 * @param mode 0 production, 1 debug success, -1 debug failure
	 */
	public synchronized void init(String appId, Activity activity, StateListener stateListener, int mode){
		Log.d( TAG, "SaIap_.i mode=" + mode );
		// A second init without deinit is rejected, so the helper and listener are never replaced
		// while in use.
		if( helper != null ){
			throw new IllegalStateException("SaIap_ inited");
		}
		if( appId == null || activity == null || stateListener == null ){
			throw new NullPointerException("SaIap_ null argument");
		}

		this.itemGroupId = appId;
		this.stateListener = stateListener;
		this.activeItemId = null;
		this.helper = new SamsungIapHelper( activity, mode );

		// Called synchronously on the caller's thread, while the lock on this object is held.
		stateListener.onInited( true );
	}

	public synchronized void deinit(){
		Log.d( TAG, "SaIap_.d" );
		helper = null;
	}

	public enum PurchaseResponseCode{
		OK
		, PRODUCT_NOT_SUPPORTED
		, NOT_INITED
		, GENERAL_ERROR
		, IN_PROGRESS ;

		public final boolean isSuccess(){
			return this == OK;
		}
	};

	/**
	 * Checks run in order, not initialised first, then an empty id, then a running payment, so the
	 * first failing condition decides the code.
	 */
	public synchronized PurchaseResponseCode purchase( String itemId ){
		PurchaseResponseCode r = PurchaseResponseCode.GENERAL_ERROR;
		if( helper == null ){
			r = PurchaseResponseCode.NOT_INITED;
		}else if( itemId == null || itemId.length() == 0 ){
			r = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		}else if( activeItemId != null ){
			r = PurchaseResponseCode.IN_PROGRESS;
		}else{
			// Set before startPayment so that a second purchase arriving before onPayment sees the
			// payment as running.
			activeItemId = itemId;
			helper.startPayment( itemGroupId, itemId, paymentListener );
			r = PurchaseResponseCode.OK;
		}
		Log.d( TAG, "SaIap_.p r=" + r );
		return r;
	}

	public static interface StateListener{
		public void onInited( boolean success );
		public void onPurchase( String itemId );
		public void onRefund( String itemId );
		public void onError( String itemId, Error error );
	}

	public static final class Error {
		private final int code;
		private final String message;

		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public String toString(){
			return "Error {code=" + code + ", message='" + message + "'}";
		}
	}

	private final class MyPaymentListener implements SamsungIapHelper.OnPaymentListener{
		@Override
		public void onPayment(int errorCode, String errorString, String itemId) {
			// Only the field reset needs the lock; the listener calls below run outside it, so
			// they may start a new purchase.
			synchronized( SamsungIAP.this ){
				activeItemId = null;
			}
			if( errorCode == SamsungIapHelper.IAP_ERROR_NONE ){
				stateListener.onPurchase( itemId );
			}else{
				Error error = new Error( errorCode, errorString );
				Log.e( TAG, "SaIap_ payment " + error );
				stateListener.onError( itemId, error );
			}
		}
	}
}
