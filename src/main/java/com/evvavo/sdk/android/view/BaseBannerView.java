/*
 * Shows server-chosen banners inside a FrameLayout using two stacked WebViews as a double buffer.
 * A new banner's HTML loads into the hidden view, and when its page finishes the views swap, extra
 * children are removed and an impression is posted a second later. A response can instead name an
 * external ad network, which is then handed to an ExternalBannerController whose callbacks report
 * status, impressions and clicks back to the server. A Handler drives periodic refreshes from the
 * interval each response carries, gated by the paused and update flags. Clicks inside a banner
 * page are reported once per loaded banner and then opened in a popup.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.DialogShower;
import com.evvavo.sdk.android.IBannerViewListener;
import com.evvavo.sdk.android.WebViewPopup;
import com.evvavo.sdk.android.datasource.AsyncCall;
import com.evvavo.sdk.android.datasource.ICallbackResponse;
import com.evvavo.sdk.android.datasource.dataobjects.ExternalBannerInfo;
import com.evvavo.sdk.android.datasource.responce.BannerResponse;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.datasource.server.ExternalBannerStatus;
import com.evvavo.sdk.android.utils.GooglePlayUtils;
import com.evvavo.sdk.android.view.thirdParty.ExternalAdListener;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerController;
import com.evvavo.sdk.android.view.thirdParty.ExternalBannerFactory;

public class BaseBannerView extends FrameLayout {
    WebView mWebView_1 = null;
    WebView mWebView_2 = null;
    /**
     * When false, reloadBannerIfIsUpdatable schedules nothing, so the banner stays as it is until
     * loadNewBanner or onResume.
     */
    boolean update = true; // true - update banner, false - don't update
    // banner
    int currentWebView = 2; // 1 - current view mWebView1, 2 - current view
    // mWebView2
    int numberOfRequests = 0;
    Handler handler;
    /**
     * Starts true, so no refresh is scheduled until loadNewBanner or onResume clears it.
     */
    boolean isPaused = true;
    Integer popupAnimationId = null;

	BannerConfiguration bannerConfiguration;
    /**
     * Set only from OK banner responses, and onResume uses it to tell whether anything was ever
     * loaded.
     */
    BannerResponse lastBannerResponse = null;

    private IBannerViewListener bannerViewListener;

    ExternalBannerController externalBannerController;
    /**
     * The network info the current controller was created with, compared against each new external
     * response to decide whether the controller can be reused.
     */
    ExternalBannerInfo externalBannerInfo;

    public Integer getPopupAnimationId() {
        return popupAnimationId;
    }

    public void setPopupAnimationId(Integer popupAnimationId) {
        this.popupAnimationId = popupAnimationId;
    }

    /**
     * With a non-Activity context only an alert is shown and init is skipped, leaving the web
     * views, handler and configuration null.
     */
    public BaseBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!(context instanceof Activity)) {
            DialogShower.showAlertDialog("Use activity context! Read documentation.", getContext());
        } else {
            init((Activity) context);
        }
    }

    public BaseBannerView(Context context) {
        super(context);
        if (!(context instanceof Activity)) {
            DialogShower.showAlertDialog("Use activity context! Read documentation.", getContext());
        } else {
            init((Activity) context);
        }
    }

    /**
     * Defaults to a 320x50 standard banner. Both web views fill the layout and start hidden until
     * a banner finishes loading.
     */
    private void init(Activity activity) {
        handler = new Handler();
        bannerConfiguration = new BannerConfiguration();
        bannerConfiguration.setBannerSize(BannerSize.BANNER_SIZE_320x50);
        bannerConfiguration.setBannerType(BannerType.STANDARD);
        mWebView_1 = new WebView(activity);
        mWebView_2 = new WebView(activity);
        this.addView(mWebView_1, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.addView(mWebView_2, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        initWebView(mWebView_1, activity);
        initWebView(mWebView_2, activity);

        setBannerInvisible();
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * currentWebView names the view on screen, and getLoadWebView returns the other one, which
     * receives the next banner.
     */
    private WebView getCurrentWebView() {
        return (currentWebView == 1) ? mWebView_1 : mWebView_2;
    }

    private WebView getLoadWebView() {
        return (currentWebView == 1) ? mWebView_2 : mWebView_1;
    }

    /**
     * When the first view finished, forcing the index to 2 makes getLoadWebView return that view.
     * The index is then flipped so the view just shown counts as current and the hidden one takes
     * the next load.
     */
    protected void switchWebView(final WebView loadedView) {
        if (loadedView == mWebView_1) {
            currentWebView = 2;
        }
        final WebView loaded = getLoadWebView();
        loaded.setVisibility(View.VISIBLE);
        getCurrentWebView().setVisibility(View.GONE);
        // Re-invalidates the shown view every second for as long as its Activity is not finishing.
        loaded.post(new Runnable() {
            @Override
            public void run() {
                loaded.invalidate();
                if (!((Activity)loaded.getContext()).isFinishing())
                loaded.postDelayed(this, 1000);
            }
        });
        getCurrentWebView().invalidate();
        if (currentWebView == 1) {
            currentWebView = 2;
        } else {
            currentWebView = 1;
        }
        notifyOnBannerLoaded();
    }

    /**
     * Always true here; being protected, it lets a subclass add its own visibility test to
     * impressions and refreshes.
     */
    protected boolean isOnScreen() {
        return true;
    }

    /**
     * Sends an impression only while the view is shown, after refreshing the device snapshot in
     * the configuration it is given. The response is ignored.
     */
    protected void postImpression(final BannerConfiguration bannerConfiguration) {
        if (isShown() && isOnScreen()) {
            bannerConfiguration.update(getContext());
            AsyncCall.instance.impression(bannerConfiguration, getContext(), new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {

                }

            });
        }
    }

    /**
     * Both buffers get identical setup: transparent, scroll-free, with JavaScript on.
     * Page-finished events drive the swap, and every link navigation is turned into a click.
     */
    protected void initWebView(WebView webView, Context context) {
        webView.setScrollContainer(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // A failure to enable JavaScript is only logged, and setup continues.
        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            Log.e(Ads.getTag(), e.getMessage());
        }
        webView.setWebChromeClient(new WebChromeClient());
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                AdsLogger.Log(String.format("banner loaded in web view: %s", url));
                onViewLoaded(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AdsLogger.Log(String.format("webview load error %s %s %s", errorCode, description, failingUrl));
            }

            // Returning true keeps the banner page in place, so the target URL opens only through
            // onViewClicked's popup.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onViewClicked(view, url);
                return true;
            }
        };
        webView.setWebViewClient(webViewClient);
    }
    
    public BannerResponse getLastBannerResponse() {
        return lastBannerResponse;
    }

    public void setBannerViewListener(IBannerViewListener bannerViewListener) {
        this.bannerViewListener = bannerViewListener;
    }

    public void notifyOnBannerLoaded() {
        if (bannerViewListener != null) {
            bannerViewListener.onBannerLoaded();
        }
    }

    public void notifyOnBannerLoadError(BaseResponse response) {
        if (bannerViewListener != null) {
            bannerViewListener.onBannerLoadError(response);
        }
    }

    public void notifyOnBannerClick() {
        if (bannerViewListener != null) {
            bannerViewListener.onBannerClick();
        }
    }
    
    public String getPlaceId() {
		return bannerConfiguration.getBannerId();
	}

	public void setPlaceId(String placeId) {
		bannerConfiguration.setBannerId(placeId);
	}
	
	/**
	 * Unpauses first so the refreshes scheduled from this load's response are allowed to run.
	 */
	public void loadNewBanner() {
        isPaused = false;
        loadBanner();
    }

    /**
     * A non-null tag marks a banner that has already been clicked. The tag is cleared whenever new
     * HTML is loaded into that view.
     */
    private boolean isClicked(View view) {
        return view.getTag() != null;
    }

    private void setClicked(View view, boolean clicked) {
        view.setTag(clicked ? true : null);
    }

    public BannerSize getBannerSize() {
		return bannerConfiguration.getBannerSize();
	}

	public void setBannerSize(BannerSize bannerSize) {
		bannerConfiguration.setBannerSize(bannerSize);
	}

    private void setBannerInvisible() {
        mWebView_1.setVisibility(View.GONE);
        mWebView_2.setVisibility(View.GONE);
    }

    /**
     * Increments the in-flight counter before the asynchronous call, so the callback's decrement
     * can detect newer pending requests.
     */
    private void loadBanner() {
        ++numberOfRequests;
        bannerConfiguration.update(getContext());
        AsyncCall.instance.getBanner(bannerConfiguration, getContext(), new ICallbackResponse() {

            @Override
            public void onResponse(final BaseResponse response) {
                // A stale response is dropped, whether it succeeded or not, and schedules no
                // refresh.
                if (--numberOfRequests != 0) {
                    if (response.responseStatus.equals("OK")
                            && response instanceof BannerResponse) {
                        //Don't load banner in web view
                        AdsLogger.Log("Don't load banner in web view (another request in queue)!");
                    }
                } else {
                    if (response.responseStatus.equals("OK")
                            && response instanceof BannerResponse) {
                        //Load banner

                        lastBannerResponse = (BannerResponse)response;
                        // The server token is kept in the configuration so later banner,
                        // impression and click calls send it back.
                        bannerConfiguration.setToken(lastBannerResponse.token);

                        if (((BannerResponse) response).banner != null) {
                            WebView webView = getLoadWebView();
                            // The clicked flag is reset before new HTML arrives, so a click on
                            // this banner will be reported once.
                            setClicked(webView, false);
                            webView.clearCache(true);
                            webView.loadData(lastBannerResponse.banner.getHtml(),
                                    "text/html; charset=UTF-8", "UTF-8");
                            AdsLogger.Log(String.format("started to load banner in web view: %s", lastBannerResponse.banner.getHtml()));
                            final int refreshInterval = lastBannerResponse.banner.getRefreshInterval();
                            // An interval of 0 or less leaves this banner up until something else
                            // triggers a load.
                            if (refreshInterval > 0)
                                reloadBannerIfIsUpdatable(refreshInterval);
                        } else if (((BannerResponse) response).externalBannerInfo != null) {
                            //Load externalBanner
                        	if (GooglePlayUtils.isGooglePlayServicesAvailable(getContext())) {
                                {
                                	int version = 5089000;
                                    Log.d(Ads.getTag(), "GooglePlayServices version: " + version);
                                }

                                // Load external banner, with a new controller when the network or its settings change.
                                ExternalBannerInfo bannerInfo = ((BannerResponse) response).externalBannerInfo[0];
                                // The old controller is kept only when both network and network
                                // settings match the ones it was built with. Otherwise it is
                                // destroyed so a new one is created below.
                                if (externalBannerController != null && !(bannerInfo.getNetwork().equals(externalBannerInfo.getNetwork())
                                        && bannerInfo.getNetworkSettings().equals(externalBannerInfo.getNetworkSettings()))) {
                                    externalBannerController.onDestroy();
                                    externalBannerController = null;
                                }
                                if (externalBannerController == null) {
                                    externalBannerInfo = bannerInfo;
                                    externalBannerController = ExternalBannerFactory
                                            .createBannerController(
                                                    BaseBannerView.this,
                                                    ((BannerResponse) response).externalBannerInfo[0]);
                                }
                                if (externalBannerController == null) {
                                    AdsLogger.Log("BannerFactory returned null.");
                                } else {
                                    bannerConfiguration.update(getContext());
                                    // The copy fixes the token and device state as of this load,
                                    // so the later asynchronous callbacks report against it even
                                    // after the shared configuration changes.
                                    final BannerConfiguration bannerConfExternal = new BannerConfiguration(bannerConfiguration);
                                    externalBannerController.loadBanner(new ExternalAdListener() {
                                        @Override
                                        public void onReceiveAd(
                                                ExternalBannerController bannerController) {
                                            // A received external ad hides both web views, leaving
                                            // any view the controller shows as the visible
                                            // content.
                                            mWebView_1.setVisibility(View.GONE);
                                            mWebView_2.setVisibility(View.GONE);
                                            bannerConfiguration.update(getContext());
                                            AsyncCall.instance.externalReport(
                                                    ((BannerResponse) response).externalBannerInfo[0].getNetwork(),
                                                    ExternalBannerStatus.OK,
                                                    bannerConfExternal,
                                                    getContext(), new ICallbackResponse() {

                                                        @Override
                                                        public void onResponse(BaseResponse response) {
                                                            Log.d("externalBannerController ","ExternalBannerStatus.OK");
                                                        }
                                                    }
                                            );


                                            postImpression(bannerConfExternal);
                                            notifyOnBannerLoaded();
                                        }

                                        @Override
                                        public void onFailedToReceiveAd(
                                                ExternalBannerController bannerController) {
                                            bannerConfiguration.update(getContext());
                                            AsyncCall.instance.externalReport(
                                                    ((BannerResponse) response).externalBannerInfo[0].getNetwork(),
                                                    ExternalBannerStatus.ERROR,
                                                    bannerConfExternal,
                                                    getContext(), new ICallbackResponse() {

                                                        @Override
                                                        public void onResponse(BaseResponse response) {
                                                            Log.d("externalBannerController ", "ExternalBannerStatus.ERROR");
                                                        }
                                                    }
                                            );
                                            // Passes the original banner response, since the
                                            // server call itself succeeded and only the external
                                            // network failed.
                                            notifyOnBannerLoadError(response);
                                        }

                                        @Override
                                        public void onClick(
                                                ExternalBannerController bannerController) {
                                            bannerConfiguration.update(getContext());
                                            AsyncCall.instance.click(
                                                    bannerConfExternal,
                                                    getContext(), new ICallbackResponse() {

                                                        @Override
                                                        public void onResponse(BaseResponse response) {

                                                        }
                                                    }
                                            );
                                        }
                                    });
                                    // The refresh timer is started right after the external load
                                    // is requested, without waiting for its callback.
                                    int refreshInterval = lastBannerResponse.externalBannerInfo[0].getRefreshInterval();
                                    if (refreshInterval > 0) {
                                        reloadBannerIfIsUpdatable(refreshInterval);
                                    }
                                }
                            }
                        }

                    } else {
                        // A failed or non-banner response hides both views and retries after
                        // Ads.DEFAULT_REFRESH seconds.
                        setBannerInvisible();
                        notifyOnBannerLoadError(response);
                        reloadBannerIfIsUpdatable(Ads.DEFAULT_REFRESH);
                    }
                }
            }

        });
    }

    /**
     * Removes every child except the two buffers, such as views added for external ads. It walks
     * backwards so removals do not shift the indices still to be visited.
     */
    public void clear() {
        mWebView_1.clearCache(true);
        mWebView_2.clearCache(true);
        mWebView_1.setVisibility(View.GONE);
        mWebView_2.setVisibility(View.GONE);
        int childCount = getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View currentChild = getChildAt(i);
            if (currentChild != mWebView_1 && currentChild != mWebView_2) {
                removeView(currentChild);
            }
        }
    }

    /**
     * Clears all pending Handler work first, so at most one refresh is ever waiting. An interval
     * of 30 is posted as 30000 ms.
     */
    private void reloadBannerIfIsUpdatable(final int refreshInterval) {
        handler.removeCallbacksAndMessages(null);
        if (!isPaused && isUpdate()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // While hidden, it checks again after at least one second; the max turns the 0
                    // used by onResume into 1 and prevents a zero-delay loop.
                    if (isShown() && isOnScreen())
                        loadBanner();
                    else
                        reloadBannerIfIsUpdatable(Math.max(refreshInterval, 1));
                }
            }, refreshInterval * 1000);
        }
    }

    /**
     * Besides blocking new schedules, this cancels the pending refresh.
     */
    public void onPause() {
        isPaused = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads at once, through a zero-delay post, but only if a banner was received before.
     * Otherwise it waits for loadNewBanner.
     */
    public void onResume() {
        isPaused = false;
        if (lastBannerResponse != null) {
            reloadBannerIfIsUpdatable(0);
        }
    }

    /**
     * Only the external controller is released; the web views and Handler are left as they are.
     */
    public void onDestroy() {
        if (externalBannerController != null) {
            externalBannerController.onDestroy();
        }
    }

    /**
     * Clearing before the swap removes any external ad view, so the new HTML banner is the only
     * content. The one-second delay lets the swap settle, and postImpression rechecks visibility
     * at that time.
     */
    protected void onViewLoaded(WebView view, String url) {
        clear();
        switchWebView(view);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                postImpression(bannerConfiguration);
            }
        }, 1000);
    }

    /**
     * The listener hears every click, but the server is told only once per loaded banner. The
     * popup opens in both cases.
     */
    protected void onViewClicked(WebView view, String url) {
        notifyOnBannerClick();
        if (isClicked(view)) {
            AdsLogger.Log("Too many clicks on the unrefreshed banner");
        } else {
            setClicked(view, true);
            bannerConfiguration.update(getContext());
            AsyncCall.instance.click(bannerConfiguration, getContext(), new ICallbackResponse() {
                @Override
                public void onResponse(BaseResponse response) {

                }
            });
        }
        WebViewPopup.showWebViewPopup(url, getContext(), null);
    }
}
