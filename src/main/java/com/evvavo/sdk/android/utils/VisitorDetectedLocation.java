/*
 * Holds latitude and longitude as boxed values, so null in both marks that no fix was found.
 */
package com.evvavo.sdk.android.utils;

public class VisitorDetectedLocation {
	public Double lat;
	public Double lon;

	public VisitorDetectedLocation() {
	}

	public VisitorDetectedLocation(VisitorDetectedLocation copy) {
		lat = copy.lat;
		lon = copy.lon;
	}

}
