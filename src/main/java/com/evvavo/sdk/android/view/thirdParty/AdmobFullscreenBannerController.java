/*
 * Wraps an AdMob InterstitialAd for the fullscreen flow, with the ad unit taken from the
 * "adunitid" setting. loadBanner installs a listener that maps loaded, failed, opened, closed and
 * left-application events onto the ExternalFullscreenAdListener, then posts loadAd through a
 * Handler. showBanner only calls show, so anything appears only after a successful load has
 * reported onReceiveAd.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

public class AdmobFullscreenBannerController extends ExternalFullscreenBannerController {

	ExternalBannerInfo externalBannerInfo;
	Activity activity;
	InterstitialAd interstitialAd;

	public AdmobFullscreenBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
		this.activity=activity;
		this.externalBannerInfo=externalBannerInfo;
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(externalBannerInfo.getNetworkSettings().get("adunitid"));
	}

	@Override
	public void showBanner() {
		interstitialAd.show();
	}

	@Override
	public void loadBanner(final ExternalFullscreenAdListener adListener) {
		// Built once and captured by the posted Runnable below.
		final AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adListener.onReceiveAd(AdmobFullscreenBannerController.this);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				AdsLogger.Log("Admob fullscreen banner failed: " + errorCode);
				adListener.onFailedToReceiveAd(AdmobFullscreenBannerController.this);
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				adListener.onShow(AdmobFullscreenBannerController.this);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();
				adListener.onClose(AdmobFullscreenBannerController.this);
			}

			@Override
			public void onAdLeftApplication() {
				// Leaving the application is reported as a click.
				super.onAdLeftApplication();
				adListener.onClick(AdmobFullscreenBannerController.this);
			}
		});

        // The load is posted to the calling thread's Looper after the listener is set; an
        // exception is only logged, so the caller gets no failure callback in that case.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd.loadAd(adRequest);
                } catch (Exception e) {
                    AdsLogger.error("Fail loading FullscreenAdMob ", e);
                }
            }
        });
	}
}
