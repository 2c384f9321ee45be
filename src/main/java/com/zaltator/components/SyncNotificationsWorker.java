/*
 * Syncs the user's notifications with the backend once a configuration is stored, and otherwise
 * skips the request with a warning. Failures are logged, never thrown.
 */
package com.zaltator.components;

import android.content.Context;

import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorNotificationsManager;

/**
 * Syncs the user's notifications with the backend (POST users).
 */
public class SyncNotificationsWorker extends ZaltatorServiceWorker {

    public SyncNotificationsWorker(Context ctx) {
        super(ctx);
    }

    public static boolean isSyncedEver(Context ctx) {
        // Reads a flag kept by ZaltatorNotificationsManager that records whether any sync has
        // succeeded since install.
        return ZaltatorNotificationsManager.getIfSyncedSuccessfullySinceInstalled(ctx);
    }

    /**
     * The notifications page comes from the configuration.
     */
    @Override
    boolean isAbleToRun() {
        return InitZaltatorWorker.isConfigDownloaded(mCtx);
    }

    @Override
    public void run() {
        try {
            if (! isAbleToRun()) {
                Logger.w("SyncNotificationsWorker", "configuration was not downloaded yet. ignoring sync request.");
                return;
            }

            // Runs the sync on this worker's thread; an exception it throws ends up in the log
            // below.
            ZaltatorNotificationsManager.getInstance(mCtx).sync();
        } catch (Exception ex) {
            Logger.e("SyncNotificationsWorker", "error occurred", ex);
        }
    }
}
