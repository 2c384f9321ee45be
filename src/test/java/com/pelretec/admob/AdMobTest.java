/*
 * Exercises the Banner and Interstitial wrappers on MainActivity under Robolectric.
 * AdRequest.testAnswer chooses how the next ad load ends. Every message the wrappers send to Unity
 * lands in the static UnityPlayer.messages list, which sent() flattens to "method/argument" pairs.
 * Both are static, so the @After method restores the no-fill answer and empties the list before
 * the next test.
 */
package com.pelretec.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jalrorel.game.MainActivity;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest {

	@After
	public void noFillAgain() {
		AdRequest.testAnswer = AdRequest.ERROR_CODE_NO_FILL;
		UnityPlayer.messages.clear();
	}

	@Test
	public void bannerIsPlacedLoadedShownAndDestroyed() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Banner banner = new Banner("unit", activity, Gravity.RIGHT, Gravity.BOTTOM, 10, 20, "device");
		banner.Init();
		Banner plain = new Banner("unit2", activity, 0, 0, "");
		plain.Init();
		// Banners are added to the layout through posted work, so the looper must run before the
		// views can be found.
		ShadowLooper.idleMainLooper();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The two banners are the last two children of the content view, in creation order.
		AdView view = (AdView) content.getChildAt(content.getChildCount() - 2);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, params.gravity);
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		// The expected height is 50 dp converted by the banner itself, so the check holds at any
		// screen density.
		assertEquals(banner.convertDipToPixels(50), params.height);
		assertEquals("unit", view.adUnitId);
		assertEquals(Arrays.asList("device"), view.request.testDevices);
		assertEquals(View.GONE, view.getVisibility());
		AdView plainView = (AdView) content.getChildAt(content.getChildCount() - 1);
		// Gravity 0 and 0 is expected to place the banner at left and top, and the empty device
		// string gives no test devices.
		assertEquals(Gravity.LEFT | Gravity.TOP, ((FrameLayout.LayoutParams) plainView.getLayoutParams()).gravity);
		assertEquals(Collections.emptyList(), plainView.request.testDevices);

		banner.SetVisibility(true);
		assertEquals(View.VISIBLE, view.getVisibility());
		banner.SetVisibility(false);
		assertEquals(View.GONE, view.getVisibility());
		banner.Destroy();
		assertTrue(view.destroyed);
	}

	@Test
	public void interstitialReportsLoadFailureOpenAndClose() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Interstitial interstitial = new Interstitial("unit", activity);
		// Show with nothing loaded sends no message: the expected list has no entry for this call
		// or for the one after the failed load.
		interstitial.Show();
		AdRequest.testAnswer = AdRequest.ERROR_CODE_NETWORK_ERROR;
		interstitial.LoadInterstitial();
		ShadowLooper.idleMainLooper();
		assertFalse(interstitial.isLoaded());
		interstitial.Show();

		AdRequest.testAnswer = AdRequest.TEST_FILL;
		interstitial.LoadInterstitial();
		ShadowLooper.idleMainLooper();
		assertTrue(interstitial.isLoaded());
		// isLoaded runs on a second thread while the main looper keeps running. This lets the call
		// finish even if it waits on work posted to the main thread.
		FutureTask<Boolean> engine = new FutureTask<Boolean>(interstitial::isLoaded);
		new Thread(engine).start();
		while (!engine.isDone()) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(engine.get());
		interstitial.Show();
		// The close callback is fired by hand on the listener of the last created InterstitialAd.
		InterstitialAd.last.adListener.onAdClosed();
		assertEquals(Arrays.asList("onAdFailedToLoad/Network Error", "onAdLoaded/onAdLoaded", "onAdOpened/onAdOpened",
				"onAdClosed/onAdClosed"), sent());
	}

	private static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			assertEquals("AdMob", m[0]);
			sent.add(m[1] + "/" + m[2]);
		}
		return sent;
	}
}
