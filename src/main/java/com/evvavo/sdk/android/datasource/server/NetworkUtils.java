/*
 * Sends ad API requests as JSON POST bodies and returns the raw response text. Each endpoint
 * method looks up its URL in NetworkConfig and passes it, with the caller's JSON string, to one
 * shared request method. That method opens a fresh HTTP client per call, logs the request and the
 * response, and turns every failure into ServerException. The singleton keeps no state between
 * calls.
 */
package com.evvavo.sdk.android.datasource.server;

import com.evvavo.sdk.android.AdsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class NetworkUtils {
    private final static String TAG = "NetworkUtils";

    private static NetworkUtils instance;

    /**
     * Creates the single instance lazily, checking for null a second time inside the class lock so
     * that two threads racing past the first check create only one.
     */
    public static NetworkUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkUtils.class) {
                if (instance == null) {
                    instance = new NetworkUtils();
                }
            }
        }
        return instance;
    }

    public String getBanner(String data) throws ServerException {
        String result = makeAPIPostRequest(NetworkConfig.getGetBanner(), data);

        return result;
    }

    public String impression(String data) throws ServerException {
        String result = makeAPIPostRequest(NetworkConfig.getImpression(), data);

        return result;
    }

    public String click(String data) throws ServerException {
        String result = makeAPIPostRequest(NetworkConfig.getClick(), data);

        return result;
    }

    public String externalReport(String data) throws ServerException {
        String result = makeAPIPostRequest(NetworkConfig.getExternalReport(), data);

        return result;
    }

    public String videoReport(String data) throws ServerException {
        String result = makeAPIPostRequest(NetworkConfig.getVideoReport(), data);

        return result;
    }

    public String makeAPIPostRequest(String url, String data) throws ServerException {
        // A new client is made for every request, and the finally block shuts down its connection
        // manager, so no connection is reused across calls.
        HttpClient httpclient = new DefaultHttpClient();

        AdsLogger.Log(String.format("REQUEST: url %s [%s]", url, data));
        try {

            // Read and connect timeouts are both 15000 ms (15 s), so a stalled server ends the
            // call through the IOException branch below.
            HttpConnectionParams.setSoTimeout(httpclient.getParams(), 15000);
            HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000);

            HttpPost request = new HttpPost(url);
            // The body is encoded as UTF-8 and labelled application/json, so the caller must pass
            // JSON that is already serialized.
            StringEntity se = new StringEntity(data, "UTF-8");
            se.setContentType("application/json");
            request.setEntity(se);
            HttpResponse response = httpclient.execute(request);

            // Lines are joined with no separator, so newlines in the body are dropped. The HTTP
            // status code is not examined, so any body is returned as text.
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder stringBuilder = new StringBuilder();

            String bufferedStrChunk = null;
            while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
                stringBuilder.append(bufferedStrChunk);
            }
            String result = stringBuilder.toString();
            AdsLogger.Log(String.format("RESPONSE: %s", result));
            return result;
        } catch (UnsupportedEncodingException e) {
            throw new ServerException(e.getMessage(), e);
        } catch (ClientProtocolException e) {
            throw new ServerException(e.getMessage(), e);
        } catch (UnknownHostException e) {
            // This catch must come before IOException, its parent type, to be reached. It keeps
            // only the host text and drops the cause.
            throw new ServerException(String.format("Unknown host: %s", e.getMessage()));
        } catch (IOException e) {
            throw new ServerException(e.getMessage(), e);
        } catch (Exception e) {
            // Also catches runtime failures, such as a response with no entity, so callers only
            // ever see ServerException.
            throw new ServerException(e.getMessage(), e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }
}
