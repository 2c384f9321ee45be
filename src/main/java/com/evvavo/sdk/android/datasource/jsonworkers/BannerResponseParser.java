/*
 * Parses the get-banner reply. Once the base parser has accepted the status, parseResponse reads
 * the token and then takes one of two shapes: an externalAdRequests array becomes an array of
 * ExternalBannerInfo, or a single ad object becomes a Banner, with a VideoBannerInfo added when
 * its adType is VIDEO. Each parsed item is logged under the GET_BANNER tag.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.dataobjects.VideoBannerInfo;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BannerResponseParser extends AbstractResponseParser<BannerResponse> {

    private static final String TAG_GET_BANNER = "GET_BANNER";

    public BannerResponseParser(String responseStr) throws DataStorageException {
        super(responseStr, new BannerResponse());
    }

    @Override
    protected String getRequestTag() {
        return TAG_GET_BANNER;
    }

    @Override
    protected void parseResponse() throws DataStorageException {
        try {
            // The token defaults to an empty string when the key is absent.
            response.token = jsonObject.optString("token", "");
            // externalAdRequests takes precedence: when both keys are present, the ad object is
            // ignored.
            if (jsonObject.has("externalAdRequests")){
                JSONArray array = jsonObject.optJSONArray("externalAdRequests");
                List<ExternalBannerInfo> bannerInfoList = new ArrayList<ExternalBannerInfo>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    ExternalBannerInfo externalBannerInfo = BannerJsonWorker.loadExternalBanner(array.optJSONObject(i));
                    bannerInfoList.add(externalBannerInfo);
                }
                // The list is copied into an array of exactly its size; three requests, for
                // example, give an array of length 3.
                response.externalBannerInfo = bannerInfoList.toArray(new ExternalBannerInfo[bannerInfoList.size()]);
                for (ExternalBannerInfo info : response.externalBannerInfo) {
                    logExternalBannerResponse(info);
                }
            } else if (jsonObject.has("ad")) {
                // getJSONObject throws if ad is not an object, and the catch below turns that into
                // a DataStorageException.
                response.banner = BannerJsonWorker.loadBanner(jsonObject.getJSONObject("ad"));
                logGetBannerResponse();
                // The match is case-sensitive, so only the exact string VIDEO enters this branch.
                if ("VIDEO".equals(response.banner.getAdType())) {

                        response.videoBannerInfo = new VideoBannerInfo();
                        response.videoBannerInfo = BannerJsonWorker.loadVideoBanner(jsonObject.getJSONObject("ad"));
                        // getString requires videoUrl, so a VIDEO ad without it fails the whole
                        // parse; when the key is present, its value overwrites the banner's html.
                        response.banner.setHtml(jsonObject.getJSONObject("ad").getString("videoUrl"));
                        logVideoBannerResponse(response.videoBannerInfo);
                }
            }
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + responseStr, e);
        }
    }

    /**
     * Network and settings are logged too, although loadVideoBanner leaves them null and empty.
     */
    private void logVideoBannerResponse(VideoBannerInfo videoBannerInfo) {
        AdsLogger.Log(String.format("%s responseStatus: %s adType:%s, network:%s, networkSettings:%s, htmlCode:%s",
                TAG_GET_BANNER, response.responseStatus, videoBannerInfo.getAdType(),
                videoBannerInfo.getNetwork(), videoBannerInfo.getNetworkSettings().toString(),
                videoBannerInfo.getHtmlCode()));
    }

    private void logExternalBannerResponse(ExternalBannerInfo externalBannerInfo) {
        AdsLogger.Log(String.format("%s responseStatus: %s adType:%s, network:%s, networkSettings:%s",
                TAG_GET_BANNER, response.responseStatus, externalBannerInfo.getAdType(),
                externalBannerInfo.getNetwork(), externalBannerInfo.getNetworkSettings().toString()));
    }

    private void logGetBannerResponse() {
        // This is called only after response.banner has been set, so the banner getters below have
        // an object to read.
        AdsLogger.Log(String.format("%s responseStatus: %s adType:%s, refreshInterval:%d, width:%d, height:%d, html:%s", TAG_GET_BANNER, response.responseStatus,
                response.banner.getAdType(), response.banner.getRefreshInterval(), response.banner.getWidth(), response.banner.getHeight(),
                response.banner.getHtml()));
    }
}
