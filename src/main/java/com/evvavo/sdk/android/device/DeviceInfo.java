/*
 * Serializable holder of static device properties grouped in a nested Device object, with a copy
 * constructor that fills its own fresh Device.
 */
package com.evvavo.sdk.android.device;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = -8878942660417080450L;

    /**
     * Equality covers vendor, model, platform, user agent, OS version, width and height, but not
     * country or locale. Two devices that differ only in those two fields compare equal. This
     * object's string fields must be non-null, or equals throws.
     */
    public static class Device implements Serializable {
        public String vendor          = "";
        public String model           = "";
        public String platform        = "";
        public String useragent       = "";
        public String osVersion       = "";
        public int width;
        public int height;
        public String country;
        public String locale;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DeviceInfo.Device))
                return super.equals(o);

            DeviceInfo.Device x = (DeviceInfo.Device)o;
            return vendor.equals(x.vendor) &&
                    model.equals(x.model) &&
                    platform.equals(x.platform) &&
                    useragent.equals(x.useragent) &&
                    osVersion.equals(x.osVersion) &&
                    width == x.width &&
                    height == x.height;
        }
    }

    public Device        device        = new Device();

    public DeviceInfo() {

    }

    /**
     * Copies each field into the Device this object already holds, so later changes to the
     * source's Device are not seen here. A null source, or a source with a null device, throws.
     */
    public DeviceInfo(DeviceInfo deviceInfo) {
        device.vendor           = deviceInfo.device.vendor;
        device.model            = deviceInfo.device.model;
        device.platform         = deviceInfo.device.platform;
        device.useragent        = deviceInfo.device.useragent;
        device.osVersion        = deviceInfo.device.osVersion;
        device.width            = deviceInfo.device.width;
        device.height           = deviceInfo.device.height;
        device.country          = deviceInfo.device.country;
        device.locale           = deviceInfo.device.locale;
    }
}
