/*
 * Holds one device account as a type and name pair, serialized by Gson under the type and name
 * keys.
 */
package com.zaltator.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountInfo {

    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("name")
    public String name;

    public AccountInfo(String type, String name) {

        this.type = type;
        this.name = name;
    }
}
