/*
 * Builds a snapshot of the host application for the device report: package name, Zaltator app id,
 * version, install and update times as text, and a file URI for a stored icon. getAppInfo fills a
 * fresh object on every call. If the package lookup fails, the version and time fields stay null
 * while the other fields are still set.
 */
package com.zaltator.entities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.Utils;
import com.zaltator.components.PostConfigWorker;
import com.zaltator.managers.ZaltatorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppInfo {

    @Expose
    @SerializedName("package_name")
    public String packageName;

    @Expose
    @SerializedName("app_id")
    public String appId;

    @Expose
    @SerializedName("version_name")
    public String versionName;

    @Expose
    @SerializedName("version_code")
    public Integer versionCode;

    @Expose
    @SerializedName("last_update_time")
    public String lastUpdateTime;

    @Expose
    @SerializedName("first_install_time")
    public String firstInstallTime;

    @Expose
    @SerializedName("app_icon_uri")
    public String appIconUri;

    /**
     * Return the Application info object
     */
    public static AppInfo getAppInfo(Context context) {

        AppInfo result = new AppInfo();

        result.packageName = context.getPackageName();

        PackageManager pm = context.getPackageManager();

        // The app id comes from the ZaltatorManager singleton and does not depend on the package
        // lookup below, so it is set even when that lookup fails.
        result.appId = ZaltatorManager.getInstance().getZaltatorAppId(context);

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            result.versionName = packageInfo.versionName;
            result.versionCode = packageInfo.versionCode;

            // Both times are epoch milliseconds, formatted in the device's default time zone with
            // English digits, so epoch 0 shows as 1970-01-01 00:00:00 only on a UTC device.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            Date installDate = new Date(packageInfo.firstInstallTime);

            result.firstInstallTime = formatter.format(installDate);

            Date lastUpdateDate = new Date(packageInfo.lastUpdateTime);
            result.lastUpdateTime = formatter.format(lastUpdateDate);
        } catch (PackageManager.NameNotFoundException e) {
        }

        //Get Zaltator icon URI
        File icon = new File(Utils.getZaltatorDir(context), PostConfigWorker.APP_ICON_FILENAME);
        // The URI is built from the path whether or not the icon file exists yet.
        result.appIconUri = icon.toURI().toString();

        return result;
    }
}
