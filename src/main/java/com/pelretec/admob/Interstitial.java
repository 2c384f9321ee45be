/*
 * Holds one AdMob interstitial for a Unity game. The constructor creates the ad with its unit ID
 * and attaches a listener. LoadInterstitial and Show post their work to the activity's UI thread,
 * while isLoaded runs its check there and blocks the caller for the answer. The listener passes
 * each ad event to the Unity object "AdMob" through UnitySendMessage, using the event name as the
 * method name.
 */
package com.pelretec.admob;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Interstitial{
    private Activity PActivity;
    private InterstitialAd InterstitialAd;
    private final String LogTag = "AdmobInterstitial";

    public Interstitial(String AD_UNIT_ID, Activity inPActivity) {
        Log.i(LogTag, "Interstitial init start");
        PActivity = inPActivity;
        InterstitialAd = new InterstitialAd(PActivity);
        InterstitialAd.setAdUnitId(AD_UNIT_ID);
        InterstitialAd.setAdListener(new InterstitialListener());
    }

    public void LoadInterstitial() {
        PActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest Request = new AdRequest.Builder().build();
                InterstitialAd.loadAd(Request);
            }
        });
    }

    public boolean isLoaded() {
        // The FutureTask lets a background caller wait for the UI thread's answer. Called on the
        // UI thread, runOnUiThread runs it at once, so get returns without blocking.
        FutureTask<Boolean> Loaded = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return InterstitialAd.isLoaded();
            }
        });
        PActivity.runOnUiThread(Loaded);
        try {
            return Loaded.get();
        } catch (Exception e) {
            return false;
        }
    }

    public void Show() {
        PActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread; when the ad is not ready, Show only logs and
                // never throws.
                if (InterstitialAd.isLoaded()) {
                    InterstitialAd.show();
                } else {
                    Log.i(LogTag, "InterstitialAd is not ready");
                }
            }
        });
    }

    /**
     * Error codes not listed yield an empty string, which is both logged and sent to Unity
     * unchanged.
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    private class InterstitialListener extends AdListener {
        
        @Override
        public void onAdLoaded() {
            Log.i(LogTag, "onAdLoaded");
            // The message argument simply repeats the event name, since Unity dispatches on the
            // method name.
            UnityPlayer.UnitySendMessage("AdMob", "onAdLoaded", "onAdLoaded");
        }
        
        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.i(LogTag, String.format("onAdFailedToLoad (%s)",
                    getErrorReason(errorCode)));
            UnityPlayer.UnitySendMessage("AdMob", "onAdFailedToLoad", getErrorReason(errorCode));
        }
        
        @Override
        public void onAdClosed() {
            Log.i(LogTag, "onAdClosed");
            UnityPlayer.UnitySendMessage("AdMob", "onAdClosed", "onAdClosed");
        }

        @Override
        public void onAdOpened() {
            Log.i(LogTag, "onAdOpened");
            UnityPlayer.UnitySendMessage("AdMob", "onAdOpened", "onAdOpened");
        }
    }
}
