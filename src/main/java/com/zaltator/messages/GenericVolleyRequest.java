/*
 * Adapts a GenericZaltatorApiRequest to Volley. The constructor reads the method and URL from the
 * request once, picks a retry policy from configuration, and turns caching off. Volley then pulls
 * the headers, content type and body from the wrapped request each time it asks for them. The
 * reply is not decoded as JSON: parseNetworkResponse turns the bytes into text and pairs them with
 * the HTTP status code in a GenericZaltatorApiResponse, which deliverResponse hands to the
 * listener.
 */
package com.zaltator.messages;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

public class GenericVolleyRequest extends Request<GenericZaltatorApiResponse> {
    private Response.Listener<GenericZaltatorApiResponse> mListener;
    private GenericZaltatorApiRequest mGenericZaltatorRequest;

    public GenericVolleyRequest(Context ctx, GenericZaltatorApiRequest req, Response.Listener<GenericZaltatorApiResponse> listener, Response.ErrorListener errListener) {
        // The method and URL are read here, so the request's path must be final before this object
        // is built; later changes to the request do not move this Volley request.
        super(req.getMethod(), req.getParameterizedUrl().toString(), errListener);

        mListener = listener;
        mGenericZaltatorRequest = req;

        // All three settings are read inside one try, so if any one is missing or has the wrong
        // type, the whole configured policy is dropped and the fixed defaults of
        // ZaltatorDefaultRetryPolicy are used instead.
        try {
            int timeout = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_TIMEOUT_MS.toString());
            int maxRetries = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_MAX_RETRIES.toString());
            double backoffMult = ConfigurationManager.getInstance().getConfig(ctx).getDouble(ConfigurationManager.Keys.SOCKET_BACKOFF_MULT.toString());
            RetryPolicy policy = new DefaultRetryPolicy(timeout, maxRetries, (float) backoffMult);

            setRetryPolicy(policy);
        } catch (JSONException | ConfigurationManager.ConfigNotFoundException e) {
            setRetryPolicy(new ZaltatorDefaultRetryPolicy());
            Logger.w("GenericVolleyRequest", "missing configuration. default configuration was set");
        }

        // Responses are never stored in or served from Volley's cache.
        setShouldCache(false);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return mGenericZaltatorRequest.getHeaderParams();
    }

    @Override
    public String getBodyContentType() {
        return mGenericZaltatorRequest.getBodyContentType();
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public byte[] getBody() {
        return mGenericZaltatorRequest.getBody();
    }

    @Override
    protected void deliverResponse(GenericZaltatorApiResponse response) {
        // With a null listener the parsed response is dropped silently; failures still reach the
        // error listener given to the constructor.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<GenericZaltatorApiResponse> parseNetworkResponse(NetworkResponse response) {
        Response volleyResponse;

        try {
            // Uses the charset named in the Content-Type header, or UTF-8 when none is named; an
            // unknown charset name ends in the UnsupportedEncodingException branch and a
            // ParseError.
            String str = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            GenericZaltatorApiResponse res = new GenericZaltatorApiResponse(response.statusCode, str);

            Logger.v("GenericVolleyRequest", String.format("response received. status: %d. buffer: %s", response.statusCode, str));
            volleyResponse = Response.success(res, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            Logger.e("GenericVolleyRequest", "error while parsing response", e);
            volleyResponse = Response.error(new ParseError(e));

        } catch (JsonSyntaxException e) {
            Logger.e("GenericVolleyRequest", ":error while parsing response", e);
            volleyResponse = Response.error(new ParseError(e));
        }

        return volleyResponse;
    }
}
