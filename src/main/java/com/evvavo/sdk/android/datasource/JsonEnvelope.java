/*
 * Holds JSON either as text or as a JSONObject and converts lazily between them, caching each
 * parsed or serialized form so later getters reuse it.
 */
package com.evvavo.sdk.android.datasource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEnvelope
{
    private String jsonString = null;
    private JSONObject jsonObject = null;
    private JSONArray jsonArray = null;

    public JsonEnvelope(String jsonString)
    {
        this.jsonString = jsonString;
    }

    public JsonEnvelope(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() throws JSONException
    {
        if (jsonObject == null)
            jsonObject = new JSONObject(jsonString);

        return jsonObject;
    }

    public JSONArray getJsonArray() throws JSONException
    {
        if (jsonArray == null)
            jsonArray = new JSONArray(jsonString);

        return jsonArray;
    }

    /**
     * For an envelope built from a JSONObject, the text is serialized on the first call and
     * cached.
     */
    public String getJsonString()
    {
        if (jsonString == null)
            jsonString = jsonObject.toString();

        return jsonString;
    }

    /**
     * Replacing the text drops both cached parses, so the next getJsonObject or getJsonArray
     * reparses it.
     */
    public void setJsonString(String jsonString)
    {
        this.jsonString = jsonString;
        jsonObject = null;
        jsonArray = null;
    }
}
