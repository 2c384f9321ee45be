// Stand-in for Apache Cordova's CordovaPlugin (the Cordova host is not part of this program): the base of a
// plug-in. The host sets `cordova`, calls execute for the page's calls and hands on the activity results.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
	public CordovaInterface cordova;

	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
