/*
 * Checks how MainActivity passes lifecycle and activity-result events to its own listeners and to
 * HCApplication plugins, and it checks the helpers for manifest metadata, notices and online
 * state. A shadow counts calls to the native notification result. The expected event strings
 * record the order in which the two kinds of listener are called, and they show that an own
 * listener returning true hides a result from the plugins.
 */
package com.jalrorel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The native appNotificationResult is counted through a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NativeNotificationResult.class)
public class MainActivityTest {

	@Implements(MainActivity.class)
	public static class NativeNotificationResult extends ShadowActivity {
		/**
		 * Static, so the notice test sets it to zero before counting.
		 */
		static int calls;

		@Implementation
		protected void appNotificationResult() {
			calls++;
		}
	}

	@Test
	public void lifecycleReachesBothKindsOfListeners() {
		final StringBuilder events = new StringBuilder();
		AbstractActivityEventListener plugin = new AbstractActivityEventListener() {
			@Override public void onPause() { events.append("p"); }
			@Override public void onResume() { events.append("r"); }
			@Override public void onDestroy() { events.append("d"); }
			@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.append("a" + requestCode); }
		};
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity activity = controller.get();
		// The activity is registered as the instance as soon as the controller builds it, before
		// any lifecycle call.
		assertSame(activity, HCApplication.getInstance());
		MainActivity.EventListener own = activity.new EventListener() {
			@Override public void OnStart() { events.append("S"); }
			@Override public void OnPause() { events.append("P"); }
			@Override public void OnResume() { events.append("R"); }
			@Override public void OnDestroy() { events.append("D"); }
			@Override public Boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
				events.append("A" + requestCode);
				return requestCode == 2;
			}
		};
		int id = MainActivity.AddListener(own);
		HCApplication.addListener(plugin);
		try {
			controller.setup();
			assertSame(activity, UnityPlayer.currentActivity);
			assertSame(activity, MainActivity.GetActivity());
			// Setup runs create, start and resume: the own listener sees start, and on resume the
			// plugin hears first and the own listener second.
			assertEquals("SrR", events.toString());
			controller.pause().resume();
			activity.onActivityResult(1, 0, null);
			activity.onActivityResult(2, 0, null);
			controller.pause().stop().destroy();
			// On pause the own listener is called before the plugin. The result with code 1
			// reaches both because the own listener returned false, and the one with code 2 stops
			// at the own listener, which returned true.
			assertEquals("SrRPprRA1a1A2PpDd", events.toString());
			HCApplication.removeListener(plugin);
			activity.onActivityResult(1, 0, null);
			// With the plugin removed, only the own listener records the result.
			assertTrue(events.toString().endsWith("DdA1"));
		} finally {
			HCApplication.removeListener(plugin);
			MainActivity.RemoveListener(id);
		}
		// Removing an id a second time reports false, because the finally block has already
		// removed it.
		assertFalse(MainActivity.RemoveListener(id));
	}

	@Test
	public void helpersReadManifestShowNoticeAndTellOnline() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("zombiederby", activity.GetManifestMetadata("com.zaltator.app_id"));
		// A missing metadata key gives an empty string, not null.
		assertEquals("", activity.GetManifestMetadata("absent"));

		NativeNotificationResult.calls = 0;
		activity.notify("Saved");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(dialog).getMessage());
		// The notice can only be closed with its button; the click dismisses it and calls the
		// native notification result once.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(1, NativeNotificationResult.calls);

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
		// Wifi is down and mobile is up, so the device counts as offline until the wifi-only
		// preference is switched off.
		assertFalse(activity.IsOnline());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("data_wifi_only", false).commit();
		assertTrue(activity.IsOnline());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		// With both networks down it is offline, and a connected wifi alone brings it online
		// again.
		assertFalse(activity.IsOnline());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
		assertTrue(activity.IsOnline());
	}

	private static NetworkInfo network(int type, boolean connected) {
		// Detailed state and state both follow the connected flag, and the network is always
		// marked as available.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
