package com.jalrorel.sdk.bazaar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bazaar in-app purchase, read from the purchase data (JSON) that the billing service signed.
 */
public class Purchase {
    private final String sku;
    private final String token;

    Purchase( String json ) throws JSONException {
        JSONObject data = new JSONObject( json );
        sku = data.getString( "productId" );
        token = data.getString( "purchaseToken" );
    }

    public String getSku() { return sku; }

    String getToken() { return token; }
}
