/*
 * Wraps Google Play services to read the advertising ID and the limit-ad-tracking flag. Both
 * lookups first check that the services are usable and catch any error, returning null or false
 * instead of throwing. DeviceUtils.getDeviceId uses the ID as its first choice.
 */
package com.evvavo.sdk.android.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.AdsLogger;

public class GooglePlayUtils {

    public static boolean isGooglePlayServicesAvailable(Context context) {
        int connectionResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        AdsLogger.Log("GooglePlayServices ConnectionResult: " + connectionResult);
        // SERVICE_VERSION_UPDATE_REQUIRED also counts as available, so a lookup is still
        // attempted; any failure it causes is caught by the callers.
        return (connectionResult == ConnectionResult.SUCCESS || connectionResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
    }

    /**
     * Returns null when services are unusable, the info is null, or the lookup throws.
     */
    public static String getAdvertisingId(Context context) {
        if (isGooglePlayServicesAvailable(context)){
	        try {
	            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
	            if (advertisingIdInfo != null)
	                return advertisingIdInfo.getId();
	        } catch (Exception e) {
	        	Log.w(Ads.getTag(), "Google play services unavailable.");
	        }
        }
        return null;
    }

    /**
     * Returns false when the flag cannot be read, the same result as tracking not limited.
     */
    public static boolean isDoNotTrackEnabled(Context context) {
        if (isGooglePlayServicesAvailable(context)) {
            try {
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (advertisingIdInfo != null)
                    return advertisingIdInfo.isLimitAdTrackingEnabled();
            } catch (Exception e) {
                Log.w(Ads.getTag(), "Google play services unavailable.");
            }
        }
        return false;
    }
}
