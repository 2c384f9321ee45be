/*
 * Gson-serialized record of one camera: whether it faces front, plus its picture size, which stays
 * null when unreadable.
 */
package com.zaltator.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CameraInfo {

    @Expose
    @SerializedName("is_front")
    public boolean isFront;

    @Expose
    @SerializedName("width")
    public Integer width;

    @Expose
    @SerializedName("height")
    public Integer height;
}
