/*
 * Fetches one video ad at a time and plays it either through external network controllers tried in
 * order or through a DirectDealsBannerController built from the response. The class is both the
 * AsyncCall callback and the ExternalVideoAdListener handed to every controller, so the stored
 * response and currentAdIndex tell each later callback which network to report to. loading and
 * ready form a small state machine: loadBanner acts only when both are false, a successful load
 * sets ready, and ready is cleared when a video starts or loading fails. The host must forward its
 * activity's onPause and onResume here for the imported video SDKs.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.os.Environment;

import com.appscotch.AppScotch;
import com.jirbo.adcolony.AdColony;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.IVideoBannerListener;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.thirdParty.DirectDealsBannerController;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;
import com.evvavo.sdk.android.view.thirdParty.ExternalVideoAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalVideoBannerController;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.io.File;

public class VideoBanner implements ICallbackResponse, ExternalVideoAdListener {

    /**
     * Index into externalBannerInfo of the entry now being tried; every response resets it to 0,
     * and onFailedToReceiveAd advances it.
     */
    int currentAdIndex;
    /**
     * Latest server response; the listener callbacks cast it to BannerResponse, so they must only
     * arrive after an OK BannerResponse has been stored.
     */
    BaseResponse response;

    protected boolean ready = false;
    protected boolean loading = false;
    ExternalBannerFactory externalBannerFactory = new ExternalBannerFactory();

    Activity mActivity;

    private IVideoBannerListener videoAdListener;

    private ExternalVideoBannerController externalVideoBannerController;
    private DirectDealsBannerController directDealsBannerController;

    protected BannerConfiguration bannerConfiguration;
    protected BannerResponse lastBannerResponse;

    public VideoBanner(Activity activity) {
        mActivity = activity;

// Удаляем оставшиеся ролики
        final File directory;

        // External storage is used when writable, otherwise the app's private files folder.
        if (DirectDealsBannerController.isExternalStorageWritable()) {
            directory = new File(Environment.getExternalStorageDirectory(), "mntpCache");
            AdsLogger.Log("mntpCache cleared");
        } else {
            directory = new File(mActivity.getApplicationContext().getFilesDir(), "mntpCache");
            AdsLogger.Log("mntpCache cleared");
        }

        if (directory.exists()) {
            File[] videoList = directory.listFiles();
            if (videoList != null) {
                for (int i = 0; i < videoList.length; i++) {
                    File deletedFile = new File(videoList[i], "");
                    // Example: a file last modified 13 hours ago is older than the cutoff and is
                    // deleted, one from 11 hours ago is kept.
                    if (deletedFile.exists() && deletedFile.lastModified() < System.currentTimeMillis() - 43200000)
                        deletedFile.delete(); //12 часов
                }
            }
            // File.delete removes a folder only when it is empty, so the folder survives while any
            // newer file remains.
            directory.delete();
        }
        bannerConfiguration = new BannerConfiguration();
        bannerConfiguration.setBannerSize(BannerSize.BANNER_SIZE_FULLSCREEN);
        bannerConfiguration.setBannerType(BannerType.VIDEO);
    }

    public void setPlaceId(String placeId) {
        bannerConfiguration.setBannerId(placeId);
    }

    public void setVideoBannerListener(IVideoBannerListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    public void loadBanner() {
        // Skips the request while one is in flight or while a loaded video has not been shown yet;
        // ready is cleared only when the video starts or a load fails.
        if (!isReady() && !isLoading()) {
            loading = true;
            ready = false;
            bannerConfiguration.update(mActivity);
            AsyncCall.instance.getBanner(bannerConfiguration, mActivity, this);
        } else {
            AdsLogger.Log("Video request cancelled: another request in queue or downloaded banner not shown");
        }
    }

    public void showBanner() {
        // Playback is left to the controller; ready stays true until onVideoStarted clears it.
        if (isReady() && !isLoading()) {
            if (externalVideoBannerController != null) {
                externalVideoBannerController.showBanner();
            } else if (directDealsBannerController != null) {
                directDealsBannerController.showBanner();
            } else {
                AdsLogger.Log("Cannot show ad. No suitable controller");
            }
            bannerConfiguration.update(mActivity);
        } else {
            AdsLogger.Log("Video showing cancelled: video is not ready.");
        }
    }

    public boolean isReady() {
        return ready;
    }

    protected boolean isLoading() {
        return loading;
    }

    @Override
    public void onResponse(BaseResponse response) {

        this.response = response;
        // Every new response restarts the waterfall at the first external entry.
        currentAdIndex = 0;

        if (response.responseStatus.equals("OK") && response instanceof BannerResponse) {

            bannerConfiguration.setToken(((BannerResponse) response).token);

            // With externalBannerInfo present its entries are tried in order; without it the
            // response is handled as a direct deal.
            if (((BannerResponse) response).externalBannerInfo != null) {

                externalVideoBannerController = externalBannerFactory.createVideoBannerController(mActivity,
                        ((BannerResponse) response).externalBannerInfo[currentAdIndex]);
                // A network the factory cannot build counts as a failed load, so
                // onFailedToReceiveAd moves on to the next entry.
                if (externalVideoBannerController == null) {
                    AdsLogger.Log("BannerFactory returned null.");
                    onFailedToReceiveAd();
                } else {
                    // After a response only one of the two controllers is non-null, and showBanner
                    // plays whichever one is set.
                    directDealsBannerController = null;
                    externalVideoBannerController.loadBanner(this);
                }
            } else {
                AdsLogger.Log("Direct Deals banner was receive");
                directDealsBannerController = new DirectDealsBannerController(mActivity, (BannerResponse) response);
                externalVideoBannerController = null;
                directDealsBannerController.loadBanner(this);
            }

        } else {
            if (videoAdListener != null)
                videoAdListener.onBannerLoadError(response);
            ready = false;
            loading = false;
        }
    }

    @Override
    public void onReceiveAd() {
        bannerConfiguration.update(mActivity);
        // Success is reported only for external entries, naming the network at currentAdIndex,
        // which is the one that actually loaded.
        if (((BannerResponse) response).externalBannerInfo != null) {
            AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), ExternalBannerStatus.OK, bannerConfiguration, mActivity,
                    new ICallbackResponse() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            AdsLogger.Log("External Banner banner received");
                        }
                    });
        } else {
            AdsLogger.Log("Direct Deals banner loading");
        }
        if (videoAdListener != null)
            videoAdListener.onBannerLoaded();
        ready = true;
        loading = false;
    }

    @Override
    public void onFailedToReceiveAd() {
        bannerConfiguration.update(mActivity);
        if (((BannerResponse) response).externalBannerInfo != null) {
            AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), ExternalBannerStatus.ERROR, bannerConfiguration, mActivity,
                    new ICallbackResponse() {
                        @Override
                        public void onResponse(BaseResponse response) {
                        }
                    });
            // Example with three entries: if entries 0 and 1 fail, the index becomes 2 and that
            // network loads. If entry 2 fails too, 2 + 1 is not below 3, so the listener gets
            // onBannerLoadError and both flags are cleared. A null controller recurses into this
            // method and skips ahead the same way.
            if (currentAdIndex + 1 < ((BannerResponse) response).externalBannerInfo.length) {
                currentAdIndex++;
                externalVideoBannerController = externalBannerFactory.createVideoBannerController(mActivity,
                        ((BannerResponse) response).externalBannerInfo[currentAdIndex]);
                if (externalVideoBannerController == null) {
                    AdsLogger.Log("BannerFactory returned null.");
                    onFailedToReceiveAd();
                } else {
                    externalVideoBannerController.loadBanner(this);
                }
            } else {
                if (videoAdListener != null)
                    videoAdListener.onBannerLoadError(response);
                ready = false;
                loading = false;
            }
        } else {
            // For a direct deal the log line and error callback happen only when a listener is
            // set; the flags are cleared either way.
            if (videoAdListener != null) {
                AdsLogger.Log("Direct Deals banner failed to receive");
                videoAdListener.onBannerLoadError(response);
            }
            ready = false;
            loading = false;
        }
    }

    @Override
    public void onVideoStarted() {
        if (videoAdListener != null)
            videoAdListener.onVideoStarted();
        // Clearing ready stops showBanner from replaying the same video; from here the next
        // loadBanner is allowed.
        ready = false;
    }

    @Override
    public void onClose() {
        if (videoAdListener != null)
            videoAdListener.onBannerClose();
    }

    @Override
    public void onShow() {
        if (videoAdListener != null)
            videoAdListener.onBannerOpen();
        bannerConfiguration.update(mActivity);
        if (((BannerResponse) response).externalBannerInfo != null) {
            AsyncCall.instance.impression(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                }
            });
        } else {
            // Direct deals report impression, click and completion under the network named in
            // videoBannerInfo rather than under an external entry.
            AsyncCall.instance.impression(((BannerResponse) response).videoBannerInfo.getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                    AdsLogger.Log("Direct Deals banner was impressed");
                }
            });
        }
    }

    @Override
    public void onClick() {
        bannerConfiguration.update(mActivity);
        if (((BannerResponse) response).externalBannerInfo != null) {
            AsyncCall.instance.click(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                }
            });
        } else {
            AsyncCall.instance.click(((BannerResponse) response).videoBannerInfo.getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                    AdsLogger.Log("Direct Deals banner was clicked");
                }
            });
        }
    }

    @Override
    public void onVideoFinished() {
        if (videoAdListener != null)
            videoAdListener.onVideoCompleted();
        bannerConfiguration.update(mActivity);
        if (((BannerResponse) response).externalBannerInfo != null) {
            AsyncCall.instance.videoReport(((BannerResponse) response).externalBannerInfo[currentAdIndex].getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                }
            });
        } else {
            AsyncCall.instance.videoReport(((BannerResponse) response).videoBannerInfo.getNetwork(), bannerConfiguration, mActivity, new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {
                    AdsLogger.Log("Direct Deals video banner was looked");
                }
            });
        }
    }

    /**
     * Forwards the host activity's lifecycle to the imported video SDKs; call these from the
     * activity's own onPause and onResume.
     */
    public void onPause() {
        AdColony.pause();
        VunglePub.getInstance().onPause();
        AppScotch.pause();
    }

    public void onResume() {
        // UnityAds is also handed the current activity on each resume.
        UnityAds.changeActivity(mActivity);
        AdColony.resume(mActivity);
        VunglePub.getInstance().onResume();
        AppScotch.resume(mActivity);
    }
}
