package com.jalrorel.sdk.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service describes it (JSON).
 */
public class SkuDetails {
	private final JSONObject data;

	SkuDetails(String json) throws JSONException {
		data = new JSONObject(json);
	}

	String getSku() {
		return data.optString("productId");
	}

	public String getPrice() {
		return data.optString("price");
	}

	public String getTitle() {
		return data.optString("title");
	}

	public String getDescription() {
		return data.optString("description");
	}

	/** @return the price in millionths of the currency unit */
	public long getPriceAmountMicros() {
		return data.optLong("price_amount_micros");
	}

	/** @return the ISO 4217 code of the price's currency */
	public String getPriceCurrencyCode() {
		return data.optString("price_currency_code");
	}
}
