/*
 * Mutable holder for an ad served by an external network: ad type, network id, refresh interval
 * and a map of network-specific string settings.
 */
package com.evvavo.sdk.android.datasource.dataobjects;

import java.util.HashMap;
import java.util.Map;

public class ExternalBannerInfo {

    private String adType;

    private String network;

    private int refreshInterval;

    private Map<String, String> networkSettings;

    public ExternalBannerInfo() {
        // The map starts empty and getNetworkSettings returns it directly, so BannerJsonWorker
        // fills it in place.
        this.networkSettings = new HashMap<String, String>();
    }

    public Map<String, String> getNetworkSettings() {
        return networkSettings;
    }

    public String getAdType() {
        return adType;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

}
