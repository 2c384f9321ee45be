/*
 * Mutable snapshot of device state that changes at run time, read by DeviceInfoSerializer.
 * Connection type and orientation start as Unknown and Portrait, while location and operator stay
 * null until set.
 */
package com.evvavo.sdk.android.device;

import com.evvavo.sdk.android.utils.DeviceUtils;
import com.evvavo.sdk.android.utils.MobileNetworkOperatorParams;
import com.evvavo.sdk.android.utils.VisitorDetectedLocation;

public class DynamicDeviceInfo {
    public VisitorDetectedLocation visitorDetectedLocation = null;
    public DeviceUtils.InternetAccessType internetAccessType = DeviceUtils.InternetAccessType.Unknown; // всегда
    public DeviceUtils.ScreenOrientation screenOrientation = DeviceUtils.ScreenOrientation.Portrait; // всегда

    /**
     * Package-private, so outside this package it can be neither read nor set directly.
     */
    MobileNetworkOperatorParams mobileNetworkOperatorParams = null;

    public DynamicDeviceInfo() {
    }

    /**
     * Copies both enums and passes the source's location and operator, which may be null, to their
     * copy constructors, so new objects are built instead of shared.
     */
    public DynamicDeviceInfo(DynamicDeviceInfo dynamicDeviceInfo) {
        visitorDetectedLocation = new VisitorDetectedLocation(dynamicDeviceInfo.visitorDetectedLocation);
        internetAccessType = dynamicDeviceInfo.internetAccessType;
        screenOrientation = dynamicDeviceInfo.screenOrientation;
        mobileNetworkOperatorParams = new MobileNetworkOperatorParams(dynamicDeviceInfo.mobileNetworkOperatorParams);
    }
}
