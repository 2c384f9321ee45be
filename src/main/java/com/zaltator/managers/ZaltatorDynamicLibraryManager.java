package com.zaltator.managers;

import android.content.Context;

import org.json.JSONObject;

/**
 * The entry to the SDK's event library: its calls never throw into the host application.
 * Tracked events are queued in the ZaltatorEventManager, from which the library takes them.
 */
public class ZaltatorDynamicLibraryManager {

	private static final String TAG = "ZaltatorDynamicLibraryManager";

	public static void safeInit(Context ctx) {
		try {
			ZaltatorEventManager.getInstance();
			Logger.v(TAG, "initialized");
		} catch (Throwable t) {
			Logger.e(TAG, "init failed", t);
		}
	}

	public static void safeTrack(String name, JSONObject data) {
		try {
			ZaltatorEventManager.getInstance().track(name, data);
		} catch (Throwable t) {
			Logger.e(TAG, "track failed", t, name);
		}
	}
}
