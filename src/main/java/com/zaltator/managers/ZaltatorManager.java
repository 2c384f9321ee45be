/*
 * Holds the host app's context, user id and listener in one process-wide instance, and reads the
 * app id from the manifest metadata. Callers must set the application context first, because
 * setAppUserId and startPeriodicSyncing both read it. The app id is read once and cached in a
 * holder, and later calls reuse it.
 */
package com.zaltator.managers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zaltator.api.ZaltatorListener;
import com.zaltator.components.ZaltatorService;

public class ZaltatorManager {

	private static final String TAG = "ZaltatorManager";
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, which is 30 minutes between scheduled sync runs.
	 */
	private static final long SYNC_PERIOD_MS = 30 * 60 * 1000;

	// Singleton
	private static ZaltatorManager sInstance = null;
	public static synchronized ZaltatorManager getInstance() {

		if (sInstance == null) {
			sInstance = new ZaltatorManager();
		}

		return sInstance;
	}


	// members
	private ManifestConfHolder mConfHolder;
	private Context mAppContext;
	private String mAppUserId;
	private ZaltatorListener mListener;


	private ZaltatorManager () {

		mConfHolder = null;
		mAppContext = null; // application context should be set before any other attempt to access ZaltatorManager
		mListener = null; // listener should be set by the host app (from a service / manager etc')
	}

	public void setListener (ZaltatorListener listener) {

		if (mListener != listener) {
			Logger.v(TAG, "setting a new listener");
			mListener = listener;
		}
	}

	public ZaltatorListener getListener () {

		if (mListener == null) {
			Logger.w(TAG, "getListener was called but no listener is registered");
		}

		return mListener;
	}

	public void setAppContext (Context ctx) {

		// Keeps the application context instead of ctx itself, so the singleton does not hold on
		// to an activity; ctx must be non-null.
		mAppContext = ctx.getApplicationContext();
		Logger.v(TAG, "application context was set");
	}

	public Context getAppContext () {

		return mAppContext;
	}

	public void setAppUserId (String appUserId) {

		mAppUserId = appUserId;
		// Reloads configuration using the context set earlier, so setAppContext must be called
		// before this.
		MixpanelManager.getInstance(mAppContext).reloadConfigAndInit();
	}

	public String getAppUserId () {

		return mAppUserId;
	}

	/**
	 * Sync the notifications now and then periodically, while the host activity is resumed.
	 */
	public void startPeriodicSyncing () {

		final Context ctx = mAppContext;
		// The task is scheduled under the sync action name, and each run starts ZaltatorService
		// with that action using the context captured above.
		Scheduler.getInstance(ctx).schedule(ZaltatorService.ACTION_SYNC_NOTIFICATIONS, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ctx, ZaltatorService.class);
				intent.setAction(ZaltatorService.ACTION_SYNC_NOTIFICATIONS);
				ctx.startService(intent);
			}
		}, SYNC_PERIOD_MS);
	}

	public String getZaltatorAppId (Context ctx) {

		loadManifestConf(ctx);

		// Returns null if ctx was null, the package lookup failed, or the metadata had no app id.
		return mConfHolder == null ? null : mConfHolder.zaltatorAppId;
	}

	private boolean loadManifestConf (Context ctx) {
		boolean isSuccessful = true;

		// After the first lookup the holder is cached, even when it holds a null app id, so the
		// manifest is not read again; a null ctx leaves the holder unset, so a later call retries.
		if (mConfHolder == null) {

			try {
				if(ctx == null) {
					Logger.e(TAG, "unable to load manifest. no context.");
					isSuccessful = false;
				}
				else {
					// Fetch configurations and metadata from manifest
					ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
					Bundle bundle = ai.metaData;

					// fill configuration holder
					mConfHolder = new ManifestConfHolder();
					mConfHolder.zaltatorAppId = bundle == null ? null : bundle.getString("com.zaltator.app_id");

					if (mConfHolder.zaltatorAppId == null) {
						Logger.e(TAG, "mandatory metadata field is missing - com.zaltator.app_id");
						isSuccessful = false;
					}
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				Logger.e(TAG, "unable to retrieve metadata fields", e);
				// Clearing the holder lets a later call retry the lookup.
				mConfHolder = null;
				isSuccessful = false;
			}
		}

		return isSuccessful;
	}

	private class ManifestConfHolder {
		public String zaltatorAppId;
	}
}
