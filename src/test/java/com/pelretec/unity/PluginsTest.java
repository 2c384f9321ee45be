package com.pelretec.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	@Test
	public void scriptHelpersWorkOnTheGameActivity() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertSame(activity, Game.getActivity());

		Vibro.Vibration(300);
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		assertEquals("", Preferences.GetString("level", activity));
		Preferences.SetString("level", "7", activity);
		assertEquals("7", Preferences.GetString("level", activity));
		assertEquals("7", activity.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE).getString("level", null));
	}

	@Test
	public void messageBoxShowsOkAndCancelOnlyWhenAsked() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final StringBuilder clicks = new StringBuilder();
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { clicks.append("ok"); }
		};
		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { clicks.append("cancel"); }
		};
		new MessageBox("Title", "Quit?", "Yes", "No", activity).Show(ok, cancel);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("cancel", clicks.toString());

		MessageBox native_ = new MessageBox("Title", "Done", "OK", activity);
		native_.SetNativeCB(1L, 0L);
		native_.NativeShow();
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Done", shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void unityTemplateScreensStart() {
		assertNotNull(Robolectric.buildActivity(PluginActivity.class).setup().get());
		assertNotNull(Robolectric.buildActivity(com.jalrorel.game.zombiederby.UnityPlayerActivity.class).setup().get());
	}
}
