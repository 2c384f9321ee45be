/*
 * Robolectric tests drive the Nokia, SFR Jeux and Fortumo purchase managers against store classes
 * whose static test collections decide what is owned, priced or paid. Each test builds
 * MainActivity at construction, fills those collections, starts a manager with its parameter
 * string, then plays the store screen or dialog the purchase opens and reads the queued events in
 * order with events.next(). Event strings read "type productId xquantity state n", and the Fortumo
 * listener appends its extras. The @After method stops all three managers and empties the
 * collections, so every test starts with nothing owned or paid.
 */
package com.jalrorel.abilling;

import static com.jalrorel.abilling.PurchaseManagersTest.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;

import com.jalrorel.game.MainActivity;
import com.jalrorel.sdk.fortumo.FortumoA;
import com.jalrorel.sdk.fortumo.FortumoBase;
import com.jalrorel.sdk.nokia.NokiaBA;
import com.nokia.payment.iapenabler.InAppBillingService;
import com.zaltator.LocalBackend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeMap;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;
import mp.MpUtils;

/** The game's script with the Nokia, SFR Jeux and Fortumo managers: it hands in its listener and reads the events. */
@RunWith(RobolectricTestRunner.class)
public class NokiaSfrFortumoTest {
	/**
	 * Products sit between PRDCTS--BEGIN and PRDCTS--END as id=flag pairs joined by ';', and the
	 * TSTMD block holds 1, after which startSfr expects PXInapp to report "created in test mode".
	 */
	private static final String SFR_PARAMS = "PRDCTS--BEGIN7=1;8=0PRDCTS--ENDTSTMD--BEGIN1TSTMD--END";
	/**
	 * Each Fortumo entry holds the product id, a second field and the flag; castle, with flag 0,
	 * is the product restored at start in fortumoRestoresANonConsumablePaidBefore.
	 */
	private static final String FORTUMO_PARAMS = "PRDCTS--BEGINcoins=s3cr3t=1;castle=k3y=0PRDCTS--END";
	/**
	 * Records end with __RECDLM2014__ and their fields are split by __FDLM2014__; the leading 8 is
	 * the event type that handleSkuDetails puts in front, coins carries the 0.99 EUR set in
	 * MpUtils.testPrices, and castle, with no price set, has an empty price field.
	 */
	private static final String FORTUMO_CATALOGUE = "8 coins__FDLM2014__0.99 EUR__FDLM2014____FDLM2014____RECDLM2014__"
			+ "castle__FDLM2014____FDLM2014____FDLM2014____RECDLM2014__";

	/**
	 * setup() takes MainActivity through to resumed; the controller is kept so tests can pause,
	 * resume and destroy it and check that SFR Jeux follows.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final Activity activity = controller.get();
	private final PurchaseManagersTest.Events events = new PurchaseManagersTest.Events();
	private final NokiaPurchaseManager nokia = new NokiaPurchaseManager();
	private final SFRJeuxPurchaseManager sfr = new SFRJeuxPurchaseManager();
	private final FortumoPurchaseManager fortumo = new FortumoPurchaseManager();

	/** Fortumo's events with their parameters. */
	private final IPurchaseEventListener withParams = new IPurchaseEventListener() {
		public void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId, Hashtable<String, String> extras) {
			// Copying the extras into a TreeMap prints them sorted by key, so the asserted strings
			// do not depend on Hashtable order.
			events.queue.add(type + " " + productId + " x" + quantity + " state " + state + " " + new TreeMap<String, String>(extras));
		}

