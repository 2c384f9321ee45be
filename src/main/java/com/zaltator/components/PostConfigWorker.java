/*
 * Prepares the app once the configuration has been downloaded: it requests a GCM registration,
 * prepares packages and the dynamic library, saves the sharing apps' icons and the host app's icon
 * as PNG, then records a success time. run first calls isAbleToRun, which depends on
 * InitZaltatorWorker reporting the config as downloaded, and returns without doing anything
 * otherwise. The steps run in a fixed order inside one try block, so an exception in any step
 * skips the rest and the timestamp, leaving last_success_init_time set only by runs where every
 * step returned normally.
 */
package com.zaltator.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.format.Time;

import com.zaltator.Utils;
import com.zaltator.managers.GcmManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorDynamicLibraryManager;
import com.zaltator.managers.ZaltatorPackageManager;

/**
 * Responsible for preparing stuff after configuration is downloaded:
 * GCM registration, Zaltator packages, the dynamic library and app icons
 */
public class PostConfigWorker extends ZaltatorServiceWorker {

    /**
     * File name given to saveDrawableToPNGFile for the host app's icon.
     */
    public static final String APP_ICON_FILENAME = "app_icon.png";

    public PostConfigWorker(Context ctx) {
        super(ctx);
    }

    @Override
    boolean isAbleToRun() {
        if (! InitZaltatorWorker.isConfigDownloaded(mCtx)) {
            Logger.w("PostConfigWorker", "configuration was not downloaded yet. ignoring post-config request.");
            return false;
        }

        return true;
    }

    @Override
    public void run() {
        try {
            Logger.i("PostConfigWorker", "started");

            if (! isAbleToRun()) {
                return;
            }

            Logger.v("PostConfigWorker", "Preparing Gcm...");
            prepareGcm();

            Logger.v("PostConfigWorker", "Preparing Packages...");
            // Packages are prepared before the dynamic library is initialised, and both come after
            // the GCM request.
            ZaltatorPackageManager.getInstance(mCtx).prepareAll();
            ZaltatorDynamicLibraryManager.safeInit(mCtx);

            Logger.v("PostConfigWorker", "Saving sharing apps icons...");
            Utils.saveSharingAppsIcons(mCtx);

            Logger.v("PostConfigWorker", "Saving hosting app icon...");
            // Looks up the icon of this app's own package; a lookup failure is caught below and
            // skips the timestamp.
            Drawable drawable = mCtx.getPackageManager().getApplicationIcon(mCtx.getPackageName());
            Utils.saveDrawableToPNGFile(mCtx, drawable, APP_ICON_FILENAME);

            setLastInitializedTime();

            Logger.i("PostConfigWorker", "done.");
        } catch (Exception ex) {
            Logger.e("PostConfigWorker", "error occurred", ex);
        }
    }

    /**
     * Only the registration request matters here; both listener callbacks ignore the outcome, so a
     * failure leaves no trace in this worker.
     */
    private void prepareGcm() {
        GcmManager gcmManager = GcmManager.getInstance(mCtx);
        gcmManager.getGcmRegistrationId(new GcmManager.IGcmRegisterationListener() {
            @Override
            public void onGcmRegistered(String regId) {
                // NOP
            }

            @Override
            public void onGcmRegistrationFailed() {
                // NOP
            }
        });
    }

    /**
     * Stores the current wall-clock time as milliseconds since the epoch under
     * last_success_init_time.
     */
    private void setLastInitializedTime() {
        final SharedPreferences sharedPref = Utils.getZaltatorPreferences(mCtx);

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();

        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("last_success_init_time", now.toMillis(false));
        editor.apply();
    }
}
