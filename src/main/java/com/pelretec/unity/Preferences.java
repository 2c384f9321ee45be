/*
 * Reads and writes string values in the app-private shared-preferences file named APP_PREFERENCES.
 * GetString returns "" for a missing key, and SetString writes with commit, which blocks until the
 * value is stored.
 */
package com.pelretec.unity;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	public static final String APP_PREFERENCES = "APP_PREFERENCES";

	public static String GetString(String key, Context context){
		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		String ret = mSettings.getString(key, "");
		return ret;
	}

	public static void SetString(String key, String value, Context context){
		SharedPreferences mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(key, value);
		editor.commit();	
	}
}
