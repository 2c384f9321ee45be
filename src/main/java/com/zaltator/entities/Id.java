package com.zaltator.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.zaltator.Utils;

import java.util.UUID;

/**
 * The ids that identify this installation and this device to the backend.
 */
public class Id {
    private static final String PREF_KEY_INSTALLATION_ID = "installation_id";

    /**
     * A random id, made once and kept for as long as the application is installed.
     */
    public static synchronized String installationId(Context ctx) {
        SharedPreferences sharedPref = Utils.getZaltatorPreferences(ctx);
        String id = sharedPref.getString(PREF_KEY_INSTALLATION_ID, null);

        if (id == null) {
            id = UUID.randomUUID().toString();
            sharedPref.edit().putString(PREF_KEY_INSTALLATION_ID, id).commit();
        }

        return id;
    }

    public static String deviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