		public void handleSkuDetails(int type, String details) {
			// Catalogue events go to the same queue, so they are read in turn with the purchase
			// events.
			events.handleSkuDetails(type, details);
		}
	};

	@After
	public void stopAll() {
		nokia.stop();
		sfr.stop();
		fortumo.stop();
		// The PXInapp and MpUtils collections are static, so they are emptied here rather than
		// left for the next test.
		PXInapp.testProducts.clear();
		PXInapp.testPaid.clear();
		PXInapp.testUnclearable.clear();
		PXInapp.paid.clear();
		MpUtils.testPrices.clear();
		MpUtils.testPaid.clear();
	}

	/** The Nokia store, bound for NokiaIAP's intent, where the user owns a shield; Nokia starts and reports it. */
	private InAppBillingService startNokia() throws Exception {
		// The owned map entry is the shield the user already has, which the manager must report
		// when it starts.
		InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
		store.owned.put("shield", "t1");
		Intent bind = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND").setPackage("com.nokia.payment.iapenabler");
		// Registering the store for the BIND intent with its package makes bindService hand this
		// instance to the manager.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.nokia.payment.iapenabler", InAppBillingService.class.getName()), store);
		// gold has flag 1 and shield 0; the tests show gold removed from owned once reported while
		// shield stays.
		assertTrue(nokia.start(events, null, "gold=1;shield=0"));
		assertEquals("5 shield x1 state 1", events.next());
		return store;
	}

	/** Plays the store screen that the buy intent opened from the given activity: it closes with resultCode. */
	private static void closeStoreScreen(Activity from, int resultCode) throws Exception {
		// Up to 200 tries 50 ms apart, about 10 s, idling the main looper each time so the buy
		// intent can start.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (screen != null) {
				// The screen's intent is handed back as result data under the request code of the
				// last IntentSender request made from the given activity.
				shadowOf(from).callOnActivityResult(shadowOf(from).getLastIntentSenderRequest().requestCode, resultCode, screen);
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no store screen");
	}

	@Test
	public void nokiaReportsPaidFailedAndNotCancelledPurchases() throws Exception {
		InAppBillingService store = startNokia();

		store.testPaid.add("gold");
		assertTrue(nokia.addPurchase("gold", 1, null));
		closeStoreScreen(activity, Activity.RESULT_OK);
		// A paid answer reports state 1, and gold is then no longer owned in the store.
		assertEquals("5 gold x1 state 1", events.next());
		assertFalse(store.owned.containsKey("gold"));

		assertTrue(nokia.addPurchase("gold", 1, null));
		closeStoreScreen(activity, Activity.RESULT_OK);
		// testPaid does not answer gold as paid this time, so the purchase reports state 2.
		assertEquals("5 gold x1 state 2", events.next());

		assertTrue(nokia.addPurchase("gold", 1, null));
		// A cancelled screen queues nothing: the next event read is that of the paid purchase
		// after it.
		closeStoreScreen(activity, Activity.RESULT_CANCELED);
		store.testPaid.add("gold");
		assertTrue(nokia.addPurchase("gold", 1, null));
		closeStoreScreen(activity, Activity.RESULT_OK);
		assertEquals("5 gold x1 state 1", events.next());
	}

	@Test
	public void nokiaReportsWhatIsNewlyAndNoLongerOwnedAtTheNextStart() throws Exception {
		InAppBillingService store = startNokia();
		nokia.stop();
		assertFalse(nokia.isStarted());
		// A stopped manager refuses purchases.
		assertFalse(nokia.addPurchase("gold", 1, null));

		store.owned.remove("shield");
		store.owned.put("helmet", "t2");
		store.owned.put("gold", "t3");
		// Restarting compares with the store again: helmet is newly owned (state 1), shield is
		// gone (state 4), and gold, owned with flag 1, is reported and removed from the store, in
		// that order.
		assertTrue(nokia.start(events, null, "gold=1;shield=0;helmet=0"));
		assertEquals("5 helmet x1 state 1", events.next());
		assertEquals("5 shield x1 state 4", events.next());
		assertEquals("5 gold x1 state 1", events.next());
		assertFalse(store.owned.containsKey("gold"));
	}

	@Test
	public void nokiaBuyScreenBuysForTheManager() throws Exception {
		InAppBillingService store = startNokia();
		store.testPaid.add("gold");
		// NokiaBA opened with the product in "nprdct" starts the buy itself, so the store result
		// is delivered to that screen and the running manager reports it.
		NokiaBA screen = Robolectric.buildActivity(NokiaBA.class, new Intent(activity, NokiaBA.class).putExtra("nprdct", "gold")).setup().get();
		closeStoreScreen(screen, Activity.RESULT_OK);
		assertEquals("5 gold x1 state 1", events.next());
	}

	/** Starts SFR Jeux and waits, as a player would, until its startup status query has asked about each product. */
	private void startSfr() throws Exception {
		assertTrue(sfr.start(events, "sfr-key", SFR_PARAMS));
		// The catalogue lists 8 before 7, each with its price and name from PXInapp.testProducts.
		assertEquals("9 8__FDLM2014__2,99 €__FDLM2014____FDLM2014__Shield__RECDLM2014__"
				+ "7__FDLM2014__0,99 €__FDLM2014____FDLM2014__Gold__RECDLM2014__", events.next());
		assertEquals("created in test mode", PXInapp.state);
		// Waiting until both 7 and 8 have been checked keeps the startup query from running
		// alongside the purchases that follow.
		LocalBackend.await(() -> PXInapp.checked.containsAll(Arrays.asList(7, 8)));
	}

	@Test
	public void sfrJeuxReportsItsCatalogueAndPaysOnlyWhatTheOperatorAnswersPaid() throws Exception {
		PXInapp.testProducts.put(7, new PXInappProduct(7, "0,99 €", "Gold"));
		PXInapp.testProducts.put(8, new PXInappProduct(8, "2,99 €", "Shield"));
		startSfr();

		PXInapp.testPaid.add(7);
		assertTrue(sfr.addPurchase("7", 1, null));
		// A paid answer reports state 1 at once, with no dialog.
		assertEquals("9 7 x1 state 1", events.next());

		assertTrue(sfr.addPurchase("8", 1, null));
		AlertDialog error = dialogSaying("PAYMENT_ERROR");
		// While the PAYMENT_ERROR dialog shows, no event is queued; the failure comes only once
		// the dialog is closed.
		assertNull(events.queue.poll());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("9 8 x1 state 2", events.next());

		PXInapp.testPaid.add(7);
		PXInapp.testUnclearable.add(7);
		assertTrue(sfr.addPurchase("7", 1, null));
		// 7 is paid here but listed in testUnclearable, and it still ends in the error dialog and
		// state 2.
		dialogSaying("PAYMENT_ERROR").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("9 7 x1 state 2", events.next());
	}

	@Test
	public void sfrJeuxFollowsTheActivityAndStartsAgainAfterStop() throws Exception {
		PXInapp.testProducts.put(7, new PXInappProduct(7, "0,99 €", "Gold"));
		PXInapp.testProducts.put(8, new PXInappProduct(8, "2,99 €", "Shield"));
		startSfr();
		// Pausing and resuming the activity reaches PXInapp, whose state follows each step.
		controller.pause();
		assertEquals("paused", PXInapp.state);
		controller.resume();
		assertEquals("resumed", PXInapp.state);

		sfr.stop();
		assertFalse(sfr.isStarted());
		assertFalse(sfr.addPurchase("7", 1, null));
		startSfr();
		// Destroying the activity after a fresh start reaches PXInapp too.
		controller.pause().stop().destroy();
		assertEquals("destroyed", PXInapp.state);
	}

	/** Runs the Fortumo screen that the purchase opened for the product, as the host would. */
	private FortumoA payOnFortumoScreen(String productId) {
		// The purchase must have opened FortumoA for the requested product; running that activity
		// with the same intent makes the payment.
		Intent screen = shadowOf(activity).getNextStartedActivity();
		assertEquals(FortumoA.class.getName(), screen.getComponent().getClassName());
		assertEquals(productId, ((FortumoBase.Product) screen.getParcelableExtra("prdct")).id);
		return Robolectric.buildActivity(FortumoA.class, screen).setup().get();
	}

	@Test
	public void fortumoReportsPricesAndTheBroadcastStatusOfEachPayment() throws Exception {
		MpUtils.testPrices.put("coins", "0.99 EUR");
		assertTrue(fortumo.start(withParams, null, FORTUMO_PARAMS));
		// Only the catalogue comes at start, since nothing was paid before.
		assertEquals(FORTUMO_CATALOGUE, events.next());

		Hashtable<String, String> title = new Hashtable<String, String>();
		title.put("TITLE", "100 coins");
		MpUtils.testPaid.add("coins");
		assertTrue(fortumo.addPurchase("coins", 1, title));
		FortumoA screen = payOnFortumoScreen("coins");
		// The TITLE given to addPurchase does not appear among the reported extras, which carry
		// billing_status 2 for the paid payment.
		assertEquals("8 coins x1 state 1 {billing_status=2, product_name=coins, service_id=coins}", events.next());
		// The payment screen finishes itself once the status arrives.
		assertTrue(screen.isFinishing());

		assertTrue(fortumo.addPurchase("coins", 1, title));
		payOnFortumoScreen("coins");
		// The second payment of coins reports billing_status 3 and state 2.
		assertEquals("8 coins x1 state 2 {billing_status=3, product_name=coins, service_id=coins}", events.next());
		// gems is not among the started products, so the purchase is refused.
		assertFalse(fortumo.addPurchase("gems", 1, title));
	}

	@Test
	public void fortumoKeepsAStatusThatCameWhileStoppedForTheNextStart() throws Exception {
		assertTrue(fortumo.start(withParams, null, FORTUMO_PARAMS));
		// Discards the catalogue event.
		events.next();
		MpUtils.testPaid.add("coins");
		assertTrue(fortumo.addPurchase("coins", 1, null));
		fortumo.stop();
		assertFalse(fortumo.isStarted());

		payOnFortumoScreen("coins");
		ShadowLooper.idleMainLooper();
		// The status that comes while the manager is stopped queues no event.
		assertNull(events.queue.poll());
		assertTrue(fortumo.start(withParams, null, FORTUMO_PARAMS));
		// The next start delivers the status kept from the stopped period, with the same extras.
		assertEquals("8 coins x1 state 1 {billing_status=2, product_name=coins, service_id=coins}", events.next());
	}

	@Test
	public void fortumoRestoresANonConsumablePaidBefore() throws Exception {
		MpUtils.testPaid.add("castle");
		assertTrue(fortumo.start(withParams, null, FORTUMO_PARAMS));
		events.next();
		// The restored castle comes after the catalogue, with no extras.
		assertEquals("8 castle x1 state 1 {}", events.next());
	}
}
