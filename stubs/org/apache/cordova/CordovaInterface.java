// Stand-in for Apache Cordova's CordovaInterface: what the Cordova host offers its plug-ins.
package org.apache.cordova;

import android.content.Intent;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
	ExecutorService getThreadPool();

	/** Starts the activity; its result goes to the plug-in's onActivityResult. */
	void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
