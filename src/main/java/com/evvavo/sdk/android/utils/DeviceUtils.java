/*
 * Collects device facts for the ad SDK: a device identifier, manifest component checks, network
 * type, orientation, operator, last known location and display size. Each method is a stateless
 * static lookup over the given Context, except the user agent, which is cached in a static field
 * after the first call. Several methods call hasPermission first and return a default, such as
 * Unknown or an empty location, when the permission is missing. getDeviceId relies on
 * GooglePlayUtils and on default shared preferences to keep one identifier across launches.
 */
package com.evvavo.sdk.android.utils;

import android.Manifest.permission;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {

	/**
	 * Cached after the first getUserAgent call and kept for the process lifetime, so later calls
	 * skip building a WebView.
	 */
	private static String useragent = null;

	/**
	 * Tries sources in order: the advertising ID, then Settings.Secure.ANDROID_ID, then a random
	 * ID stored in preferences. Only the last step is checked against the rejected values; a
	 * stored value is returned as is.
	 */
	public static String getDeviceId(Context context) {
		String deviceId = GooglePlayUtils.getAdvertisingId(context);
		if (deviceId == null)
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);

		// missing or known-bogus Android ID: use a stored pseudo unique id
		if (deviceId == null || deviceId.equals("9774d56d682e549c")
				|| deviceId.equals("0000000000000000")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// A previously generated ID wins, so the same fallback ID is returned on every later
			// call until app data is cleared.
			deviceId = prefs.getString("com.evvavo.sdk.android", null);
			if (deviceId == null) {
				try {
					String randomId = UUID.randomUUID().toString();
					MessageDigest md = MessageDigest.getInstance("MD5");
					// The UUID string is ASCII, so its char length equals its byte length and the
					// whole string is hashed.
					md.update(randomId.getBytes(), 0, randomId.length());
					// The 16-byte digest is formatted as 32 uppercase, zero-padded hex digits, and
					// the first 16 are kept. Padding keeps leading zeros, so the result is always
					// 16 characters.
					deviceId = String.format("%032X",
							new BigInteger(1, md.digest())).substring(0, 16);
				} catch (Exception e) {
					Log.d("Ads", "Could not generate pseudo unique id", e);
					// On failure the first rejected value is stored, so later calls return it from
					// preferences instead of retrying generation.
					deviceId = "9774d56d682e549c";
				}
				prefs.edit().putString("com.evvavo.sdk.android", deviceId)
						.apply();
			}
			if (Log.isLoggable("Ads", Log.DEBUG)) {
				Log.d("Ads", "Unknown Android ID using pseudo unique id:"
						+ deviceId);
			}

		}
		return deviceId;
	}

	public static boolean hasPermission(Context context, String permission) {
		// Checks the calling process during IPC as well as this app, so a caller without the
		// permission makes this false.
		int permissionResult = context.checkCallingOrSelfPermission(permission);
		return permissionResult == PackageManager.PERMISSION_GRANTED;

	}

	/**
	 * Returns true only if the service is declared in the manifest and enabled; an unknown
	 * component yields false.
	 */
	public static boolean hasService(Context context, ComponentName name) {
		boolean result = false;

		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(name,
					0);
			result = info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Requires three things: the receiver is declared, it is enabled, and a broadcast for
	 * actionName within this package resolves to it. Receivers are matched by class name.
	 */
	public static boolean hasReceiver(Context context, ComponentName name,
			String actionName) {
		boolean result = false;

		ActivityInfo receiver;
		try {
			receiver = context.getPackageManager().getReceiverInfo(name, 0);
			// Null is treated like a missing receiver.
			if (receiver == null)
				return result;

			if (!receiver.enabled)
				return result;

		} catch (PackageManager.NameNotFoundException e) {
			// Receiver not found
			return result;
		}

		Intent intent = new Intent(actionName);
		// Limiting the query to this package stops receivers in other apps from counting as a
		// match.
		intent.setPackage(context.getPackageName());

		List<ResolveInfo> resolves = context.getPackageManager()
				.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);

		for (ResolveInfo resolve : resolves) {
			if (resolve.activityInfo.name.equals(receiver.name)) {
				result = true;
				break;
			}
		}

		return result;
	}

	public static boolean hasReceiver(Context context,
			Class<? extends BroadcastReceiver> receiverClass, String actionName) {

		ComponentName name = new ComponentName(context, receiverClass);

		return hasReceiver(context, name, actionName);
	}

	/**
	 * Looks the name up in this app's package; 0 means no drawable with that name exists.
	 */
	public static int getDrawableResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable",
				context.getPackageName());
	}

	public static boolean hasDrawableResource(Context context, String name) {
		int id = getDrawableResourceId(context, name);
		return id != 0;
	}

	public static boolean hasActivity(Context context, ComponentName name,
			boolean exported) {
		boolean result = false;

		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					name, 0);
			// When exported is false, exposure is ignored and only the enabled flag counts. When
			// it is true, an activity that is not exported returns false.
			if (!exported || info.exported)
				result = info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	public static boolean hasActivity(Context context,
			Class<? extends Activity> activityClass, boolean exported) {

		ComponentName name = new ComponentName(context, activityClass);

		return hasActivity(context, name, exported);
	}

	public static String getUserAgent(Context context) {
		if (useragent == null) {
			WebView browser = new WebView(context);
			useragent = browser.getSettings().getUserAgentString();
		}
		return useragent;
	}

	/**
	 * Unknown means no permission or no active network. Mobile means a cellular connection whose
	 * subtype is not mapped.
	 */
	public static enum InternetAccessType {
		Wifi, Mobile, G2, G2_5, G3, G3_5, G4, Iden, Unknown
	}

	public static InternetAccessType getNetworkType(Context context) {

		// Without ACCESS_NETWORK_STATE the ConnectivityManager query is skipped.
		if (!hasPermission(context, permission.ACCESS_NETWORK_STATE))
			return InternetAccessType.Unknown;

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (activeNetwork == null)
			return InternetAccessType.Unknown;

		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return InternetAccessType.Wifi;
		} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			return getCurrentMobileConnection(context);
		} else
			return InternetAccessType.Unknown;
	}

	/**
	 * Maps the TelephonyManager subtype to a coarse generation. For example, NETWORK_TYPE_LTE
	 * gives G4 and NETWORK_TYPE_HSPAP gives G3_5.
	 */
	private static InternetAccessType getCurrentMobileConnection(Context context) {
		InternetAccessType currentConnect = InternetAccessType.Unknown;

		TelephonyManager mobileConnect = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		int currentMobileConnect = mobileConnect.getNetworkType();
		switch (currentMobileConnect) {

		case TelephonyManager.NETWORK_TYPE_1xRTT:
			currentConnect = InternetAccessType.G2_5;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			currentConnect = InternetAccessType.G2;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			currentConnect = InternetAccessType.G2_5;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			currentConnect = InternetAccessType.G3;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			currentConnect = InternetAccessType.G3;
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			currentConnect = InternetAccessType.G2;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			currentConnect = InternetAccessType.G3_5;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			currentConnect = InternetAccessType.G3_5;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			currentConnect = InternetAccessType.G3_5;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			currentConnect = InternetAccessType.G3;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			currentConnect = InternetAccessType.Iden;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			currentConnect = InternetAccessType.G3;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			currentConnect = InternetAccessType.G4;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			currentConnect = InternetAccessType.G2_5;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			currentConnect = InternetAccessType.G3_5;
			break;
		default:
			// Subtypes not listed, including NETWORK_TYPE_UNKNOWN, report Mobile rather than
			// Unknown.
			currentConnect = InternetAccessType.Mobile;
			break;
		}

		return currentConnect;
	}

	public static enum ScreenOrientation {
		Landscape, Portrait
	}

	public static ScreenOrientation getScreenOrientation(Context context) {
		Configuration configuration = context.getResources()
				.getConfiguration();
		// Every orientation other than landscape, including undefined or square, is reported as
		// Portrait.
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ? ScreenOrientation.Landscape
				: ScreenOrientation.Portrait;
	}

	public static MobileNetworkOperatorParams getMobileNetworkOperatorParams(
			Context context) {
		MobileNetworkOperatorParams mobileNetworkOperatorParams = new MobileNetworkOperatorParams();
		TelephonyManager mTeleManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		mobileNetworkOperatorParams.name = mTeleManager.getNetworkOperatorName();

		// MCC and MNC come from the resource configuration, not TelephonyManager.
		Configuration config = context.getResources().getConfiguration();
		mobileNetworkOperatorParams.mcc = config.mcc;
		mobileNetworkOperatorParams.mnc = config.mnc;
		return mobileNetworkOperatorParams;
	}

	/**
	 * Returns an object with null lat and lon when no permission, enabled provider or cached fix
	 * is available. It never requests a fresh fix.
	 */
	public static VisitorDetectedLocation getVisitorDetectedLocation(
			Context context) {
		VisitorDetectedLocation visitorDetectedLocation = new VisitorDetectedLocation();

		LocationManager locationManager = null;

		boolean isAccessFineLocation = hasPermission(context,
				permission.ACCESS_FINE_LOCATION);
		boolean isAccessCoarseLocation = hasPermission(context,
				permission.ACCESS_COARSE_LOCATION);

		// The LocationManager is fetched only when a location permission is held, so the null
		// check below doubles as a permission check.
		if (isAccessFineLocation || isAccessCoarseLocation)
			locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

		Location location = null;
		if (locationManager != null) {
			if (isAccessFineLocation) {
				boolean isGpsEnabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (isGpsEnabled) {
					location = locationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
			if (isAccessCoarseLocation) {
				boolean isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (isNetworkEnabled) {
					Location networkLocation = locationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					// A network fix replaces any GPS fix, so with both available the network
					// position is reported.
					if (networkLocation != null)
						location = networkLocation;
				}
			}
		}
		if (location != null) {
			visitorDetectedLocation.lat = location.getLatitude();
			visitorDetectedLocation.lon = location.getLongitude();
		}
		return visitorDetectedLocation;
	}

	/**
	 * For example, a 1080x1920 display gives 1080 in either orientation.
	 */
	public static int getDisplayMinDimension(Context context) {
		return Math.min(getDisplayWidth(context), getDisplayHeight(context));
	}

	public static int getDisplayWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	public static int getDisplayHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Scales by the display density; at density 2.0, 16dp becomes 32px.
	 */
	public static float dpToPx(Context context, float dp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
		return px;
	}

}
