/*
 * Runs Message.Download on whichever thread executes this Runnable.
 */
package com.jalrorel.wildtangent;

class UiThread implements Runnable {

	@Override
	public void run() {
		Message.Download();
	}

}
