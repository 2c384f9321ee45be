/*
 * Converts device and app data to and from JSON for server requests. Static device info is written
 * with Gson's JsonWriter as an object holding the SDK version and a nested device object. Changing
 * state (location, connection type, orientation, mobile operator) goes into a separate object,
 * using enum-to-label mappings and optional sections. App lists travel as a JSON array of
 * package-name strings through org.json. Incoming device and app objects are read with optString
 * and optInt, so missing keys become empty strings or zero.
 */
package com.evvavo.sdk.android.device;

import com.evvavo.sdk.android.utils.DeviceUtils;
import com.evvavo.sdk.android.utils.MobileNetworkOperatorParams;
import com.evvavo.sdk.android.utils.VisitorDetectedLocation;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class DeviceInfoSerializer {
    /**
     * Missing keys give "" for strings and 0 for width and height. Note that the JSON key is
     * "userAgent". Country and locale are not read and stay null.
     */
    public static DeviceInfo.Device parseDevice(JSONObject json) throws JSONException {
        DeviceInfo.Device device    = new DeviceInfo.Device();
        device.vendor               = json.optString("vendor");
        device.model                = json.optString("model");
        device.platform             = json.optString("platform");
        device.osVersion            = json.optString("osVersion");
        device.width                = json.optInt("width");
        device.height               = json.optInt("height");
        device.useragent            = json.optString("userAgent");
        return device;
    }

    public static ApplicationInfo parseApplication(JSONObject json) throws JSONException {
        ApplicationInfo   info      = new ApplicationInfo(json.optString("package"));
        return info;
    }

    /**
     * The one caller in this class invokes this only when both lat and lon are non-null.
     */
    public static void serializeVisitorDetectedLocation(JsonWriter writer, VisitorDetectedLocation value) throws IOException {
        writer.beginObject();
        writer.name("lat").value(value.lat);
        writer.name("lon").value(value.lon);
        writer.endObject();
    }

    public static void serializeMobileNetworkOperator(JsonWriter writer, MobileNetworkOperatorParams networkOperatorParams) throws IOException {
        writer.beginObject();
        writer.name("mcc").value(networkOperatorParams.mcc);
        writer.name("mnc").value(networkOperatorParams.mnc);
        writer.name("name").value(networkOperatorParams.name);
        writer.endObject();
    }

    /**
     * Country and locale are written only when they are non-null. The other strings are always
     * written, and JsonWriter emits a null one as JSON null.
     */
    public static void serializeDevice(JsonWriter writer, DeviceInfo.Device value) throws IOException {
        writer.beginObject();
        writer.name("vendor").value(value.vendor);
        writer.name("model").value(value.model);
        writer.name("platform").value(value.platform);
        writer.name("osVersion").value(value.osVersion);
        writer.name("userAgent").value(value.useragent);
        writer.name("width").value(value.width);
        writer.name("height").value(value.height);
        if (value.country != null)
            writer.name("country").value(value.country);
        if (value.locale != null)
            writer.name("locale").value(value.locale);
        writer.endObject();
    }

    /**
     * Writes fields without opening an object, so it must run between beginObject and endObject,
     * as serialize does. The version sent is the fixed text 1.7.8.
     */
    public static void serializeBody(JsonWriter writer, DeviceInfo value)
            throws IOException {
        writer.name("sdkVersion");
        writer.value("1.7.8");

        writer.name("device");
        serializeDevice(writer, value.device);
    }

    public static void serialize(JsonWriter writer, DeviceInfo value) throws IOException {
        writer.beginObject();
        serializeBody(writer, value);
        writer.endObject();
    }

    /**
     * HTML-safe mode writes characters such as < > & = and ' as unicode escapes. The result has
     * the shape {"sdkVersion":"1.7.8","device":{...}}.
     */
    public static String serialize(DeviceInfo value) throws IOException {
        StringWriter stringWriter = new StringWriter();

        JsonWriter writer = new JsonWriter(stringWriter);
        writer.setHtmlSafe(true);

        serializeToJsonWriter(value, writer);
        return stringWriter.toString();
    }

    public static void serializeToJsonWriter(DeviceInfo value, JsonWriter writer) throws IOException {
        serialize(writer, value);
    }

    /**
     * On a JSON error the stack trace is printed and the apps added so far are returned. Malformed
     * input therefore yields a partial or empty list instead of an exception.
     */
    public static List<ApplicationInfo> parseAppList(String str) {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); ++i) {
                String packageName = array.getString(i);
                result.add(new ApplicationInfo(packageName));
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Two apps with packages a.b and c.d give ["a.b","c.d"]. A null list throws a
     * NullPointerException. A JSONException is printed, and whatever text the stringer holds is
     * returned.
     */
    public static String serializeAppList(List<ApplicationInfo> apps) {
        JSONStringer result = new JSONStringer();
        try {
            result.array();
            for (ApplicationInfo app : apps)
                result.value(app.packageName);
            result.endArray();
        }catch(JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Maps each connection enum constant to the label the server expects. Any constant not listed
     * falls to UNKNOWN, and a null argument throws because switching on a null enum does.
     */
    private static String serverNetworkTypeFromNetworkType(DeviceUtils.InternetAccessType networkType)
    {
        switch (networkType)
        {
            case Wifi:
                return "WIFI";
            case Mobile:
                return "MOBILE";
            case Unknown:
                return "UNKNOWN";
            case G2:
                return "MOBILE_2G";
            case G2_5:
                return "MOBILE_2_5G";
            case G3:
                return "MOBILE_3G";
            case G3_5:
                return "MOBILE_3_5G";
            case G4:
                return "MOBILE_4G";
            case Iden:
                return "MOBILE_IDEN";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Only Landscape and Portrait have their own labels; every other constant becomes UNKNOWN.
     */
    private static String serverScreenOrientation(DeviceUtils.ScreenOrientation screenOrientation)
    {
        switch (screenOrientation)
        {
            case Landscape:
                return "LANDSCAPE";
            case Portrait:
                return "PORTRAIT";
            default:
                return "UNKNOWN";
        }
    }

    public static void serializeDynamicDeviceInfoToWriter(DynamicDeviceInfo dynamicDeviceInfo, JsonWriter writer)
            throws IOException
    {
        writer.beginObject();
        // Location is written only when the object and both coordinates exist, so a half-known
        // position is left out instead of being sent with a null.
        if (dynamicDeviceInfo.visitorDetectedLocation != null &&
                dynamicDeviceInfo.visitorDetectedLocation.lat != null && dynamicDeviceInfo.visitorDetectedLocation.lon != null)
        {
            writer.name("visitorDetectedLocation");
            serializeVisitorDetectedLocation(writer, dynamicDeviceInfo.visitorDetectedLocation);
        }
        writer.name("internetAccessType");
        writer.value(serverNetworkTypeFromNetworkType(dynamicDeviceInfo.internetAccessType));
        writer.name("screenOrientation");
        writer.value(serverScreenOrientation(dynamicDeviceInfo.screenOrientation));
        // The operator block is skipped when its name is null or empty, even if mcc and mnc are
        // set.
        if (dynamicDeviceInfo.mobileNetworkOperatorParams != null && dynamicDeviceInfo.mobileNetworkOperatorParams.name != null
                && !"".equals(dynamicDeviceInfo.mobileNetworkOperatorParams.name))
        {
            writer.name("mobileNetworkOperator");
            serializeMobileNetworkOperator(writer, dynamicDeviceInfo.mobileNetworkOperatorParams);
        }
        writer.endObject();
    }

    public static String serializeDynamicDeviceInfo(DynamicDeviceInfo dynamicDeviceInfo) throws IOException
    {
        StringWriter stringWriter = new StringWriter();

        JsonWriter writer = new JsonWriter(stringWriter);
        writer.setHtmlSafe(true);

        serializeDynamicDeviceInfoToWriter(dynamicDeviceInfo, writer);
        return stringWriter.toString();
    }
}
