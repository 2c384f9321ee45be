package com.jalrorel.sdk.nokia;

/**
 * Base64 of the stored list of owned products.
 */
final class Base64 {

    static String encode(final byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    static byte[] decode(final String data) {
        return android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
    }
}
