/*
 * Reports whether the device has a Bluetooth adapter, whether it is enabled, and which Bluetooth
 * kind the package manager advertises. getBluetoothInfo catches every Throwable, so a failure
 * part-way keeps whatever fields were already set.
 */
package com.zaltator.entities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BluetoothInfo {

    /**
     * Set to true by the constructor and overwritten only once the adapter lookup runs.
     */
    @Expose
    @SerializedName("available")
    public Boolean available; // True will be default

    @Expose
    @SerializedName("active")
    public Boolean active;

    @Expose
    @SerializedName("version")
    public String version; //“none”,“classic”,“ble”

    public BluetoothInfo() {
        available = true;
    }

    public static BluetoothInfo getBluetoothInfo(Context context) {

        BluetoothInfo result = new BluetoothInfo();

        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            result.available = null != bluetoothAdapter;
            if (null != bluetoothAdapter) {
                result.active = bluetoothAdapter.isEnabled();
            }

            // Below API 8 the version stays null. From API 8 it starts as none. It becomes ble on
            // API 18 and up when the LE feature is listed, otherwise classic when plain Bluetooth
            // is listed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                result.version = "none";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                        context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    result.version = "ble";
                } else if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)){
                    result.version = "classic";
                }
            }
        } catch (SecurityException e) {
            // feature not supported, just keep the default values
        } catch (Throwable e) {
            // Any other failure, just keep the default values
        }

        return result;
    }

}
