/*
 * Gathers device facts into two new objects on each call. DeviceInfo holds the fixed ones: maker,
 * model, OS release, user agent, display size, country and locale. DynamicDeviceInfo holds those
 * that can change between requests: detected location, network type, screen orientation and mobile
 * operator parameters. Values come from Build, the default Locale and DeviceUtils.
 */
package com.evvavo.sdk.android.device;

import android.content.Context;
import android.os.Build;

import com.evvavo.sdk.android.utils.DeviceUtils;

import java.util.Locale;

/**
 * Builds the device information sent with each request. Call on the UI thread (the user agent needs a web view).
 */
public class DeviceInfoBuilder {

    public static DeviceInfo build(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.device.vendor = Build.MANUFACTURER;
        deviceInfo.device.model = Build.MODEL;
        deviceInfo.device.platform = "Android";
        deviceInfo.device.useragent = DeviceUtils.getUserAgent(context);
        deviceInfo.device.osVersion = Build.VERSION.RELEASE;
        deviceInfo.device.width = DeviceUtils.getDisplayWidth(context);
        deviceInfo.device.height = DeviceUtils.getDisplayHeight(context);
        // The country is the default locale's region code, which is empty when the locale has
        // none; locale is its full toString form, e.g. en_US.
        deviceInfo.device.country = Locale.getDefault().getCountry();
        deviceInfo.device.locale = Locale.getDefault().toString();
        return deviceInfo;
    }

    public static DynamicDeviceInfo buildDynamic(Context context) {
        DynamicDeviceInfo dynamicDeviceInfo = new DynamicDeviceInfo();
        dynamicDeviceInfo.visitorDetectedLocation = DeviceUtils.getVisitorDetectedLocation(context);
        dynamicDeviceInfo.internetAccessType = DeviceUtils.getNetworkType(context);
        dynamicDeviceInfo.screenOrientation = DeviceUtils.getScreenOrientation(context);
        dynamicDeviceInfo.mobileNetworkOperatorParams = DeviceUtils.getMobileNetworkOperatorParams(context);
        return dynamicDeviceInfo;
    }
}
