/*
 * Pairs an event name with its JSON data; getData returns the stored object itself, so later edits
 * show through.
 */
package com.zaltator.entities;

import org.json.JSONObject;

public class ZaltatorEvent {

    private String mName;
    private JSONObject mData;

    public ZaltatorEvent(String name, JSONObject data) {
        mName = name;
        mData = data;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getData() {
        return mData;
    }
}
