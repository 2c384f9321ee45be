/*
 * Adapts a CaramelAds interstitial to MoPub's BaseAd contract. load reads the "unit_key" extra,
 * creates an InterstitialAd, attaches adListener and starts loading. The listener turns CaramelAds
 * callbacks into calls on the inherited mLoadListener and mInteractionListener, with log entries.
 * show then displays the loaded ad, and onInvalidate drops the reference. load must run before
 * show, and the stored unit key labels log lines through getAdNetworkId.
 */
package com.mopub.mobileads;

import a.a.d.e;

import android.app.Activity;
import android.content.Context;

import com.carameladslib.AdListener;
import com.carameladslib.InterstitialAd;
import com.mopub.common.LifecycleListener;
import com.mopub.common.Preconditions;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_FAILED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.LOAD_SUCCESS;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_ATTEMPTED;
import static com.mopub.common.logging.MoPubLog.AdapterLogEvent.SHOW_SUCCESS;
import static com.mopub.common.logging.MoPubLog.SdkLogEvent.CUSTOM;
import static com.mopub.mobileads.MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
import static com.mopub.mobileads.MoPubErrorCode.NETWORK_NO_FILL;

public class CaramelAdsCustomEvent extends BaseAd {

    private String adUnitKey;

    private InterstitialAd interstitialAd;

    private static final String TAG = CaramelAdsCustomEvent.class.getSimpleName();

    /**
     * One listener instance is shared by every load on this event; each callback checks its MoPub
     * listener for null before forwarding.
     */
    AdListener adListener = new AdListener() {

        @Override
        public void onAdRealImpression() {
            if (mInteractionListener != null) {
                mInteractionListener.onAdImpression();

            }
        }

        @Override
        public void onAdLoaded() {
            MoPubLog.log(getAdNetworkId(), LOAD_SUCCESS, TAG);
            if (mLoadListener != null) {
                mLoadListener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(String errorMessage) {
            MoPubLog.log(CUSTOM, TAG, "CaramelAds interstitial failed to load for unitkey "
                    + adUnitKey + ", with error message: " + errorMessage);
            // Any CaramelAds load error is reported to MoPub as NETWORK_NO_FILL, and the error
            // message only reaches the log.
            MoPubLog.log(LOAD_FAILED, TAG, NETWORK_NO_FILL.getIntCode(),
                    NETWORK_NO_FILL);
            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(NETWORK_NO_FILL);
            }
        }

        @Override
        public void onAdOpened() {
            MoPubLog.log(getAdNetworkId(), SHOW_SUCCESS, TAG);

            if (mInteractionListener != null) {
                mInteractionListener.onAdShown();

            }
        }

        @Override
        public void onAdClosed() {
            // The close is logged only when an interaction listener is set.
            if (mInteractionListener != null) {

                MoPubLog.log(CUSTOM, TAG, "Closed " + adUnitKey);
                mInteractionListener.onAdDismissed();
            }

        }

        @Override
        public void onAdClicked() {

            MoPubLog.log(MoPubLog.AdapterLogEvent.CLICKED, TAG);
            if (mInteractionListener != null) {
                mInteractionListener.onAdClicked();
            }
        }

        // Redirect refreshes are ignored and nothing is forwarded.
        @Override
        public void onAdRefreshRedirect() {

        }
    };


    @Override
    protected void load(Context context,
                        AdData adData) throws Exception {


        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(adData);

        // With automatic tracking off, impressions and clicks reach MoPub only through
        // onAdRealImpression and onAdClicked.
        setAutomaticImpressionAndClickTracking(false);
        // get unit key
        Map<String, String> extras = adData.getExtras();


        // Without a "unit_key" extra the load fails at once as no fill; with it, the key is stored
        // before any callback can log it.
        if (hasUnitKey(extras)) {
            adUnitKey = extras.get("unit_key");



            try {
                // Any exception thrown while creating the ad, setting the listener or starting the
                // load is reported as ADAPTER_CONFIGURATION_ERROR.
                interstitialAd = new InterstitialAd(context, e.c, 2);

                interstitialAd.setAdListener(adListener);
                //load unitkey
                interstitialAd.loadAd(adUnitKey);
            } catch (Exception exception) {
                exception.printStackTrace();
                if(mLoadListener != null){
                    mLoadListener.onAdLoadFailed(ADAPTER_CONFIGURATION_ERROR);
                }

            }



        } else {
            MoPubLog.log(getAdNetworkId(), LOAD_FAILED, TAG, NETWORK_NO_FILL.getIntCode(),
                    NETWORK_NO_FILL);

            if (mLoadListener != null) {
                mLoadListener.onAdLoadFailed(NETWORK_NO_FILL);
            }

            return;
        }


    }

    @Override
    protected void onInvalidate() {
        // Discard the interstitial reference.
        if (interstitialAd != null) {
            // Dropping the reference means a later show would find no ad to display.
            interstitialAd = null;
        }
    }



    @Override
    protected boolean checkAndInitializeSdk(Activity launcherActivity,
                                         AdData adData) throws Exception {
        // Returning false tells MoPub no SDK initialization took place.
        Preconditions.checkNotNull(adData);
        // No SDK initialization is performed here.
        return false;
    }

    @Override
    protected LifecycleListener getLifecycleListener() {
        // No lifecycle callbacks are needed, so none is returned.
        return null;
    }

    @Override
    protected String getAdNetworkId() {
        // Before load stores a key, log lines get an empty string as the network id.
        return adUnitKey == null ? "" : adUnitKey;
    }


    @Override
    protected void show() {

        MoPubLog.log(getAdNetworkId(), SHOW_ATTEMPTED, TAG);
        // Requires a successful load earlier, which assigned interstitialAd.
        interstitialAd.show();
    }

    private boolean hasUnitKey(Map<String, String> extras) {
        return extras.containsKey("unit_key");
    }

}
