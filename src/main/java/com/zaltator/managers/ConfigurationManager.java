/*
 * Keeps the backend's configuration as a raw string in the SDK's preferences, parses it into a
 * JSONObject on each getConfig, and can write a copy into a given folder. setConfig must have run
 * first; until then getConfig throws ConfigNotFoundException and copyToDir only logs.
 */
package com.zaltator.managers;

import android.content.Context;

import com.zaltator.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configuration dictionary that the backend sends (GET configuration), in the SDK's preferences.
 */
public class ConfigurationManager {

	private static final String TAG = "ConfigurationManager";
	private static final String PREF_KEY_CONFIGURATION = "configuration";
	private static final String CONFIGURATION_FILE_NAME = "configuration.json";

	public enum Keys {
		RELATIVE_PATH_MENU,
		RELATIVE_PATH_ASK_TO_BUY,
		RELATIVE_PATH_CENTER,
		RELATIVE_PATH_NOTIFICATIONS,
		PACKAGE_URL,
		SOCKET_TIMEOUT_MS,
		SOCKET_MAX_RETRIES,
		SOCKET_BACKOFF_MULT;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.ENGLISH);
		}
	}

	public static class ConfigNotFoundException extends Exception {
		public ConfigNotFoundException(String message) {
			super(message);
		}
	}

	private static ConfigurationManager sInstance;

	public static synchronized ConfigurationManager getInstance() {
		if (sInstance == null) {
			sInstance = new ConfigurationManager();
		}

		return sInstance;
	}

	private ConfigurationManager() {
	}

	public void setConfig(Context ctx, String dictionary) {
		// commit writes synchronously, so a following getConfig sees the new string; the string is
		// not checked to be JSON here.
		Utils.getZaltatorPreferences(ctx).edit().putString(PREF_KEY_CONFIGURATION, dictionary).commit();
		Logger.v(TAG, "configuration was stored");
	}

	public JSONObject getConfig(Context ctx) throws ConfigNotFoundException {
		String dictionary = Utils.getZaltatorPreferences(ctx).getString(PREF_KEY_CONFIGURATION, null);
		if (dictionary == null) {
			throw new ConfigNotFoundException("configuration was not downloaded yet");
		}

		try {
			return new JSONObject(dictionary);
		} catch (JSONException e) {
			// A value that does not parse is reported like a missing one, so callers treat both as
			// no configuration.
			throw new ConfigNotFoundException("stored configuration is not a dictionary");
		}
	}

	/**
	 * Write the configuration into a package's configurations folder, where its pages read it.
	 */
	public void copyToDir(Context ctx, File dir) {
		try {
			// The file gets the re-serialized object, not the stored string verbatim.
			String dictionary = getConfig(ctx).toString();
			FileOutputStream out = new FileOutputStream(new File(dir, CONFIGURATION_FILE_NAME));
			try {
				out.write(dictionary.getBytes("UTF-8"));
			} finally {
				// The stream is closed even when write fails; either IOException still reaches the
				// catch below.
				out.close();
			}
		} catch (ConfigNotFoundException | IOException e) {
			// Failures are only logged with the folder path, so the caller gets no signal and an
			// older file may remain.
			Logger.e(TAG, "failed to copy the configuration", e, dir.getAbsolutePath());
		}
	}
}
