/*
 * Bridges calls from a Unity game to the Ads SDK views. Public methods take plain strings and
 * flags, then post the real work to the activity's UI thread, where the video, full-screen and
 * top/bottom banner views held in fields are created, loaded, shown, hidden or paused. init must
 * run first, because its UI-thread task builds the overlay host and the two FrameLayouts that top
 * and bottom banner views are added to. Each SDK event reaches one of four listener objects, which
 * run the Runnable stored through the matching setter and skip the event when none is set. The
 * Unity lifecycle hooks forward pause, resume and destroy to the views held at that moment.
 */
package com.evvavo.sdk.android.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.IBannerViewListener;
import com.evvavo.sdk.android.IFullScreenBannerViewListener;
import com.evvavo.sdk.android.IVideoBannerListener;
import com.evvavo.sdk.android.datasource.responce.BaseResponse;
import com.evvavo.sdk.android.view.BannerSize;
import com.evvavo.sdk.android.view.BannerView;
import com.evvavo.sdk.android.view.FullScreenBanner;
import com.evvavo.sdk.android.view.VideoBanner;

/**
 * The {@code AdsUnity} is a class for work with Unity asset.
 */
public class AdsUnity {
    /**
     * Host activity: every view is built with it as context, and all view work is posted through
     * its runOnUiThread.
     */
    private final Activity activity;

    /**
     * Containers built by initBanner and null until init's UI-thread task has run;
     * craeteBannerView adds banners into them, so top and bottom banners need init first.
     */
    private FrameLayout topBannerLayout = null;
    private FrameLayout bottomBannerLayout = null;

    /**
     * Currently attached banner views; hideTopBanner and hideBottomBanner set them to null, which
     * makes the next show call build a fresh view.
     */
    private BannerView topBanner = null;
    private BannerView bottomBanner = null;

    /**
     * Created lazily on the first load call and reused by later loads, so each listener is
     * attached only once.
     */
    private VideoBanner videoBanner = null;
    private FullScreenBanner fullScreenBanner = null;

    /**
     * Gravity that the current top or bottom view was built with, compared against each new
     * request to decide whether the view must be rebuilt; stays null when the gravity string was
     * not recognised.
     */
    private HorizontalGravity topBannerHorizontalGravity = null;
    private HorizontalGravity bottomBannerHorizontalGravity = null;

    /**
     * Caller-supplied callbacks, null when unset; the listener objects read them at event time, so
     * a setter call changes what runs on the next event without re-registering anything.
     */
    private Runnable videoBannerViewListener_onBannerLoaded = null;
    private Runnable videoBannerViewListener_onBannerClose = null;
    private Runnable videoBannerViewListener_onBannerLoadError = null;
    private Runnable videoBannerViewListener_onBannerOpen = null;
    private Runnable videoBannerViewListener_onVideoCompleted = null;
    private Runnable videoBannerViewListener_onVideoStarted = null;

    /**
     * Full-screen callbacks; NoAd and LoadError are two outcomes of the same SDK error event,
     * split by response status.
     */
    private Runnable fullscreenBannerViewListener_onBannerLoaded = null;
    private Runnable fullscreenBannerViewListener_onBannerLoadError = null;
    private Runnable fullscreenBannerViewListener_onBannerNoAd = null;
    private Runnable fullscreenBannerViewListener_onBannerClick = null;
    private Runnable fullscreenBannerViewListener_onBannerClose = null;

    /**
     * Top banner callbacks read by topBannerViewListener; unlike the full-screen set there is no
     * close callback.
     */
    private Runnable topBannerViewListener_onBannerLoaded = null;
    private Runnable topBannerViewListener_onBannerLoadError = null;
    private Runnable topBannerViewListener_onBannerNoAd = null;
    private Runnable topBannerViewListener_onBannerClick = null;

