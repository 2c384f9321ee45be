package com.jalrorel.sdk.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data (JSON) that the billing service signed.
 */
public class Purchase {
	private final String sku;
	private final String token;
	private final long purchaseTime;
	private final String developerPayload;

	Purchase(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		sku = data.getString("productId");
		token = data.getString("purchaseToken");
		purchaseTime = data.optLong("purchaseTime");
		developerPayload = data.optString("developerPayload", null);
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	/** @return the payload given to the purchase flow, or null */
	public String getDeveloperPayload() {
		return developerPayload;
	}
}
