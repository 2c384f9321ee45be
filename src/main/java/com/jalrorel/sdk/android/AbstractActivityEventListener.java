package com.jalrorel.sdk.android;

import android.content.Intent;

/**
 * Activity events that a plug-in receives once it is registered with HCApplication.addListener.
 */
public abstract class AbstractActivityEventListener {
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}
