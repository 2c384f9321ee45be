/*
 * Robolectric tests that drive the SDK the way a Unity game does: through the game activity, the
 * Adapter calls that scripts make, the page activity and its JavaScript interface, the service and
 * local broadcasts. Before each test the LocalBackend rule clears the SDK singletons and the
 * recorded Unity messages, so each test presets what it needs, such as configuration or
 * preferences. Asynchronous work is waited for with await, which idles the main looper until a
 * condition holds, and timed work with ShadowLooper.idleMainLooper. The private helpers at the end
 * read what the SDK produced: started services, activities started for a result, Unity messages,
 * and the WebView inside a page.
 */
package com.zaltator;

import static com.zaltator.LocalBackend.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.unity3d.player.UnityPlayer;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.components.DynamicBroadcastReceiver;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.components.ZaltatorService;
import com.zaltator.entities.ZaltatorEvent;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Scheduler;
import com.zaltator.managers.ZaltatorEventManager;
import com.zaltator.managers.ZaltatorManager;
import com.zaltator.managers.ZaltatorNotificationsManager;
import com.zaltator.managers.ZaltatorPackageManager;
import com.zaltator.unity.activities.ZaltatorUnityActivity;
import com.zaltator.unity.adapter.Adapter;
import com.zaltator.unity.adapter.UnityZaltatorListener;

