/*
 * Reports Wi-Fi and mobile connectivity and, on request, the Wi-Fi MAC address, each gated on its
 * own runtime permission check. getNetworkInfo builds a fresh object per call. Any value it cannot
 * read, for lack of permission, service or network type, is left null rather than false.
 */
package com.zaltator.entities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkInfo {

    @Expose
    @SerializedName("wifi_mac")
    public String wifiMac;

    @Expose
    @SerializedName("is_wifi_connected")
    public Boolean isWifiConnected;

    @Expose
    @SerializedName("is_mobile_connected")
    public Boolean isMobileConnected;


    public static NetworkInfo getNetworkInfo(Context context, boolean includePersonalData) {
        NetworkInfo result = new NetworkInfo();

        // Get network state information - requires ACCESS_NETWORK_STATE permission
        boolean hasNetworkStatePermissions = (PackageManager.PERMISSION_GRANTED ==
                context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE));

        // Without ACCESS_NETWORK_STATE both connection flags stay null. With it, a network type
        // the manager does not report, such as mobile on a device without a radio, also gives
        // null.
        if (hasNetworkStatePermissions)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (null != connectivityManager) {
                android.net.NetworkInfo wiFiInfo = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
                android.net.NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);

                result.isWifiConnected = (wiFiInfo != null) ? wiFiInfo.isConnected() : null;
                result.isMobileConnected = (mobileNetworkInfo != null) ? mobileNetworkInfo.isConnected() : null;
            }
        }

        // Get WIFI MAC address - requires ACCESS_WIFI_STATE permission
        // and is only reported when personal data is included.
        boolean hasWifiStatePermission = (PackageManager.PERMISSION_GRANTED ==
                context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE));

        // The MAC is read only when the permission is held and the caller asked for personal data.
        // If either is missing, or the connection info is null, wifiMac stays null.
        if (hasWifiStatePermission && includePersonalData) {
            WifiManager wifiManager = (WifiManager)context.getSystemService(android.content.Context.WIFI_SERVICE);
            if (null != wifiManager) {
                WifiInfo wifiData = wifiManager.getConnectionInfo();
                result.wifiMac = (wifiData != null) ? wifiData.getMacAddress() : null;
            }
        }

        return result;
    }
}
