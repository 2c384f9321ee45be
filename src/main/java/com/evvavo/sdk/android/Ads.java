package com.evvavo.sdk.android;

/**
 * The {@code Ads} holds the ad server address and the debug mode of the SDK.
 */
public class Ads {
    public static final int DEFAULT_REFRESH = 30; // seconds before a failed banner is requested again

    private static final String DEFAULT_SERVER = "https://ads.sdk-host.example";
    private static final String TAG = "Ads";

    private static String server = DEFAULT_SERVER;
    private static boolean debugMode = false;

    public static void init() {
        init(DEFAULT_SERVER);
    }

    public static void init(String server) {
        Ads.server = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    public static String getServer() {
        return server;
    }

    public static void setDebugMode(boolean debugMode) {
        Ads.debugMode = debugMode;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getTag() {
        return TAG;
    }
}
