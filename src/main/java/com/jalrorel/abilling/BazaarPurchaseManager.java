/*
 * Bridges a singleton Bazaar in-app purchase SDK to an IPurchaseEventListener and reports events
 * with store code 7. start requires a billing key, reads a game id and a consumable map from
 * tagged additionalParams, and initializes BazaarIAP with the key, a public key built from
 * KEY_BYTES and this object as the state listener. It also registers a host-activity listener that
 * passes activity results to the SDK. addPurchase hands product ids to the SDK, whose callbacks
 * set enabled or become listener events. The enabled flag is set by start, overwritten by onInited
 * and cleared by stop. Callbacks use purchaseEventListener unchecked, so they need a prior
 * successful start.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BazaarPurchaseManager implements IPurchaseManager, BazaarIAP.StateListener {
	private static final boolean DEBUG = false;
	/**
	 * Converted to the public key string passed to BazaarIAP.init on every start.
	 */
	private static final byte KEY_BYTES[] = new byte[] {
			'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
		'D', 'E', 'R' };

	private IPurchaseEventListener purchaseEventListener = null;
	private boolean enabled = false;

	/**
	 * Hands every activity result of the host to the SDK, swallowing exceptions; registered in
	 * start, removed in stop.
	 */
	private final AbstractActivityEventListener activityEventListener =
		new AbstractActivityEventListener() {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			try {
				BazaarIAP.getInstance().onActivityResult(requestCode, resultCode, data);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//_________________________________________________________________________________

	@Override
	public void requestProductsInfo() {
		Log.v("BazaarPurchaseManager", "requestProductsInfo");
	}

	public void finishTransaction(Object id) {
	}

	//_________________________________________________________________________________
	//lifecycle

	public boolean start(final IPurchaseEventListener purchaseEventListener
		, final String key
		, final String additionalParams)
	{
		Log.v("_BZR_", "_BZR_ start");

		// The key check runs first, so an empty key fails even when the listener is valid.
		if (key == null || key.length() == 0) {
			Log.e(getClass().getName(), "_BZR_ Start failed. The billing key argument" +
					" is EMPTY but Bazaar requires it");
			return false;
		}

		if(purchaseEventListener == null) {
			Log.e(getClass().getName(), "_BZR_ Start failed. listener == null");
			return false;
		}

		if (additionalParams == null || additionalParams.length() == 0) {
			Log.e(getClass().getName(), "_BZR_ Possible error! need additionalParams!");
		}

		// init below is not inside a try, so an exception from it reaches the caller after enabled
		// and the listener are already set.
		enabled = true;

		this.purchaseEventListener = purchaseEventListener;

		String gameId = parseGameId(additionalParams);
		// Consumable flags come from the PRDCTS tag; the verification URL is not read for this
		// store.
		Hashtable< String, Boolean > consumables = parseConsumables(additionalParams);

		// Decoded with the platform default charset.
		String bazaarPublicKey = new String(KEY_BYTES);

		BazaarIAP.getInstance().init(consumables, HCApplication.getInstance(), key
			, this, bazaarPublicKey, false, gameId);
		HCApplication.addListener(activityEventListener);
		SystemClock.sleep(10);

		// True whenever the argument checks pass; onInited may later turn enabled off.
		return true;
	}

	/**
	 * The SDK is deinitialized before the activity listener is removed.
	 */
	public void stop() {
		BazaarIAP.getInstance().deinit();
		HCApplication.removeListener(activityEventListener);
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
		// False when not enabled, when the id is null or empty, when the SDK code is not success,
		// or when purchase throws; the outcome arrives later through callbacks.
		boolean result = false;

		if (enabled == false){
			Log.e("_BZR_ BazaarPurchaseManager", "_BZR_ addPurchase failed. not enabled!");
			return result;
		}

		if (goodsId != null && goodsId.length() > 0){
			try {
				BazaarIAP.PurchaseResponseCode code = BazaarIAP.getInstance().purchase(goodsId);
				if (code.isSuccess()){
					result = true;
				} else {
					Log.e(getClass().getName(), "_BZR_ aP error: " + code);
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
		// Overwrites the flag start set with the SDK's report.
		this.enabled = enabled;
	}

	@Override
	public void onPurchase(String sku) {
		// Same state codes as the Amazon manager: 1 purchase, 4 refund, 2 failure, 5 failed online
		// verification.
		purchaseEventListener.handlePurchaseEvent(7, sku, 1, 1, null, null);
	}

	@Override
	public void onRefund(String sku) {
		purchaseEventListener.handlePurchaseEvent(7, sku, 1, 4, null, null);
	}

	@Override
	public void onError(String sku, BazaarIAP.Error error) {
		// A null error is treated as a plain failure.
		int state = (error != null && error.isOnlineVerifyFailed())
			? 5 // online verification failed
			: 2; // failed
		purchaseEventListener.handlePurchaseEvent(7
			, sku
			, 1
			, state
			, null
			, null
			);
	}

	@Override
	public void onGotSkuDetails(BazaarIAP.ProductInfo[] details) {
		// Fields are separated by __FDLM2014__, with no separator after the description before
		// __RECDLM2014__. For example, sku "a", price "1", name "n" and description "d" give
		// "a__FDLM2014__1__FDLM2014__n__FDLM2014__d__RECDLM2014__".
		String res = "";

		if (details != null){
			for (int i = 0; i < details.length; ++i) {
				final BazaarIAP.ProductInfo sku = details[i];
				if (sku != null) {
					res += (sku.sku != null ? sku.sku : "");
					res += "__FDLM2014__";
					res += (sku.price != null ? sku.price : "");
					res += "__FDLM2014__";
					res += (sku.name != null ? sku.name : "");
					res += "__FDLM2014__";
					res += (sku.description != null ? sku.description : "");
					res += "__RECDLM2014__";
				}
			}
		}

		purchaseEventListener.handleSkuDetails(7, res);
	}

	//_________________________________________________________________________________
	//misc

	private final String getParamValue(String params, String paramName){
		// Returns the greedy capture between NAME--BEGIN and NAME--END, or null for empty input,
		// no match or a regex error.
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
	 * Entries are separated by ";" and written as sku=flag. "a=1;b=0;c;=1;x=y=z" gives {a=true,
	 * b=false}: entries without exactly one "=" or with an empty sku are skipped. Any flag other
	 * than "1" means false, and for a repeated sku the last entry wins.
	 */
	private final Hashtable< String, Boolean > parseConsumables(String additionalParams)
	{
		Hashtable< String, Boolean > res = new Hashtable< String, Boolean >();
		String skus = getParamValue(additionalParams, "PRDCTS");

		if (skus != null && skus.length() > 0){
			try {

				String [] items = skus.split(";");

				for (String item : items){
					String[] sku_type = item.split("=");

					if (sku_type != null
						&& sku_type.length == 2
						&& sku_type[0] != null
						&& sku_type[0].length() > 0
						){
						boolean consume = false;

						try{
							consume = "1".equals(sku_type[1]);
						}
						catch (Exception e) {
							//just catch
						}

						res.put(sku_type[0], consume);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
