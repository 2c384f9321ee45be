package com.zaltator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.entities.ZaltatorEvent;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.ZaltatorEventManager;
import com.zaltator.unity.adapter.Adapter;
import com.zaltator.unity.adapter.IZaltatorUnityActivity;
import com.zaltator.unity.adapter.UnityZaltatorListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityAdapterTest {
	private static final String PARAM = "com.zaltator.extras.INTERNAL_PARAM1";

	/** The game's activity as the adapter sees it. */
	public static class GameActivity extends Activity implements IZaltatorUnityActivity {
		private Bundle data;
		public Bundle getNotificationData() { return data; }
		public void setNotificationData(Bundle data) { this.data = data; }
	}

	private GameActivity game;

	@Before
	public void setUp() throws Exception {
		LocalBackend.reset();
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@Test
	public void scriptEventsReachTheEventManagerOnlyFromAZaltatorActivity() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
		Adapter.instance().track("dropped");
		Adapter.instance().trackStorePurchaseSuccess("dropped");
		UnityPlayer.currentActivity = game;
		Adapter.instance().track("levelUp", "{\"level\":3}");
		Adapter.instance().track("noParams", "{broken");
		Adapter.instance().trackStorePurchaseStarted("sku1");
		Adapter.instance().trackStorePurchaseSuccess("sku1");
		Adapter.instance().trackStorePurchaseFailure(2);
		Adapter.instance().trackStorePurchaseFailure();

		ZaltatorEventManager events = ZaltatorEventManager.getInstance();
		ZaltatorEvent event = events.handle();
		assertEquals("levelUp", event.getName());
		assertEquals("{\"level\":3}", event.getData().toString());
		event = events.handle();
		assertEquals("noParams", event.getName());
		assertNull(event.getData());
		event = events.handle();
		assertEquals("storeStarted {\"sku\":\"sku1\"}", event.getName() + " " + event.getData());
		event = events.handle();
		assertEquals("storeSuccess {\"sku\":\"sku1\"}", event.getName() + " " + event.getData());
		event = events.handle();
		assertEquals("storeFailed {\"reason\":\"SIGNATURE_VERIFICATION\"}", event.getName() + " " + event.getData());
		event = events.handle();
		assertEquals("storeFailed", event.getName());
		assertNull(event.getData());
	}

	@Test
	public void unityMessagesWaitWhilePaused() {
		UnityZaltatorListener listener = UnityZaltatorListener.instance();
		listener.setZaltatorUnityActivity(game);
		Bundle notification = new Bundle();
		listener.setIsAllowedToSendUnityMessages(false);
		listener.onZaltatorClosed(game, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, "sku1");
		listener.onIncomingNotification(notification);
		assertSame(notification, game.getNotificationData());
		assertTrue(UnityPlayer.messages.isEmpty());

		listener.setIsAllowedToSendUnityMessages(true);
		assertEquals(2, UnityPlayer.messages.size());
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "onZaltatorClosedMessage", "START_NATIVE_STORE:::sku1" }, UnityPlayer.messages.get(0));
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "onIncomingNotificationMessage", "" }, UnityPlayer.messages.get(1));
		listener.onZaltatorClosed(game, ZaltatorListener.ZaltatorExitCodes.OK, null);
		assertEquals("OK:::null", UnityPlayer.messages.get(2)[2]);
	}

	@Test
	public void pageRequestsAreAnsweredThroughTheSdk() {
		ZaltatorSDK.onCreate(game, UnityZaltatorListener.instance());
		UnityZaltatorListener.instance().storeTemporaryDeveloperPayload("payload-1");
		final List<Bundle> answers = new ArrayList<Bundle>();
		AsyncCallbacksHelper requests = AsyncCallbacksHelper.getInstance();

		requests.requestDeveloperPayload("cb1", answers::add);
		requests.requestGrantCredits("cb2", "gold", "5", answers::add);
		requests.requestGrantSku("cb3", "car", "1", answers::add);
		ZaltatorSDK.grantResult("cb2", false);

		assertEquals(3, answers.size());
		assertEquals("payload-1", answers.get(0).getString(PARAM));
		assertTrue(answers.get(1).getBoolean(PARAM));
		assertTrue(answers.get(2).getBoolean(PARAM));
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "grantCreditsMessage", "gold:::5" }, UnityPlayer.messages.get(0));
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "grantSkuMessage", "car:::1" }, UnityPlayer.messages.get(1));

		ZaltatorSDK.onCreate(game, new ZaltatorListener() {
			@Override public void onIncomingNotification(Bundle bundle) { }
			@Override public void grantCredits(String callbackId, String type, String count) { }
			@Override public void grantSku(String callbackId, String sku, String count) { }
		});
		requests.requestDeveloperPayload("cb4", answers::add);
		assertEquals("", answers.get(3).getString(PARAM));
	}
}