import java.util.concurrent.TimeUnit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Gives the four relative page paths that the purchase, center and notification screens open;
	 * it has no package_url, so the download test adds one.
	 */
	private static final String CONFIG = "{\"relative_path_menu\":\"menu.html\",\"relative_path_ask_to_buy\":\"ask.html\","
			+ "\"relative_path_center\":\"center.html\",\"relative_path_notifications\":\"notifications.html\"}";
	/**
	 * Intent extra key under which a screen intent carries the SKU passed to startPurchase.
	 */
	private static final String SKU = "com.zaltator.intent.EXTRAS.SKU";

	/**
	 * Robolectric's application, used as the context for preferences, service and broadcast
	 * checks, and shadows.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Before each test this starts a local server, resets the singletons, marks the app debuggable
	 * and writes the server URL into the host config file. This is how the SDK's API requests
	 * reach the answers set below.
	 */
	@Rule
	public final LocalBackend backend = new LocalBackend();

	@Test
	public void launcherStartsTheGameAndTheSdkWhichDownloadsConfigurationAndPackage() throws Exception {
		// Points package_url at the local server so that the package download is served by the
		// /main.zip answer.
		String config = new JSONObject(CONFIG).put("package_url", backend.url("/main.zip")).toString();
		// The configuration request uses the app id zombiederby, and the answer wraps the
		// configuration in configuration_dictionary.
		backend.answer("/api/2/apps/zombiederby/android/configuration", 200, "{\"configuration_dictionary\":" + config + "}");
		backend.answer("/main.zip", 200, LocalBackend.zip("menu.html", "<p>menu</p>"));

		// Gives the app an icon, so the SDK has one to save; the assertion on app_icon.png below
		// depends on it.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), new ColorDrawable(Color.RED));
		// setup runs create, start and resume, after which the game must be registered as Unity's
		// current activity and the HCApplication instance, with the Unity listener set on the
		// manager.
		ZaltatorUnityActivity game = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
		assertSame(game, UnityPlayer.currentActivity);
		assertSame(game, HCApplication.getInstance());
		assertSame(UnityZaltatorListener.instance(), ZaltatorManager.getInstance().getListener());
		// Robolectric only records a service start, so the test builds the service from the
		// recorded intent and delivers startCommand itself.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ZaltatorService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(ZaltatorService.class, start).create().startCommand(0, 1);

		// The test treats this preference as the sign that initialisation has finished.
		await(() -> Utils.getZaltatorPreferences(app).contains("last_success_init_time"));
		assertEquals("menu.html", ConfigurationManager.getInstance().getConfig(app).getString("relative_path_menu"));
		assertTrue(ZaltatorPackageManager.isPackageDownloaded(app));
		Uri menu = ZaltatorPackageManager.getInstance(app).getZaltatorAbsoluteUri(Uri.parse("menu.html"));
		assertEquals("<p>menu</p>", LocalBackend.read(new File(menu.getPath())));
		assertTrue(new File(Utils.getZaltatorDir(app), "app_icon.png").isFile());
		// CONFIG_STATUS starts the periodic sync, PACKAGE_STATUS the first one
		await(() -> isSync(shadowOf(app).getNextStartedService()));
	}

	@Test
	public void pauseStopsTheSchedulerAndHoldsNotificationsUntilResume() throws Exception {
		// Configuration and package_downloaded are preset, so this test needs no configuration or
		// package answers.
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		Utils.getZaltatorPreferences(app).edit().putBoolean("package_downloaded", true).commit();
		// The users endpoint reports one pending notification, which the sync below turns into
		// notification data on the game.
		backend.answer("/api/2/users", 200, "{\"user\":{\"pending_notifications\":1}}");
		ActivityController<ZaltatorUnityActivity> controller = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup();
		ZaltatorUnityActivity game = controller.get();
		// Drops the services started during setup, so the next check sees only the sync that
		// startPeriodicSyncing starts.
		shadowOf(app).clearStartedServices();
		ZaltatorManager.getInstance().startPeriodicSyncing();
		ShadowLooper.idleMainLooper();
		assertTrue(isSync(shadowOf(app).getNextStartedService()));

		// After the pause, two hours of looper time pass without any service start, which shows
		// the scheduler has stopped.
		controller.pause();
		ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
		assertNull(shadowOf(app).getNextStartedService());
		// This sync completes while the game is paused, yet the notification data stays null until
		// resume.
		ZaltatorNotificationsManager.getInstance(app).sync();
		await(() -> ZaltatorNotificationsManager.getIfSyncedSuccessfullySinceInstalled(app));
		ShadowLooper.idleMainLooper();
		assertNull(game.getNotificationData());

		// Resume must deliver the held notification as a Unity message and restart the periodic
		// sync.
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertNotNull(game.getNotificationData());
		assertEquals("onIncomingNotificationMessage", lastMessage()[1]);
		assertTrue(isSync(shadowOf(app).getNextStartedService()));
	}

	/**
	 * A task rescheduled under the same name while it runs replaces itself. The expected list
	 * shows the old body ran once and only the new body ran after it, twice within the 1500 ms
	 * idled.
	 */
	@Test
	public void aTaskRescheduledDuringItsRunRunsOnlyInItsNewForm() {
		final Scheduler scheduler = Scheduler.getInstance(app);
		final List<String> runs = new ArrayList<String>();
		scheduler.startAll();
		scheduler.schedule("sync", () -> {
			runs.add("old");
			scheduler.schedule("sync", () -> runs.add("new"), 1000);
		}, 1000);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertEquals("[old, new, new]", runs.toString());
	}

	@Test
	public void deepLinksReportTheirOffer() throws Exception {
		// The custom-scheme link arrives with the launch intent, and the later links arrive
		// through onNewIntent.
		ActivityController<ZaltatorUnityActivity> controller = Robolectric.buildActivity(ZaltatorUnityActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("tzzombiederby://invite/offer1"))).setup();
		// Waits for the first offer call, so the order in backend.calls is fixed before the next
		// links arrive.
		await(() -> backend.calls.size() == 1);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/offers/offer2")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.zaltator.com/offers/offer3")));
		// Only two calls arrive for three links: the example.com link reaches no backend, and the
		// second call is for offer3.
		await(() -> backend.calls.size() == 2);

		LocalBackend.Call put = backend.calls.get(0);
		assertEquals("PUT /api/2/offers/offer1", put.method + " " + put.path);
		JSONObject offer = new JSONObject(put.body);
		// The PUT body has exactly three fields: state 2, the full link as referrer, and
		// attribution_method 1.
		assertEquals(3, offer.length());
		assertEquals(2, offer.getInt("state"));
		assertEquals("tzzombiederby://invite/offer1", offer.getString("referrer"));
		assertEquals(1, offer.getInt("attribution_method"));
		assertEquals("/api/2/offers/offer3", backend.calls.get(1).path);
	}

	@Test
	public void scriptEventsReachTheEventManagerOnlyFromAZaltatorActivity() {
		// While Unity's current activity is a plain Activity, these tracking calls must be
		// dropped, so none of them appears among the events handled below.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).get();
		Adapter.instance().track("dropped");
		Adapter.instance().trackStorePurchaseSuccess("dropped");
		UnityPlayer.currentActivity = Robolectric.buildActivity(ZaltatorUnityActivity.class).get();
		Adapter.instance().track("levelUp", "{\"level\":3}");
		// Parameters that do not parse as JSON still track the event, with null data.
		Adapter.instance().track("noParams", "{broken");
		Adapter.instance().trackStorePurchaseStarted("sku1");
		Adapter.instance().trackStorePurchaseSuccess("sku1");
		// The test expects failure code 2 to be sent as reason SIGNATURE_VERIFICATION, and the
		// call without a code to send null data.
		Adapter.instance().trackStorePurchaseFailure(2);
		Adapter.instance().trackStorePurchaseFailure();

		// handle() returns the queued events one at a time, in the order they were tracked.
		ZaltatorEventManager events = ZaltatorEventManager.getInstance();
		assertEquals("levelUp {\"level\":3}", text(events.handle()));
		assertEquals("noParams null", text(events.handle()));
		assertEquals("storeStarted {\"sku\":\"sku1\"}", text(events.handle()));
		assertEquals("storeSuccess {\"sku\":\"sku1\"}", text(events.handle()));
		assertEquals("storeFailed {\"reason\":\"SIGNATURE_VERIFICATION\"}", text(events.handle()));
		assertEquals("storeFailed null", text(events.handle()));
	}

	@Test
	public void unityMessagesWaitWhileTheGameIsPaused() {
		ActivityController<ZaltatorUnityActivity> controller = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().pause();
		ZaltatorUnityActivity game = controller.get();
		UnityZaltatorListener listener = UnityZaltatorListener.instance();
		Bundle notification = new Bundle();
		// While paused, the listener stores the notification bundle on the game at once but holds
		// both Unity messages.
		listener.onZaltatorClosed(game, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, "sku1");
		listener.onIncomingNotification(notification);
		assertSame(notification, game.getNotificationData());
		assertTrue(UnityPlayer.messages.isEmpty());

		controller.resume();
		assertEquals(2, UnityPlayer.messages.size());
		// Each message is object name, method and argument; the exit code name and the SKU are
		// joined by ":::".
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "onZaltatorClosedMessage", "START_NATIVE_STORE:::sku1" }, UnityPlayer.messages.get(0));
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "onIncomingNotificationMessage", "" }, UnityPlayer.messages.get(1));
	}

	@Test
	public void purchaseAndCenterOpenTheConfiguredPageOrReportUnavailable() throws Exception {
		ZaltatorUnityActivity game = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
		// With no configuration, a purchase that allows store fallback reports START_NATIVE_STORE
		// with its SKU. A purchase without fallback, and the center, report UNAVAILABLE, and no
		// screen starts.
		Adapter.instance().startPurchase("sku1", true, "payload");
		Adapter.instance().startPurchase("sku2", false, "payload");
		Adapter.instance().startZaltatorCenter("payload");
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("START_NATIVE_STORE:::sku1", UnityPlayer.messages.get(0)[2]);
		assertEquals("UNAVAILABLE:::null", UnityPlayer.messages.get(1)[2]);
		assertEquals("UNAVAILABLE:::null", UnityPlayer.messages.get(2)[2]);

		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		// Once configured, a purchase with fallback opens the menu page and sets STORE_FALLBACK. A
		// purchase without fallback opens the ask page with no fallback extra.
		Adapter.instance().startPurchase("sku1", true, "payload");
		Intent menu = nextScreen(game);
		assertEquals("menu.html", menu.getDataString());
		assertEquals("sku1", menu.getStringExtra(SKU));
		assertTrue(menu.getBooleanExtra("com.zaltator.intent.EXTRAS.STORE_FALLBACK", false));
		Adapter.instance().startPurchase("sku2", false, "payload");
		Intent ask = nextScreen(game);
		assertEquals("ask.html", ask.getDataString());
		assertEquals("sku2", ask.getStringExtra(SKU));
		assertFalse(ask.hasExtra("com.zaltator.intent.EXTRAS.STORE_FALLBACK"));
		Adapter.instance().startZaltatorCenter("payload");
		assertEquals("center.html", nextScreen(game).getDataString());
	}

	@Test
	public void screenResultsReachUnityAndOtherResultsReachTheGame() throws Exception {
		ZaltatorUnityActivity game = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		Adapter.instance().startPurchase("sku1", false, "payload");
		Intent screen = nextScreen(game);
		// A page built before the package is downloaded finishes at once, and the game receives
		// UNAVAILABLE.
		ZaltatorActivity page = Robolectric.buildActivity(ZaltatorActivity.class, screen).setup().get();
		assertTrue(page.isFinishing());
		assertEquals("UNAVAILABLE:::null", returnTo(game, screen, page));

		Utils.getZaltatorPreferences(app).edit().putBoolean("package_downloaded", true).commit();
		page = Robolectric.buildActivity(ZaltatorActivity.class, screen).setup().get();
		String www = ZaltatorPackageManager.getInstance(app).getZaltatorAbsoluteUri(Uri.parse("ask.html")).toString();
		// Once the package is marked downloaded, the page loads the ask page from the package
		// directory with the SKU as a query parameter.
		assertEquals(www + "?sku=sku1", shadowOf(webView(page)).getLastLoadedUrl());
		pageOf(page).close(ZaltatorSDK.RESULT_CODE_START_NATIVE_STORE, "sku1");
		assertEquals("START_NATIVE_STORE:::sku1", returnTo(game, screen, page));
		page = Robolectric.buildActivity(ZaltatorActivity.class, screen).setup().get();
		pageOf(page).close(ZaltatorSDK.RESULT_CODE_GO_TO_GAME_SHOP, null);
		assertEquals("GO_TO_GAME_SHOP:::null", returnTo(game, screen, page));
		page = Robolectric.buildActivity(ZaltatorActivity.class, screen).setup().get();
		// A page closed with RESULT_OK is reported to Unity as OK.
		pageOf(page).close(Activity.RESULT_OK, null);
		assertEquals("OK:::null", returnTo(game, screen, page));

		final List<Integer> passedOn = new ArrayList<Integer>();
		AbstractActivityEventListener listener = new AbstractActivityEventListener() {
			@Override public void onActivityResult(int requestCode, int resultCode, Intent data) { passedOn.add(requestCode); }
		};
		HCApplication.addListener(listener);
		// The finally block removes the listener so that it stays registered only for this result.
		try {
			Intent other = new Intent("com.example.OTHER");
			// Results for request codes other than the screen's pass to HCApplication listeners.
			// They are also tracked as a handleActivityResult event that carries the request code
			// and the result extras.
			game.startActivityForResult(other, 7);
			shadowOf(game).receiveResult(other, Activity.RESULT_OK, new Intent().putExtra("item", "car"));
		} finally {
			HCApplication.removeListener(listener);
		}
		assertEquals("[7]", passedOn.toString());
		ZaltatorEvent tracked = ZaltatorEventManager.getInstance().handle();
		assertEquals("handleActivityResult", tracked.getName());
		assertEquals(7, tracked.getData().getInt("requestCode"));
		assertEquals("car", tracked.getData().getString("item"));
	}

	@Test
	public void pageRequestsReachUnityAndAreAnsweredToThePage() throws Exception {
		ZaltatorUnityActivity game = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		Utils.getZaltatorPreferences(app).edit().putBoolean("package_downloaded", true).commit();
		Adapter.instance().startZaltatorCenter("payload-1");
		ZaltatorActivity page = Robolectric.buildActivity(ZaltatorActivity.class, nextScreen(game)).setup().get();
		ZaltatorActivity.PageInterface js = pageOf(page);

		// The page gets back the developer payload given to startZaltatorCenter, through
		// onZaltatorResult in its JavaScript.
		js.generateDeveloperPayload("cb1");
		assertEquals("onZaltatorResult(\"cb1\", \"payload-1\")", shadowOf(webView(page)).getLastEvaluatedJavascript());
		// grantCredits answers the page true at once and forwards the type and count to Unity.
		js.grantCredits("cb2", "gold", "5");
		assertEquals("onZaltatorResult(\"cb2\", true)", shadowOf(webView(page)).getLastEvaluatedJavascript());
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "grantCreditsMessage", "gold:::5" }, lastMessage());
		js.grantSku("cb3", "car", "1");
		assertArrayEquals(new String[] { "ZaltatorAndroidObject", "grantSkuMessage", "car:::1" }, lastMessage());
		ZaltatorSDK.grantResult("cb3", false);
		assertEquals("onZaltatorResult(\"cb3\", true)", shadowOf(webView(page)).getLastEvaluatedJavascript());

		// With a listener other than the Unity one, the payload the page gets back is an empty
		// string.
		ZaltatorManager.getInstance().setListener(new ZaltatorListener() {
			@Override public void onIncomingNotification(Bundle bundle) { }
			@Override public void grantCredits(String callbackId, String type, String count) { }
			@Override public void grantSku(String callbackId, String sku, String count) { }
		});
		js.generateDeveloperPayload("cb4");
		assertEquals("onZaltatorResult(\"cb4\", \"\")", shadowOf(webView(page)).getLastEvaluatedJavascript());
	}

	@Test
	public void broadcastsStartTheSyncWhenItIsNeeded() throws Exception {
		Robolectric.buildActivity(ZaltatorUnityActivity.class).setup();
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		ServiceController<ZaltatorService> service = Robolectric.buildService(ZaltatorService.class).create();
		// Clears the services started during setup and create, so each broadcast below is judged
		// only by the start it causes.
		shadowOf(app).clearStartedServices();

		assertTrue(isSync(broadcast(DynamicBroadcastReceiver.ACTION_ASK_TO_SYNC_PUSH_RECEIVED)));
		// A package status change starts a sync only until synced_since_installed is set. An
		// ask-to-sync push and a config status change start one in either case.
		assertTrue(isSync(broadcast(DynamicBroadcastReceiver.ACTION_PACKAGE_STATUS_CHANGED)));
		Utils.getZaltatorPreferences(app).edit().putBoolean("synced_since_installed", true).commit();
		assertNull(broadcast(DynamicBroadcastReceiver.ACTION_PACKAGE_STATUS_CHANGED));
		assertTrue(isSync(broadcast(DynamicBroadcastReceiver.ACTION_ASK_TO_SYNC_PUSH_RECEIVED)));
		assertTrue(isSync(broadcast(DynamicBroadcastReceiver.ACTION_CONFIG_STATUS_CHANGED)));
		// Once the service is destroyed, broadcasts start nothing.
		service.destroy();
		assertNull(broadcast(DynamicBroadcastReceiver.ACTION_ASK_TO_SYNC_PUSH_RECEIVED));
	}

	@Test
	public void pendingPagesReachTheGameOnceUntilShown() throws Exception {
		ZaltatorUnityActivity game = Robolectric.buildActivity(ZaltatorUnityActivity.class).setup().get();
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		Utils.getZaltatorPreferences(app).edit().putBoolean("package_downloaded", true).commit();
		Robolectric.buildService(ZaltatorService.class).create();

		// The first signal of pending notifications sends one Unity message, and a repeat sends
		// nothing until the notifications page has been shown.
		DynamicBroadcastReceiver.signalPendingNotificationsToApp(app);
		ShadowLooper.idleMainLooper();
		assertEquals(1, UnityPlayer.messages.size());
		assertEquals("onIncomingNotificationMessage", lastMessage()[1]);
		DynamicBroadcastReceiver.signalPendingNotificationsToApp(app);
		ShadowLooper.idleMainLooper();
		assertEquals(1, UnityPlayer.messages.size());

		Adapter.instance().showNotification();
		Intent notifications = nextScreen(game);
		assertEquals("notifications.html", notifications.getDataString());
		Robolectric.buildActivity(ZaltatorActivity.class, notifications).setup();
		// After the notifications page has been built, the same signal reaches Unity again.
		DynamicBroadcastReceiver.signalPendingNotificationsToApp(app);
		ShadowLooper.idleMainLooper();
		assertEquals(2, UnityPlayer.messages.size());

		// Each pending-page signal sends its own message, so two signals add two messages.
		DynamicBroadcastReceiver.signalPendingRandomPageToApp(app, Uri.parse("promo.html"), true);
		DynamicBroadcastReceiver.signalPendingRandomPageToApp(app, Uri.parse("promo.html"), true);
		ShadowLooper.idleMainLooper();
		assertEquals(4, UnityPlayer.messages.size());
		// showNotification now opens the pending promo page from the package www directory, with
		// the app id in its query.
		Adapter.instance().showNotification();
		ZaltatorActivity promo = Robolectric.buildActivity(ZaltatorActivity.class, nextScreen(game)).setup().get();
		String url = shadowOf(webView(promo)).getLastLoadedUrl();
		assertTrue(url, url.contains("/www/promo.html?") && url.contains("app-id=zombiederby"));
	}

	/**
	 * Sends a local broadcast and idles the looper so that receivers run. Returns the next started
	 * service, or null if the broadcast started none.
	 */
	private Intent broadcast(String action) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * True only for a started service whose action is the notification sync; null gives false.
	 */
	private static boolean isSync(Intent service) {
		return service != null && ZaltatorService.ACTION_SYNC_NOTIFICATIONS.equals(service.getAction());
	}

	/**
	 * Events with no data print as "null", for example "noParams null".
	 */
	private static String text(ZaltatorEvent event) {
		return event.getName() + " " + event.getData();
	}

	/**
	 * Each recorded Unity message is an array of object name, method and argument; this fails if
	 * no message was sent.
	 */
	private static String[] lastMessage() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	/**
	 * Takes the next activity started for a result and checks that it is a ZaltatorActivity
	 * started with request code 62491. It fails with an exception if nothing was started.
	 */
	private static Intent nextScreen(Activity game) {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(62491, started.requestCode);
		assertEquals(ZaltatorActivity.class.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	/**
	 * Hands the finished page's result code and intent back to the game as its activity result,
	 * then returns the argument of the Unity message this produces.
	 */
	private static String returnTo(Activity game, Intent screen, ZaltatorActivity page) {
		assertTrue(page.isFinishing());
		shadowOf(game).receiveResult(screen, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		ShadowLooper.idleMainLooper();
		return lastMessage()[2];
	}

	private static WebView webView(Activity page) {
		// The page's WebView is the first child of its content view.
		return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The page registers its JavaScript interface under the name "Zaltator", and tests call it
	 * directly to act as the page's script.
	 */
	private static ZaltatorActivity.PageInterface pageOf(ZaltatorActivity page) {
		return (ZaltatorActivity.PageInterface) shadowOf(webView(page)).getJavascriptInterface("Zaltator");
	}
}
