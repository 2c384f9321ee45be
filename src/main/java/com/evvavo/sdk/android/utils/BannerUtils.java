/*
 * Opens a banner link in whatever app handles an ACTION_VIEW intent for it; every failure is
 * logged and none reaches the caller.
 */
package com.evvavo.sdk.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.evvavo.sdk.android.AdsLogger;

public class BannerUtils {

    public static void openBannerLink(String url, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            AdsLogger.Log(String.format("May be used wrong URL [%s], exception: %s", url, ex.toString()));
        } catch (Exception ex) {
            AdsLogger.Log("Exception: " + ex.toString());
        }
    }
}
