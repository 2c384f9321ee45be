package com.evvavo.sdk.android.resources;

import android.graphics.Bitmap;

/**
 * Загрузчик иконок для кнопки "Повторить".
 */
public class RepeatButtons {
    public static Bitmap load(int density) {
        if (density >= 640) {
            return Resource.load(repeat_xxxhdpi.class);
        }
        else if (density >= 480) {
            return Resource.load(repeat_xxhdpi.class);
        }
        else if (density >= 320) {
            return Resource.load(repeat_xhdpi.class);
        }
        else if (density >= 240) {
            return Resource.load(repeat_hdpi.class);
        }
        else if (density >= 160) {
            return Resource.load(repeat_mdpi.class);
        }
        else {
            return Resource.load(repeat_ldpi.class);
        }
    }
}
