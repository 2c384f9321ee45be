/*
 * Sends a ZaltatorApiRequest as JSON through Volley and parses the reply into a given class with
 * Gson. The request object supplies the method, URL and headers. Its fields are serialized as the
 * body by a Gson that writes only @Expose fields, while replies are read with a plain Gson, so
 * every field with a matching name is filled. The retry policy comes from configuration, with
 * ZaltatorDefaultRetryPolicy as the fallback, and caching is off.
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
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;

public class GsonVolleyRequest<R, T> extends Request<T> {
    private static final String PROTOCOL_CHARSET = "utf-8";

    private Response.Listener<T> mListener;
    /**
     * Declared type Gson uses to serialize mObject, so mObject must be an instance of it.
     */
    private Class<R> mInputType;
    private Class<T> mOutputType;
    private ZaltatorApiRequest mObject;

    protected Gson mGsonSender;
    protected Gson mGsonReceiver;

    public GsonVolleyRequest(Context ctx, ZaltatorApiRequest postObject, Class<R> inputType, Class<T> outputType, Response.Listener<T> listener, Response.ErrorListener errListener) {
        // The method and URL are fixed here from the request object; later changes to it do not
        // alter them.
        super(postObject.getMethod(), postObject.getParameterizedUrl().toString(), errListener);

        mListener = listener;
        mInputType = inputType;
        mOutputType = outputType;
        mObject = postObject;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked @Expose reach the body, which keeps fields such as mCtx and
        // PutOffersRequest.mOfferId out of it.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        mGsonSender = gsonBuilder.create();

        // A default Gson reads every field of the reply, with or without @Expose, and uses
        // @SerializedName for the JSON names.
        mGsonReceiver = new Gson();

        // If any of the three settings is missing or has the wrong type, the whole configured
        // policy is replaced by the fixed defaults.
        try {
            int timeout = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_TIMEOUT_MS.toString());
            int maxRetries = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.SOCKET_MAX_RETRIES.toString());
            double backoffMult = ConfigurationManager.getInstance().getConfig(ctx).getDouble(ConfigurationManager.Keys.SOCKET_BACKOFF_MULT.toString());
            RetryPolicy policy = new DefaultRetryPolicy(timeout, maxRetries, (float) backoffMult);

            setRetryPolicy(policy);
        } catch (JSONException | ConfigurationManager.ConfigNotFoundException e) {
            setRetryPolicy(new ZaltatorDefaultRetryPolicy());
            Logger.w("GsonVolleyRequest", "missing configuration. default retry policy was set");
        }

        setShouldCache(false);
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return mObject.getHeaderParams();
    }

    @Override
    public String getBodyContentType() {
        // Always JSON, whatever the request method.
        return "application/json";
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    public byte[] getBody() {
        // Gson leaves out null fields by default, so an unset field such as
        // PostUsersRequest.gcmRegisterId is absent from the body rather than sent as null.
        String bodyStr = mGsonSender.toJson(mObject, mInputType);
        byte[] body = null;

        Logger.v("GsonVolleyRequest", String.format("PUT\\POST body was built. url: %s. body: %s", getUrl(), bodyStr));

        try {
            body = bodyStr.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Logger.w("GsonVolleyRequest", "Unsupported Encoding while trying to get the bytes using " + PROTOCOL_CHARSET);
        }

        // null if UTF-8 encoding is unsupported.
        return body;
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response volleyResponse;

        try {
            // Charset from the Content-Type header, or UTF-8 when none is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Malformed JSON throws JsonSyntaxException, which becomes a ParseError for the error
            // listener.
            T res = mGsonReceiver.fromJson(json, mOutputType);

            Logger.v("GsonVolleyRequest", String.format("response received. status: %d. %s: %s", response.statusCode, mOutputType.getName(), json));
            volleyResponse = Response.success(res, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            Logger.e("GsonVolleyRequest", "error while parsing response", e);
            volleyResponse = Response.error(new ParseError(e));

        } catch (JsonSyntaxException e) {
            Logger.e("GsonVolleyRequest", "error while parsing response", e);
            volleyResponse = Response.error(new ParseError(e));
        }

        return volleyResponse;
    }
}
