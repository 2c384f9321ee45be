/*
 * Picks the close-button icon for a screen density and returns it as a Bitmap from Resource.load,
 * which creates the chosen resource class by reflection and decodes its embedded image data.
 */
package com.evvavo.sdk.android.resources;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Загрузчик иконок для кнопки "Закрыть".
 */
public class CloseButtons {
    public static Bitmap load(int density) {
        // Thresholds are checked from highest to lowest, so the first bucket at or below the
        // density wins: 400 is under XXXHIGH (640) and XXHIGH (480), so it gets xhdpi (320).
        if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
            return Resource.load(cancel_xxxhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            return Resource.load(cancel_xxhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_XHIGH) {
            return Resource.load(cancel_xhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_HIGH) {
            return Resource.load(cancel_hdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_MEDIUM) {
            return Resource.load(cancel_mdpi.class);
        }
        else {
            // Any density under DENSITY_MEDIUM, including zero or negative values, gets the ldpi
            // icon.
            return Resource.load(cancel_ldpi.class);
        }
    }
}
