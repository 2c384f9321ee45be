// Stand-in for the in-app billing service of an app store (Google Play's, Cafe Bazaar's), in this process, over
// IInAppBillingService. A test makes one and registers it for the store's bind intent with Robolectric's
// ShadowApplication. It sells the products that a test adds, and answers unpaid: its purchase screen closes as
// cancelled, unless a test's own call has set the SKU as paid (setPaid, one purchase each). The screen is not rebuilt:
// the intent it would start holds the result it would give back, and the host (a test) hands that to the activity.
// Paid purchases stay owned until consumed and are signed with the store's own key; getPublicKey gives its public
// half, as a store's console gives it to the developer.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_UNAVAILABLE = 4;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	private final KeyPair keys;
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	private final Map<String, String> owned = new LinkedHashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final List<String> paid = new ArrayList<String>();
	private int orders = 0;
	private int screens = 0;

	public InAppBillingService(Context context) throws GeneralSecurityException {
		this.context = context;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
	}

	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	public synchronized void addProduct(String sku, String price, long priceMicros, String currency, String title, String description) {
		products.put(sku, json("productId", sku, "type", "inapp", "price", price, "price_amount_micros", priceMicros,
				"price_currency_code", currency, "title", title, "description", description));
	}

	/** The next purchase of sku is paid. Only a test calls it. */
	public synchronized void setPaid(String sku) {
		paid.add(sku);
	}

	/** The user owns sku, paid earlier with this developer payload. Only a test calls it. */
	public synchronized void grant(String sku, String developerPayload) {
		own(sku, developerPayload);
	}

	/** The store takes sku back (a refund). */
	public synchronized void refund(String sku) {
		owned.remove(sku);
	}

	private String own(String sku, String developerPayload) {
		String token = "token." + ++orders;
		String purchase = json("orderId", "order." + orders, "packageName", context.getPackageName(), "productId", sku,
				"purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
				"purchaseToken", token);
		owned.put(sku, purchase);
		tokens.put(token, sku);
		return purchase;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 3 == apiVersion && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku)) {
			return answer(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return answer(ITEM_ALREADY_OWNED);
		}
		Intent screenResult = new Intent();
		if (paid.remove(sku)) {
			String purchase = own(sku, developerPayload);
			screenResult.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase)
					.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
		} else {
			screenResult.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++screens, screenResult, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(owned.values());
		ArrayList<String> signatures = new ArrayList<String>();
		for (String purchase : data) {
			signatures.add(sign(purchase));
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String sku = tokens.remove(purchaseToken);
		return null != sku && null != owned.remove(sku) ? OK : ITEM_NOT_OWNED;
	}

	private static Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}

	private static String json(Object... namesAndValues) {
		JSONObject object = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2) {
				object.put((String) namesAndValues[i], namesAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return object.toString();
	}

	private String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
