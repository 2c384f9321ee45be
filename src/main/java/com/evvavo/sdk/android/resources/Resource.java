/*
 * Base for images embedded as text: each subclass returns Base64 data from getDataString, and
 * createBitmap turns that text into a Bitmap. The static load builds a subclass reflectively and
 * runs that decode.
 */
package com.evvavo.sdk.android.resources;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class Resource {

    public Bitmap createBitmap() {
        String dataString = getDataString();

        // Only spaces and line feeds are removed, so text split across lines reads as one string.
        dataString = dataString.replace(" ", "").replace("\n", "");
        byte[] data = Base64.decode(dataString);
        // BitmapFactory returns null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        return bitmap;
    }

    public static Bitmap load(Class<? extends Resource> resource) {
        Bitmap bitmap = null;

        try {
            // newInstance needs an accessible no-argument constructor. On failure the trace is
            // printed and null is returned.
            Resource instance = resource.newInstance();
            bitmap = instance.createBitmap();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public abstract String getDataString();
}
