/*
 * Builds full endpoint URLs by appending fixed API paths to the base that Ads.getServer() returns.
 * The base is read again on every call, so a changed server applies to later requests.
 */
package com.evvavo.sdk.android.datasource.server;

import com.evvavo.sdk.android.Ads;

public class NetworkConfig {
    /**
     * The paths are public and non-final, so any code can reassign them, and the getters below
     * pick up the new value.
     */
    public static String GET_BANNER		= "/api/v3/ad/get";
    public static String IMPRESSION		= "/api/v3/ad/impression";
    public static String CLICK			    = "/api/v3/ad/click";
    public static String REPORT_EXTERNAL	= "/api/v3/ad/reportExternalGet";
    public static String REPORT_VIDEO		= "/api/v3/ad/reportVideoCompleted";

    public static String getGetBanner() {
        return Ads.getServer() + GET_BANNER;
    }

    public static String getImpression() {
        return Ads.getServer() + IMPRESSION;
    }

    public static String getClick() {
        return Ads.getServer() + CLICK;
    }

    public static String getExternalReport() {
        return Ads.getServer() + REPORT_EXTERNAL;
    }

    public static String getVideoReport() {

        return Ads.getServer() + REPORT_VIDEO;
    }
}
