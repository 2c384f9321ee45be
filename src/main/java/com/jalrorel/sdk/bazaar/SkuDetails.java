/*
 * Wraps a product's JSON; the getters use optString, so a missing key gives an empty string. Only
 * the constructor throws, on malformed JSON.
 */
package com.jalrorel.sdk.bazaar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as Bazaar's billing service describes it (JSON).
 */
public class SkuDetails {
    private final JSONObject data;

    SkuDetails( String json ) throws JSONException {
        data = new JSONObject( json );
    }

    String getSku() { return data.optString( "productId" ); }
    public String getPrice() { return data.optString( "price" ); }
    public String getTitle() { return data.optString( "title" ); }
    public String getDescription() { return data.optString( "description" ); }
}
