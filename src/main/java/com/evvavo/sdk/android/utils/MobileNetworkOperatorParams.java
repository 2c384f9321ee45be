/*
 * Holds the network operator name and the country and network codes. It is filled by
 * DeviceUtils.getMobileNetworkOperatorParams and has a copy constructor.
 */
package com.evvavo.sdk.android.utils;

public class MobileNetworkOperatorParams {
	public String name = "";
	public int mcc = 0;
	public int mnc = 0;

	public MobileNetworkOperatorParams() {
	}

	public MobileNetworkOperatorParams(MobileNetworkOperatorParams copy) {
		name = copy.name;
		mcc = copy.mcc;
		mnc = copy.mnc;
	}

}
