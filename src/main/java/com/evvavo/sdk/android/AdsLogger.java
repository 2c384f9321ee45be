/*
 * Static helpers writing to the Android log under the tag from Ads: error always logs at error
 * level, while both Log overloads log at debug level only in debug mode.
 */
package com.evvavo.sdk.android;

import android.util.Log;

public class AdsLogger {

    public static void error(String message, Exception e) {
        Log.e(Ads.getTag(), message, e);
    }

    public static void Log(String message) {
        try {
            if (Ads.isDebugMode()) {
                if (message == null) {
                    message = "null";
                }
                Log.d(Ads.getTag(), message);
            }
        } catch (Exception e) {
            // Exceptions from the debug check or from logging are logged as stack traces, not
            // thrown.
            Log.e(Ads.getTag(), Log.getStackTraceString(e));
        }
    }

    public static void Log(String message, Exception e) {
        try {
            if (Ads.isDebugMode()) {
                if (message == null) {
                    message = "null";
                }
                Log.d(Ads.getTag(), message, e);
            }
        } catch (Exception ex) {
            Log.e(Ads.getTag(), Log.getStackTraceString(ex));
        }
    }
}
