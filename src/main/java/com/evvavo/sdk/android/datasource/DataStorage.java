/*
 * Performs the ad server operations synchronously: fetching a banner and reporting impressions,
 * clicks, external ad results and video events. Each method follows the same steps. It checks
 * connectivity, looks up the session token stored for the banner id, and builds the JSON body with
 * ApiRequestBuilder. It then sends the body through NetworkUtils, parses the reply with the
 * matching parser, and stores the session token and TTL the reply carries. A ServerException from
 * these steps is rethrown as DataStorageException with the same message. One shared instance,
 * reached through getInstance, serves every caller, including AsyncCall's worker threads.
 */
package com.evvavo.sdk.android.datasource;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evvavo.sdk.android.datasource.jsonworkers.BannerResponseParser;
import com.evvavo.sdk.android.datasource.jsonworkers.ClickResponseParser;
import com.evvavo.sdk.android.datasource.jsonworkers.ExternalReportResponseParser;
import com.evvavo.sdk.android.datasource.jsonworkers.ImpressionResponseParser;
import com.evvavo.sdk.android.datasource.jsonworkers.VideoReportResponseParser;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.ClickResponse;
import com.evvavo.sdk.android.datasource.responce.ExternalReportResponse;
import com.evvavo.sdk.android.datasource.responce.ImpressionResponse;
import com.evvavo.sdk.android.datasource.responce.VideoReportResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.datasource.server.NetworkUtils;
import com.evvavo.sdk.android.datasource.server.ServerException;
import com.evvavo.sdk.android.view.BannerConfiguration;

public class DataStorage {
    /**
     * Created eagerly; the private constructor binds it to the NetworkUtils singleton.
     */
    private static DataStorage instance = new DataStorage();
    /**
     * Read and written by banner id on each request, so a token stored from one reply can go out
     * with later requests for the same banner id.
     */
    private SessionDataStorage sessionDataStorage = new SessionDataStorage();
    private NetworkUtils networkUtils;

    private DataStorage() {
        networkUtils = NetworkUtils.getInstance();
    }

    /**
     * Replaces the transport for all later calls on the shared instance, including AsyncCall tasks
     * that are queued but not yet run.
     */
    public void setNetworkUtils(NetworkUtils networkUtils) {
        this.networkUtils = networkUtils;
    }

    public static DataStorage getInstance() {
        return instance;
    }

    /**
     * Sends a banner request carrying ad type, supported adapters, do-not-track flag and size, and
     * returns the parsed BannerResponse.
     */
    public BannerResponse getBanner(BannerConfiguration configuration, Context context) throws DataStorageException {
        BannerResponse response;

        try {
            checkInternet(context);
            // If the lookup yields null, ApiRequestBuilder leaves sessionToken out of the request.
            String sessionToken = sessionDataStorage.getSessionToken(configuration.getBannerId());
            String request = new ApiRequestBuilder(configuration, sessionToken, context)
                    .bannerRequest()
                    .build();
            // The request text goes to networkUtils, and the string it returns is handed to the
            // parser.
            String jsonResult = networkUtils.getBanner(request);
            response = new BannerResponseParser(jsonResult).parse();
            // Stored after parsing, so the next request for this banner id can send the token this
            // reply returned.
            sessionDataStorage.setSessionToken(configuration.getBannerId(), response.sessionToken, response.sessionTTL);
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Registers an impression for the banner whose token the configuration holds, optionally
     * naming the ad network by adId.
     */
    public ImpressionResponse impression(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {
        ImpressionResponse response;

        try {
            checkInternet(context);
            String sessionToken = sessionDataStorage.getSessionToken(configuration.getBannerId());
            // Impression, click and video requests add the banner token after the common visitor
            // fields, and add adNetworkId when adId is non-null.
            String request = new ApiRequestBuilder(configuration, sessionToken, context)
                    .registerImpression()
                    .withAdNetworkId(adId)
                    .build();
            String jsonResult = networkUtils.impression(request);
            response = new ImpressionResponseParser(jsonResult).parse();
            sessionDataStorage.setSessionToken(configuration.getBannerId(), response.sessionToken, response.sessionTTL);
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        }

        return response;
    }

    public ClickResponse click(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {
        ClickResponse response;
        try {
            checkInternet(context);
            String sessionToken = sessionDataStorage.getSessionToken(configuration.getBannerId());
            String request = new ApiRequestBuilder(configuration, sessionToken, context)
                    .registerClick()
                    .withAdNetworkId(adId)
                    .build();
            String jsonResult = networkUtils.click(request);
            response = new ClickResponseParser(jsonResult).parse();
            sessionDataStorage.setSessionToken(configuration.getBannerId(), response.sessionToken, response.sessionTTL);
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        }
        return response;
    }

    public ExternalReportResponse externalReport(String adId,
                                                 ExternalBannerStatus externalBannerStatus,
                                                 BannerConfiguration configuration,
                                                 Context context) throws DataStorageException {
        ExternalReportResponse response;
        try {
            checkInternet(context);
            String sessionToken = sessionDataStorage.getSessionToken(configuration.getBannerId());
            // External reports also add the status field, so the body ends with the token, the
            // optional adNetworkId, then the status.
            String request = new ApiRequestBuilder(configuration, sessionToken, context)
                    .registerExternalReport()
                    .withAdNetworkId(adId)
                    .withExternalBannerStatus(externalBannerStatus)
                    .build();
            String jsonResult = networkUtils.externalReport(request);
            response = new ExternalReportResponseParser(jsonResult).parse();
            sessionDataStorage.setSessionToken(configuration.getBannerId(), response.sessionToken, response.sessionTTL);
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Same flow as click, with the video report call on networkUtils and the video report parser.
     */
    public VideoReportResponse videoReport(String adId, BannerConfiguration configuration, Context context) throws DataStorageException {
        VideoReportResponse response;
        try {
            checkInternet(context);
            String sessionToken = sessionDataStorage.getSessionToken(configuration.getBannerId());
            String request = new ApiRequestBuilder(configuration, sessionToken, context)
                    .registerVideoReport()
                    .withAdNetworkId(adId)
                    .build();
            String jsonResult = networkUtils.videoReport(request);
            response = new VideoReportResponseParser(jsonResult).parse();
            sessionDataStorage.setSessionToken(configuration.getBannerId(), response.sessionToken, response.sessionTTL);
        } catch (ServerException e) {
            throw new DataStorageException(e.getMessage(), e);
        }
        return response;
    }

    /**
     * Returns true only when a context is given and the active network is connected; with a null
     * context or no active network it returns false.
     */
    private static boolean checkInternet(Context context) throws DataStorageException {
        boolean result = false;

        if (context != null) {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and the check below
            // treats that as offline.
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                result = true;
            }
        }

        return result;
    }
}
