package com.zaltator.managers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zaltator.Utils;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.messages.PostUsersRequest;
import com.zaltator.messages.PostUsersResponse;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

/**
 * Handles triggering of notifications from the ZaltatorSdk.
 * Once the manager is started, it follows up with Zaltator's backend to bring changes to user's synchronization status.
 *
 * The manager handles possible triggering of the host application following changes in user's notifications status.
 */
public class ZaltatorNotificationsManager {
    /**
     * Neither the instance nor its flags are guarded on creation, so only
     * triggerHostAppShowNotification is synchronized against concurrent callers.
     */
    private static final String TAG = "ZaltatorNotificationsManager";
    private static ZaltatorNotificationsManager sInstance;

    private static final String PREF_KEY_SYNCED_SUCCESSFULLY_SINCE_INSTALLED = "synced_since_installed";
    private static final String EXTRAS_KEY_INTENT = "com.zaltator.intent.EXTRAS.INTENT";

    private Context mCtx;

    // flag indicating if in the middle of running the notifications manager
    private boolean mIsRunning;

    // flag indicating if we have already triggered the host application.
    // this will allow triggering the host app only once in each time we load the SDK
    private boolean mIsHostAppTriggered;

    // flag indicating if we should block all trigger notifications (normal or random).
    // This allows us to prevent the notifications manager from triggering the HostApp due to normal trigger,
    // when we load the HostApp for another trigger.
    private boolean mIsTriggerNotificationsBlocked;

    // Flag indicating that show notification was triggered while we were not running.
    // This prevents the command from been swallowed by the HostApp if it is not yet loaded.
    private boolean mIsShowNotificationTriggeredWhileNotRunning;

