/*
 * Checks that Caramel forwards ad events to the Unity object and method given to Init, here "Ads"
 * and "OnCaramel". It also checks that Cache and Show do nothing until the SDK reports ready.
 * CaramelAds.testFill decides whether a cache succeeds. That flag, the inited flag and the message
 * list are static, so reset() clears them after each test.
 */
package com.pelretec.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.caramelads.sdk.CaramelAdListener;
import com.caramelads.sdk.CaramelAds;
import com.jalrorel.game.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CaramelTest {

	@After
	public void reset() {
		CaramelAds.testFill = false;
		Caramel.inited = false;
		UnityPlayer.messages.clear();
	}

	@Test
	public void eventsReachTheScriptAndAdsWaitForTheSdk() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Caramel.Init("Ads", "OnCaramel");
		CaramelAds.testFill = true;
		Caramel.Cache();
		// Both calls come before the SDK is ready, so the first message list holds only "sdkReady"
		// beside the consent dialog.
		Caramel.Show();
		ShadowLooper.idleMainLooper();
		assertTrue(Caramel.IsInited());
		assertEquals("Consent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(Arrays.asList("sdkReady"), sent());

		// Show before a successful Cache sends nothing; the Cache and Show that follow give
		// "adLoaded" and "adOpened".
		Caramel.Show();
		Caramel.Cache();
		ShadowLooper.idleMainLooper();
		Caramel.Show();
		ShadowLooper.idleMainLooper();
		CaramelAdListener sdk = CaramelAds.listener;
		sdk.adClicked();
		sdk.adClosed();
		sdk.sdkFailed();
		CaramelAds.testFill = false;
		// With fill turned off, the next Cache is expected to report "adFailed".
		Caramel.Cache();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("sdkReady", "adLoaded", "adOpened", "adClicked", "adClosed", "sdkFailed", "adFailed"),
				sent());
	}

	private static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			assertEquals("Ads/OnCaramel", m[0] + "/" + m[1]);
			sent.add(m[2]);
		}
		return sent;
	}
}
