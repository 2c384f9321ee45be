// Stand-in for the Nokia store's in-app billing service (package com.nokia.payment.iapenabler), which
// com.jalrorel.sdk.nokia.NokiaIAP binds and calls through INokiaIAPService; a test registers it with Robolectric's
// ShadowApplication for NokiaIAP's bind intent. There is no Nokia store here, and it answers unpaid: a purchase fails
// (RESPONSE_CODE 6, with the product id asked for in INAPP_PURCHASE_DATA but no token) unless a test's own call has put
// the product id in testPaid (one entry pays one purchase). It shows no store screen either: the buy intent, each with
// its own request code, holds the answer that the screen gives back with RESULT_OK, and a test, in the screen's place,
// hands that intent back as the activity result. What the user owns stays in owned until consumed.
package com.nokia.payment.iapenabler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorel.sdk.nokia.INokiaIAPService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class InAppBillingService extends INokiaIAPService.Stub {
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int ITEM_NOT_OWNED = 8;

	/** Product ids whose next purchase is paid. Only a test adds one. */
	public final List<String> testPaid = Collections.synchronizedList(new ArrayList<String>());
	/** What the user owns: product id to purchase token. */
	public final Map<String, String> owned = Collections.synchronizedMap(new HashMap<String, String>());

	private final Context context;
	private int screens = 0;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String developerPayload) {
		Intent answer = new Intent("com.nokia.payment.iapenabler.BUY").setPackage("com.nokia.payment.iapenabler");
		if (testPaid.remove(productId)) {
			String token = UUID.randomUUID().toString();
			owned.put(productId, token);
			answer.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchaseData(productId, token));
		} else {
			answer.putExtra("RESPONSE_CODE", ERROR).putExtra("INAPP_PURCHASE_DATA", purchaseData(productId, null));
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++screens, answer, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, Bundle productIds, String continuationToken) {
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (String productId : productIds.getStringArrayList("ITEM_ID_LIST")) {
			String token = owned.get(productId);
			if (token != null) {
				items.add(productId);
				data.add(purchaseData(productId, token));
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) {
		return purchaseToken != null && owned.remove(productId, purchaseToken) ? OK : ITEM_NOT_OWNED;
	}

	private static String purchaseData(String productId, String token) {
		return "{\"productId\":" + JSONObject.quote(productId) + (token == null ? "" : ",\"purchaseToken\":" + JSONObject.quote(token)) + "}";
	}
}
