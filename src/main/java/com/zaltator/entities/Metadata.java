/*
 * Assembles the device report: OS and build identifiers, app, display, cameras, network,
 * telephony, NFC, Bluetooth, time zone, Play Services status and, optionally, device accounts.
 * getMetadata builds one object and keeps it in a static cache tied to the personal-data flag.
 * Later calls with the same flag reuse that object and refresh only Play Services status, network
 * info and locale. The flag is also passed to the network and telephony helpers, and accounts are
 * read only when it is true. The cache fields are static and unsynchronized.
 */
package com.zaltator.entities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.Utils;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.managers.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Metadata {
    private static final String PLATFORM_ANDROID = "android";
    /**
     * Last object built without an exception; it stays null after a failed build, so the next call
     * tries again.
     */
    private static Metadata sCachedMetadata = null;
    /**
     * Flag value the cached object was built with; a call with the other value rebuilds instead of
     * reusing.
     */
    private static boolean sIsCachedMetadataIncludePersonalData;

    @Expose
    @SerializedName("os_version")
    public String osVersion;

    @Expose
    @SerializedName("api_level")
    public int apiLevel;

    @Expose
    @SerializedName("sdk_version_code")
    public int sdkVersionCode;

    @Expose
    @SerializedName("brand")
    public String brand;

    @Expose
    @SerializedName("manufacturer")
    public String manufacturer;

    @Expose
    @SerializedName("model")
    public String model;

    @Expose
    @SerializedName("device_id")
    public String deviceId;

    /**
     * Initialized to android and not assigned anywhere else in this class.
     */
    @Expose
    @SerializedName("platform")
    public String platform = PLATFORM_ANDROID;

    @Expose
    @SerializedName("locale")
    public String locale;

    @Expose
    @SerializedName("screen")
    public DisplayInfo displayInfo;

    @Expose
    @SerializedName("app_info")
    public AppInfo appInfo;

    @Expose
    @SerializedName("network")
    public NetworkInfo networkInfo;

    @Expose
    @SerializedName("telephony")
    public TelephonyInfo telephonyInfo;

    @Expose
    @SerializedName("nfc")
    public NfcInfo nfcInfo;

    @Expose
    @SerializedName("bluetooth")
    public BluetoothInfo bluetoothInfo;

    @Expose
    @SerializedName("time_zone")
    public String timeZone;

    @Expose
    @SerializedName("google_play_services")
    public String googlePlayServices;

    @Expose
    @SerializedName("device_accounts")
    public List<AccountInfo> deviceAccounts;

    @Expose
    @SerializedName("number_of_cameras")
    public Integer numOfCameras;

    @Expose
    @SerializedName("cameras")
    public List<CameraInfo> cameras;

    /**
     * Get Metadata of the current device
     *
     * @param includePersonalInformation - should we include information such as wifi mac address and accounts
     */
    public static Metadata getMetadata(Context context, boolean includePersonalInformation) {

        // A full build runs when nothing is cached or the flag differs. For example, a call with
        // true after a cached false build gathers everything again, including accounts, and
        // replaces the cache.
        Metadata result = null;

        // We cache the metadata information (most of it is static);
        // the dynamic members are refreshed on every call
        if (null == sCachedMetadata || sIsCachedMetadataIncludePersonalData != includePersonalInformation) {
            result = new Metadata();

            // An Exception here skips the caching below, but the partly filled object is still
            // returned, so callers can see null fields.
            try {
                result.appInfo = AppInfo.getAppInfo(context);

                result.osVersion = Build.VERSION.RELEASE;
                result.apiLevel = Build.VERSION.SDK_INT;
                result.sdkVersionCode = ZaltatorSDK.SDK_VERSION_CODE;
                result.brand = Build.BRAND;
                result.manufacturer = Build.MANUFACTURER;
                result.model = Build.MODEL;
                result.deviceId = Id.deviceId(context);

                Locale defaultLocale = Locale.getDefault();
                if (defaultLocale != null) {
                    result.locale = defaultLocale.toString();
                }

                result.displayInfo = DisplayInfo.getDisplayInfo(context);

                // setCameras opens each camera in turn and catches its own errors, so a busy or
                // broken camera cannot abort the build.
                result.setCameras(context);

                result.networkInfo = NetworkInfo.getNetworkInfo(context, includePersonalInformation);
                result.telephonyInfo = TelephonyInfo.getTelephonyInfo(context, includePersonalInformation);
                result.nfcInfo = NfcInfo.getNfcInfo(context);
                result.bluetoothInfo = BluetoothInfo.getBluetoothInfo(context);

                TimeZone devTimeZone = TimeZone.getDefault();
                result.timeZone = devTimeZone.getID();

                // Both steps handle their own expected failures, so they normally do not prevent
                // caching.
                result.updateGooglePlayServicesStatus(context);
                result.setAccounts(context, includePersonalInformation);

                // Cache this metadata object for later use
                sCachedMetadata = result;
                // The cache is written only after every step above completes, together with the
                // flag it was built for.
                sIsCachedMetadataIncludePersonalData = includePersonalInformation;
            } catch (Exception e) {
                Logger.w("Metadata", "failed to generate metadata", e);
            }

        } else {
            // Use last cached values
            result = sCachedMetadata;

            // update dynamic build
            result.updateDynamicMembers(context, includePersonalInformation);
        }


        // On the cached path the same shared instance is returned every time, so earlier callers
        // see its dynamic fields change on later calls.
        return result;
    }

    // This method is used for updating metadata entries which are dynamic:
    // Network info, locale, google play service status
    private void updateDynamicMembers(Context context, boolean includePersonalInformation) {
        // Display, cameras, telephony, NFC, Bluetooth, time zone and accounts keep their values
        // from the first build; only these three fields are refreshed.
        updateGooglePlayServicesStatus(context);

        networkInfo = NetworkInfo.getNetworkInfo(context, includePersonalInformation);

        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null) {
            locale = defaultLocale.toString();
        }
    }

    /**
     * Maps the Play Services availability code to a text label. Codes other than the five listed
     * leave the previous value, which is null on a fresh object. A RuntimeException gives not
     * configured, and a missing library class gives not included.
     */
    private void updateGooglePlayServicesStatus(Context context) {

        try {
            int gpsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            switch (gpsStatus) {
                case ConnectionResult.SUCCESS:
                    googlePlayServices = "available";
                    break;

                case ConnectionResult.SERVICE_MISSING:
                    googlePlayServices = "missing";
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    googlePlayServices = "out of date";
                    break;

                case ConnectionResult.SERVICE_DISABLED:
                    googlePlayServices = "disabled";
                    break;

                case ConnectionResult.SERVICE_INVALID:
                    googlePlayServices = "invalid";
                    break;
            }
        } catch (RuntimeException e) {
            // Fall to not configured
            googlePlayServices = "not configured";
        } catch (NoClassDefFoundError error) {
            // GooglePlayService Google Android library is not installed
            googlePlayServices = "not included";
        }


    }

    /**
     * Accounts are listed only when GET_ACCOUNTS is granted and personal data is requested.
     * Otherwise deviceAccounts stays null rather than empty, and errors are logged instead of
     * thrown.
     */
    private void setAccounts(Context context, boolean isReportPersonalData) {

        try {
            boolean permGetAccounts = Utils.checkPermission(context, "android.permission.GET_ACCOUNTS");

            if (permGetAccounts && isReportPersonalData) {

                AccountManager manager = AccountManager.get(context);
                Account[] accounts = manager.getAccounts();
                // An empty account array yields an empty list, not null.
                deviceAccounts = new ArrayList<AccountInfo>(accounts.length);

                for (Account account : accounts) {
                    AccountInfo accountInfo = new AccountInfo(account.type, account.name);

                    deviceAccounts.add(accountInfo);
                }
            }
        } catch (Exception e) {
            Logger.e("Metadata", "setAccounts failed. ignoring", e);
        }
    }

    /**
     * Builds one CameraInfo per camera index. A camera that cannot be opened still gets an entry
     * with its facing set but null width and height.
     */
    private void setCameras(Context context) {
        try {
            // If this call throws, numOfCameras and cameras both remain null.
            numOfCameras = Camera.getNumberOfCameras();

            cameras = new ArrayList<CameraInfo>(numOfCameras);

            for (int i = 0; i < numOfCameras; i++) {
                Camera.CameraInfo androidCameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, androidCameraInfo);

                CameraInfo cameraInfo = new CameraInfo();
                cameraInfo.isFront = androidCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                try {
                    // The camera must be opened to read its parameters; the finally block releases
                    // it even when reading fails, so it is not left held.
                    Camera camera = Camera.open(i);
                    try {
                        Camera.Parameters params = camera.getParameters();
                        Camera.Size size = params.getPictureSize();

                        cameraInfo.width = size.width;
                        cameraInfo.height = size.height;
                    } finally {
                        camera.release();
                    }
                } catch (Throwable e) {
                    // Bad camera or something
                    Logger.w("Metadata", "reading camera " + i + " failed. ignoring", e);
                }

                cameras.add(cameraInfo);
            }
        } catch (Throwable e) {
            // A failure part-way through the loop keeps the entries already added.
            Logger.w("Metadata", "setCameras failed. ignoring", e);
        }
    }
}
