/*
 * Exposes Unity's current activity as the Activity the licensing code queries and registers
 * against.
 */
package com.jalrorel.pelretec;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class Game {		
	public static Activity getActivity () {	
		return UnityPlayer.currentActivity;
	}
}
