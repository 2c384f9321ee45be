/*
 * Checks the licence requests that the game's script makes, using a shadow that records each
 * native licenseResult value. Android Market and Samsung checks answer on the main looper, and
 * they do not answer once the activity is finished. The Barnes and Noble check sends one
 * authorization request broadcast with the app's identifiers, even when it is asked twice, and a
 * response broadcast whose action ends with the activity's class name yields one result.
 */
package com.jalrorel.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jalrorel.game.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's script asks for the licence; the native licenseResult is read through a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicenserTest.NativeLicenseResult.class)
public class LicenserTest {
	private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Implements(Licenser.class)
	public static class NativeLicenseResult {
		/**
		 * Static, so each test clears it before checking.
		 */
		static final List<Integer> results = new ArrayList<Integer>();

		@Implementation
		protected static void licenseResult(int result) {
			results.add(result);
		}
	}

	@Test
	public void storeLicenceChecksAreRefused() {
		NativeLicenseResult.results.clear();
		Licenser.checkAndroidMarketLicense("MIIBIjANBgkq");
		Licenser.checkSamsungLicense();
		ShadowLooper.idleMainLooper();
		// Each check reports 1, and only after the main looper has been idled.
		assertEquals(Arrays.asList(1, 1), NativeLicenseResult.results);

		activity.finish();
		Licenser.checkAndroidMarketLicense("MIIBIjANBgkq");
		ShadowLooper.idleMainLooper();
		// After the activity is finished the check adds no result.
		assertEquals(2, NativeLicenseResult.results.size());
	}

	@Test
	public void barnesAndNobleCheckAnswersFromTheResponseOnce() {
		NativeLicenseResult.results.clear();
		Licenser.checkBnNLicense("2940000000001");
		Licenser.checkBnNLicense("2940000000001");
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The second check sends no new request while the first is still open.
		assertEquals(1, sent.size());
		Intent request = sent.get(0);
		assertEquals("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_REQUEST", request.getAction());
		assertEquals("2940000000001", request.getStringExtra("com.bn.nook.intent.extra.APP_EAN"));
		assertEquals("com.jalrorel.game", request.getStringExtra("com.bn.nook.intent.extra.APP_PACKAGE"));
		assertEquals("MainActivity", request.getStringExtra("com.bn.nook.intent.extra.APP_CLASS"));

		// The response action is the request action's response form with the class name appended;
		// after the looper runs it gives a single result.
		activity.sendBroadcast(new Intent("com.bn.nook.intent.action.APP_AUTHORIZATION_CHECK_RESPONSE.MainActivity"));
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(1), NativeLicenseResult.results);
	}
}
