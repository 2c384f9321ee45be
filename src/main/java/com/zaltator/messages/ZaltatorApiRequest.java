/*
 * Base for the API request types: holds the Context, supplies the identity headers sent with each
 * call, and resolves the host. The host is cached in a static field on first use, so all instances
 * share it and it is decided once per process. A debuggable build may take it from a file in the
 * app's external files folder; otherwise the production host is used. Subclasses append their own
 * path to getParameterizedUrl and give the HTTP method.
 */
package com.zaltator.messages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.zaltator.entities.Id;
import com.zaltator.managers.ZaltatorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public abstract class ZaltatorApiRequest {
    protected static final String PLATFORM_ANDROID = "android";
    protected static final String UNIQUE_USER_TYPE_INSTALLATION_ID = "install_id";

    private static final String DEBUG_URL_PREFIX_CONFIGURATION_FILE_PATH = "zaltator-debug-url-prefix.config";
    private static final String PRODUCTION_URL_HOST = "https://android.sdk-host.example";
    private static final String PATH_PREFIX = "api/2";


    protected Context mCtx;

    private static Uri URL_HOST;

    public ZaltatorApiRequest(Context ctx) {
        mCtx = ctx;
    }

    public abstract int getMethod();

    /**
     * Built anew on each call, so the values reflect their state when Volley asks for headers;
     * app-user-id is left out when no app user id is set.
     */
    public HashMap<String, String> getHeaderParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("unique-user-id", Id.installationId(mCtx));
        params.put("unique-user-id-type", UNIQUE_USER_TYPE_INSTALLATION_ID);
        params.put("device-id", Id.deviceId(mCtx));

        params.put("app-id", ZaltatorManager.getInstance().getZaltatorAppId(mCtx));
        params.put("platform", PLATFORM_ANDROID);

        String appUserId = ZaltatorManager.getInstance().getAppUserId();
        if (appUserId != null) {
            params.put("app-user-id", appUserId);
        }

        return params;
    }

    public Uri getParameterizedUrl() {
        return Uri.withAppendedPath(getHost(), PATH_PREFIX);
    }

    protected Uri getHost() {
        Uri rc;

        // After the first resolution the file is never read again, so a change to it takes effect
        // only in a new process.
        if (URL_HOST != null) {
            rc = URL_HOST;
        } else {
            URL_HOST = getDebugHost();
            if (URL_HOST == null) {
                URL_HOST = Uri.parse(PRODUCTION_URL_HOST);
            }

            rc = URL_HOST;
        }

        return rc;
    }

    /**
     * The host written in the debug file (in the application's external files folder), if there is one and the
     * build is debuggable.
     */
    private Uri getDebugHost() {
        if ((mCtx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return null;
        }
        File file = new File(mCtx.getExternalFilesDir(null), DEBUG_URL_PREFIX_CONFIGURATION_FILE_PATH);

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                // Only the first line counts, after trimming; an empty or blank first line means
                // there is no debug host.
                return line == null || line.trim().isEmpty() ? null : Uri.parse(line.trim());
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file also falls back to the production host.
            return null;
        }
    }
}
