/*
 * Static helpers that map one ad JSON object onto the SDK's banner types: a Banner, an
 * ExternalBannerInfo for an external network request, or a VideoBannerInfo. Fields are read with
 * the opt methods, so absent keys yield empty strings or 0 instead of exceptions.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.data.BannerData;
import com.evvavo.sdk.android.datasource.dataobjects.Banner;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.dataobjects.VideoBannerInfo;

import java.util.Iterator;

import org.json.JSONObject;

public class BannerJsonWorker {

    /**
     * item must be non-null, because calling optString on a null reference throws
     * NullPointerException.
     */
    public static Banner loadBanner(JSONObject item) {
        BannerData bannerData = new BannerData();

        bannerData.adType = item.optString("adType");
        bannerData.refreshInterval = item.optInt("refreshInterval");
        bannerData.width = item.optInt("width");
        bannerData.height = item.optInt("height");
        // A non-empty videoUrl wins over html. Example: {videoUrl:"v.mp4", html:"<p>"} stores
        // "v.mp4". If both are empty, html keeps BannerData's default.
        if (!item.optString("videoUrl").equals("")) {
            bannerData.html = item.optString("videoUrl");
        } else if (!item.optString("html").equals("")) {
            bannerData.html = item.optString("html");
        }

        Banner banner = new Banner();
        banner.setData(bannerData);
        return banner;
    }

    public static ExternalBannerInfo loadExternalBanner(JSONObject item) {
        ExternalBannerInfo externalBannerInfo = new ExternalBannerInfo();

        externalBannerInfo.setAdType(item.optString("adType"));
        externalBannerInfo.setNetwork(item.optString("adNetworkId"));
        externalBannerInfo.setRefreshInterval(item.optInt("refreshInterval"));

        // Settings are optional; each value is stored through optString, so a number 5 is kept as
        // the string "5".
        JSONObject adNetworkSettings = item.optJSONObject("adNetworkSettings");
        if (adNetworkSettings != null) {
            Iterator<String> iteratorKey = adNetworkSettings.keys();
            while (iteratorKey.hasNext()) {
                String key = iteratorKey.next();
                externalBannerInfo.getNetworkSettings().put(key, adNetworkSettings.optString(key));
            }
        }

        return externalBannerInfo;
    }

    public static VideoBannerInfo loadVideoBanner(JSONObject item) {
        VideoBannerInfo videoBannerInfo = new VideoBannerInfo();
        // Any exception here is logged, and the partly filled object is still returned.
        try {
            videoBannerInfo.setAdType(item.optString("adType"));
            videoBannerInfo.setHtmlCode(item.optString("html"));
        } catch(Exception e) {
            AdsLogger.Log("JSON parser throw exception");
        }
        return videoBannerInfo;
    }
}
