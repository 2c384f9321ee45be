/*
 * Gates android.util.Log behind one static flag that starts off, so nothing is written until
 * setLogEnabled(true); the shorter overloads pass null for the throwable and data and funnel into
 * the full ones.
 */
package com.zaltator.managers;

import android.util.Log;

/**
 * The SDK's log: android.util.Log, written only while enabled (ZaltatorSDK.setLogEnabled).
 */
public class Logger {

	private static boolean sIsLogEnabled = false;

	public static void setLogEnabled(boolean flag) {
		sIsLogEnabled = flag;
	}

	public static void v(String tag, String msg) {
		if (sIsLogEnabled) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sIsLogEnabled) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (sIsLogEnabled) {
			Log.w(tag, msg, tr);
		}
	}

	public static void e(String tag, String msg) {
		e(tag, msg, null, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		e(tag, msg, tr, null);
	}

	public static void e(String tag, String msg, Throwable tr, String data) {
		if (sIsLogEnabled) {
			// With data the message becomes, for example, "failed. data: /files/pkg"; a null tr
			// logs no stack trace.
			Log.e(tag, data == null ? msg : msg + ". data: " + data, tr);
		}
	}
}
