/*
 * Adapts AdColony video and V4VC reward zones to the ExternalVideoBannerController flow, with zone
 * and app ids taken from the "zoneid" and "appid" network settings. On the first loadBanner, while
 * the zone status is "unknown", it configures the SDK and registers this object for availability
 * and reward callbacks. Later loadBanner calls answer from the cached availability flag and the
 * zone status. Availability changes and the attempt-finished and started callbacks become
 * adListener calls, and showBanner picks the ad type by zone kind.
 */
package com.evvavo.sdk.android.view.thirdParty;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;

public class AdColonyBannerController extends ExternalVideoBannerController implements AdColonyAdListener,AdColonyAdAvailabilityListener,AdColonyV4VCListener{

    /**
     * Set by the first construction only; a later constructor call assigns no fields on the new
     * object and leaves this reference unchanged.
     */
    public static AdColonyBannerController instance = null;

	AdColonyVideoAd videoAd;
	AdColonyV4VCAd v4VCAd;
	/**
	 * Last value delivered by onAdColonyAdAvailabilityChange; loadBanner reads it once
	 * configuration has happened.
	 */
	boolean adAvailable = false;
	boolean configured = false;

	public AdColonyBannerController(Activity activity, ExternalBannerInfo externalBannerInfo) {
		if (instance==null){
			this.activity = activity;
			this.externalBannerInfo = externalBannerInfo;
			handler = new Handler();
			instance = this;
		}
	}

	/**
	 * Replaces the settings that later showBanner and loadBanner calls read, such as the zone id.
	 */
	public void setExternalBannerInfo(ExternalBannerInfo externalBannerInfo) {
		this.externalBannerInfo=externalBannerInfo;
	}

	@Override
	public void showBanner() {
		String zone_id = externalBannerInfo.getNetworkSettings().get("zoneid");
		// V4VC zones need an AdColonyV4VCAd and other zones an AdColonyVideoAd; if the ad is not
		// ready, nothing is shown and no listener call is made.
		if(AdColony.isZoneV4VC(zone_id)){
			v4VCAd = new AdColonyV4VCAd(zone_id).withListener( this );
			if(v4VCAd.isReady())
				v4VCAd.show();
		}
		else {
			videoAd = new AdColonyVideoAd(zone_id).withListener(this);
			if (videoAd.isReady())
				videoAd.show();
		}
	}

	@Override
	public void loadBanner(ExternalVideoAdListener adListener) {
		this.adListener=adListener;
		String zone_id = externalBannerInfo.getNetworkSettings().get("zoneid");
        String appid = externalBannerInfo.getNetworkSettings().get("appid");
		// Lets onAdColonyAdAvailabilityChange forward results for this load.
		shouldNotify = true;
		// Taken only before a successful configure and while the status is "unknown"; a second
		// call after configure goes to the else branch.
		if (!configured && isUnknownStatusZone(zone_id)){
			try {
				String version = getPackageVersion();
				AdColony.configure( activity, "version:"+version+",store:google", appid,zone_id);
				AdColony.addAdAvailabilityListener(this);
				AdColony.addV4VCListener(this);
				configured = true;
                // If the zone is still "unknown" right after configure, a delayed failure is
                // scheduled through postDelayFailedToReceived; an availability callback may post
                // its own result meanwhile.
                if (isUnknownStatusZone(zone_id)){
                    postDelayFailedToReceived();
                }
			} catch (Exception e) {
				AdsLogger.error("AdColony Banner Controller initialization error: ", e);
				// Unlike the other failure paths, this calls the listener directly instead of
				// posting.
				adListener.onFailedToReceiveAd();
			}
		} else {
			// Success needs both the cached flag and a status of "loading" or "active"; for
			// example, adAvailable true with status "unknown" still reports failure.
			if (adAvailable && isValidStatusZone(zone_id)) {
				if (this.adListener != null) {
					postReceivedAd();
				}
			} else {
				if (this.adListener != null) {
					postFailedToReceived();
					AdsLogger.Log("AdColony banner: nothing to show");
				}
			}
		}
	}

	/**
	 * Falls back to "1.0" when the lookup throws or versionName is null; the result goes into the
	 * client options string passed to configure.
	 */
	public String getPackageVersion(){
        String version = "1.0";
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			if (pInfo!=null && pInfo.versionName!=null)
				version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AdsLogger.error("AdColony Banner Controller initialization error: ", e);
		}
		return version;
	}

	/**
	 * True only for the exact status "unknown", meaning the SDK has not yet reported on the zone.
	 */
	private boolean isUnknownStatusZone(String zoneid){
		String statusForZone = AdColony.statusForZone(zoneid);
		Log.d("statusForZone AdColony is ",statusForZone);
		if ("unknown".equals(statusForZone)) return true;
		return false;
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
		// Cached even when shouldNotify is false, so a later loadBanner can answer from it.
		adAvailable = available;
		if (shouldNotify)
			if (available)
				postReceivedAd();
			else
				postFailedToReceived();
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd adColonyAd) {

		// The checks are independent, so one finished attempt can trigger more than one of these
		// listener calls.
		if(adColonyAd.shown() && adListener != null) {
			adListener.onVideoFinished();
			adListener.onClose();
		}

		if((adColonyAd.noFill() || adColonyAd.notShown()) && adListener != null)
			postFailedToReceived();

		if(adColonyAd.canceled() && adListener != null) {
			adListener.onClose();
		}

		if(adColonyAd.skipped() && adListener != null) {
			adListener.onClose();
		}

	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd adColonyAd) {
		if (adListener != null) {
			adListener.onShow();
			adListener.onVideoStarted();
		}
	}

	/**
	 * The reward is only logged; nothing is forwarded to adListener.
	 */
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
		if(adColonyV4VCReward .success()) {
			AdsLogger.Log("AdColony V4VCR banner: success");
		}

		AdsLogger.Log("AdColony V4VCR banner name: " + adColonyV4VCReward.name());
		AdsLogger.Log("AdColony V4VCR banner: reward");
	}

    /**
     * Only "loading" and "active" count as valid; any other status, including "unknown", does not.
     */
    boolean isValidStatusZone(String zoneid){
        String statusForZone = AdColony.statusForZone(zoneid);
        Log.d("statusForZone AdColony is ",statusForZone);
        if ("loading".equals(statusForZone) || "active".equals(statusForZone)) return true;
        return false;
    }
}
