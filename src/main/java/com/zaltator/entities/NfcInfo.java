package com.zaltator.entities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * available and active stay null when they can't be determined, which is distinct from false.
 */
public class NfcInfo {

    @Expose
    @SerializedName("available")
    public Boolean available; // None will be default

    @Expose
    @SerializedName("active")
    public Boolean active;

    public static NfcInfo getNfcInfo(Context context) {
        NfcInfo result = new NfcInfo();

        PackageManager pm = context.getPackageManager();

        // isNFCAvailable:
        // hasSystemFeature is looked up by reflection on the package manager class
        Method isNfcAvailableMethod = null;
        try {
            // getMethod finds public methods only. If the lookup fails, available stays null.
            isNfcAvailableMethod = pm.getClass().getMethod("hasSystemFeature", String.class);
        } catch (NoSuchMethodException e) {
            // This is ok, simply means the API is not supported
        }

        if (null != isNfcAvailableMethod) {
            try {
                // invoke returns the boxed result. If the call fails, available stays null.
                result.available = (Boolean) isNfcAvailableMethod.invoke(pm, PackageManager.FEATURE_NFC);
            } catch (InvocationTargetException e) {
                // Just leave the value as default
            } catch (IllegalAccessException e) {
            }
        }

        // isNFCActive:
        // Use the NfcManager service when available (API 10 and up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

            // Still could catch exception on newer API if it throws
            try {
                // getSystemService can return null on devices without NFC. The
                // NullPointerException that follows is caught, and active stays null.
                final NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
                final NfcAdapter adapter = manager.getDefaultAdapter();
                if (adapter != null) {
                    result.active = adapter.isEnabled();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }
}
