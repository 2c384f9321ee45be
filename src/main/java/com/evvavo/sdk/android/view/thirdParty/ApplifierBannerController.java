/*
 * Drives Unity Ads for the video banner flow. loadBanner builds an IUnityAdsListener that turns
 * hide, show, video start and completion, and fetch results into adListener calls. It then
 * initialises with the "gameid" setting, schedules a delayed failure, and reports success at once
 * when canShow and canShowAds both hold. showBanner sets the zone from "zoneid" and shows with
 * device orientation for video turned off, only when both checks pass; otherwise it does nothing.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;

public class ApplifierBannerController extends ExternalVideoBannerController{
    IUnityAdsListener unityAdsListener;

	public ApplifierBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
		this.activity=activity;
		this.externalBannerInfo=externalBannerInfo;
		this.handler = new Handler();
	}

	@Override
	public void showBanner() {
		AdsLogger.Log("VideoBanner Applifier showing ");
		final HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("useDeviceOrientationForVideo", false);
		if (UnityAds.canShow() && UnityAds.canShowAds()) {
            UnityAds.setZone(externalBannerInfo.getNetworkSettings().get("zoneid"));
            UnityAds.show(options);
        }
	}
	@Override
	public void loadBanner(final ExternalVideoAdListener adListener) {
        shouldNotify = true;
		this.adListener = adListener;
		unityAdsListener = new IUnityAdsListener() {
			// Per listener instance: after the first completion, later onVideoStarted events skip
			// the listener call; each loadBanner builds a new listener, resetting it.
			boolean isShowed = false;
			@Override
			public void onHide() {
				adListener.onClose();
				AdsLogger.Log("VideoBanner Applifier onHide ");
			}

			@Override
			public void onShow() {
				adListener.onShow();
				AdsLogger.Log("VideoBanner Applifier onShow ");
			}

			@Override
			public void onVideoStarted() {
				if (!isShowed){
					adListener.onVideoStarted();
				}
				AdsLogger.Log("VideoBanner Applifier onVideoStarted ");
			}

			@Override
			public void onVideoCompleted(String itemKey, boolean skipped) {
				// A skipped video gives no onVideoFinished, but it still sets isShowed.
				if (skipped) {
					AdsLogger.Log("Applifier banner: video skipped");
				} else {
					adListener.onVideoFinished();
					AdsLogger.Log("VideoBanner Applifier onVideoFinished ");
				}
				isShowed = true;
			}

			@Override
			public void onFetchCompleted() {
				// Fetch results are forwarded only while shouldNotify is true.
				if (shouldNotify)
					postReceivedAd();
				AdsLogger.Log("Applifier banner: Fetch Completed");
			}

			@Override
			public void onFetchFailed() {
				if (shouldNotify)
					postFailedToReceived();
				AdsLogger.Log("Applifier banner: Fetch Failed");
			}
		};
		try {
			// Any exception here, including from init, lands in the catch and posts a failure.
			UnityAds.init(activity, externalBannerInfo.getNetworkSettings().get("gameid"), unityAdsListener);
			UnityAds.setListener(unityAdsListener);
			postDelayFailedToReceived();
			// An ad already fetched reports success at once, alongside the delayed failure
			// scheduled just before.
			if (UnityAds.canShow() && UnityAds.canShowAds())
				postReceivedAd();
		}catch (Exception e) {
			AdsLogger.error("Applifier Banner Controller initialization error: ", e);
			postFailedToReceived();
		}
	}
}