    /**
     * The first caller's context is used for the lifetime of the instance. Contexts passed on
     * later calls are ignored.
     */
    public static ZaltatorNotificationsManager getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new ZaltatorNotificationsManager(ctx);
        }

        return sInstance;
    }

    private ZaltatorNotificationsManager(Context ctx) {
        mCtx = ctx.getApplicationContext();
        mIsRunning = false;
        mIsHostAppTriggered = false;
        mIsTriggerNotificationsBlocked = false;
    }

    /**
     * Helper function.
     * Given that the zaltator module packaged the intent inside extras, this method parses the intent from the given extras.
     *
     * @param  extras  extras received from ZaltatorListener.onIncomingNotification callback
     * @return extracted intent from the extras - null if no intent was found
     */
    public static Intent extractIntentFromShowNotificationExtras (Bundle extras) {
        // Returns null when the key is absent. The extras bundle itself must be non-null.
        return (Intent) extras.get(EXTRAS_KEY_INTENT);
    }

    /**
     * Submit a request to the backend to update the current user with a new gcm registration id (if needed).
     *
     * Do not invoke more than once in each time the SDK is loaded (i.e. not more than once when you
     * are not restarting the host app after force close).
     */
    public void sync () {

        // Syncing needs both a network and the package-downloaded flag that
        // ZaltatorPackageManager.prepareAll stores after a full install.
        if (Utils.checkNetworkAvailable(mCtx) && isAllowedToSync()) {

            // get GCM registration id.
            // If registration was successful. send a POST /users API request to the backend with the user's registration id
            // If registration failed. still send a POST /users API request to the backend to update the user lastSyncTimestamp
            Logger.v(TAG, "getting GCM regId");
            GcmManager.getInstance(mCtx).getGcmRegistrationId(new GcmManager.IGcmRegisterationListener() {
                @Override
                public void onGcmRegistered(String regId) {
                    ZaltatorNotificationsManager.this.sendPostUsersRequest(regId);
                }

                @Override
                public void onGcmRegistrationFailed() {
                    ZaltatorNotificationsManager.this.sendPostUsersRequest(null);
                }
            });
        }
        else {
            Logger.v(TAG, "unable to sync. not allowed or internet unavailable");
        }
    }

    /**
     * Start following user's notifications status.
     * Indication regarding pending notifications will be received through the ZaltatorListener.
     */
    public void start () {

        Logger.v(TAG, "started");
        mIsRunning = true;

        // if any of the services triggered the showNotification before the SDK was loaded (start was called),
        // trigger it now
        if (mIsShowNotificationTriggeredWhileNotRunning) {
            Logger.v(TAG, "notification was triggered while app was not running. triggering now");
            triggerHostAppShowNotification();
        }
    }

    /**
     * Stop following user's notifications status.
     * Triggering of notifications (and HostApp) will be blocked until ZaltatorSdk.start is called again.
     */
    public void stop () {

        Logger.v(TAG, "stopped");
        mIsRunning = false;
    }

    /**
     * Helper method to allow the HostApp to be triggered after it was closed.
     */
    public void cleanHostAppTriggeredFlag () {
        mIsHostAppTriggered = false;
    }

    /**
     * Internally used ONLY for blocking triggerHostAppShowNotification.
     * Allows the manager to prevent triggerHostAppShowNotification from triggering the HostApp.
     *
     * @param block block flag.
     */
    public void blockTriggerNotifications (boolean block) {
        mIsTriggerNotificationsBlocked = block;
        Logger.v(TAG, String.format("set block to: %s", mIsTriggerNotificationsBlocked));
    }

    /**
     * Trigger the HostApp with a random page that the user notification management list.
     *
     * @param uri uri of the internal page to trigger
     * @return boolean indicating if triggered successfully
     */
    public boolean triggerHostAppShowRandomNotification (final Uri uri, boolean isAddParams) {

        // This path ignores the block flag and leaves bar notifications in place. It marks the
        // HostApp as triggered only when the listener is actually called.
        boolean isSuccess = false;

        if (mIsRunning) {

            if (mIsHostAppTriggered) {
                Logger.v(TAG, "HostApp was triggered already. ignoring trigger request");
            }
            else {

                final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
                final Bundle extras = buildExtrasForShowRandomNotification(uri, isAddParams);

                if (listener != null && extras != null) {
                    Logger.i(TAG, "Calling listener's onIncomingNotification callback to show notifications");
                    isSuccess = true;
                    mIsHostAppTriggered = true;
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // Looper thread such as the main thread. The callback runs after this method
                    // has returned.
                    new Handler().post(new Runnable() {
                        public void run() {
                            listener.onIncomingNotification(extras);
                        }
                    });
                }
                else {
                    Logger.w(TAG, "ZaltatorListener or extras are null. unable to trigger HostApp");
                }
            }
        }
        else {
            Logger.v(TAG, "manager was not started. HostApp will not be triggered with random page.");
        }

        return isSuccess;
    }

    /**
     *
     * @param ctx. Either a context of the application or an uninitialized service will fail to read the preference.
     *
     */
    public static boolean getIfSyncedSuccessfullySinceInstalled(Context ctx) {
        SharedPreferences sharedPref = Utils.getZaltatorPreferences(ctx);
        // This is false until a sync response containing a user has been handled at least once
        // since install.
        boolean value = sharedPref.getBoolean(PREF_KEY_SYNCED_SUCCESSFULLY_SINCE_INSTALLED, false);

        return value;
    }

    /**
     * Check if we can start synchronizing the user.
     *
     * @return true if we can start syncing
     */
    private boolean isAllowedToSync () {
        // This is true only after prepareAll has completed a main package install.
        boolean isAllowedToSync = false;

        if (ZaltatorPackageManager.isPackageDownloaded(mCtx)) {
            isAllowedToSync = true;
        }

        return isAllowedToSync;
    }

    /**
     * Sending POST /users request to backend.
     * This request gets the server app a current registration id of the user's device.
     */
    private void sendPostUsersRequest(String gcmRegId) {

        PostUsersRequest request = new PostUsersRequest(mCtx);
        request.gcmRegisterId = gcmRegId;
        GsonVolleyRequest<PostUsersRequest, PostUsersResponse> gsonObjectRequest =
                new GsonVolleyRequest<PostUsersRequest, PostUsersResponse>(
                        mCtx,
                        request,
                        PostUsersRequest.class,
                        PostUsersResponse.class,
                        new Response.Listener<PostUsersResponse>() {
                            @Override
                            public void onResponse(PostUsersResponse response) {


                                ZaltatorNotificationsManager.this.handlePostUsersResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                String data = null;
                                if (error.networkResponse != null) {
                                    try {
                                        // The body is decoded with the charset from the response
                                        // headers, falling back to utf-8. An unsupported charset
                                        // leaves data null, and the error is still logged.
                                        data = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    Logger.e(TAG, String.format("PostUsersResponse error. statusCode: %d", error.networkResponse.statusCode),
                                            error.getCause(),
                                            data);
                                } else {
                                    Logger.w(TAG, "PostUsersResponse error. no network response", error.getCause());
                                }

                            }
                        }

                );

        Logger.v(TAG, "sending PostUsersRequest");
        Communicator.getInstance(mCtx).sendRequestToBackend(gsonObjectRequest);
    }

    /**
     * Handling POST /users response.
     * In case pending notifications were found on the server (for the current device), trigger the host app.
     * In case no pending notifications were found on the server (for the current device), do not trigger the host app.
     * In any case - store a flag that synchronization succeeded.
     *
     * @param response POST /users response
     */
    private void handlePostUsersResponse(PostUsersResponse response) {

        // With no user in the response, neither trigger state nor the synced flag is changed.
        if (response.user == null) {
            Logger.v(TAG, "user not found in response");
        }
        else {
            int pendingNotificationsCount = response.user.pendingNotifications;

            if (pendingNotificationsCount>0) {

                Logger.i(TAG, String.format("%d pending notifications on server", pendingNotificationsCount));
                triggerHostAppShowNotification();
            }
            else {

                Logger.v(TAG, "no pending notifications on server.");
                // Zero pending notifications cancels a trigger that was remembered while stopped,
                // so the next start() will not show it.
                untriggerHostAppShowNotification();
            }
            storeSyncedSuccessfullyFlag();
        }
    }

    /**
     * Triggering the HostApp with the show notification page.
     * In case there is no ZaltatorListener - the method ignores the trigger events.
     */
    private synchronized void triggerHostAppShowNotification () {

        // The block check comes first, so a blocked trigger is not remembered for replay on
        // start().
        if (mIsTriggerNotificationsBlocked) {
            Logger.v(TAG, "trigger is blocked. ignored");
        }
        else {
            if (mIsRunning) {

                // Bar notifications are cleared on every trigger while running, even when the
                // HostApp was already triggered.
                Utils.removeBarNotifications(mCtx);

                if (mIsHostAppTriggered) {
                    Logger.v(TAG, "HostApp was triggered already. ignoring trigger request");
                }
                else {

                    // The flag is set before the listener and extras are checked. If either is
                    // null, further triggers are ignored until cleanHostAppTriggeredFlag is
                    // called.
                    mIsHostAppTriggered = true;
                    final ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
                    final Bundle extras = buildExtrasForShowNotification();

                    if (listener != null && extras != null) {
                        Logger.i(TAG, "Calling listener's onIncomingNotification callback to show notifications");
                        new Handler().post(new Runnable() {
                            public void run() {
                                listener.onIncomingNotification(extras);
                            }
                        });
                    }
                    else {
                        Logger.w(TAG, "ZaltatorListener or extras are null. unable to trigger HostApp");
                    }
                }

                // A pending replay is cleared once running, whether or not the listener was
                // reached.
                mIsShowNotificationTriggeredWhileNotRunning = false;
            }
            else {
                Logger.v(TAG, "manager was not started. HostApp will not be triggered.");
                // This is remembered so that start() can replay the trigger when the manager
                // starts.
                mIsShowNotificationTriggeredWhileNotRunning = true;
            }
        }
    }

    /**
     * Untrigger the HostApp with the show notification page.
     * This clears a show notification trigger that is pending until the manager is started.
     */
    private void untriggerHostAppShowNotification() {
        mIsShowNotificationTriggeredWhileNotRunning = false;
    }

    private Bundle buildExtrasForShowNotification() {

        Bundle extras = null;

        try {
            extras = new Bundle();
            Intent internalIntent = new Intent(mCtx, ZaltatorActivity.class);
            internalIntent.setAction(Intent.ACTION_VIEW);
            String path = ConfigurationManager.getInstance().getConfig(mCtx).getString(ConfigurationManager.Keys.RELATIVE_PATH_NOTIFICATIONS.toString());
            internalIntent.setData(Uri.parse(path));
            internalIntent.putExtra("com.zaltator.intent.EXTRAS.BLOCK_TRIGGER_NOTIFICATIONS", true);
            extras.putParcelable(EXTRAS_KEY_INTENT, internalIntent);
        }
        catch (JSONException e) {
            Logger.w(TAG, "missing configuration key - unable to signal pending notifications");
            // Either missing-config case yields null extras, so the caller logs a warning and
            // skips the listener.
            extras = null;
        }
        catch (ConfigurationManager.ConfigNotFoundException e) {
            Logger.w(TAG, "missing configuration - unable to signal pending notifications");
            extras = null;
        }

        return extras;
    }

    private Bundle buildExtrasForShowRandomNotification(final Uri uri, boolean isAddParams) {

        Bundle extras = new Bundle();
        Intent internalIntent = new Intent(mCtx, ZaltatorActivity.class);
        internalIntent.setAction(Intent.ACTION_VIEW);
        internalIntent.setData(uri);
        internalIntent.putExtra("com.zaltator.intent.EXTRAS.ADD_PARAMS", isAddParams); // should add headers and page parameters
        extras.putParcelable(EXTRAS_KEY_INTENT, internalIntent);

        return extras;
    }

    private void storeSyncedSuccessfullyFlag() {
        SharedPreferences sharedPref = Utils.getZaltatorPreferences(mCtx);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_KEY_SYNCED_SUCCESSFULLY_SINCE_INSTALLED, true);
        // apply() writes to disk asynchronously. The in-memory value is visible to reads
        // immediately.
        editor.apply();
    }
}
