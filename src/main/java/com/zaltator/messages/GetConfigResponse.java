/*
 * Receives the configuration_dictionary field as a raw JSON tree and returns it as JSON text.
 */
package com.zaltator.messages;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class GetConfigResponse extends ZaltatorApiResponse {
    @SerializedName("configuration_dictionary")
    private JsonElement mDictionary;

    /**
     * Throws NullPointerException if the reply had no configuration_dictionary field.
     */
    public String getDictionary() {
        return mDictionary.toString();
    }
}
