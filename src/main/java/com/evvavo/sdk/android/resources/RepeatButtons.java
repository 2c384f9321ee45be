/*
 * Picks the repeat-button icon for a screen density and returns it as a Bitmap from Resource.load.
 * A null result is possible when the resource class cannot be instantiated.
 */
package com.evvavo.sdk.android.resources;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Загрузчик иконок для кнопки "Повторить".
 */
public class RepeatButtons {
    public static Bitmap load(int density) {
        // Same descending ladder as the close icons: 240 passes HIGH but not XHIGH (320), so hdpi
        // is used.
        if (density >= DisplayMetrics.DENSITY_XXXHIGH) {
            return Resource.load(repeat_xxxhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            return Resource.load(repeat_xxhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_XHIGH) {
            return Resource.load(repeat_xhdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_HIGH) {
            return Resource.load(repeat_hdpi.class);
        }
        else if (density >= DisplayMetrics.DENSITY_MEDIUM) {
            return Resource.load(repeat_mdpi.class);
        }
        else {
            // Densities below 160, such as 120, fall through to ldpi.
            return Resource.load(repeat_ldpi.class);
        }
    }
}
