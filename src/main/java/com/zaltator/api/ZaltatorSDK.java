package com.zaltator.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.zaltator.Utils;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.components.ZaltatorService;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.managers.Scheduler;
import com.zaltator.managers.ZaltatorDynamicLibraryManager;
import com.zaltator.managers.ZaltatorManager;
import com.zaltator.managers.ZaltatorNotificationsManager;
import com.zaltator.messages.PutOffersRequest;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

////////////////////////////////////////////////////////////////////////
///    {@link ZaltatorSDK} is the controller for the Zaltator SDK
////////////////////////////////////////////////////////////////////////

public class ZaltatorSDK {

    // URI components for deep-link intents
    private static final String DEEP_LINK_SCHEME_PREFIX = "tz";
    private static final String DEEP_LINK_HOST_SUFFIX = ".zaltator.com";
    private static final String DEEP_LINK_OPERATION_INVITE = "invite";

    /**
     * This field is not final, because setZaltatorRequestCode replaces it. Every
     * startActivityForResult here and the check in handleActivityResult read the current value.
     * Changing it while a flow is open means that flow's result is no longer recognized as
     * Zaltator's.
     */
    private static int RC_ZALTATOR_ACTIVITY = 62491;

    /**
     * Result codes returned to the host application when a Zaltator activity finishes.
     */
    public static final int RESULT_CODE_UNAVAILABLE = 10;
    /**
     * These are the only result codes given special meaning. Anything else, including
     * Activity.RESULT_OK (-1) and RESULT_CANCELED (0), is reported to the listener as OK.
     */
    public static final int RESULT_CODE_START_NATIVE_STORE = 11;
    public static final int RESULT_CODE_GO_TO_GAME_SHOP = 12;

    public static final int SDK_VERSION_CODE = 2008;

    public static enum StoreFailureReasons {
        USER_CANCELED(1),
        ERROR(2),
        SIGNATURE_VERIFICATION(3);

        private int value;
        private StoreFailureReasons(int value) { this.value = value; }
    }

    /**
     * Call the static onCreate method from the Activity's onCreate method.
     * This method starts the various managers
     * @param activity The Activity as passed to the {@link Activity#onCreate(Bundle)}
     * @param listener User implementation of {@link ZaltatorListener}
     * */
    public static void onCreate(Activity activity, ZaltatorListener listener) {
        Logger.i("ZaltatorSDK", "onCreate");

        // The context and listener must be stored before anything else. setDeveloperPayload and
        // grantResult pass this context on, and the failure paths of startPurchase and
        // startZaltatorCenter call this listener.
        ZaltatorManager.getInstance().setAppContext(activity);
        ZaltatorManager.getInstance().setListener(listener);

        ZaltatorDynamicLibraryManager.safeInit(activity);
        activity.startService(new Intent(activity, ZaltatorService.class));

        // check if activity-intent has deep-link Uri
        handleDeepLinkIfNeeded(activity, activity.getIntent());

        // This runs on every onCreate, so status bar notifications are cleared each time the host
        // activity is created.
        Utils.removeBarNotifications(activity);
    }

    /**
     * Handle incoming link when activity is already running
     * @param ctx the Activity's Context
     * @param intent The intent as passed to the {@link Activity#onNewIntent(Intent)}
     * */
    public static void onNewIntent(Context ctx, Intent intent) {
        handleDeepLinkIfNeeded(ctx, intent);
    }

    /**
     * Call the static onResumeMethod from the Activity's onResume method.
     * This method will start the needed manager.
     * @param ctx The Activity's context as passed to {@link Activity#onResume()}
     */
    public static void onResume(Context ctx) {
        Logger.i("ZaltatorSDK", "onResume");
        // onResume starts the notifications manager and then the scheduler. onPause stops them in
        // the reverse order.
        ZaltatorNotificationsManager.getInstance(ctx).start();
        Scheduler.getInstance(ctx).startAll();
    }

    /**
     * Call the static onPause method from the Activity's onPause method.
     * This method will stop all scheduled tasks and the notification manager.
     * @param ctx The Activity's context as passed to {@link Activity#onPause()}
     */
    public static void onPause(Context ctx) {
        Logger.i("ZaltatorSDK", "onPause");
        Scheduler.getInstance(ctx).stopAll();
        ZaltatorNotificationsManager.getInstance(ctx).stop();
    }

