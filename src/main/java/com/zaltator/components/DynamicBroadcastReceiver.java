/*
 * Dispatches five custom broadcast actions to periodic syncing, a one-off sync through
 * ZaltatorService, or the app's ZaltatorListener. The static signal methods build a VIEW intent
 * aimed at ZaltatorActivity, wrap it under EXTRAS_KEY_INTENT, and send it through
 * LocalBroadcastManager; onReceive unwraps it and posts it to the listener on a Handler. A
 * preference flag stops repeated pending-notification callbacks: it is set when one is dispatched,
 * and the forwarded intent carries a turn-off extra so that
 * setIsShowNotificationTriggered(Context, Bundle) can clear it later. getIntentFilter lists the
 * same actions the switch handles.
 */
package com.zaltator.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltator.Utils;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.managers.ZaltatorManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Preference key for the flag that blocks further pending-notification callbacks until it is
     * cleared; reads default to false when it was never written.
     */
    public static final String PREF_KEY_SHOW_NOTIFICATION_TRIGGERED = "show_notification_triggered";
    /**
     * Boolean extra added to the forwarded notification intent; a bundle holding it as true makes
     * setIsShowNotificationTriggered(Context, Bundle) clear the flag.
     */
    public static final String EXTRAS_KEY_TURN_OFF_SHOW_NOTIFICATION_TRIGGERED = "com.zaltator.intent.EXTRAS.TURN_OFF";
    /**
     * Key under which the wrapped VIEW intent travels, both in the broadcast and in the bundle
     * handed to the listener.
     */
    public static final String EXTRAS_KEY_INTENT = "com.zaltator.intent.EXTRAS.INTENT";
    /**
     * Each action below is added in getIntentFilter and matched by a case in onReceive, so the
     * five must stay in step.
     */
    public static final String ACTION_CONFIG_STATUS_CHANGED = "com.zaltator.intent.ACTION.CONFIG_STATUS";
    public static final String ACTION_PACKAGE_STATUS_CHANGED = "com.zaltator.intent.ACTION.PACKAGE_STATUS";
    public static final String ACTION_ASK_TO_SYNC_PUSH_RECEIVED = "com.zaltator.intent.ACTION.ASK_TO_SYNC";
    public static final String ACTION_PENDING_NOTIFICATION = "com.zaltator.intent.ACTION.PENDING_NOTIFICATION";
    public static final String ACTION_PENDING_RANDOM_PAGE = "com.zaltator.intent.ACTION.PENDING_RANDOM_PAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is caught and logged so the receiver never throws; a null action also
        // lands here, since switching on a null String throws NullPointerException.
        try {
            final String action = intent.getAction();
            Logger.v("DynamicBroadcastReceiver", String.format("intent received. action: %s", action));

            // Every action is reported before dispatch, including ones that fall to the default
            // case.
            MixpanelManager.getInstance(context).sendDynamicReceiverActionReceived(action);

            switch (action) {
                case ACTION_CONFIG_STATUS_CHANGED:
                    // A config change restarts periodic syncing instead of running a single sync.
                    ZaltatorManager.getInstance().startPeriodicSyncing();
                    break;

                case ACTION_PACKAGE_STATUS_CHANGED:
                    // A package change syncs only if no sync ever happened, while an ask-to-sync
                    // push always syncs.
                    startSyncingService(context, true);
                    break;

                case ACTION_ASK_TO_SYNC_PUSH_RECEIVED:
                    startSyncingService(context, false);
                    break;

                case ACTION_PENDING_NOTIFICATION:
                    triggerShowNotification(context, intent);
                    break;

                case ACTION_PENDING_RANDOM_PAGE:
                    triggerShowRandomPage(intent);
                    break;

                default:
                    Logger.w("DynamicBroadcastReceiver", String.format("No handler was found for action: %s", action));
                    break;
            }

        } catch (Exception ex) {
            Logger.e("DynamicBroadcastReceiver", "exception in onReceive", ex);
        }
    }

    /**
     * Sends the "sync_notifications" action to ZaltatorService; with onlyIfNeverSynced true it
     * returns early as soon as SyncNotificationsWorker reports any earlier sync.
     */
    private void startSyncingService(Context context, boolean onlyIfNeverSynced) {
        if (onlyIfNeverSynced) {
            if (SyncNotificationsWorker.isSyncedEver(context)) {
                // Already synced - nothing to do
                return;
            } else {
                Logger.v("DynamicBroadcastReceiver", "syncing was never started. handling start sync request");
            }
        }

        Logger.v("DynamicBroadcastReceiver", "sending sync request to ZaltatorService");

        Intent intent = new Intent(context, ZaltatorService.class);
        intent.setAction("sync_notifications");
        context.startService(intent);
    }

    /**
     * Delivers the pending-notification intent to the listener at most once while the flag is on;
     * with no listener nothing happens and the flag stays off, so a later broadcast can still get
     * through.
     */
    private void triggerShowNotification(Context context, Intent intent) {
        boolean isTriggered = isShowNotificationTriggered(context);

        if (isTriggered) {
            // Already triggered. Ignoring
            Logger.v("DynamicBroadcastReceiver", "showNotificationTriggered flag is ON. ignoring showNotification");
        } else {
            final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();

            if (listener != null) {
                final Bundle extras = new Bundle();
                // If the broadcast lacks this extra the result is null, the next line throws, and
                // onReceive's catch logs it.
                Intent internalIntent = intent.getParcelableExtra(EXTRAS_KEY_INTENT);
                // Marks the intent so that a bundle built from it, passed to
                // setIsShowNotificationTriggered(Context, Bundle), turns the flag back off.
                internalIntent.putExtra(EXTRAS_KEY_TURN_OFF_SHOW_NOTIFICATION_TRIGGERED, true);
                extras.putParcelable(EXTRAS_KEY_INTENT, internalIntent);

                // The flag is set before the callback is posted, so a second broadcast arriving
                // before the callback runs is already ignored.
                setIsShowNotificationTriggered(context, true);

                Logger.i("DynamicBroadcastReceiver", "Calling listener's onIncomingNotification callback to show notifications");
                // The Handler uses the Looper of the thread running onReceive, so the callback
                // runs only after onReceive has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onIncomingNotification(extras);
                    }
                });
            }
        }
    }

    /**
     * Unlike the notification path there is no flag check and no turn-off marker, so every
     * random-page broadcast with a listener present reaches it.
     */
    private void triggerShowRandomPage(Intent intent) {
        final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
        if (listener != null) {
            final Bundle extras = new Bundle();
            Intent internalIntent = intent.getParcelableExtra(EXTRAS_KEY_INTENT);
            extras.putParcelable(EXTRAS_KEY_INTENT, internalIntent);

            Logger.i("DynamicBroadcastReceiver", "Calling listener's onIncomingNotification callback to open a page");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onIncomingNotification(extras);
                }
            });
        }
    }

    private boolean isShowNotificationTriggered(Context ctx) {
        final SharedPreferences sharedPref = Utils.getZaltatorPreferences(ctx);
        return sharedPref.getBoolean(PREF_KEY_SHOW_NOTIFICATION_TRIGGERED, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setIsShowNotificationTriggered(Context ctx, boolean flag) {
        Logger.v("DynamicBroadcastReceiver", String.format("setting show_notification_triggered flag to: %s", flag));

        final SharedPreferences sharedPref = Utils.getZaltatorPreferences(ctx);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_KEY_SHOW_NOTIFICATION_TRIGGERED, flag);
        editor.apply();
    }

    /**
     * Only clears the flag: a bundle without the turn-off extra, or with it false, leaves the flag
     * unchanged.
     */
    public static void setIsShowNotificationTriggered(Context ctx, Bundle extras) {
        boolean isTurnOff = extras.getBoolean(EXTRAS_KEY_TURN_OFF_SHOW_NOTIFICATION_TRIGGERED, false);
        if (isTurnOff) {
            setIsShowNotificationTriggered(ctx, false);
        }
    }

    /**
     * Returns true only when LocalBroadcastManager matched at least one receiver; a missing config
     * or missing notifications-path key logs a warning and returns false, while other exceptions
     * propagate to the caller.
     */
    public static boolean signalPendingNotificationsToApp(Context ctx) {
        boolean isSuccess = false;
        try {
            Intent broadcastIntent = new Intent(ctx, ZaltatorActivity.class);
            broadcastIntent.setAction(Intent.ACTION_VIEW);
            ConfigurationManager config = ConfigurationManager.getInstance();
            JSONObject cfg = config.getConfig(ctx);
            String notificationsPath =
                    cfg.getString(ConfigurationManager.Keys.RELATIVE_PATH_NOTIFICATIONS.toString());
            // The configured value is parsed as given, so a relative path becomes a Uri with no
            // scheme.
            broadcastIntent.setData(Uri.parse(notificationsPath));

            Logger.v("DynamicBroadcastReceiver", "sending Pending notifications broadcast");
            Intent intent = new Intent(ACTION_PENDING_NOTIFICATION);
            intent.putExtra(EXTRAS_KEY_INTENT, broadcastIntent);
            isSuccess = LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);

        } catch (JSONException e) {
            Logger.w("DynamicBroadcastReceiver", "missing configuration key - unable to signal pending notifications");
        } catch (ConfigurationManager.ConfigNotFoundException e) {
            Logger.w("DynamicBroadcastReceiver", "missing configuration - unable to signal pending notifications");
        }

        return isSuccess;
    }

    /**
     * Has no exception handling, and uri must be non-null because its path is read for logging;
     * addParams rides on the inner intent for the activity to read.
     */
    public static boolean signalPendingRandomPageToApp(Context ctx, Uri uri, boolean addParams) {
        Intent broadcastIntent = new Intent(ctx, ZaltatorActivity.class);
        broadcastIntent.setAction(Intent.ACTION_VIEW);
        broadcastIntent.setData(uri);
        broadcastIntent.putExtra("com.zaltator.intent.EXTRAS.ADD_PARAMS", addParams);

        Logger.v("DynamicBroadcastReceiver", String.format("sending Pending random page broadcast. url: %s", uri.getPath()));
        Intent intent = new Intent(ACTION_PENDING_RANDOM_PAGE);
        intent.putExtra(EXTRAS_KEY_INTENT, broadcastIntent);
        return LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Registering with this filter matches exactly the five cases handled in onReceive.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CONFIG_STATUS_CHANGED);
        intentFilter.addAction(ACTION_PACKAGE_STATUS_CHANGED);
        intentFilter.addAction(ACTION_ASK_TO_SYNC_PUSH_RECEIVED);
        intentFilter.addAction(ACTION_PENDING_NOTIFICATION);
        intentFilter.addAction(ACTION_PENDING_RANDOM_PAGE);
        return intentFilter;
    }
}
