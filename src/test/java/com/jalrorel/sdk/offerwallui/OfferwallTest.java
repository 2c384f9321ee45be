package com.jalrorel.sdk.offerwallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

	@Test
	public void showListsOffersReportsTapAndClose() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		final StringBuilder events = new StringBuilder();
		String json = "[{\"id\":\"o1\",\"description\":\"<b>Install</b> the game\",\"bonuses\":\"50\","
				+ "\"url\":\"http://localhost/offer1\",\"image\":\"\"},"
				+ "{\"id\":\"o2\",\"description\":\"Play\",\"bonuses\":\"10\",\"url\":\"http://localhost/offer2\",\"image\":\"\"}]";
		assertTrue(HCOfferwallUI.show(game, json, new HCOfferwallUI.OnCloseListener() {
			public void onClose() { events.append("close;"); }
		}, new HCOfferwallUI.OnClickListener() {
			public void onClick(Offer offer) { events.append("click " + offer.getId() + ";"); }
		}));
		assertTrue(HCOfferwallUI.isShown());
		assertFalse(HCOfferwallUI.show(game, json));

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(HCOfferwallA.class.getName(), started.getComponent().getClassName());
		ActivityController<HCOfferwallA> controller = Robolectric.buildActivity(HCOfferwallA.class, started).setup();
		HCOfferwallA wall = controller.get();
		assertEquals("JalroRel Offerwall", wall.getTitle().toString());
		ListView list = wall.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Play", ((OfferView) row).getOffer().getDescription());

		list.performItemClick(row, 1, 1);
		assertEquals("click o2;", events.toString());
		Intent browser = shadowOf(wall).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost/offer2", browser.getDataString());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

		controller.pause().stop().destroy();
		assertEquals("click o2;close;", events.toString());
		assertFalse(HCOfferwallUI.isShown());
	}
}
