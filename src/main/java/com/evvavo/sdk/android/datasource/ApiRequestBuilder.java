/*
 * Builds the JSON body of an ad server request with Gson's JsonWriter writing into a StringWriter.
 * The constructor opens the object and writes the visitor, device and ad place fields, plus an
 * optional session token. The caller then chains one request method (bannerRequest, or a register
 * method that adds the token) and any optional extras. build closes the object and returns the
 * text. Fields appear in call order, and build must be the last call.
 */
package com.evvavo.sdk.android.datasource;

import android.content.Context;
import android.util.Log;

import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.datasource.server.ServerException;
import com.evvavo.sdk.android.device.DeviceInfoSerializer;
import com.evvavo.sdk.android.utils.DeviceUtils;
import com.evvavo.sdk.android.utils.GooglePlayUtils;
import com.google.gson.stream.JsonWriter;
import com.evvavo.sdk.android.view.BannerConfiguration;
import com.evvavo.sdk.android.view.thirdParty.ExternalAdaptersConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

public class ApiRequestBuilder {
    private final JsonWriter jsonWriter;
    private final StringWriter stringWriter = new StringWriter();
    /**
     * Guards endObject so that repeated build calls return the same text without closing the
     * object twice.
     */
    private boolean finalized = false;
    private BannerConfiguration bannerConfiguration;
    private Context context;

    public ApiRequestBuilder (BannerConfiguration bannerConfiguration, String sessionToken, Context context) throws ServerException {
        this.bannerConfiguration = bannerConfiguration;
        this.context = context;
        jsonWriter = new JsonWriter(stringWriter);
        jsonWriter.setHtmlSafe(true);

        try {
            jsonWriter.beginObject();

            jsonWriter.name("visitorId");
            jsonWriter.value(DeviceUtils.getDeviceId(context));

            jsonWriter.name("visitorInfo");
            DeviceInfoSerializer.serializeToJsonWriter(bannerConfiguration.getDeviceInfo(), jsonWriter);

            jsonWriter.name("visitorDynamicInfo");
            DeviceInfoSerializer.serializeDynamicDeviceInfoToWriter(bannerConfiguration.getDynamicDeviceInfo(), jsonWriter);

            jsonWriter.name("adPlaceId");
            jsonWriter.value(bannerConfiguration.getBannerId());

            // A null session token leaves the field out instead of writing a JSON null.
            if (sessionToken != null) {
                jsonWriter.name("sessionToken");
                jsonWriter.value(sessionToken);
            }
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        }

    }

    public ApiRequestBuilder bannerRequest() throws ServerException {
        try {
            jsonWriter.name("adType");
            int w = 0, h = 0;
            // The default label sits above STANDARD, so any other banner type falls through and is
            // sent as STANDARD.
            switch (bannerConfiguration.getBannerType()) {
                case FULLSCREEN:
                    jsonWriter.value("FULLSCREEN");
                    break;
                case VIDEO:
                    jsonWriter.value("VIDEO");
                    break;
                default:
                case STANDARD:
                    jsonWriter.value("STANDARD");
                    break;
            }

            // log GooglePlayServices version
            int googlePlayServicesVersion = 5089000;
            Log.d(Ads.getTag(), "GooglePlayServices version: " + googlePlayServicesVersion);

            List<String> supportedAdapters = ExternalAdaptersConfig.getSupportedAdapters();
            // add admob to list if Google Ads available
            boolean googlePlayAvailable = GooglePlayUtils.isGooglePlayServicesAvailable(context);
            // When Google Play services are available, admob is appended to the adapter names
            // before they are written.
            if (googlePlayAvailable) {
                supportedAdapters.add("admob");
            }

            // With no adapters, the supportedExternalAdapters field is left out rather than sent
            // as an empty array.
            if (!supportedAdapters.isEmpty()) {
                jsonWriter.name("supportedExternalAdapters");

                jsonWriter.beginArray();
                for (String adapter : supportedAdapters) {
                    jsonWriter.value(adapter);
                }
                jsonWriter.endArray();
            }

            jsonWriter.name("doNotTrack");
            jsonWriter.value(GooglePlayUtils.isDoNotTrackEnabled(context));

            switch (bannerConfiguration.getBannerSize()) {
                case BANNER_SIZE_FULLSCREEN:
                    // Fullscreen size is the display size divided by screen density, truncated: a
                    // width of 1080 and a height of 1920 at density 2.625 give 411 and 731.
                    w = (int) (DeviceUtils.getDisplayWidth(context) / context.getResources().getDisplayMetrics().density);
                    h = (int) (DeviceUtils.getDisplayHeight(context) / context.getResources().getDisplayMetrics().density);
                    break;
                // Unlisted sizes fall through to 320 x 50, the same as the explicit 320x50 case.
                default:
                case BANNER_SIZE_320x50:
                    w = 320;
                    h = 50;
                    break;
                case BANNER_SIZE_728x90:
                    w = 728;
                    h = 90;
                    break;
            }

            jsonWriter.name("width");
            jsonWriter.value(w);
            jsonWriter.name("height");
            jsonWriter.value(h);
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        }
        return this;
    }

    public ApiRequestBuilder registerImpression() throws ServerException {
        return withToken();
    }

    public ApiRequestBuilder registerClick() throws ServerException {
        return withToken();
    }

    public ApiRequestBuilder registerExternalReport() throws ServerException {
        return withToken();
    }

    public ApiRequestBuilder registerVideoReport() throws ServerException {
        return withToken();
    }

    /**
     * All four register methods share this step and differ only in name; the caller picks the
     * endpoint the body is sent to.
     */
    private ApiRequestBuilder withToken() throws ServerException {
        try {
            jsonWriter.name("token");
            jsonWriter.value(bannerConfiguration.getToken());
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        }
        return this;
    }

    public ApiRequestBuilder withAdNetworkId(String adNetworkId) throws ServerException {
        // A null network id leaves adNetworkId out; the AsyncCall overloads without an id reach
        // here with null.
        if (adNetworkId != null)
            try {
                jsonWriter.name("adNetworkId");
                jsonWriter.value(adNetworkId);
            } catch (IOException e) {
                throw new ServerException(e.getMessage(), e);
            }

        return this;
    }

    /**
     * The status is written through toString, so its text form is what the server receives.
     */
    public ApiRequestBuilder withExternalBannerStatus(ExternalBannerStatus status) throws ServerException {
        try {
            jsonWriter.name("status");
            jsonWriter.value(status.toString());
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        }
        return this;
    }

    /**
     * The object is closed on the first call only, so the writer is finished after build and no
     * field may be added afterwards.
     */
    public String build() throws ServerException {
        if (!finalized) {
            try {
                finalized = true;
                jsonWriter.endObject();
            } catch (IOException e) {
                throw new ServerException(e.getMessage(), e);
            }
        }

        String json = stringWriter.toString();
        return json;
    }
}
