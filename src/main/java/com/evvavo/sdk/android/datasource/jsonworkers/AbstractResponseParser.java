/*
 * Base for parsers that turn a server JSON reply into a typed response object. The constructor
 * wraps the raw string in a JsonEnvelope and keeps the resulting JSONObject. parse then reads the
 * shared status and session fields and branches: error replies get their message and code filled
 * and logged, empty replies are only logged, and the rest go to the subclass's parseResponse. A
 * JSONException from the constructor or from the common-field step becomes a DataStorageException
 * that carries the raw JSON.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.DataStorageException;
import com.evvavo.sdk.android.datasource.JsonEnvelope;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractResponseParser<T extends BaseResponse> {

    protected final String responseStr;
    protected final JSONObject jsonObject;
    protected T response;

    /**
     * The caller passes in the response instance to fill, which is how each subclass chooses its
     * concrete response type.
     */
    protected AbstractResponseParser(String response, T baseResponse) throws DataStorageException {
        this.responseStr = response;
        this.response = baseResponse;
        try {
            JsonEnvelope envelope = new JsonEnvelope(responseStr);
            jsonObject = envelope.getJsonObject();
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + responseStr, e);
        }
    }

    /**
     * responseStatus is required, and getString throws if it is absent; token and TTL are copied
     * only when both keys are present and are otherwise left at the response's defaults.
     */
    protected void parseCommonFields(String responseStr) throws DataStorageException {
        try {
            response.responseStatus = jsonObject.getString("responseStatus");
            if (jsonObject.has("sessionToken") && jsonObject.has("sessionTTL")) {
                response.sessionToken = jsonObject.getString("sessionToken");
                response.sessionTTL = jsonObject.getInt("sessionTTL");
            }
        } catch (JSONException e) {
            throw new DataStorageException(e.getMessage() + "json: " + responseStr, e);
        }
    }

    protected abstract void parseResponse() throws DataStorageException;

    protected abstract String getRequestTag();

    protected void logError() {
        AdsLogger.Log(String.format("%s responseStatus:%s:%d (%s)", getRequestTag(), response.responseStatus, response.errorCode, response.message));
    }

    protected void logEmpty() {
        AdsLogger.Log(String.format("%s responseStatus:%s", getRequestTag(), response.responseStatus));
    }

    /**
     * This is final, so every subclass keeps this order: common fields first, because the branch
     * below checks the response they have just filled.
     */
    public final T parse() throws DataStorageException {
        parseCommonFields(responseStr);
        if (response.isError()) {
            // optString and optInt do not throw, so a missing message becomes "" and a missing
            // code becomes -1.
            response.message = jsonObject.optString("message", "");
            response.errorCode = jsonObject.optInt("errorCode", -1);
            logError();
        } else if (response.isEmpty()) {
            logEmpty();
        } else {
            parseResponse();
        }
        return response;
    }

}
