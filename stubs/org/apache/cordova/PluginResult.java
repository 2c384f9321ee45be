// Stand-in for Apache Cordova's PluginResult: a status and message for the page's callback, and whether the
// callback stays open for later results.
package org.apache.cordova;

public class PluginResult {
	public enum Status { NO_RESULT, OK, ERROR }

	public final Status status;
	public final Object message;
	public boolean keepCallback;

	public PluginResult(Status status) {
		// This stub leaves the message null, whereas Cordova's own one-argument constructor fills
		// in the status's standard text.
		this(status, null);
	}

	public PluginResult(Status status, Object message) {
		this.status = status;
		this.message = message;
	}

	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}
}
