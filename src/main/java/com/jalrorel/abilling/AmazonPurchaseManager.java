/*
 * Bridges a singleton Amazon in-app purchase SDK to an IPurchaseEventListener. start reads a
 * tagged additionalParams string into a game id, a verification URL and a product list. It then
 * initializes AmazonIAP with this object as the state listener and registers a host-activity
 * listener that forwards resume and pause. addPurchase hands a product id to the SDK, and the
 * SDK's callbacks come back as numeric events with store code 3. The enabled flag is set by start,
 * overwritten by onInited, and cleared by stop or by a failed init. Callbacks use
 * purchaseEventListener without a null check, so start must succeed before they fire.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.amazon.AmazonIAP;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPurchaseManager implements IPurchaseManager, AmazonIAP.StateListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "AmIap_pm_";

	private IPurchaseEventListener purchaseEventListener = null;
	private boolean enabled = false;

	/**
	 * Registered in start and removed in stop. It passes resume and pause to the SDK and prints
	 * any exception so the host lifecycle never sees one.
	 */
	private final AbstractActivityEventListener activityEventListener =
		new AbstractActivityEventListener() {

		@Override
		public void onResume() {
			try {
				AmazonIAP.getInstance().onResume();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPause() {
			try {
				AmazonIAP.getInstance().onPause();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//_________________________________________________________________________________

	@Override
	public void requestProductsInfo() {
		// Only logs; product details reach the listener through onGotSkuDetails.
		Log.v("AmazonPurchaseManager", "requestProductsInfo");
	}

	/**
	 * Does nothing; no completion is sent to the store for a transaction.
	 */
	public void finishTransaction(Object id) {
	}

	//_________________________________________________________________________________
	//lifecycle

	public boolean start(final IPurchaseEventListener purchaseEventListener
		, final String key
		, final String additionalParams)
	{
		// A null listener is rejected before any field changes, so enabled keeps its previous
		// value.
		if(purchaseEventListener == null) {
			Log.e(TAG, TAG + "Start failed. listener == null");
			return false;
		}

		// Missing params only log. Parsing then yields a null game id and URL and an empty product
		// list.
		if (additionalParams == null || additionalParams.length() == 0) {
			Log.e(TAG, TAG + "Possible error! need additionalParams!");
		}

		// Set before init so a successful start returns true. The catch below resets it, and
		// onInited may overwrite it later.
		enabled = true;

		this.purchaseEventListener = purchaseEventListener;

		String gameId = parseGameId(additionalParams);
		String verifyUrl = parseVerifyUrl(additionalParams);
		// For example, "PRDCTS--BEGINa,bPRDCTS--END" gives the list [a, b]; the key argument is
		// not used by this manager.
		Vector< String > consumables = parseSKUs(additionalParams);

		try {
			AmazonIAP.getInstance().init(consumables, HCApplication.getInstance(), this, false, gameId, verifyUrl);
			HCApplication.addListener(activityEventListener);
			SystemClock.sleep(10);
		} catch (Throwable e) {
			enabled = false;
			Log.e(TAG, TAG + "init error! => disable");
			e.printStackTrace();
		}

		// False only when init or listener registration threw.
		return enabled;
	}

	public void stop() {
		HCApplication.removeListener(activityEventListener);
		AmazonIAP.getInstance().deinit();
		enabled = false;
	}

	@Override
	public boolean isStarted() {
		return enabled;
	}

	//_________________________________________________________________________________

	public boolean addPurchase(
			final String goodsId,
			final int optionFlags,
			final Hashtable<String, String> merchantCustomData
			)
	{
		// Returns false when not enabled, when the id is null or empty, when the SDK code is not
		// success, or when purchase throws. True only means the request was accepted; the outcome
		// arrives through onPurchase or onError.
		boolean result = false;

		if (enabled == false){
			Log.e(TAG, TAG + "addPurchase failed. not enabled!");
			return result;
		}

		if (goodsId != null && goodsId.length() > 0){
			try {
				AmazonIAP.PurchaseResponseCode code = AmazonIAP.getInstance().purchase(goodsId);
				if (code.isSuccess()){
					result = true;
				} else {
					Log.e(TAG, TAG + "GPPM error: " + code);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void onInited(boolean enabled) {
		// The SDK's report of whether billing is usable replaces the value start set.
		this.enabled = enabled;
	}

	@Override
	public void onPurchase(String sku) {
		// State codes passed to the listener are 1 for a purchase, 4 for a refund, 2 for a failure
		// and 5 for a failed online verification.
		purchaseEventListener.handlePurchaseEvent(3, sku, 1, 1, null, null);
	}

	@Override
	public void onRefund(String sku) {
		purchaseEventListener.handlePurchaseEvent(3, sku, 1, 4, null, null);
	}

	@Override
	public void onError(String sku, AmazonIAP.Error error) {
		// A null error counts as a plain failure (2); only an online verification failure maps to
		// 5.
		int state = (error != null && error.isOnlineVerifyFailed())
			? 5 // online verification failed
			: 2; // failed
		purchaseEventListener.handlePurchaseEvent(3
			, sku
			, 1
			, state
			, null
			, null
			);
	}

	@Override
	public void onGotSkuDetails(AmazonIAP.ProductInfo[] details) {
		// Each non-null product adds sku, price, name and description, each followed by
		// __FDLM2014__, and then __RECDLM2014__; null fields become empty. For example, sku "a",
		// price "1", name null and description "d" give
		// "a__FDLM2014__1__FDLM2014____FDLM2014__d__FDLM2014____RECDLM2014__". A null array sends
		// "".
		String res = "";

		if (details != null){
			for (int i = 0; i < details.length; ++i) {
				final AmazonIAP.ProductInfo sku = details[i];
				if (sku != null) {
					res += (sku.sku != null ? sku.sku : "");
					res += "__FDLM2014__";
					res += (sku.price != null ? sku.price : "");
					res += "__FDLM2014__";
					res += (sku.name != null ? sku.name : "");
					res += "__FDLM2014__";
					res += (sku.description != null ? sku.description : "");
					res += "__FDLM2014__";

					res += "__RECDLM2014__";
				}
			}
		}

		purchaseEventListener.handleSkuDetails(3, res);
	}

	//_________________________________________________________________________________
	//misc

	private final String getParamValue(String params, String paramName){
		// Matches NAME--BEGIN(.*)NAME--END and returns the captured text, so
		// "GID--BEGIN42GID--END" gives "42". The greedy group runs to the last END marker on the
		// line. Null comes back for null or empty input, no match, or a regex error; the name goes
		// into the pattern unescaped.
		String payload = null;

		if (params != null && params.length() > 0
				&& paramName != null && paramName.length() > 0) {
			try {

				Pattern p = Pattern.compile(paramName + "--BEGIN(.*)" + paramName + "--END");
				Matcher m = p.matcher(params);

				if (m.find()) {
					payload = m.group(1);
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return payload;
	}

	private final String parseGameId(String additionalParams) {
		return getParamValue(additionalParams, "GID");
	}

	private final String parseVerifyUrl(String additionalParams) {
		return getParamValue(additionalParams, "VRFYURL");
	}

	private final String parseOVErrorText(String additionalParams) {
		return getParamValue(additionalParams, "ONLN_VRF_ER");
	}

	/**
	 * Splits on commas without trimming. "a,,b" gives [a, "", b], while trailing empty entries are
	 * dropped by String.split.
	 */
	private final Vector< String > parseSKUs(String additionalParams)
	{
		Vector< String > res = new Vector< String >();
		String skus = getParamValue(additionalParams, "PRDCTS");

		if (skus != null && skus.length() > 0){
			try {
				String [] items = skus.split(",");
				for (String item : items){
					res.addElement(item);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
