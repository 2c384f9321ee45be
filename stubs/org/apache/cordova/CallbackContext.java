// Stand-in for Apache Cordova's CallbackContext: it keeps the results sent to the page's callback, in order,
// so that a test can read them (the Cordova host would hand them to the page's JavaScript).
package org.apache.cordova;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallbackContext {
	public final List<PluginResult> results = new ArrayList<PluginResult>();

	public synchronized void sendPluginResult(PluginResult result) {
		results.add(result);
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(int code) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, code));
	}
}
