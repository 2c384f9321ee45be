/*
 * Helpers for the Zaltator SDK. They check connectivity and permissions, open the SDK's private
 * folder and preferences, clear the app's notifications, and render the icons of text-sharing apps
 * to PNG files in that folder. Each method takes a Context and keeps no state.
 */
package com.zaltator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltator.managers.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helpers shared by the Zaltator SDK: network and permission checks, the SDK's private folder and preferences,
 * and the icons it keeps there.
 */
public class Utils {
    private static final String TAG = "Utils";
    private static final String ZALTATOR_DIRECTORY = "zaltator";
    private static final String ZALTATOR_PREFERENCES = "com.zaltator.preferences";

    public static boolean checkNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both end up as a null info, so the
        // method reports false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();

        return info != null && info.isConnected();
    }

    public static boolean checkPermission(Context ctx, String permission) {
        // Passes when either the calling process or this app holds the permission.
        return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static File getZaltatorDir(Context ctx) {
        // getDir creates the "app_zaltator" folder if needed, so callers may write files into it
        // directly.
        return ctx.getDir(ZALTATOR_DIRECTORY, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getZaltatorPreferences(Context ctx) {
        return ctx.getSharedPreferences(ZALTATOR_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Remove the SDK's notifications (the pushed ones) from the status bar.
     */
    public static void removeBarNotifications(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // cancelAll removes every notification this app posted, not only those the SDK
            // created.
            nm.cancelAll();
        }
    }

    /**
     * Save the icon of each application that can share a text, as "<package name>.png" in the SDK's folder.
     */
    public static void saveSharingAppsIcons(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        for (ResolveInfo info : pm.queryIntentActivities(share, 0)) {
            // Each file is named after the app's package; a package with several matching
            // activities is written more than once, and the last icon saved wins.
            saveDrawableToPNGFile(ctx, info.loadIcon(pm), info.activityInfo.packageName + ".png");
        }
    }

    public static void saveDrawableToPNGFile(Context ctx, Drawable drawable, String fileName) {
        // Drawables without a natural size, such as a colour drawable, report -1; this clamps them
        // to one pixel, since createBitmap rejects sizes below one. For example, a 48x-1 drawable
        // becomes a 48x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Stretches the drawable over the whole bitmap, because draw paints only within its
        // bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        try {
            FileOutputStream out = new FileOutputStream(new File(getZaltatorDir(ctx), fileName));
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The stream is closed even if compress throws, and an existing file of that name
                // is overwritten.
                out.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, so one bad icon does not stop saveSharingAppsIcons
            // from saving the rest.
            Logger.e(TAG, "failed to save " + fileName, e);
        }
    }
}
