/*
 * Vibrates the device for the given number of milliseconds, using the vibrator service of Unity's
 * current activity.
 */
package com.jalrorel.libvibro;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class Vibro {
    public static void Vibration(int millis) {
    	Vibrator v = (Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(millis);
    }
}
