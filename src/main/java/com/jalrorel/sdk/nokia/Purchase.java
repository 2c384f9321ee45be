package com.jalrorel.sdk.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store hands it back (INAPP_PURCHASE_DATA): a JSON object with
 * the product id and the purchase token that consumes it.
 */
final class Purchase {
    private final String productId;
    private final String token;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId", null);
        token = o.optString("purchaseToken", null);
    }

    String getProductId() {
        return productId;
    }

    String getToken() {
        return token;
    }
}
