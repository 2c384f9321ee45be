package com.zaltator.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zaltator.Utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Prepares the web packages for a ZaltatorSdk.
 * Packages contain JS,CSS,HTML and other static web resources.
 *
 * The infra package archive is written to the device from the raw resources package.
 */
public class ZaltatorPackageManager {
    private static final String TAG = "ZaltatorPackageManager";
    private static final String PACKAGES_DIRECTORY = "www";

    private static final String ARCHIVES_DIRECTORY = "archives";
    private static final String INFRA_PACKAGE_NAME = "infra_package";
    private static final String MAIN_PACKAGE_NAME = "main_package";
    private static final String RELATIVE_CONFIG_DIRECTORY = "configurations";
    private static final String PREF_KEY_PACKAGE_DOWNLOADED = "package_downloaded";

    private Context mAppContext;
    private com.zaltator.entities.Package mZaltatorPackage;
    private com.zaltator.entities.Package mInfraPackage;

    private File mArchivesDirectory;

    private  File mPackagesDirectory;

    private static ZaltatorPackageManager sInstance;
    /**
     * The first caller's context is kept. Later contexts are ignored.
     */
    public static synchronized ZaltatorPackageManager getInstance(Context ctx) throws IOException {

        if (sInstance == null) {
            sInstance = new ZaltatorPackageManager(ctx);
        }

        return sInstance;
    }

    private ZaltatorPackageManager (Context ctx) throws IOException {

        mAppContext = ctx.getApplicationContext();
        // Both packages share one archives directory and extract into the same www directory.
        mPackagesDirectory = getZaltatorPackagesDirectory();
        mArchivesDirectory = new File(Utils.getZaltatorDir(mAppContext), ARCHIVES_DIRECTORY);
        mInfraPackage = new com.zaltator.entities.Package(INFRA_PACKAGE_NAME, mArchivesDirectory, mPackagesDirectory);
        mZaltatorPackage = new com.zaltator.entities.Package(MAIN_PACKAGE_NAME, mArchivesDirectory, mPackagesDirectory);

        Logger.v(TAG, "initialized");
    }

    /**
     * Install a package and its configurations.
     *
     * The infra package is copied from the raw resources and extracted to the local storage.
     *
     * After the infra package is finalized on the local storage, the method will try to download the main package.
     * In case downloading of the main package succeeds, we will extract it to the local storage and copy
     * the configurations into it.
     *
     * @return true if all packages are ready for usage
     */
    public boolean prepareAll () {

        boolean success = false;

        Logger.i(TAG, "preparing infra package");
        // Only the result of extract() decides whether to go on to the main package.
        mInfraPackage.getArchiveFromRaw(mAppContext);
        boolean infraSuccess = mInfraPackage.extract();

        if (infraSuccess) {

            // Fill remote url of the main package.
            // The infra package configurations must be successfully copied to the www folder
            // before this step is executed.
            try {
                String url = ConfigurationManager.getInstance().getConfig(mAppContext).getString(ConfigurationManager.Keys.PACKAGE_URL.toString());
                mZaltatorPackage.setRemoteUrl(url);
            } catch (JSONException | ConfigurationManager.ConfigNotFoundException e) {
                Logger.w(TAG, "missing configuration for PACKAGE_URL");
                // Without a package url, nothing is downloaded and the downloaded flag stays
                // unset.
                return success;
            }

            Logger.i(TAG, "downloading web-package");
            boolean downloadSuccess = mZaltatorPackage.downloadArchive(mAppContext);

            if (downloadSuccess) {

                Logger.i(TAG, "extracting new web-package");
                boolean extractionSuccess = mZaltatorPackage.extract();

                if (extractionSuccess) {

                    // the main package was extracted successfully so we want to inject new proxy page configurations
                    // into the main package.
                    File targetConfigurationDirectory = new File(getZaltatorPackagesDirectory(), RELATIVE_CONFIG_DIRECTORY);
                    boolean isConfigDirExists = true;
                    if (!targetConfigurationDirectory.isDirectory()) {
                        boolean creationSuccess = targetConfigurationDirectory.mkdirs();

                        if (!creationSuccess) {
                            Logger.e(TAG, "failed to create the configs directory", null, targetConfigurationDirectory.getAbsolutePath());
                            isConfigDirExists = false;
                        }
                    }

                    // If the directory cannot be created, the copy is skipped, but the package is
                    // still marked downloaded and true is returned.
                    if (isConfigDirExists) {
                        // copy configuration files from the infra to the main package
                        ConfigurationManager.getInstance().copyToDir(mAppContext, targetConfigurationDirectory);
                    }

                    // This flag gates ZaltatorNotificationsManager syncing and
                    // getZaltatorAbsoluteUri.
                    markPackageDownloaded();
                    success = true;
                    Logger.i(TAG, "all packages are ready for usage");
                }
            }
        }

        return success;
    }

    /**
     * Get the user's proxy page URI, if there is a way to get the proxy page.
     */
    public Uri getZaltatorAbsoluteUri (Uri relativeUri) {

        Uri uri = null;

        // Returns null until a main package has been installed. relativeUri must be non-null.
        if (isPackageDownloaded(mAppContext)) {
            Uri fileUri = Uri.fromFile(mPackagesDirectory);
            uri = Uri.withAppendedPath(fileUri, relativeUri.toString());
        }

        return uri;
    }

    /**
     *
     * @param ctx. Either a context of the application or an uninitialized service will fail to read the preference.
     *
     */
    public static boolean isPackageDownloaded(Context ctx) {
        SharedPreferences sharedPref = Utils.getZaltatorPreferences(ctx);
        boolean value = sharedPref.getBoolean(PREF_KEY_PACKAGE_DOWNLOADED, false);

        return value;
    }

    private  File getZaltatorPackagesDirectory() {

        return new File(Utils.getZaltatorDir(mAppContext), PACKAGES_DIRECTORY);
    }

    /**
     * Insert a key-value to the shared preferences indicating if the download was successful.
     */
    private void markPackageDownloaded() {

        SharedPreferences sharedPref = Utils.getZaltatorPreferences(mAppContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_KEY_PACKAGE_DOWNLOADED, true);
        // commit() writes synchronously, so the flag is persisted before prepareAll reports
        // success.
        editor.commit();
    }
}
