/*
 * Drives the AppScotch video SDK for the video banner flow, with the app id from the "app_id"
 * setting. loadBanner installs a global event listener that maps SDK events to adListener calls
 * and availability to posted results. It then reports success at once if an ad is already
 * available, or else schedules a delayed failure and initialises the SDK. showBanner plays the ad
 * and only logs errors.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.os.Handler;

import com.appscotch.AppScotch;
import com.appscotch.AppScotchEventListener;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

public class AppScotchBannerController extends ExternalVideoBannerController{

	String appScotchId;
	boolean configured = false;

	public AppScotchBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
		this.activity=activity;
		this.externalBannerInfo=externalBannerInfo;
		handler=new Handler();
		appScotchId=externalBannerInfo.getNetworkSettings().get("app_id");
	}

	@Override
	public void loadBanner(final ExternalVideoAdListener parentAdListener) {
		adListener=parentAdListener;
		shouldNotify = true;

		// Replaced on every load; the callbacks read the adListener field, so events reach
		// whichever listener was passed last.
		AppScotch.setEventListener(new AppScotchEventListener() {
			
			@Override
			public void onView(boolean completed) {
				if(completed)
					adListener.onVideoFinished();
				AdsLogger.Log("AppScotch VideoView" );
			}
			
			@Override
			public void onAdStart() {
				adListener.onVideoStarted();
				adListener.onShow();
				AdsLogger.Log("AppScotch AdStart");
			}
			
			@Override
			public void onAdEnd() {
				adListener.onClose();
				AdsLogger.Log("AppScotch AdEnd" );
			}
			
			@Override
			public void onAdUnavailable() {
				postFailedToReceived();
				AdsLogger.Log("AppScotch Unavailable " );
			}
			
			@Override
			public void onAdAvailable() {
				postReceivedAd();
				AdsLogger.Log("AppScotch Available " );
			}
		});

		// The delayed failure is scheduled before init, so an onAdAvailable from init can still
		// post success; configured records whether init threw.
		if (!AppScotch.isAdAvailable()) {
			try {
				postDelayFailedToReceived();
				AppScotch.init(activity, appScotchId);
				configured = true;
			} catch (Exception e) {
				AdsLogger.error("AppScotch initialisation error: ", e);
				configured = false;
			}
		}else {
			postReceivedAd();
			AdsLogger.Log("AppScotch Available " );
		}
	}

	@Override
	public void showBanner() {
		try {
			AppScotch.playAd(activity);
		} catch (Exception e) {
			AdsLogger.error("AppScotch banner error: ",e);
		}
	}
}
