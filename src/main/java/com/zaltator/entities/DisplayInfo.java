/*
 * Reads the default display's pixel size and density through the window manager into a
 * Gson-serialized record. Any failure is logged and leaves the fields unset, that is null.
 */
package com.zaltator.entities;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.managers.Logger;

public class DisplayInfo {
    @Expose
    @SerializedName("width")
    public Integer width;

    @Expose
    @SerializedName("height")
    public Integer height;

    @Expose
    @SerializedName("dpi")
    public Integer dpi;


    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayInfo result = new DisplayInfo();

        try {
            DisplayMetrics metrics = new DisplayMetrics();

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // Density is a scale against the 160 dpi baseline, so dpi is density times
            // DENSITY_DEFAULT, e.g. 2.0 gives 320. Width and height are raw pixels.
            display.getMetrics(metrics);
            //metrics are in PX

            result.dpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
            result.width = metrics.widthPixels;
            result.height = metrics.heightPixels;
        } catch (Throwable t) {
            Logger.w("DisplayInfo", "getDisplayInfo failed. ignoring", t);
        }

        return result;
    }
}
