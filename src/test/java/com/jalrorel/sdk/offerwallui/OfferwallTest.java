/*
 * Checks the offer wall end to end under Robolectric. HCOfferwallUI.show parses a JSON offer array
 * and starts HCOfferwallA, which lists one row per offer. Each row loads its image from the
 * LocalBackend rule, and a successful download is kept Base64-encoded in shared preferences, keyed
 * by its URL. The static shown flag is set by show and cleared when the wall activity is finally
 * destroyed, which is also when the close listener runs. A row tap runs the click listener and
 * opens the offer URL in a browser. Both tests destroy the wall at the end so the flag is clear
 * for the next one.
 */
package com.jalrorel.sdk.offerwallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltator.LocalBackend;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
	@Rule
	public final LocalBackend server = new LocalBackend();

	@Test
	public void showListsOffersWithCachedImagesReportsTapAndClose() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder events = new StringBuilder();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3×2 PNG: its width of 3 is what later proves that a displayed or cached bitmap came
		// from this download.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Only the first image is answered and /o2.png has none, so the second row goes down the
		// failed-download path.
		server.answer("/o1.png", 200, png.toByteArray());
		String json = "[{\"id\":\"o1\",\"description\":\"<b>Install</b> the game\",\"bonuses\":\"50\","
				+ "\"url\":\"http://localhost/offer1\",\"image\":\"" + server.url("/o1.png") + "\"},"
				+ "{\"id\":\"o2\",\"description\":\"Play\",\"bonuses\":\"10\",\"url\":\"http://localhost/offer2\","
				+ "\"image\":\"" + server.url("/o2.png") + "\"}]";
		assertTrue(HCOfferwallUI.show(game, json, new HCOfferwallUI.OnCloseListener() {
			public void onClose() { events.append("close;"); }
		}, new HCOfferwallUI.OnClickListener() {
			public void onClick(Offer offer) { events.append("click " + offer.getId() + ";"); }
		}));
		assertTrue(HCOfferwallUI.isShown());
		// While a wall is shown, a second show is refused with false, here through the overload
		// without listeners.
		assertFalse(HCOfferwallUI.show(game, json));

		// Robolectric records the launch intent instead of starting the activity, so the wall is
		// built from that intent by hand.
		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(HCOfferwallA.class.getName(), started.getComponent().getClassName());
		ActivityController<HCOfferwallA> controller = Robolectric.buildActivity(HCOfferwallA.class, started).setup();
		HCOfferwallA wall = controller.get();
		assertEquals("JalroRel Offerwall", wall.getTitle().toString());
		ListView list = wall.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertFirstRowImage(list);
		// A null convertView makes the adapter build a fresh row for position 1.
		OfferView row = (OfferView) list.getAdapter().getView(1, null, list);
		assertEquals("Play", row.getOffer().getDescription());
		// Image loading is asynchronous, so the test polls until the failed row hides its first
		// child, then expects the image child hidden too.
		LocalBackend.await(() -> row.getChildAt(0).getVisibility() == View.GONE);
		assertEquals(View.GONE, row.getChildAt(1).getVisibility());
		// Mode 0 is MODE_PRIVATE. Decoding the entry for /o1.png must give width 3, and the failed
		// /o2.png leaves no entry at all.
		SharedPreferences cache = wall.getSharedPreferences("hcofrwllimgcch", 0);
		byte[] cached = Base64.decode(cache.getString(server.url("/o1.png"), ""), Base64.DEFAULT);
		assertEquals(3, BitmapFactory.decodeByteArray(cached, 0, cached.length).getWidth());
		assertFalse(cache.contains(server.url("/o2.png")));

		// Position 1 with id 1 is the "Play" offer, so the click must report o2 and start a
		// browsable VIEW intent for its URL.
		list.performItemClick(row, 1, 1);
		assertEquals("click o2;", events.toString());
		Intent browser = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/offer2", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

		// Close is reported on destroy, after the click, which fixes the order "click o2;close;".
		controller.pause().stop().destroy();
		assertEquals("click o2;close;", events.toString());
		assertFalse(HCOfferwallUI.isShown());

		assertTrue(HCOfferwallUI.show(game, json));
		controller = Robolectric.buildActivity(HCOfferwallA.class, shadowOf(game).getNextStartedActivity()).setup();
		assertFirstRowImage(controller.get().getListView());
		// The reopened wall shows the image again, yet the backend saw a single /o1.png request,
		// so the image is expected to come from the preference cache.
		assertEquals(1, server.calls.stream().filter(call -> call.path.equals("/o1.png")).count());
		controller.pause().stop().destroy();
	}

	@Test
	public void showFromApplicationContextKeepsWallOpenOnRotation() throws Exception {
		// The application context is not an Activity, so the launch intent is read from the
		// application's shadow.
		Application app = RuntimeEnvironment.getApplication();
		final StringBuilder events = new StringBuilder();
		assertTrue(HCOfferwallUI.show(app, "[{\"id\":\"o1\",\"description\":\"Play\",\"bonuses\":\"10\",\"url\":"
				+ "\"http://localhost/offer1\",\"image\":\"" + server.url("/o1.png") + "\"}]", new HCOfferwallUI.OnCloseListener() {
			public void onClose() { events.append("close;"); }
		}, new HCOfferwallUI.OnClickListener() {
			public void onClick(Offer offer) { events.append("click " + offer.getId() + ";"); }
		}));
		ActivityController<HCOfferwallA> controller = Robolectric.buildActivity(HCOfferwallA.class,
				shadowOf(app).getNextStartedActivity()).setup().recreate();
		assertTrue(HCOfferwallUI.isShown());
		ListView list = controller.get().getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		controller.pause().stop().destroy();
		assertEquals("click o1;close;", events.toString());
		assertFalse(HCOfferwallUI.isShown());
	}

	/**
	 * Child 1 of an OfferView row is its ImageView. The helper waits for it to become visible,
	 * then compares the bitmap width with the 3-pixel PNG served for /o1.png.
	 */
	private static void assertFirstRowImage(ListView list) throws InterruptedException {
		ImageView image = (ImageView) ((OfferView) list.getAdapter().getView(0, null, list)).getChildAt(1);
		LocalBackend.await(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}
}
