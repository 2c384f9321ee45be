/*
 * Shows an AdMob AdView inside a BaseBannerView. The constructor picks the ad size from the banner
 * size and sets the ad unit from the "adunitid" setting. loadBanner attaches a listener and posts
 * the request through a Handler. On load, the banner's content is replaced by the AdView before
 * success is reported, and failures and openings map to onFailedToReceiveAd and onClick. Lifecycle
 * calls pass straight to the AdView.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.view.BaseBannerView;

public class AdmobBannerController extends ExternalBannerController{
    ExternalBannerInfo externalBannerInfo;
	BaseBannerView bannerView;
	AdView adView;

	public AdmobBannerController(BaseBannerView bannerView, ExternalBannerInfo externalBannerInfo) {
		this.bannerView=bannerView;
		this.externalBannerInfo=externalBannerInfo;
		AdSize adSize;
		// Only 728x90 gets a custom size; 320x50 and any other size fall back to AdSize.BANNER.
		switch (bannerView.getBannerSize()) {
			case BANNER_SIZE_320x50:
                adSize = AdSize.BANNER;
				break;
			case BANNER_SIZE_728x90:
				adSize = new AdSize(728, 90);
				break;
			default:
                adSize = AdSize.BANNER;
				break;
		}
        // adView is null in a freshly built object, so this branch creates the view on every
        // construction.
        if (adView==null){
            adView = new AdView(bannerView.getContext());}
        adView.setAdSize(adSize);
        adView .setAdUnitId(externalBannerInfo.getNetworkSettings().get("adunitid"));
	}

	@Override
	public void loadBanner(final ExternalAdListener adListener) {
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				// Clearing first leaves the AdView as the banner's only content.
				bannerView.clear();
				bannerView.addView(adView);
				adListener.onReceiveAd(AdmobBannerController.this);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				AdsLogger.Log("Admob banner failed: "+errorCode);
				adListener.onFailedToReceiveAd(AdmobBannerController.this);
			}

			@Override
			public void onAdClosed() {
				super.onAdClosed();

			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
				// Opening the ad is reported to the caller as a click.
				adListener.onClick(AdmobBannerController.this);
				super.onAdClosed();
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}
		});
        // The no-argument Handler binds to the calling thread's Looper, so loadAd runs in a later
        // message on that thread, after the listener above is in place; an exception is only
        // logged, and adListener is not told.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adView.loadAd(new AdRequest.Builder().build());
                } catch (Exception e) {
                    AdsLogger.error("Fail loading standardAdMob ", e);
                }
            }
        });
	}

    @Override
    public void onPause() {
        adView.pause();
    }
    @Override
    public void onResume() {
        adView.resume();
    }
    @Override
    public void onDestroy() {
        adView.destroy();
    }
}
