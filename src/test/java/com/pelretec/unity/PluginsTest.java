/*
 * Robolectric tests for the Unity helper classes: Game.getActivity, Vibro, Preferences, MessageBox
 * and two template activities. The config swaps MessageBox's native callback for the
 * NativeMessageBoxCB shadow. That shadow records each pointer handed to it, so a button click can
 * be checked by the number it passes.
 */
package com.pelretec.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.jalrorel.game.MainActivity;
import com.jalrorel.libvibro.Vibro;
import com.jalrorel.pelretec.Game;
import com.pelretec.extend.PluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native NativeMessageBoxCB is read through a shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginsTest.NativeMessageBoxCB.class)
public class PluginsTest {

	/**
	 * Replaces the native callback of MessageBox; each call appends its argument to the static
	 * pointers list, which a test clears before use.
	 */
	@Implements(MessageBox.class)
	public static class NativeMessageBoxCB {
		static final List<Long> pointers = new ArrayList<Long>();

		@Implementation
		protected void NativeMessageBoxCB(long cb) {
			pointers.add(cb);
		}
	}

	@Test
	public void scriptHelpersWorkOnTheGameActivity() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, Game.getActivity());

		Vibro.Vibration(300);
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		// A missing key reads as the empty string.
		assertEquals("", Preferences.GetString("level", activity));
		Preferences.SetString("level", "7", activity);
		assertEquals("7", Preferences.GetString("level", activity));
		// Values land in the private "APP_PREFERENCES" preferences under the same key.
		assertEquals("7", activity.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getString("level", null));
	}

	@Test
	public void messageBoxShowsOkAndCancelOnlyWhenAsked() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		NativeMessageBoxCB.pointers.clear();
		MessageBox box = new MessageBox("Title", "Quit?", "Yes", "No", activity);
		// The first pointer goes with the positive button and the second with the negative.
		// Clicking No records 9, and OK on the next box records 7.
		box.SetNativeCB(8L, 9L);
		box.NativeShow();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getMessage());
		// Not cancelable, so back and outside touches do not dismiss the box.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(9L), NativeMessageBoxCB.pointers);

		// Without a cancel text, the negative button is hidden.
		box = new MessageBox("Title", "Done", "OK", activity);
		box.SetNativeCB(7L, 0L);
		box.NativeShow();
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Done", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList(9L, 7L), NativeMessageBoxCB.pointers);
	}

	@Test
	public void unityTemplateScreensStart() {
		assertNotNull(Robolectric.buildActivity(PluginActivity.class).setup().get());
		// Named in full since it lives in another package; the test only needs both activities to
		// start.
		assertNotNull(Robolectric.buildActivity(com.jalrorel.game.zombiederby.UnityPlayerActivity.class).setup().get());
	}
}
