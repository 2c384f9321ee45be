// Stand-in for the Unity engine's UnityPlayer (the host program, not rebuilt): it holds the current activity and
// keeps the messages sent to the game's scripts, so that a test can read them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent to a script: { gameObject, method, message }. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * This stub only records the message, whereas Unity itself delivers it to the named script.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		synchronized (messages) {
			messages.add(new String[] { gameObject, method, message });
		}
	}
}
