/*
 * Shows a full-screen popup holding a WebView that loads an ad URL and follows its redirects. Once
 * a page finishes with no redirect pending, it closes the popup and passes that page's URL to
 * BannerUtils.openBannerLink. The popup and close button sit in static fields, so one popup exists
 * at a time, and showing another first closes the old one. closeWebViewPopup is the only place the
 * popup is dismissed and its field cleared.
 */
package com.evvavo.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.evvavo.sdk.android.resources.CloseButtons;
import com.evvavo.sdk.android.utils.BannerUtils;

public class WebViewPopup {

    private static PopupWindow webViewPopup;
    private static ImageView closeButton;

    public static void showWebViewPopup(final String url, Context context, Integer popupAnimationId) {
        // Only a live Activity can host the popup; a null or non-Activity context, or an Activity
        // that is finishing, returns without showing anything.
        if (context == null || !(context instanceof Activity)) {
            return;
        }

        final Activity parentActivity = (Activity) context;
        if (parentActivity.isFinishing()) {
            return;
        }

        // Closing the previous popup first keeps the static fields pointing at a single popup.
        if (webViewPopup != null) {
            closeWebViewPopup();
        }

        View displayView = parentActivity.getWindow().getDecorView();
        RelativeLayout popupView = new RelativeLayout(parentActivity);
        popupView.setBackgroundColor(Color.TRANSPARENT);
        final RelativeLayout content = new RelativeLayout(parentActivity);
        popupView.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        content.setPadding(1, 1, 1, 1);
        content.setBackgroundColor(Color.rgb(255, 255, 255));
        LayoutParams contentLayoutParams = (LayoutParams) content.getLayoutParams();
        float density = content.getResources().getDisplayMetrics().density;
        closeButton = new ImageView(parentActivity);
        // The button is 36 dp square converted to pixels, so density 2.0 gives a 72 x 72 px
        // button, and the rule below pins it to the top right corner.
        popupView.addView(closeButton, (int) (36f * density), (int) (36f * density));
        closeButton.setImageBitmap(CloseButtons.load(content.getResources().getDisplayMetrics().densityDpi));
        LayoutParams btnParams = (LayoutParams) closeButton.getLayoutParams();

        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWebViewPopup();
            }
        });

        /** Instantiating the WebView object */
        final WebView webView = new WebView(parentActivity);
        content.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams p = (LayoutParams) webView.getLayoutParams();
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        /** Enabling Javascript */
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            boolean loadingFinished = true;
            boolean redirect = false;
            boolean marketshown = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingFinished = false;
                contentLoaded(true);
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                closeWebViewPopup();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                AdsLogger.Log(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));

                // Example: page A starts, so loadingFinished is false; A then navigates to B
                // before finishing, so redirect becomes true. When A finishes, the else branch
                // resets redirect. When B finishes with no further navigation, the link is opened.
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                //Load the url into the webview
                webView.loadUrl(url);

                //Tells the WebView to NOT handle this url
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!redirect) {
                    loadingFinished = true;
                }

                // This branch runs only when no redirect is pending and the link has not been
                // opened yet. The popup closes, and the finished page's URL goes to
                // BannerUtils.openBannerLink with the parent Activity.
                if (loadingFinished && !redirect && !marketshown) {
                    closeWebViewPopup();
                    BannerUtils.openBannerLink(url, parentActivity);
                    marketshown = true;
                } else {
                    redirect = false;
                }
            }
        });

        // A failure creating or showing the PopupWindow is only logged; the URL is still loaded
        // below.
        try {
            webViewPopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            if (popupAnimationId != null) {
                webViewPopup.setAnimationStyle(popupAnimationId.intValue());
            }
            webViewPopup.showAtLocation(displayView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            AdsLogger.error("WebView creation failed!", e);
        }
        // The popup content is kept invisible while the WebView resolves the URL.
        popupView.setVisibility(View.INVISIBLE);
        /** Loading the banner URL in the WebView */
        AdsLogger.Log(String.format("in webview %s loaded url %s", webView.getClass().getCanonicalName(), url));
        webView.loadUrl(url);
        // This runs right after loadUrl, which returns before loading starts, so the close button
        // is hidden until onPageStarted shows it.
        contentLoaded(false);
    }

    /**
     * Shows the close button when true and removes it from layout when false; it uses the static
     * closeButton, so it needs showWebViewPopup to have created one first.
     */
    private static void contentLoaded(boolean isLoaded) {
        if (isLoaded) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses and clears the current popup; with none showing it does nothing, and dismiss
     * errors are logged rather than thrown.
     */
    public static void closeWebViewPopup() {
        try {
            if (webViewPopup != null) {
                webViewPopup.dismiss();
                webViewPopup = null;
            }
        } catch (Exception e) {
            AdsLogger.error("Close WebView error!", e);
        }
    }
}
