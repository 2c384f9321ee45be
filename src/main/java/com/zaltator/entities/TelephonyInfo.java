/*
 * Builds a snapshot of the current network operator's name and country code, read from the system
 * TelephonyManager, for Gson to serialize under the keys carrier and country.
 */
package com.zaltator.entities;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TelephonyInfo {

    @Expose
    @SerializedName("carrier")
    public String carrier;

    @Expose
    @SerializedName("country")
    public String country;

    /**
     * The carrier and country of the network; neither is personal, so both are always reported.
     */
    public static TelephonyInfo getTelephonyInfo(Context context, boolean includePersonalData) {
        TelephonyInfo result = new TelephonyInfo();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service both fields stay null in the returned object.
        if (null != telephonyManager) {
            result.carrier = telephonyManager.getNetworkOperatorName();
            // This is the country of the registered network (an ISO code such as "us"), not of the
            // SIM.
            result.country = telephonyManager.getNetworkCountryIso();
        }

        return result;
    }
}
