/*
 * Shows an HTML ad in a full-screen activity and reports what the user does through app-local
 * broadcasts. preRenderHtml records the current orientation and renders the HTML once in an
 * off-screen WebView so the listener learns when the page is done; show starts the activity with
 * the HTML as an extra. onCreate builds the layout in code, locks the orientation recorded by
 * preRenderHtml, and loads the same HTML again. The first link tap sends the click broadcast, and
 * the close button, Back, or a return after a click finish the activity and send the close
 * broadcast, each carrying BROADCAST_TOKEN.
 */
package com.evvavo.sdk.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.IFullScreenBannerViewListener;
import com.evvavo.sdk.android.WebViewPopup;
import com.evvavo.sdk.android.resources.CloseButtons;

import java.util.UUID;

public class FullscreenBannerActivity extends Activity {

    /**
     * Action names shared by the sender here and the receivers FullScreenBanner registers.
     */
    public final static String ON_CLICK_BROADCAST = "evvavo_onclick_broadcast";
    public final static String ON_CLOSE_BROADCAST = "evvavo_onclose_broadcast";

    final static String EXTRA_BROADCAST_TOKEN = "evvavo_broadcast_token";
    /**
     * Generated once when the class loads, so it changes with each process run; every broadcast
     * from here carries it and the receivers compare against it.
     */
    final static String BROADCAST_TOKEN = UUID.randomUUID().toString();

    /**
     * Static so the value set in preRenderHtml is still there when onCreate runs in the new
     * activity instance; each later preRenderHtml overwrites it.
     */
    private static boolean isLandscape;
    /**
     * Per instance; it keeps the click broadcast to at most one and lets onResume close the ad
     * after a click.
     */
    boolean bannerClicked;

    private WebView webView;
    private ImageView closeButton;
    private RelativeLayout fullScreenBannerPopup;

    protected static void preRenderHtml(Context context,
                                        final IFullScreenBannerViewListener fullScreenBannerViewListener,
                                        String htmlContent) {
        // Captures the host's orientation at preload time; onCreate locks the ad to it, so a
        // device rotated between load and show still gets the earlier orientation.
        int orientation = context.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        // This WebView is never attached to a layout; it only renders the page once so
        // onBannerLoaded can fire.
        WebView webView = new WebView(context);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (fullScreenBannerViewListener != null)
                    fullScreenBannerViewListener.onBannerLoaded();
            }
        });
        webView.loadData(htmlContent, "text/html; charset=UTF-8", "UTF-8");
    }

    private void sendBannerBroadcast(String action) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_BROADCAST_TOKEN, BROADCAST_TOKEN);
        sendBroadcast(intent);
    }

    protected static void show(Context context, String htmlContent) {
        Intent intent = new Intent(context, FullscreenBannerActivity.class);
        // onCreate reads the same key; without the extra, htmlContent there is null.
        intent.putExtra("htmlContent", htmlContent);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which runs at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float scale = metrics.density;

        fullScreenBannerPopup = new RelativeLayout(this);
        fullScreenBannerPopup.setPadding(0, 0, 0, 0);
        fullScreenBannerPopup.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout content = new RelativeLayout(this);
        fullScreenBannerPopup.addView(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The one-pixel padding on the black content layer leaves a thin black edge around the ad.
        content.setPadding(1, 1, 1, 1);
        content.setBackgroundColor(Color.rgb(0, 0, 0));

        webView = new WebView(this);
        webView.setScrollContainer(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        try {
            webView.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            Log.e(Ads.getTag(), e.getMessage());
        }

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AdsLogger.Log(String.format("banner loaded in web view: %s", url));

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                AdsLogger.Log(String.format("webview load error %s %s %s", errorCode, description, failingUrl));

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation from the ad page counts as a user click. Only the first sends
                // the click broadcast, each opens in WebViewPopup, and returning true keeps the ad
                // page itself loaded.
                if (!bannerClicked) {
                    bannerClicked = true;
                    sendBannerBroadcast(FullscreenBannerActivity.ON_CLICK_BROADCAST);
                }
                WebViewPopup.showWebViewPopup(url, FullscreenBannerActivity.this, null);
                return true;
            }
        });

        content.addView(webView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout.LayoutParams layoutParamsWebViewReal = (RelativeLayout.LayoutParams) webView
                .getLayoutParams();
        layoutParamsWebViewReal.addRule(RelativeLayout.CENTER_IN_PARENT);

        Intent intent = getIntent();
        webView.clearCache(true);
        String htmlContent = intent.getStringExtra("htmlContent");
        webView.loadData(htmlContent, "text/html; charset=UTF-8", "UTF-8");

        closeButton = new ImageView(this);
        // dp converted to pixels: with density 2.0 the button is 72 by 72 pixels and its top and
        // right margins are 4 pixels. It is added after content, so it is drawn above the ad.
        fullScreenBannerPopup.addView(closeButton, (int) (36 * scale), (int) (36 * scale));
        closeButton.setImageBitmap(CloseButtons.load(content.getResources()
                .getDisplayMetrics().densityDpi));

        RelativeLayout.LayoutParams layoutParamsCloseButton = (RelativeLayout.LayoutParams) closeButton
                .getLayoutParams();
        layoutParamsCloseButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        layoutParamsCloseButton.setMargins(0, (int) (2 * scale), (int) (2 * scale), 0);

        setContentView(fullScreenBannerPopup);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                sendBannerBroadcast(FullscreenBannerActivity.ON_CLOSE_BROADCAST);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a click the user has left for the link; when the activity comes back to the front
        // it closes itself instead of showing the ad again.
        if (bannerClicked) {
            finish();
            sendBannerBroadcast(FullscreenBannerActivity.ON_CLOSE_BROADCAST);
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the close broadcast tells the listener, as the
        // close button does.
        super.onBackPressed();
        finish();
        sendBannerBroadcast(FullscreenBannerActivity.ON_CLOSE_BROADCAST);
    }
}
