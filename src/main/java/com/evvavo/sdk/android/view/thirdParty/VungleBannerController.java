/*
 * Adapts the Vungle publisher SDK to the ExternalVideoBannerController contract. loadBanner
 * initialises the SDK with the app_id from the network settings. It reports success at once when
 * an ad is cached, otherwise arms the 30 s failure timeout, then installs an event listener. The
 * listener turns SDK callbacks into listener calls posted to the handler. Two flags make close and
 * finish fire once per started ad. showBanner only asks the SDK to play.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleBannerController extends ExternalVideoBannerController {

    VunglePub vunglePub;
    String vungleId;
    public VungleBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
        this.activity = activity;
        this.externalBannerInfo = externalBannerInfo;
        vunglePub = VunglePub.getInstance();
        // Null when the settings lack "app_id"; the value is passed to init as is.
        vungleId = externalBannerInfo.getNetworkSettings().get("app_id");
        // Binds to the constructing thread's Looper; every listener call below is posted to it.
        this.handler = new Handler();
    }

    @Override
    public void showBanner() {
        vunglePub.playAd();
    }

    @Override
    public void loadBanner(ExternalVideoAdListener adListener) {
        this.adListener = adListener;
        // Armed before init so the cached-ad check, the timeout or the SDK callbacks can report.
        shouldNotify = true;
        try {
            vunglePub.init(activity, vungleId);
        } catch (Exception e) {
            AdsLogger.error("Vungle Banner Controller initialization error: ", e);
            // This path calls the listener directly on the caller's thread, not through the
            // handler, and leaves shouldNotify set.
            this.adListener.onFailedToReceiveAd();
            return;
        }
        if (vunglePub.isCachedAdAvailable()) {
            postReceivedAd();
            AdsLogger.Log("Vungle Available ");
        } else {
            // If onCachedAdAvailable fires within 30 s, its postReceivedAd clears shouldNotify
            // first and the timeout stays silent.
            postDelayFailedToReceived();
        }
        vunglePub.setEventListener(new EventListener() {

            // Both flags are set when a start is handled and cleared once close or finish has been
            // reported.
            boolean isNotClosed = false;
            boolean isNotCompleted = false;
            @Override
            public void onAdEnd(final boolean isClicked) {
                if (isNotClosed){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A click is reported before the close, and only when the SDK says the
                            // ad was clicked.
                            if (isClicked){
                                adListener.onClick();
                            }
                            adListener.onClose();
                            isNotClosed = false;
                        }
                    });
                }
                AdsLogger.Log("Vungle AdEnd");
            }

            @Override
            public void onAdStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Show and video-start are reported together for each ad start.
                        adListener.onShow();
                        adListener.onVideoStarted();
                        isNotClosed = true;
                        isNotCompleted = true;
                    }
                });
                AdsLogger.Log("Vungle AdStart");
            }

            @Override
            public void onCachedAdAvailable() {

                // Checked here and again inside postReceivedAd; once an outcome has run, later
                // availability events post nothing.
                if (shouldNotify){
                    postReceivedAd();
                }
                AdsLogger.Log("Vungle Available ");
            }

            @Override
            public void onVideoView(final boolean isCompletedView, int watchedMillis, int videoDurationMillis) {

                if (isNotCompleted){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Only a completed view reports onVideoFinished; a partial view clears
                            // the flag without a callback.
                            if (isCompletedView){
                                adListener.onVideoFinished();
                            }
                            isNotCompleted = false;
                        }
                    });
                }
                AdsLogger.Log ("Vungle video was view");
            }

            @Override
            public void onAdUnavailable(String reason) {
                // Gated like availability, so an unavailable event after a success stays silent.
                if (shouldNotify){
                    postFailedToReceived();
                }
                AdsLogger.Log("Vungle Unavailable ");
            }
        });
    }


}
