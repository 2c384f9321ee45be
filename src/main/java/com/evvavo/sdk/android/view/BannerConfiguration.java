/*
 * Holds the parameters sent with each banner request and report: placement id, size, type, server
 * token, session data, device snapshots and a timestamp. Callers fill it through setters and
 * refresh the device snapshots with update just before each server call. The copy constructor
 * freezes a state for later reports.
 */
package com.evvavo.sdk.android.view;

import android.content.Context;

import com.evvavo.sdk.android.device.DeviceInfo;
import com.evvavo.sdk.android.device.DeviceInfoBuilder;
import com.evvavo.sdk.android.device.DynamicDeviceInfo;

public class BannerConfiguration {
	
	private DeviceInfo deviceInfo;
	private DynamicDeviceInfo dynamicDeviceInfo;
    private String bannerId;
    private BannerSize bannerSize;
    private BannerType bannerType;
    /**
     * Whole minutes since the Unix epoch, not milliseconds: 90,000 ms becomes 1 after integer
     * division by 60,000.
     */
    private long currentTime;
    private String token;
    private String sessionToken;
    private int sessionTTL;
    
    /**
     * The device snapshots stay null here and are only filled by update or by the copy
     * constructor.
     */
    public BannerConfiguration() {
  	   currentTime = System.currentTimeMillis()/60000;
	}
    
    /**
     * Builds new device objects from the source's through their constructors and assigns the other
     * fields directly.
     */
    public BannerConfiguration(BannerConfiguration bannerConf){
    	this.deviceInfo = new DeviceInfo(bannerConf.deviceInfo);
		this.dynamicDeviceInfo = new DynamicDeviceInfo(bannerConf.dynamicDeviceInfo);
		this.bannerId = bannerConf.bannerId;
		this.bannerSize = bannerConf.bannerSize;
		this.bannerType = bannerConf.bannerType;
		this.token = bannerConf.token;
		this.sessionToken = bannerConf.sessionToken;
		this.sessionTTL = bannerConf.sessionTTL;
		this.currentTime = bannerConf.currentTime;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public int getSessionTTL() {
		return sessionTTL;
	}

	public void setSessionTTL(int sessionTTL) {
		this.sessionTTL = sessionTTL;
	}

	/**
	 * Recomputes the same minute-granularity value as the default constructor from the current
	 * clock.
	 */
	public void setCurrentTime() {
        this.currentTime = System.currentTimeMillis();
        this.currentTime /= 60000;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
    
    public DynamicDeviceInfo getDynamicDeviceInfo() {
		return dynamicDeviceInfo;
	}

	public String getBannerId() {
 		return bannerId;
 	}

 	public void setBannerId(String bannerId) {
 		this.bannerId = bannerId;
 	}

 	public BannerSize getBannerSize() {
 		return bannerSize;
 	}

 	public void setBannerSize(BannerSize bannerSize) {
 		this.bannerSize = bannerSize;
 	}
 	
 	public BannerType getBannerType() {
 		return bannerType;
 	}	

 	public void setBannerType(BannerType bannerType) {
 		this.bannerType = bannerType;
 	}
 	
    /**
     * Replaces both device snapshots with fresh ones built from the context.
     */
    public void update(Context context) {
    	this.deviceInfo = DeviceInfoBuilder.build(context);
        this.dynamicDeviceInfo = DeviceInfoBuilder.buildDynamic(context);
 	}
    
}