    /**
     * Bottom banner callbacks read by bottomBannerViewListener, mirroring the top set.
     */
    private Runnable bottomBannerViewListener_onBannerLoaded = null;
    private Runnable bottomBannerViewListener_onBannerLoadError = null;
    private Runnable bottomBannerViewListener_onBannerNoAd = null;
    private Runnable bottomBannerViewListener_onBannerClick = null;


    /**
     * Constructor
     * @param activity is activity that needed for initialize Ads api
     */
    public AdsUnity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Initializing AdsUnity. Call {@link #init(String, boolean)} before using.
     * @param server - the server address (default is used when empty)
     * @param debug - using the debug mode
     */
    public void init(final String server, final boolean debug) {
        // Ads.init and the layout creation run on the UI thread and the call returns before they
        // finish; a show call made later from the same non-UI thread is queued behind this task,
        // so the layouts exist by the time it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // TextUtils.isEmpty is true for both null and an empty string, so either selects
                // the SDK's default server.
                if(TextUtils.isEmpty(server))
                    Ads.init();
                else
                    Ads.init(server);

                Ads.setDebugMode(debug);
                initBanner();
            }
        });
    }

    protected void initBanner() {

        // A full-screen RelativeLayout is added over the activity's existing content; each init
        // call adds another one and repoints both layout fields to the newest host's children.
        RelativeLayout bannerViewHost = new RelativeLayout(activity);
        activity.addContentView(bannerViewHost, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        //Top banners layout
        topBannerLayout = new FrameLayout(activity);
        // Full width and wrap-content height pinned to the top edge; the banner's own gravity
        // inside this FrameLayout decides left, centre or right placement.
        RelativeLayout.LayoutParams topBannerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topBannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topBannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerViewHost.addView(topBannerLayout, topBannerLayoutParams);

        //Bottom banners layout
        bottomBannerLayout = new FrameLayout(activity);
        // Same as the top container but pinned to the bottom edge.
        RelativeLayout.LayoutParams bottomBannerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bottomBannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBannerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerViewHost.addView(bottomBannerLayout, bottomBannerLayoutParams);

    }

    /**
     * VideoBanner events
     */
    protected IVideoBannerListener videoBannerViewListener = new IVideoBannerListener() {
        @Override
        public void onBannerLoaded() {

            // Every callback follows one pattern: run the stored Runnable if one is set, otherwise
            // drop the event.
            if(videoBannerViewListener_onBannerLoaded != null)
                videoBannerViewListener_onBannerLoaded.run();

        }

        @Override
        public void onBannerLoadError(BaseResponse baseResponse) {

            // The BaseResponse is not inspected here, so every video error, including an empty ad
            // response, goes to the load-error callback.
            if(videoBannerViewListener_onBannerLoadError != null)
                videoBannerViewListener_onBannerLoadError.run();


        }

        @Override
        public void onBannerClose() {
            if(videoBannerViewListener_onBannerClose != null)
                videoBannerViewListener_onBannerClose.run();

        }

        @Override
        public void onBannerOpen() {
            if(videoBannerViewListener_onBannerOpen != null)
                videoBannerViewListener_onBannerOpen.run();
        }

        @Override
        public void onVideoCompleted() {
            if(videoBannerViewListener_onVideoCompleted != null)
                videoBannerViewListener_onVideoCompleted.run();

        }

        @Override
        public void onVideoStarted() {
            if(videoBannerViewListener_onVideoStarted != null)
                videoBannerViewListener_onVideoStarted.run();

        }
    };


    /**
     * FullscreenBanner events
     */
    protected IFullScreenBannerViewListener fullscreenBannerViewListener = new IFullScreenBannerViewListener(){

        @Override
        public void onBannerLoaded() {
            if(fullscreenBannerViewListener_onBannerLoaded != null)
                fullscreenBannerViewListener_onBannerLoaded.run();
        }

        @Override
        public void onBannerLoadError(BaseResponse baseResponse) {
            // A status of "OK_EMPTY" means the request succeeded without an ad, so it goes to the
            // no-ad callback; any other status, including null, goes to load error. The constant
            // is on the left so a null status does not throw.
            if("OK_EMPTY".equals(baseResponse.responseStatus)) {
                if(fullscreenBannerViewListener_onBannerNoAd != null)
                    fullscreenBannerViewListener_onBannerNoAd.run();
            } else {
                if(fullscreenBannerViewListener_onBannerLoadError != null)
                    fullscreenBannerViewListener_onBannerLoadError.run();
            }
        }

        @Override
        public void onBannerClick() {
            if(fullscreenBannerViewListener_onBannerClick != null)
                fullscreenBannerViewListener_onBannerClick.run();
        }

        @Override
        public void onBannerClose() {
            if(fullscreenBannerViewListener_onBannerClose != null)
                fullscreenBannerViewListener_onBannerClose.run();
        }
    };

    /**
     * Top BannerView events
     */
    protected IBannerViewListener topBannerViewListener = new IBannerViewListener(){

        @Override
        public void onBannerLoaded() {
            if(topBannerViewListener_onBannerLoaded != null)
                topBannerViewListener_onBannerLoaded.run();
        }

        @Override
        public void onBannerLoadError(BaseResponse baseResponse) {
            // Same split as the full-screen listener: "OK_EMPTY" goes to no-ad, everything else to
            // load error.
            if("OK_EMPTY".equals(baseResponse.responseStatus)) {
                if(topBannerViewListener_onBannerNoAd != null)
                    topBannerViewListener_onBannerNoAd.run();
            } else {
                if(topBannerViewListener_onBannerLoadError != null)
                    topBannerViewListener_onBannerLoadError.run();
            }
        }

        @Override
        public void onBannerClick() {
            if(topBannerViewListener_onBannerClick != null)
                topBannerViewListener_onBannerClick.run();
        }
    };

    /**
     * Bottom BannerView events
     */
    protected IBannerViewListener bottomBannerViewListener = new IBannerViewListener(){

        @Override
        public void onBannerLoaded() {
            if(bottomBannerViewListener_onBannerLoaded != null)
                bottomBannerViewListener_onBannerLoaded.run();
        }

        @Override
        public void onBannerLoadError(BaseResponse baseResponse) {
            // Same "OK_EMPTY" split as the top banner listener, routed to the bottom callbacks.
            if("OK_EMPTY".equals(baseResponse.responseStatus)) {
                if(bottomBannerViewListener_onBannerNoAd != null) {
                    bottomBannerViewListener_onBannerNoAd.run();
                }
            } else {
                if(bottomBannerViewListener_onBannerLoadError != null) {
                    bottomBannerViewListener_onBannerLoadError.run();
                }
            }
        }

        @Override
        public void onBannerClick() {
            if(bottomBannerViewListener_onBannerClick != null) {
                bottomBannerViewListener_onBannerClick.run();
            }
        }
    };

    /**
     * Passing null clears the callback, after which the listener ignores that event.
     */
    public void setVideoBannerViewListener_onBannerLoaded(Runnable value) {
        this.videoBannerViewListener_onBannerLoaded = value;
    }

    public void setVideoBannerViewListener_onBannerClose(Runnable value) {
        this.videoBannerViewListener_onBannerClose = value;
    }

    public void setVideoBannerViewListener_onBannerLoadError(Runnable value) {
        this.videoBannerViewListener_onBannerLoadError = value;
    }

    public void setVideoBannerViewListener_onBannerOpen(Runnable value) {
        this.videoBannerViewListener_onBannerOpen = value;
    }

    public void setVideoBannerViewListener_onVideoCompleted(Runnable value) {
        this.videoBannerViewListener_onVideoCompleted = value;
    }

    public void setVideoBannerViewListener_onVideoStarted(Runnable value) {
        this.videoBannerViewListener_onVideoStarted = value;
    }

    public void setFullscreenBannerViewListener_onBannerLoaded(Runnable value) {
        this.fullscreenBannerViewListener_onBannerLoaded = value;
    }

    public void setFullscreenBannerViewListener_onBannerLoadError(Runnable value) {
        this.fullscreenBannerViewListener_onBannerLoadError = value;
    }

    public void setFullscreenBannerViewListener_onBannerNoAd(Runnable value) {
        this.fullscreenBannerViewListener_onBannerNoAd = value;
    }

    public void setFullscreenBannerViewListener_onBannerClick(Runnable value) {
        this.fullscreenBannerViewListener_onBannerClick = value;
    }

    public void setFullscreenBannerViewListener_onBannerClose(Runnable value) {
        this.fullscreenBannerViewListener_onBannerClose = value;
    }

    /**
     * Loading the VideoBanner
     * @param placeId - place id (also can be "")
     */
    public void loadVideoBanner(final String placeId) {
        // The VideoBanner is created on first use and reused afterwards, so later calls only
        // update the place id and start a new load; success or failure arrives through
        // videoBannerViewListener.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoBanner == null) {
                    videoBanner = new VideoBanner(activity);
                    videoBanner.setVideoBannerListener(videoBannerViewListener);
                }
                videoBanner.setPlaceId(placeId);
                videoBanner.loadBanner();
            }
        });
    }

    /**
     * Showing the VideoBanner
     */
    public void showVideoBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no view exists or its load has not finished; callers can check
                // videoIsReady or wait for the loaded callback first.
                if(videoBanner != null && videoBanner.isReady()) {
                    videoBanner.showBanner();
                }
            }
        });
    }

    /**
     * Get the VideoBanner ready state
     */
    public boolean videoIsReady() {
        // Reads the state at call time without switching threads; false until loadVideoBanner's
        // UI-thread task has created the view and the view reports ready.
        return videoBanner != null && videoBanner.isReady();
    }

    /**
     * Loading the FullscreenBanner
     * @param placeId - place id (also can be "")
     */
    public void loadFullscreenBanner(final String placeId) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same lazy create-then-reuse pattern as the video banner, with
                // fullscreenBannerViewListener attached once.
                if (fullScreenBanner == null) {
                    fullScreenBanner = new FullScreenBanner(activity);
                    fullScreenBanner.setFullScreenBannerViewListener(fullscreenBannerViewListener);
                }
                fullScreenBanner.setPlaceId(placeId);
                fullScreenBanner.loadBanner();
            }
        });
    }

    /**
     * Showing the FullscreenBanner
     */
    public void showFullscreenBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Silently skipped unless a full-screen banner exists and reports ready.
                if(fullScreenBanner != null && fullScreenBanner.isReady()) {
                    fullScreenBanner.showBanner();
                }
            }
        });
    }

    /**
     * Get the FullscreenBanner ready state
     */
    public boolean fullscreenIsReady() {
        return fullScreenBanner != null && fullScreenBanner.isReady();
    }


    /**
     * Converting the banner size string to the banner size
     */
    protected BannerSize bannerSizeFromString(String _bannerSizeAsString) {
        BannerSize result = null;
        // Only the exact strings "320" and "728" map to sizes; any other string returns null,
        // which makes the show methods do nothing. A null argument throws, because equals is
        // called on it.
        if(_bannerSizeAsString.equals("320")) {
            result = BannerSize.BANNER_SIZE_320x50;
        } else if(_bannerSizeAsString.equals("728")) {
            result = BannerSize.BANNER_SIZE_728x90;
        }
        return result;
    }

    /**
     * Calculating the banner sizes
     */
    protected Point bannerSizeValues(BannerSize _bannerSize) {
        Point result = null;
        // Switching on a null size throws; craeteBannerView only receives sizes that
        // bannerSizeFromString produced. Any constant not listed here yields null.
        switch (_bannerSize) {
            case BANNER_SIZE_320x50:
                // Values are in dp; craeteBannerView converts them to pixels.
                result = new Point(320, 50);
                break;
            case BANNER_SIZE_728x90:
                result = new Point(728, 90);
                break;
        }
        return  result;
    }

    /**
     * Horizontal placement of a banner inside its top or bottom container.
     */
    protected enum HorizontalGravity {Left, Center, Right};

    /**
     * Converting the horizontal gravity string to the horizontal gravity
     */
    protected HorizontalGravity horizontalGravityFromString(String _horizontalGravityAsString) {
        HorizontalGravity result = null;
        // Case-insensitive, so "LEFT" and "Left" both match; null or any other text returns null,
        // which calculateGravity later treats as centre.
        if("left".equalsIgnoreCase(_horizontalGravityAsString)) {
            result = HorizontalGravity.Left;
        } else if("right".equalsIgnoreCase(_horizontalGravityAsString)) {
            result = HorizontalGravity.Right;
        } else if("center".equalsIgnoreCase(_horizontalGravityAsString)) {
            result = HorizontalGravity.Center;
        }
        return result;
    }

    /**
     * Top BannerView loaded event
     */
    public void setTopBannerViewListener_onBannerLoaded(Runnable value) {
        this.topBannerViewListener_onBannerLoaded = value;
    }

    /**
     * Top BannerView load content error event
     */
    public void setTopBannerViewListener_onBannerLoadError(Runnable value) {
        this.topBannerViewListener_onBannerLoadError = value;
    }

    /**
     * Top BannerView no ad event
     */
    public void setTopBannerViewListener_onBannerNoAd(Runnable value) {
        this.topBannerViewListener_onBannerNoAd = value;
    }

    /**
     * Top BannerView onClick event
     */
    public void setTopBannerViewListener_onBannerClick(Runnable value) {
        this.topBannerViewListener_onBannerClick = value;
    }

    /**
     * Initializing of the Top BannerView state
     * 
     * @param _placeId Place ID
     * @param _bannerSizeAsString Banner size in dp. Currently 320 (320x50) and 728 (728x90) are supported
     * @param _horizontalGravityAsString Horizontal gravity. {"center", "left", "right"}
     * @param _update Passed to BannerView.setUpdate()
     */
    public void showTopBannerWithSize(final String _placeId, final String _bannerSizeAsString, final String _horizontalGravityAsString, final boolean _update) {
        // Parsing happens on the calling thread, and an unknown size string stops here without
        // posting anything.
        final BannerSize bannerSize = bannerSizeFromString(_bannerSizeAsString);
        final HorizontalGravity horizontalGravity = horizontalGravityFromString(_horizontalGravityAsString);

        if(bannerSize != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds when the existing view has a different size or the requested
                    // gravity differs from the stored one. Example: a centred 320 banner, then a
                    // request for a centred 728: sizes differ, so the old view is hidden and a 728
                    // view is built. On the first call both topBanner and the stored gravity are
                    // null, so a recognised gravity calls hideTopBanner, which then does nothing.
                    if ((topBanner != null && topBanner.getBannerSize() != bannerSize)
                            || topBannerHorizontalGravity != horizontalGravity) {
                        // This code already runs on the UI thread, so runOnUiThread inside
                        // hideTopBanner runs at once instead of posting; topBanner is null before
                        // the next check, which is what forces a new view to be built.
                        hideTopBanner();
                    }

                    //create new Banner if it needs
                    if (topBanner == null) {
                        // Gravity is recorded only when a view is built, so it always describes
                        // the current view.
                        topBannerHorizontalGravity = horizontalGravity;

                        // Combines TOP with the horizontal gravity; for Center that is 0x30 | 0x01
                        // = 0x31.
                        topBanner = craeteBannerView(bannerSize, calculateGravity(topBannerHorizontalGravity, Gravity.TOP), topBannerLayout);
                        topBanner.setBannerViewListener(topBannerViewListener);
                    }

                    // An existing view with matching size and gravity is reused; only its place id
                    // and update flag change before a new load.
                    loadNewBanner(topBanner, bannerSize, _placeId, _update);
                }
            });

        }
    }

    /**
     * Hiding the Top BannerView
     */
    public void hideTopBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the view and nulling the field lets the next show call build a new one;
                // with no view this is a no-op.
                if(topBanner != null) {
                    hideBanner(topBanner, topBannerLayout);
                    topBanner = null;
                }
            }
        });
    }

    /**
     * Bottom BannerView loaded event
     */
    public void setBottomBannerViewListener_onBannerLoaded(Runnable value) {
        this.bottomBannerViewListener_onBannerLoaded = value;
    }

    /**
     * Bottom BannerView load content error event
     */
    public void setBottomBannerViewListener_onBannerLoadError(Runnable value) {
        this.bottomBannerViewListener_onBannerLoadError = value;
    }

    /**
     * Bottom BannerView no ad event
     */
    public void setBottomBannerViewListener_onBannerNoAd(Runnable value) {
        this.bottomBannerViewListener_onBannerNoAd = value;
    }

    /**
     * Bottom BannerView onClick event
     */
    public void setBottomBannerViewListener_onBannerClick(Runnable value) {
        this.bottomBannerViewListener_onBannerClick = value;
    }

    /**
     * Initializing of the Bottom BannerView state
     * 
     * @param _placeId Place ID
     * @param _bannerSizeAsString Banner size in dp. Currently 320 (320x50) and 728 (728x90) are supported
     * @param _horizontalGravityAsString Horizontal gravity. {"center", "left", "right"}
     * @param _update Passed to BannerView.setUpdate()
     */
    public void showBottomBannerWithSize(final String _placeId, final String _bannerSizeAsString, final String _horizontalGravityAsString, final boolean _update) {
        final BannerSize bannerSize = bannerSizeFromString(_bannerSizeAsString);
        final HorizontalGravity horizontalGravity = horizontalGravityFromString(_horizontalGravityAsString);

        if(bannerSize != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Same rebuild rule as the top banner, using the bottom view and its stored
                    // gravity.
                    if ((bottomBanner != null && bottomBanner.getBannerSize() != bannerSize)
                            || bottomBannerHorizontalGravity != horizontalGravity) {
                        // Runs at once for the same UI-thread reason as in the top path, clearing
                        // bottomBanner before the null check.
                        hideBottomBanner();
                    }

                    //create new banner if it needs
                    if (bottomBanner == null) {
                        bottomBannerHorizontalGravity = horizontalGravity;

                        // BOTTOM combined with the horizontal gravity places the view at the foot
                        // of the bottom container.
                        bottomBanner = craeteBannerView(bannerSize, calculateGravity(bottomBannerHorizontalGravity, Gravity.BOTTOM), bottomBannerLayout);
                        bottomBanner.setBannerViewListener(bottomBannerViewListener);
                    }

                    loadNewBanner(bottomBanner, bannerSize, _placeId, _update);
                }
            });
        }
    }

    /**
     * Hiding the Bottom BannerView
     */
    public void hideBottomBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing the view and nulling the field lets the next show call rebuild; with no
                // view this is a no-op.
                if(bottomBanner != null) {
                    hideBanner(bottomBanner, bottomBannerLayout);
                    bottomBanner = null;
                }
            }
        });
    }

    /**
     * Calculating the gravities
     */
    @SuppressLint("RtlHardcoded")
    private int calculateGravity(HorizontalGravity _horizontalGravity, int _verticalGravity) {
        int horizontalGravity = 0;
        // A null gravity, from an unrecognised string, falls back to centre.
        HorizontalGravity gravity = _horizontalGravity == null ? HorizontalGravity.Center : _horizontalGravity;
        switch (gravity) {
            case Left:
                // Absolute LEFT and RIGHT are used rather than START and END, so placement is not
                // mirrored in right-to-left layouts; the annotation silences the matching lint
                // check.
                horizontalGravity = Gravity.LEFT;
                break;
            case Right:
                horizontalGravity = Gravity.RIGHT;
                break;
            case Center:
                horizontalGravity = Gravity.CENTER_HORIZONTAL;
                break;
        }
        // Vertical and horizontal bits occupy separate ranges, so OR combines them; BOTTOM | RIGHT
        // is 0x50 | 0x05 = 0x55.
        return _verticalGravity | horizontalGravity;
    }

    private BannerView craeteBannerView(BannerSize _bannerSize, int _calculatedGravity, FrameLayout _bannerViewLayout) {
        // Non-null here because the size came from bannerSizeFromString, whose two values
        // bannerSizeValues both handles.
        Point intBannerSize = bannerSizeValues(_bannerSize);

        // Example: 320x50 dp at a density of 2.0 gives 640x100 px.
        Point intBannerSizePx = new Point(dpToPx(intBannerSize.x), dpToPx(intBannerSize.y));

        BannerView result = new BannerView(activity);
        result.setBannerSize(_bannerSize);
        // Only the width is fixed in pixels; the height follows the banner's content.
        FrameLayout.LayoutParams bannerViewLayoutParams = new FrameLayout.LayoutParams(
                intBannerSizePx.x, FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerViewLayoutParams.gravity = _calculatedGravity;

        // The container must already exist, which is why init has to run before any top or bottom
        // banner is shown.
        _bannerViewLayout.addView(result, bannerViewLayoutParams);
        return result;
    }

    /**
     * dp to pixels calculation
     */
    public int dpToPx(int _dp) {
        Resources r = activity.getResources();
        // applyDimension multiplies the dp value by the display density; 50 dp at 2.625 gives
        // 131.25.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _dp, r.getDisplayMetrics());
        // The cast truncates toward zero, so 131.25 becomes 131.
        return (int)px;
    }

    /**
     * Loading new banner
     */
    private void loadNewBanner(BannerView _bannerView, BannerSize _bannerSize, String _placeId, boolean _update) {
        // Size is set again because an existing view may be reused; for a new view it repeats what
        // craeteBannerView set.
        _bannerView.setBannerSize(_bannerSize);
        _bannerView.setPlaceId(_placeId);
        _bannerView.setUpdate(_update);

        // Results arrive through the listener attached when the view was created.
        _bannerView.loadNewBanner();
    }

    /**
     * Hiding only banners
     */
    private void hideBanner(BannerView _bannerView, ViewGroup _rootView) {
        if(_bannerView != null && _rootView != null) {
            // The view is paused before it is removed from its container; it is not destroyed
            // here.
            _bannerView.onPause();
            _rootView.removeView(_bannerView);
        }
    }

    /**
     * Unity lifecycle
     */
    public void onUnityApplicationFocus(boolean hasFocus) {
    }

    /**
     * True pauses and false resumes the top and bottom banners that exist when the posted task
     * runs; video and full-screen banners are not touched.
     */
    public void onUnityApplicationPause(final boolean pauseStatus) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pauseStatus) {
                    if(topBanner != null) topBanner.onPause();
                    if(bottomBanner != null) bottomBanner.onPause();
                } else {
                    if(topBanner != null) topBanner.onResume();
                    if(bottomBanner != null) bottomBanner.onResume();
                }
            }
        });
    }

    public void onUnityApplicationQuit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Destroys the top, bottom and full-screen views held at that moment; the fields
                // keep their references afterwards.
                if(topBanner != null) topBanner.onDestroy();
                if(bottomBanner != null) bottomBanner.onDestroy();
                if(fullScreenBanner != null) fullScreenBanner.onDestroy();
            }
        });
    }

}
