/*
 * Drives the Google Play, Bazaar and OpenIAB purchase managers through start, catalogue, purchase,
 * restore and stop, with in-process billing services and OpenIabHelper's static test hooks
 * standing in for the stores. Each test installs a store, starts a manager with the product block
 * and the store's key, and then acts as the host: it waits for the purchase screen and closes it
 * with the result the store saved. The listener turns each event into text on a shared queue, and
 * events.next() checks the events one at a time in the order they were reported. stopAll resets
 * the managers, the static hooks and the verification server after each test.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.jalrorel.game.MainActivity;
import com.zaltator.LocalBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/** The game's script for the Google Play, Cafe Bazaar and OpenIAB managers, against the store stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StoreManagersTest {
	/**
	 * Product parameters passed to every start; the Google Play tests append a verification URL
	 * block and the OpenIAB test puts a store id block in front.
	 */
	private static final String PRODUCTS = "GID--BEGIN77GID--ENDPRDCTS--BEGINgold=1;shield=0PRDCTS--END";
	private static final String GOLD = "gold__FDLM2014__$2.99__FDLM2014__Gold__FDLM2014__A bag of gold";
	private static final String SHIELD = "shield__FDLM2014__5,00 €__FDLM2014__Shield__FDLM2014__Forever";
	/**
	 * Expected catalogue event text, which starts with the manager's event type (4 here). Google
	 * Play adds an amount and a currency code to each product, while the Bazaar form below carries
	 * only the shared product text.
	 */
	private static final String GOOGLE_CATALOGUE = "4 " + GOLD + "__FDLM2014__2__FDLM2014__USD__RECDLM2014__"
			+ SHIELD + "__FDLM2014__5__FDLM2014__EUR__RECDLM2014__";
	private static final String BAZAAR_CATALOGUE = "7 " + GOLD + "__RECDLM2014__" + SHIELD + "__RECDLM2014__";

	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	/**
	 * Shared with PurchaseManagersTest, so both files queue events and read the catalogue the same
	 * way.
	 */
	private final PurchaseManagersTest.Events events = new PurchaseManagersTest.Events();
	/** The script's listener, which also reads the extras. */
	private final IPurchaseEventListener script = new IPurchaseEventListener() {
		public void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId, Hashtable<String, String> extras) {
			// Extras are appended only when the manager passes them, so a purchase that fails is
			// expected without braces even when it was tagged.
			events.queue.add(type + " " + productId + " state " + state + (extras == null ? "" : " " + extras));
		}

		public void handleSkuDetails(int type, String details) {
			events.handleSkuDetails(type, details);
		}
	};
	private final GooglePlayPurchaseManager google = new GooglePlayPurchaseManager();
	private final BazaarPurchaseManager bazaar = new BazaarPurchaseManager();
	private final OpeniabPurchaseManager openiab = new OpeniabPurchaseManager();
	/**
	 * The last purchase screen already handled, kept so that each wait needs a newer request.
	 */
	private ShadowActivity.IntentSenderRequest screen = null;

	@After
	public void stopAll() {
		google.stop();
		bazaar.stop();
		openiab.stop();
		// These hooks are static, so a value left over here would decide which store the next
		// test's OpenIAB manager sees.
		OpenIabHelper.testConnectedStore = null;
		OpenIabHelper.testProducts.clear();
		OpenIabHelper.testPaidSkus.clear();
		OpenIabHelper.owned.clear();
		if (PurchaseManagersTest.server != null) {
			PurchaseManagersTest.server.stop(0);
			PurchaseManagersTest.server = null;
		}
	}

	/** Installs a store whose billing service answers the bind intent (action, package), selling gold and a shield. */
	private InAppBillingService install(String action, String storePackage) throws Exception {
		InAppBillingService store = new InAppBillingService(activity);
		store.addProduct("gold", "$2.99", 2990000, "USD", "Gold", "A bag of gold");
		store.addProduct("shield", "5,00 €", 5000000, "EUR", "Shield", "Forever");
		// Binding to this intent now reaches the fake store; with nothing registered, as in the
		// missing-service test, the bind has nothing to connect to.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setPackage(storePackage), new ComponentName(storePackage, "InAppBillingService"), store);
		return store;
	}

	private InAppBillingService installGooglePlay() throws Exception {
		return install("com.android.vending.billing.InAppBillingService.BIND", "com.android.vending");
	}

	private static Hashtable<String, String> tag(String tag) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("TAG", tag);
		return params;
	}

	/** The host's part: the store's purchase screen, started for a result, closes with the result that it holds. */
	private Intent storeScreenCloses() throws InterruptedException {
		final ShadowActivity host = shadowOf(activity);
		final ShadowActivity.IntentSenderRequest before = screen;
		// Waits until a new intent-sender request appears, so the same purchase screen is not
		// closed twice when a test buys gold again.
		LocalBackend.await(() -> host.getLastIntentSenderRequest() != before);
		screen = host.getLastIntentSenderRequest();
		// The store puts its purchase result into the pending intent it hands out; that saved
		// intent is delivered back as the activity result.
		Intent result = shadowOf(((RoboIntentSender) screen.intentSender).getPendingIntent()).getSavedIntent();
		host.callOnActivityResult(screen.requestCode, Activity.RESULT_OK, result);
		return result;
	}

	/** Starts Google Play with the verification server at url. */
	private void startGooglePlay(InAppBillingService play, String url) throws Exception {
		// The catalogue event is expected right after start, before any requestProductsInfo call.
		assertTrue(google.start(script, play.getPublicKey(), PRODUCTS + "VRFYURL--BEGIN" + url + "api?v=0VRFYURL--END"));
		assertEquals(GOOGLE_CATALOGUE, events.next());
		assertTrue(google.isStarted());
	}

	@Test
	public void googlePlaySellsVerifiesAndConsumes() throws Exception {
		// An array, so the verifier already handed to the server still sees the change when the
		// flag is set to false before the second purchase.
		boolean[] accept = { true };
		InAppBillingService play = installGooglePlay();
		startGooglePlay(play, PurchaseManagersTest.serve(PurchaseManagersTest.verifier(accept), new AtomicInteger()));
		google.requestProductsInfo();
		assertEquals(GOOGLE_CATALOGUE, events.next());

		play.setPaid("gold");
		assertTrue(google.addPurchase("gold", 1, tag("t1")));
		storeScreenCloses();
		assertEquals("4 gold state 1 {TAG=t1}", events.next());

		// consumed, so it is sold again; this time the verification server refuses it
		play.setPaid("gold");
		assertTrue(google.addPurchase("gold", 1, tag("t2")));
		accept[0] = false;
		storeScreenCloses();
		assertEquals("4 gold state 5", events.next());
	}

	@Test
	public void googlePlayRestoresWhatIsOwnedAndRefundsWhatIsNoLongerOwnedAfterARestart() throws Exception {
		InAppBillingService play = installGooglePlay();
		play.grant("shield", "t0");
		// The URL is kept so that the restart talks to the same verification server.
		String url = PurchaseManagersTest.serve(PurchaseManagersTest.verifier(new boolean[] { true }), new AtomicInteger());
		startGooglePlay(play, url);
		// The granted shield is reported at start with its original tag, state 3.
		assertEquals("4 shield state 3 {TAG=t0}", events.next());

		play.refund("shield");
		google.stop();
		assertFalse(google.isStarted());
		// A stopped manager refuses new purchases by returning false.
		assertFalse(google.addPurchase("gold", 1, null));
		startGooglePlay(play, url);
		assertEquals("4 shield state 4", events.next());
	}

	@Test
	public void googlePlayReportsCancelsUnknownItemsAndAMissingService() throws Exception {
		// No billing service is installed: start still returns true, and only after the main
		// looper runs does the failed bind leave the manager not started.
		assertTrue(google.start(script, "key", PRODUCTS));
		ShadowLooper.idleMainLooper();
		assertFalse(google.isStarted());
		assertFalse(google.addPurchase("gold", 1, null));
		google.stop();

		// The verification URL points at a local address with no server from this test, and gold
		// is never paid, so the purchase only gets as far as the store screen.
		startGooglePlay(installGooglePlay(), "http://127.0.0.1:9/");
		assertTrue(google.addPurchase("gold", 1, tag("t1")));
		storeScreenCloses();
		assertEquals("4 gold state 2", events.next());
		// Silver is not sold by the store, so state 2 is reported without a purchase screen being
		// opened.
		assertTrue(google.addPurchase("silver", 1, null));
		assertEquals("4 silver state 2", events.next());
	}

	@Test
	public void bazaarSellsOnItsOwnServiceWithItsPayloadAndTrustsOnlyItsKey() throws Exception {
		// Bazaar binds with its own action and package, so the Google Play intent would not reach
		// this store.
		InAppBillingService cafe = install("ir.cafebazaar.pardakht.InAppBillingService.BIND", "com.farsitel.bazaar");
		cafe.grant("shield", null);
		assertTrue(bazaar.start(script, cafe.getPublicKey(), PRODUCTS));
		assertEquals(BAZAAR_CATALOGUE, events.next());
		assertEquals("7 shield state 1", events.next());
		bazaar.requestProductsInfo();

		cafe.setPaid("gold");
		assertTrue(bazaar.addPurchase("gold", 1, tag("t1")));
		// The payload the manager sent with the purchase comes back inside the store's purchase
		// data, and the check looks for it there.
		assertTrue(storeScreenCloses().getStringExtra("INAPP_PURCHASE_DATA").contains("\"developerPayload\":\"KEY_PLACEHOLDER\""));
		assertEquals("7 gold state 1", events.next());

		// with another key nothing passes: the owned shield is gone, and a paid gold is refused
		bazaar.stop();
		// A fresh service has a different key, so no signature from the installed store verifies:
		// the owned shield is reported at state 4 and the paid gold at state 2.
		assertTrue(bazaar.start(script, new InAppBillingService(activity).getPublicKey(), PRODUCTS));
		assertEquals(BAZAAR_CATALOGUE, events.next());
		assertEquals("7 shield state 4", events.next());
		cafe.setPaid("gold");
		assertTrue(bazaar.addPurchase("gold", 1, null));
		storeScreenCloses();
		assertEquals("7 gold state 2", events.next());
	}

	/** The host's part for OpenIAB: the store's purchase screen closes; returns the progress dialog shown meanwhile. */
	private Dialog openIabScreenCloses() throws InterruptedException {
		final ShadowActivity host = shadowOf(activity);
		final ShadowActivity.IntentForResult[] started = { null };
		// The array lets the lambda keep the started request that it found.
		LocalBackend.await(() -> (started[0] = host.getNextStartedActivityForResult()) != null);
		// Waits until the progress dialog is on screen before closing the store screen, so the
		// dialog returned is the one shown during this purchase.
		LocalBackend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		host.callOnActivityResult(started[0].requestCode, Activity.RESULT_OK, null);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void openIabConnectsOnlyToItsStoreAndSellsWhatIsPaid() throws Exception {
		String params = "STOREID--BEGINcom.example.storeSTOREID--END" + PRODUCTS;
		// A missing store and a different store both get past start but leave the manager not
		// started once the looper has run.
		for (String connected : new String[] { null, "com.other.store" }) {
			OpenIabHelper.testConnectedStore = connected;
			assertTrue(openiab.start(script, "key", params));
			ShadowLooper.idleMainLooper();
			assertFalse(openiab.isStarted());
			openiab.stop();
		}
		OpenIabHelper.testConnectedStore = "com.example.store";
		// Only gold has details, so the OpenIAB catalogue lists gold alone.
		OpenIabHelper.testProducts.put("gold", new SkuDetails("$2.99", "Gold", "A bag of gold"));
		assertTrue(openiab.start(script, "key", params));
		assertEquals("6 " + GOLD + "__RECDLM2014__", events.next());
		assertTrue(openiab.isStarted());

		assertTrue(openiab.addPurchase("gold", 1, tag("t1")));
		openIabScreenCloses();
		// Gold is not in the paid set yet, so the first purchase is reported at state 2 and its
		// tag is not passed.
		assertEquals("6 gold state 2", events.next());
		OpenIabHelper.testPaidSkus.add("gold");
		assertTrue(openiab.addPurchase("gold", 1, tag("t2")));
		Dialog progress = openIabScreenCloses();
		assertEquals("6 gold state 1 {TAG=t2}", events.next());
		// The dialog is dismissed through the main looper, so it must be idled before the check.
		ShadowLooper.idleMainLooper();
		assertFalse(progress.isShowing());
	}
}
