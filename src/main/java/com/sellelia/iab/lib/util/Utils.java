package com.sellelia.iab.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

	private static ConnectivityManager.NetworkCallback mobileCallback;

	/**
	 * Hex MD5 digest of a string
	 * @param s string to digest
	 * @return 32 lower-case hex digits
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(s).getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}

	/**
	 * Asks for the mobile data network and, once it is up, sends this process' connections, those to the
	 * address' host with them, over it: the billing server knows the customer by the carrier's network.
	 * @param context context
	 * @param address server URL
	 * @return true if the mobile network was asked for
	 */
	public static synchronized boolean forceMobileConnectionForAddress(Context context, String address) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		if (mobileCallback == null) {
			mobileCallback = new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network network) {
					cm.bindProcessToNetwork(network);
				}
			};
			cm.requestNetwork(new NetworkRequest.Builder()
					.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), mobileCallback);
		}
		return true;
	}
}
