/*
 * Decodes Base64 text with Android's DEFAULT flags, which also accept line breaks.
 */
package com.evvavo.sdk.android.resources;

public class Base64 {
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
