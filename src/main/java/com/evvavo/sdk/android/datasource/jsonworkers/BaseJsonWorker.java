/*
 * Base for IJsonWorker implementations: it builds a list by passing each array element, in order,
 * to the subclass's loadFromJson.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.dataobjects.BaseDataObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseJsonWorker implements IJsonWorker {

    @Override
    public final List<BaseDataObject> loadListFromJson(JSONArray array) {
        List<BaseDataObject> list = new ArrayList<BaseDataObject>();
        BaseDataObject object;
        int size = array.length();
        for (int i = 0; i < size; i++) {
            // Non-object elements reach loadFromJson as null, and whatever it returns is added,
            // null included.
            object = loadFromJson(array.optJSONObject(i));
            list.add(object);
        }
        return list;
    }

    /**
     * Turns the literal text "null" into a Java null; a missing key still yields "".
     */
    protected static String optStringWithNull(JSONObject object, String key) {
        String result = object.optString(key);
        if (result.equals("null"))
            result = null;
        return result;
    }

}
