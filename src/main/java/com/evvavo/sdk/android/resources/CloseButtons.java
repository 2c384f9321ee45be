package com.evvavo.sdk.android.resources;

import android.graphics.Bitmap;

/**
 * Загрузчик иконок для кнопки "Закрыть".
 */
public class CloseButtons {
    public static Bitmap load(int density) {
        if (density >= 640) {
            return Resource.load(cancel_xxxhdpi.class);
        }
        else if (density >= 480) {
            return Resource.load(cancel_xxhdpi.class);
        }
        else if (density >= 320) {
            return Resource.load(cancel_xhdpi.class);
        }
        else if (density >= 240) {
            return Resource.load(cancel_hdpi.class);
        }
        else if (density >= 160) {
            return Resource.load(cancel_mdpi.class);
        }
        else {
            return Resource.load(cancel_ldpi.class);
        }
    }
}