    /**
     * Call the static handleActivityResult method from the Activity's onActivityResult method.
     * This method will handle the incoming Zaltator SDK intent return for Zaltator's flows
     * @param ctx The Activity's context as passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @param requestCode The requestCode integer as passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @param resultCode The resultCode integer as passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @param data The intent object passed to {@link Activity#onActivityResult(int, int, Intent)}
     * @return <code>true</code> if the result was handled by Zaltator
     */
    public static boolean handleActivityResult(final Context ctx, final int requestCode, final int resultCode, final Intent data) {
        try {
            // check if the request matches the customized REQUEST_CODE provided in startZaltatorCenter, startPurchase or showNotification
            if (requestCode != RC_ZALTATOR_ACTIVITY) {
                // Results that are not Zaltator's are still reported, as a HANDLE_ACTIVITY_RESULT
                // event. The event carries the activity class, both codes, and every extra
                // converted to a string, with a null extra sent as "". The method then returns
                // false so the host handles the result.
                Logger.v("ZaltatorSDK", "handleActivityResult started with non-ZALTATOR request code");
                try {
                    JSONObject params = new JSONObject();
                    params.put("activityName", ctx.getClass().getName());
                    params.put("requestCode", requestCode);
                    params.put("resultCode", resultCode);
                    if (data != null) {
                        Bundle b = data.getExtras();
                        if (b != null) {
                            Set<String> keys = b.keySet();
                            if (keys != null) {
                                // Extras are put under their own keys in the same object. An extra
                                // named activityName, requestCode or resultCode therefore
                                // overwrites the field set above.
                                for (String key : keys) {
                                    Object value = b.get(key);
                                    if (value != null)
                                        params.put(key, value.toString());
                                    else
                                        params.put(key, "");
                                }
                            }
                        }
                    }
                    ZaltatorSDK.track(ctx, ZaltatorEventNames.HANDLE_ACTIVITY_RESULT, params);
                } catch (Exception ex) {
                    Logger.e("ZaltatorSDK", "Could not create HANDLE_ACTIVITY_RESULT event parameters", ex);
                }
                return false;
            }

            Logger.i("ZaltatorSDK", String.format("handleActivityResult started with ZALTATOR request code. resultCode: %d", resultCode));

            // new Handler() binds to the calling thread's Looper, so this call must come from a
            // thread with a looper, such as the main thread inside onActivityResult. The listener
            // then runs after onActivityResult returns, not inline.
            Handler mainHandler = new Handler();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs. If it is null, the result is
                    // dropped without notice, yet the method has already returned true.
                    ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
                    if (listener != null) {
                        // check if result is unavailable
                        if (resultCode == RESULT_CODE_UNAVAILABLE) {
                            listener.onZaltatorClosed(ctx, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
                        }
                        // check if result is fallback to native store
                        else if (resultCode == RESULT_CODE_START_NATIVE_STORE) {
                            // The SKU comes from the returned intent and is handed on as the exit
                            // data, so the host can sell it through its own store.
                            String sku = data.getStringExtra("com.zaltator.intent.EXTRAS.SKU");
                            listener.onZaltatorClosed(ctx, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, sku);
                        }
                        // check if result is fallback to game shop
                        else if (resultCode == RESULT_CODE_GO_TO_GAME_SHOP) {
                            listener.onZaltatorClosed(ctx, ZaltatorListener.ZaltatorExitCodes.GO_TO_GAME_SHOP, null);
                        }
                        // other result
                        else {
                            listener.onZaltatorClosed(ctx, ZaltatorListener.ZaltatorExitCodes.OK, null);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            Logger.e("ZaltatorSDK", "exception while handling activity result", ex, Integer.toString(requestCode));
        }
        // Once the request code matched, this returns true even if posting failed and the
        // exception was logged.
        return true;
    }

    /**
     * Call the static onDestroy method from the Activity's onDestroy method.
     * This method will flush the analytics manager
     * @param ctx The Activity's context as passed to {@link Activity#onDestroy()}
     */
    public static void onDestroy(Context ctx) {
        Logger.i("ZaltatorSDK", "onDestroy started");
        MixpanelManager.getInstance(ctx).flushAll();
    }

    /**
     * Set the user ID as you know it
     * @param appUserId the user's id as you know it in your system.
     */
    public static void setAppUserId(String appUserId) {
        ZaltatorManager.getInstance().setAppUserId(appUserId);
    }

    /**
     * Call this method to enable Zaltator logs. This can be used during debugging session to examine Zaltator logs
     * @param flag set to true to enable Zaltator's stdout logging.
     */
    public static void setLogEnabled(boolean flag) {
        Logger.setLogEnabled(flag);
    }

    /**
     * Call this method to start purchase flow for a specific product
     * @param act The Activity's context
     * @param sku The product's SKU that the user wants to purchase
     * @param showCatalog If set to true, will show the full catalog and not an ASK2BUY message for the supplied product
     */
    public static void startPurchase(Activity act, String sku, boolean showCatalog) {
        Logger.v("ZaltatorSDK", "startPurchase started");
        // The catalog path opens the menu with STORE_FALLBACK set. If configuration is missing, it
        // reports START_NATIVE_STORE with the SKU so the host can still sell it. The ask-to-buy
        // path below reports UNAVAILABLE instead.
        if (showCatalog == true) {
            try {
                Intent activityIntent = new Intent(act, ZaltatorActivity.class);
                activityIntent.setAction("android.intent.action.VIEW");
                String relativePath = ConfigurationManager.getInstance().getConfig(act).getString(ConfigurationManager.Keys.RELATIVE_PATH_MENU.toString());
                activityIntent.setData(Uri.parse(relativePath));
                activityIntent.putExtra("com.zaltator.intent.EXTRAS.SKU", sku);
                activityIntent.putExtra("com.zaltator.intent.EXTRAS.STORE_FALLBACK", true);
                act.startActivityForResult(activityIntent, RC_ZALTATOR_ACTIVITY);
                // The click event is sent only if the activity started without throwing.
                MixpanelManager.getInstance(act).sendHostClickEvent(MixpanelManager.Button.Ask2BuyMenu);
            }
            catch (JSONException ex) {
                Logger.w("ZaltatorSDK", "missing configuration key - unable to start menu flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, sku);
            }
            catch (ConfigurationManager.ConfigNotFoundException ex) {
                Logger.w("ZaltatorSDK", "missing configuration - unable to start menu flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, sku);
            }
        } else {
            try {
                Intent activityIntent = new Intent(act, ZaltatorActivity.class);
                activityIntent.setAction("android.intent.action.VIEW");
                String relativePath = ConfigurationManager.getInstance().getConfig(act).getString(ConfigurationManager.Keys.RELATIVE_PATH_ASK_TO_BUY.toString());
                activityIntent.setData(Uri.parse(relativePath));
                activityIntent.putExtra("com.zaltator.intent.EXTRAS.SKU", sku);
                act.startActivityForResult(activityIntent, RC_ZALTATOR_ACTIVITY);
                MixpanelManager.getInstance(act).sendHostClickEvent(MixpanelManager.Button.Ask2Buy);
            }
            catch (JSONException ex) {
                Logger.w("ZaltatorSDK", "missing configuration key - unable to start purchase flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
            }
            catch (ConfigurationManager.ConfigNotFoundException ex) {
                Logger.w("ZaltatorSDK", "missing configuration - unable to start purchase flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
            }
        }
    }

    /**
     * Call this method to show a local (non-push) notification
     * @param act The Activity's context
     * @param extras bundle with the extras from the intent object that was passed to @onZaltatorNotificationIntent
     */
    public static void showNotification(Activity act, Bundle extras) {
        Logger.v("ZaltatorSDK", "showNotification started");
        Intent notificationIntent = ZaltatorNotificationsManager.extractIntentFromShowNotificationExtras(extras);
        // This uses the same request code, so the result comes back through handleActivityResult
        // like the other flows.
        act.startActivityForResult(notificationIntent, RC_ZALTATOR_ACTIVITY);
        // The host-triggered flag is cleared only after the activity has been started.
        ZaltatorNotificationsManager.getInstance(act).cleanHostAppTriggeredFlag();
    }

    /**
     * Call this method to start the Zaltator center activity flow
     * @param act The Activity's context
     */
    public static void startZaltatorCenter(Activity act) {
        Logger.v("ZaltatorSDK", "startZaltatorCenter started");
        try {
            Intent activityIntent = new Intent(act, ZaltatorActivity.class);
            activityIntent.setAction("android.intent.action.VIEW");
            String relativePath = ConfigurationManager.getInstance().getConfig(act).getString(ConfigurationManager.Keys.RELATIVE_PATH_CENTER.toString());
            activityIntent.setData(Uri.parse(relativePath));
            act.startActivityForResult(activityIntent, RC_ZALTATOR_ACTIVITY);
            MixpanelManager.getInstance(act).sendHostClickEvent(MixpanelManager.Button.Center);
        }
        catch (JSONException ex) {
            Logger.w("ZaltatorSDK", "missing configuration key - unable to start Zaltator center");
            ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
        }
        catch (ConfigurationManager.ConfigNotFoundException ex) {
            Logger.w("ZaltatorSDK", "missing configuration - unable to start Zaltator center");
            ZaltatorManager.getInstance().getListener().onZaltatorClosed(act, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
        }
    }

    /**
     * Use this method to return developer payload to Zaltator Google play billing requests
     * @param callbackId native callback ID to respond to
     */
    public static void setDeveloperPayload(String callbackId, String devPayload) {
        Logger.v("ZaltatorSDK", "setDeveloperPayload started. callbackId: " + callbackId);
        Bundle extras = new Bundle();
        // This is the same extra key that grantResult uses, but here it carries a String rather
        // than a boolean.
        extras.putString("com.zaltator.extras.INTERNAL_PARAM1", devPayload);
        // The context is the one stored by onCreate, so these callbacks can only be answered after
        // onCreate has run.
        AsyncCallbacksHelper.getInstance().incomingCall(ZaltatorManager.getInstance().getAppContext(), callbackId, extras);
    }

    /**
     * Use this method to return user's grant result to Zaltator callbacks
     * @param callbackId native callback ID to respond to
     * @param success used to report if the grant/consume was successful
     */
    public static void grantResult(String callbackId, boolean success) {
        Logger.v("ZaltatorSDK", "grantResult started. callbackId: " + callbackId);
        Bundle extras = new Bundle();
        extras.putBoolean("com.zaltator.extras.INTERNAL_PARAM1", success);
        AsyncCallbacksHelper.getInstance().incomingCall(ZaltatorManager.getInstance().getAppContext(), callbackId, extras);
    }

    /**
     * Use this method to set an optional request code used for the Zaltator center activity flow
     * @param requestCode set to set newly supplied request code
     */
    public static void setZaltatorRequestCode(int requestCode) {
        // This takes effect for the next flow started and for every result check afterwards.
        RC_ZALTATOR_ACTIVITY = requestCode;
    }

    /**
     * Track a named event with optional parameters
     */
    public static void track(Context ctx, String userReportLabel, JSONObject params) {
        // params may be null, as the two-argument overload passes.
        ZaltatorDynamicLibraryManager.safeTrack(userReportLabel, params);
    }

    public static void track(Context ctx, String userReportLabel) {
        track(ctx, userReportLabel, null);
    }

    /**
     * Track the store/GooglePlay purchase start event
     */
    public static void trackStorePurchaseStarted(Context ctx, String sku) {
        // Every exception in these helpers is swallowed, so a tracking failure never reaches the
        // caller's purchase code. A null SKU still produces an event.
        try {
            JSONObject params = new JSONObject();
            try {
                params.put("sku", sku);
            } catch (JSONException ignored) { }
            track(ctx, ZaltatorEventNames.PLAYSTORE_PURCHASE_STARTED, params);
        } catch (Exception ex) { }
    }

    /**
     * Track the store/GooglePlay purchase success event
     */
    public static void trackStorePurchaseSuccess(Context ctx, String sku) {
        try {
            JSONObject params = new JSONObject();
            try {
                params.put("sku", sku);
            } catch (JSONException ignored) { }
            track(ctx, ZaltatorEventNames.PLAYSTORE_PURCHASE_SUCCESS, params);
        } catch (Exception ex) { }
    }

    /**
     * Track the store/GooglePlay purchase failure event
     */
    public static void trackStorePurchaseFailure(Context ctx) {
        try {
            track(ctx, ZaltatorEventNames.PLAYSTORE_PURCHASE_FAILURE, null);
        } catch (Exception ex) { }
    }

    /**
     * Track the store/GooglePlay purchase failure event
     */
    public static void trackStorePurchaseFailure(Context ctx, StoreFailureReasons reason) {
        try {
            JSONObject params = new JSONObject();
            try {
                params.put("reason", reason);
            } catch (JSONException ignored) { }
            track(ctx, ZaltatorEventNames.PLAYSTORE_PURCHASE_FAILURE, params);
        } catch (Exception ex) { }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////////////////////////

    private static void handleDeepLinkIfNeeded(Context ctx, Intent intent) {
        // An intent with no data Uri, such as a plain launcher start, is ignored.
        Uri uri = intent.getData();

        if (uri != null) {
            Logger.v("ZaltatorSDK", String.format("uri was found: %s", uri));

            if ((DEEP_LINK_OPERATION_INVITE.equals(uri.getHost()) && uri.getScheme().startsWith(DEEP_LINK_SCHEME_PREFIX)) ||
                (uri.getHost() != null && uri.getHost().endsWith(DEEP_LINK_HOST_SUFFIX))) {
                String inviteOfferId = uri.getLastPathSegment();
                ZaltatorService.requestAttribute(ctx, PutOffersRequest.ATTR_METHOD_DEEP_LINK, inviteOfferId, uri);
                // The method returns here, so the unhandled-link warning below is logged only for
                // links that match neither form.
                return;
            }
            Logger.w("ZaltatorSDK", String.format("unhandled deep-link operation: %s", uri.getHost()));
        }
    }
}
