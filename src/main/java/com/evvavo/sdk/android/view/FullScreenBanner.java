/*
 * Loads and shows one full-screen ad per load, either as server-supplied HTML rendered by
 * FullscreenBannerActivity or through a controller built by ExternalBannerFactory for an external
 * network entry. loadBanner sends a request through AsyncCall. Its callback picks the path, stores
 * the response and the controller, and sets ready. showBanner then uses that state once. Clicks
 * and closes on the HTML path come back as broadcasts from FullscreenBannerActivity, while the
 * external path reports them through an ExternalFullscreenAdListener, and both reach the same
 * IFullScreenBannerViewListener. The constructor registers two receivers on the activity, so
 * onDestroy must be called to remove them.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.IFullScreenBannerViewListener;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;
import com.evvavo.sdk.android.view.thirdParty.ExternalFullscreenAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalFullscreenBannerController;

public class FullScreenBanner {

    /**
     * Shared by every request and report this class sends; the token from the latest accepted
     * response is stored in it, so later HTML click and impression reports carry that token.
     */
    protected BannerConfiguration bannerConfiguration;
    Activity mActivity;
    /**
     * True once an ad can be shown: it is set at once for HTML ads, and only in onReceiveAd for
     * external ads; both loadBanner and showBanner clear it.
     */
    protected boolean ready;
    /**
     * Number of getBanner requests whose responses have not arrived yet; only the response that
     * brings it back to zero is acted on.
     */
    int numberOfRequests;
    private IFullScreenBannerViewListener fullScreenBannerViewListener;
    /**
     * Kept for showBanner, which reads the HTML from it when no external controller is set.
     */
    protected BannerResponse lastBannerResponse;

    /**
     * Non-null only when the latest accepted response went down the external path; showBanner
     * chooses its path by this null check.
     */
    private ExternalFullscreenBannerController externalController;

    public FullScreenBanner(Activity activity) {
        mActivity = activity;

        bannerConfiguration = new BannerConfiguration();
        bannerConfiguration.setBannerSize(BannerSize.BANNER_SIZE_FULLSCREEN);
        bannerConfiguration.setBannerType(BannerType.FULLSCREEN);

        // Each receiver drops intents whose token extra differs from
        // FullscreenBannerActivity.BROADCAST_TOKEN, so only broadcasts sent by that activity class
        // in this process are handled.
        onClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!FullscreenBannerActivity.BROADCAST_TOKEN.equals(
                        intent.getStringExtra(FullscreenBannerActivity.EXTRA_BROADCAST_TOKEN)))
                    return;

                if (fullScreenBannerViewListener != null)
                    fullScreenBannerViewListener.onBannerClick();

                // HTML-ad clicks are reported with the shared configuration, unlike external
                // clicks, which use the separate configuration built at load time.
                bannerConfiguration.update(context);
                AsyncCall.instance.click(bannerConfiguration, context, new ICallbackResponse() {
                    @Override
                    public void onResponse(BaseResponse response) {
                    }
                });
            }
        };

        onCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!FullscreenBannerActivity.BROADCAST_TOKEN.equals(
                        intent.getStringExtra(FullscreenBannerActivity.EXTRA_BROADCAST_TOKEN)))
                    return;

                if (fullScreenBannerViewListener != null)
                    fullScreenBannerViewListener.onBannerClose();
            }
        };
        // Registered on the host activity for the life of this object; the action strings are the
        // same constants FullscreenBannerActivity sends with, so they must stay in step.
        activity.registerReceiver(onClickReceiver, new IntentFilter(FullscreenBannerActivity.ON_CLICK_BROADCAST));
        activity.registerReceiver(onCloseReceiver, new IntentFilter(FullscreenBannerActivity.ON_CLOSE_BROADCAST));
    }

    private BroadcastReceiver onClickReceiver;
    private BroadcastReceiver onCloseReceiver;


    /**
     * Call exactly once, before the host activity is destroyed; a second call throws because the
     * receivers are already unregistered.
     */
    public void onDestroy() {
        mActivity.unregisterReceiver(onClickReceiver);
        mActivity.unregisterReceiver(onCloseReceiver);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setPlaceId(String placeId) {
        bannerConfiguration.setBannerId(placeId);
    }


    public void setFullScreenBannerViewListener(IFullScreenBannerViewListener fullScreenBannerViewListener) {
        this.fullScreenBannerViewListener = fullScreenBannerViewListener;
    }

    public void loadBanner() {
        // Example: two quick calls raise this to 2. The first response lowers it to 1 and is
        // dropped with a log entry. The second lowers it to 0 and is processed, so only the last
        // response to arrive is used.
        numberOfRequests++;

        bannerConfiguration.update(mActivity);

        // loadBanner itself only counts and sends; all decisions happen in this callback once the
        // server answers.
        AsyncCall.instance.getBanner(bannerConfiguration, mActivity, new ICallbackResponse() {
            @Override
            public void onResponse(final BaseResponse response) {
                numberOfRequests--;

                if (numberOfRequests > 0) {
                    AdsLogger.Log("Fullscreen request cancelled: another request in queue");
                    return;
                }

                // Any other status, or a response of another type, goes to onBannerLoadError. If
                // an OK response has neither banner nor externalBannerInfo, no listener is called
                // and ready stays false.
                if (response.responseStatus.equals("OK") && response instanceof BannerResponse) {

                    lastBannerResponse = (BannerResponse) response;
                    bannerConfiguration.setToken(lastBannerResponse.token);

                    // HTML ads are marked ready as soon as the response arrives; onBannerLoaded
                    // comes later, from preRenderHtml, when its off-screen WebView finishes the
                    // page. Clearing externalController makes showBanner take the HTML path.
                    if (((BannerResponse) response).banner != null) {
                        ready = true;
                        externalController = null;
                        FullscreenBannerActivity.preRenderHtml(mActivity, fullScreenBannerViewListener,
                                lastBannerResponse.banner.getHtml());
                    } else if (((BannerResponse) response).externalBannerInfo != null) {
                        // Only the first entry of externalBannerInfo is tried here; a failure of
                        // that network goes straight to onBannerLoadError.
                        externalController = ExternalBannerFactory.createFullScreenBannerController(mActivity,
                                ((BannerResponse) response).externalBannerInfo[0]);

                        if (externalController == null) {
                            AdsLogger.Log("BannerFactory returned null.");
                            if (fullScreenBannerViewListener != null)
                                fullScreenBannerViewListener.onBannerLoadError(response);
                            return;
                        }

                        bannerConfiguration.update(mActivity);

                        // All callbacks of this external ad report with this second configuration
                        // object, built after the update above, rather than with
                        // bannerConfiguration.
                        BannerConfiguration bannerConfExternal = new BannerConfiguration(bannerConfiguration);

                        externalController.loadBanner(new ExternalFullscreenAdListener() {
                            @Override
                            public void onReceiveAd(ExternalFullscreenBannerController bannerController) {
                                // On the external path ready turns true only here, so showBanner
                                // does nothing until the network has delivered its ad.
                                ready = true;

                                // Tells the server whether the network of the tried entry
                                // delivered; the answers to this and the other reports below are
                                // ignored.
                                AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[0].getNetwork(), ExternalBannerStatus.OK, bannerConfExternal, mActivity,
                                        new ICallbackResponse() {
                                            @Override
                                            public void onResponse(BaseResponse response) {
                                            }
                                        });

                                if (fullScreenBannerViewListener != null)
                                    fullScreenBannerViewListener.onBannerLoaded();
                            }

                            @Override
                            public void onFailedToReceiveAd(ExternalFullscreenBannerController bannerController) {
                                AsyncCall.instance.externalReport(((BannerResponse) response).externalBannerInfo[0].getNetwork(), ExternalBannerStatus.ERROR, bannerConfExternal, mActivity,
                                        new ICallbackResponse() {
                                            @Override
                                            public void onResponse(BaseResponse response) {
                                            }
                                        });

                                if (fullScreenBannerViewListener != null)
                                    fullScreenBannerViewListener.onBannerLoadError(response);
                            }

                            @Override
                            public void onClick(ExternalFullscreenBannerController bannerController) {
                                if (fullScreenBannerViewListener != null)
                                    fullScreenBannerViewListener.onBannerClick();

                                AsyncCall.instance.click(((BannerResponse) response).externalBannerInfo[0].getNetwork(), bannerConfExternal, mActivity, new ICallbackResponse() {
                                    @Override
                                    public void onResponse(BaseResponse response) {
                                    }
                                });
                            }

                            @Override
                            public void onClose(ExternalFullscreenBannerController bannerController) {
                                if (fullScreenBannerViewListener != null)
                                    fullScreenBannerViewListener.onBannerClose();
                            }

                            @Override
                            public void onShow(ExternalFullscreenBannerController bannerController) {
                                AsyncCall.instance.impression(((BannerResponse) response).externalBannerInfo[0].getNetwork(), bannerConfExternal, mActivity, new ICallbackResponse() {
                                    @Override
                                    public void onResponse(BaseResponse response) {
                                    }
                                });
                            }
                        });
                    }
                } else {
                    if (fullScreenBannerViewListener != null)
                        fullScreenBannerViewListener.onBannerLoadError(response);
                }
            }
        });
        // Runs right after the request is queued, so a banner loaded earlier but not yet shown can
        // no longer be shown once a new load starts.
        ready = false;
    }

    /**
     * Shows at most once per load: ready is cleared afterwards, so a second call without a new
     * loadBanner does nothing.
     */
    public void showBanner() {
        if (ready) {

            // The external controller's impressions and clicks are reported from the listener
            // callbacks above; only the HTML path reports its impression here.
            if (externalController != null) {
                externalController.showBanner();
            } else {
                // The HTML travels to the new activity as an intent extra read in its onCreate.
                FullscreenBannerActivity.show(mActivity, lastBannerResponse.banner.getHtml());
                AsyncCall.instance.impression(bannerConfiguration, mActivity, new ICallbackResponse() {
                    @Override
                    public void onResponse(BaseResponse response) {
                    }
                });
            }
            bannerConfiguration.update(mActivity);
            ready = false;
        }
    }

    public boolean isReady() {
        return ready;
    }
}
