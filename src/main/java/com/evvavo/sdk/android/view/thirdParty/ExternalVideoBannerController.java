/*
 * Base for video ad controllers, holding the activity, listener, handler and banner info that
 * subclasses fill in from their constructors and loadBanner. The three post helpers deliver one
 * load outcome. Each runs on handler's thread, notifies only while shouldNotify is true, then
 * clears it, so the first to run wins. Subclasses must create handler and set shouldNotify to true
 * before any helper is called.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

public abstract class ExternalVideoBannerController {

    protected Activity activity;
    protected ExternalVideoAdListener adListener;
    /**
     * One-shot gate for the load outcome; cleared by whichever post helper runs first.
     */
    protected boolean shouldNotify = false;
    protected Handler handler;
    /**
     * Delay in milliseconds (30 s) before postDelayFailedToReceived reports failure.
     */
    static final int VIDEO_NETWORK_RESPONSE_TIMEOUT = 30000;
    protected ExternalBannerInfo externalBannerInfo;

    public abstract void showBanner ();

    public abstract void loadBanner (ExternalVideoAdListener adListener);

    /**
     * Setting it to false silences any pending post helper.
     */
    public void setShouldNotify (boolean shouldNotify){
        this.shouldNotify = shouldNotify;
    }

    protected void postDelayFailedToReceived (){
        // If postReceivedAd runs at 2 s, this runnable at 30 s finds shouldNotify false and stays
        // silent. With no earlier outcome it reports failure at 30 s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldNotify){
                    adListener.onFailedToReceiveAd();
                }
                shouldNotify = false;
            }
        }, VIDEO_NETWORK_RESPONSE_TIMEOUT);
    }

    protected void postFailedToReceived (){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotify){
                    adListener.onFailedToReceiveAd();
                }
                shouldNotify = false;
            }
        });

    }

    protected void postReceivedAd (){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shouldNotify){
                    adListener.onReceiveAd();
                }
                shouldNotify = false;
            }
        });
    }
}
