/*
 * Converts org.json values into data objects: a JSONArray into a list of them, a JSONObject into
 * one.
 */
package com.evvavo.sdk.android.datasource.jsonworkers;

import com.evvavo.sdk.android.datasource.dataobjects.BaseDataObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IJsonWorker {
    List<BaseDataObject> loadListFromJson(JSONArray array);

    BaseDataObject loadFromJson(JSONObject object);
}
