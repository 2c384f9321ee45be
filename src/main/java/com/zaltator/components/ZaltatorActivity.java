/*
 * Shows one page of the downloaded web package in a WebView, or finishes at once with
 * RESULT_CODE_UNAVAILABLE when there is no configuration or page. Query parameters appended to the
 * page URL come from intent extras. The page calls the SDK through the PageInterface methods.
 * Asynchronous answers arrive through AsyncCallbacksHelper and are passed back to the page as
 * onZaltatorResult calls on the UI thread. When the intent asks for it, trigger notifications stay
 * blocked from onCreate until onDestroy.
 */
package com.zaltator.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zaltator.api.ZaltatorSDK;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorNotificationsManager;
import com.zaltator.managers.ZaltatorPackageManager;
import com.zaltator.messages.GetConfigRequest;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Zaltator screen: a page of the downloaded web package, named by the intent's relative data URI.
 * The page talks to the SDK through the "Zaltator" JavaScript object (see {@link PageInterface}), and gets the
 * answers to its requests through its function onZaltatorResult(callbackId, value).
 */
public class ZaltatorActivity extends Activity {
    private static final String TAG = "ZaltatorActivity";
    private static final String EXTRAS_KEY_SKU = "com.zaltator.intent.EXTRAS.SKU";
    private static final String EXTRAS_KEY_STORE_FALLBACK = "com.zaltator.intent.EXTRAS.STORE_FALLBACK";
    private static final String EXTRAS_KEY_ADD_PARAMS = "com.zaltator.intent.EXTRAS.ADD_PARAMS";
    private static final String EXTRAS_KEY_BLOCK_TRIGGER_NOTIFICATIONS = "com.zaltator.intent.EXTRAS.BLOCK_TRIGGER_NOTIFICATIONS";
    /**
     * Key under which AsyncCallbacksHelper results carry the value that is handed to the page.
     */
    private static final String EXTRAS_KEY_RESULT = "com.zaltator.extras.INTERNAL_PARAM1";

    private WebView mWebView;
    /**
     * Remembers whether this screen turned the block on, so onDestroy lifts only a block that it
     * set itself.
     */
    private boolean mIsBlockingTriggerNotifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            DynamicBroadcastReceiver.setIsShowNotificationTriggered(this, intent.getExtras());
        }

        Uri page = null;
        try {
            // Serves only as a check: it throws when no configuration is stored, and the screen
            // then closes as unavailable.
            ConfigurationManager.getInstance().getConfig(this);
            page = ZaltatorPackageManager.getInstance(this).getZaltatorAbsoluteUri(intent.getData());
        } catch (ConfigurationManager.ConfigNotFoundException | IOException e) {
            Logger.w(TAG, "missing configuration", e);
        }

        // Reached both when resolving fails and when no page exists for the data URI; the caller
        // gets RESULT_CODE_UNAVAILABLE either way.
        if (page == null) {
            Logger.w(TAG, "no page to show. Zaltator is unavailable");
            setResult(ZaltatorSDK.RESULT_CODE_UNAVAILABLE);
            finish();
            return;
        }

        if (intent.getBooleanExtra(EXTRAS_KEY_BLOCK_TRIGGER_NOTIFICATIONS, false)) {
            mIsBlockingTriggerNotifications = true;
            ZaltatorNotificationsManager.getInstance(this).blockTriggerNotifications(true);
        }

        // the page's parameters
        Uri.Builder pageUrl = page.buildUpon();
        // Each parameter is added only when its extra is present; for example, SKU "gold" gives
        // the query "?sku=gold".
        if (intent.hasExtra(EXTRAS_KEY_SKU)) {
            pageUrl.appendQueryParameter("sku", intent.getStringExtra(EXTRAS_KEY_SKU));
        }
        if (intent.hasExtra(EXTRAS_KEY_STORE_FALLBACK)) {
            pageUrl.appendQueryParameter("store_fallback", String.valueOf(intent.getBooleanExtra(EXTRAS_KEY_STORE_FALLBACK, false)));
        }
        if (intent.getBooleanExtra(EXTRAS_KEY_ADD_PARAMS, false)) {
            // Copies the backend request headers into the query and skips null values, which
            // appendQueryParameter would otherwise write as the text "null".
            for (Map.Entry<String, String> header : new GetConfigRequest(this).getHeaderParams().entrySet()) {
                if (header.getValue() != null) {
                    pageUrl.appendQueryParameter(header.getKey(), header.getValue());
                }
            }
        }

        mWebView = new WebView(this);
        // JavaScript has to be on for the page to use the "Zaltator" object and for
        // evaluateJavascript to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PageInterface(), "Zaltator");
        setContentView(mWebView);
        mWebView.loadUrl(pageUrl.build().toString());
    }

    @Override
    protected void onDestroy() {
        if (mIsBlockingTriggerNotifications) {
            ZaltatorNotificationsManager.getInstance(this).blockTriggerNotifications(false);
        }
        super.onDestroy();
    }

    /**
     * What the page may call.
     */
    public class PageInterface {

        /**
         * Close the screen with a result code (ZaltatorSDK.RESULT_CODE_* or an Activity result);
         * the SKU goes with RESULT_CODE_START_NATIVE_STORE.
         */
        @JavascriptInterface
        public void close(int resultCode, String sku) {
            // The result intent carries the SKU only when the page passes one, and the caller
            // reads it under EXTRAS_KEY_SKU.
            Intent data = new Intent();
            if (sku != null) {
                data.putExtra(EXTRAS_KEY_SKU, sku);
            }
            setResult(resultCode, data);
            finish();
        }

        @JavascriptInterface
        public void generateDeveloperPayload(String callbackId) {
            // Each request hands over a callback bound to its callbackId, so the answer reaches
            // the page call that asked for it.
            AsyncCallbacksHelper.getInstance().requestDeveloperPayload(callbackId, answerTo(callbackId));
        }

        @JavascriptInterface
        public void grantCredits(String callbackId, String type, String count) {
            AsyncCallbacksHelper.getInstance().requestGrantCredits(callbackId, type, count, answerTo(callbackId));
        }

        @JavascriptInterface
        public void grantSku(String callbackId, String sku, String count) {
            AsyncCallbacksHelper.getInstance().requestGrantSku(callbackId, sku, count, answerTo(callbackId));
        }
    }

    private AsyncCallbacksHelper.Callback answerTo(final String callbackId) {
        return new AsyncCallbacksHelper.Callback() {
            @Override
            public void onResult(Bundle extras) {
                // A missing result yields null, which is sent to the page as the JavaScript
                // literal null.
                Object value = extras.get(EXTRAS_KEY_RESULT);
                final String script = String.format("onZaltatorResult(%s, %s)", JSONObject.quote(callbackId),
                        value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));

                // WebView methods must run on the UI thread, while the callback may be invoked on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.evaluateJavascript(script, null);
                    }
                });
            }
        };
    }
}
