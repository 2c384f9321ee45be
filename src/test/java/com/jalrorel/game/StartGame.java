package com.jalrorel.game;

import android.app.Activity;
import android.content.Intent;

import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the game as the Android host does: the manifest's launcher activity is created, started and resumed.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() throws Exception {
		// The launcher named in the manifest, as the host would start it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup creates, starts and resumes the activity.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// The three lines show whether the launcher, Unity's current activity and HCApplication's
		// instance are one object.
		System.out.println("launcher activity:            " + activity);
		System.out.println("UnityPlayer.currentActivity:  " + UnityPlayer.currentActivity);
		System.out.println("HCApplication.getInstance():  " + HCApplication.getInstance());
	}
}
