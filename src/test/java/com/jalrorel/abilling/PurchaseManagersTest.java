/*
 * Robolectric tests drive the SMS, Amazon and Samsung purchase managers and hold helpers that
 * NokiaSfrFortumoTest imports as well: the Events listener, whose queue the tests read, and
 * dialogSaying, which waits for a dialog. serve starts a local HTTP server answering each request
 * from a function of its query, which the SMS online confirmation and the Amazon receipt
 * verification call. Each test starts a manager, plays the dialogs, sent-SMS intents or store
 * answers, and checks the events in order. The @After method stops Amazon, empties the store
 * classes' static test collections and stops the server.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.jalrorel.game.MainActivity;
import com.sec.android.iap.lib.SamsungIapHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** The game's script: it creates the managers, hands in its listener and reads the events. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagersTest {
	/**
	 * sms-text is 200 'A's, made by replacing the NUL characters of a 200-character array, so
	 * SmsHost divides it into two parts of 160 and 40.
	 */
	private static final String SMS_BLOCK = "sms-number=4242\nsms-text=" + new String(new char[200]).replace('\0', 'A')
			+ "\ngui-title=Gold\ngui-message=Buy gold?\ngui-yesno=Yes;No\ngui-error=Not sent";

	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	private final Activity activity = controller.get();
	private final Events events = new Events();
	private final AmazonPurchaseManager amazon = new AmazonPurchaseManager();
	/**
	 * Static so serve can keep it and stopAll can stop it; one server runs at a time.
	 */
	static HttpServer server;

	/**
	 * The SMS host. The framework's divideMessage needs the telephony service, so this one splits by 160 characters;
	 * and as the default SmsManager is made before a test's shadows apply, getDefault hands out a fresh one.
	 */
	@Implements(SmsManager.class)
	public static class SmsHost extends ShadowSmsManager {
		@Implementation
		protected static SmsManager getDefault() {
			return SmsManager.getSmsManagerForSubscriptionId(1);
		}

		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			ArrayList<String> parts = new ArrayList<String>();
			// For 200 characters: i=0 gives 0..160, i=160 gives 160..200, so two parts.
			for (int i = 0; i < text.length(); i += 160) {
				parts.add(text.substring(i, Math.min(text.length(), i + 160)));
			}
			return parts;
		}
	}

	static final class Events implements IPurchaseEventListener {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void handlePurchaseEvent(int type, String productId, int quantity, int state, String purchaseId, Hashtable<String, String> extras) {
			// Extras are left out, unlike the Fortumo listener in NokiaSfrFortumoTest.
			queue.add(type + " " + productId + " x" + quantity + " state " + state);
		}

		public void handleSkuDetails(int type, String details) {
			queue.add(type + " " + details);
		}

		/** The next event, running the main thread meanwhile; null after 10 s. */
		String next() throws InterruptedException {
			// 200 polls of 50 ms give the 10 s limit; idling the main looper first lets callbacks
			// posted to the main thread add their events.
			for (int i = 0; i < 200; i++) {
				ShadowLooper.idleMainLooper();
				String event = queue.poll(50, TimeUnit.MILLISECONDS);
				if (event != null) {
					return event;
				}
			}
			return null;
		}
	}

	@After
	public void stopAll() {
		amazon.stop();
		PurchasingService.testProducts.clear();
		PurchasingService.testReceipts.clear();
		PurchasingService.fulfilled.clear();
		SamsungIapHelper.testPaidItems.clear();
		if (server != null) {
			// Stops at once, without waiting for open exchanges.
			server.stop(0);
			server = null;
		}
	}

	/** A local server answering each GET with body.apply(query); returns its base URL. */
	static String serve(final Function<String, String> body, final AtomicInteger hits) throws IOException {
		// Port 0 lets the system pick a free port, read back for the URL below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The raw query is passed undecoded, so the function sees exactly what the client
				// sent.
				byte[] answer = body.apply(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
				// Counted before answering, so a request counts even if the client stops reading.
				hits.incrementAndGet();
				// The length announced here is the full body's, which follows after the pause.
				exchange.sendResponseHeaders(200, answer.length);
				try {
					Thread.sleep(100); // the body comes after the head, as over a real network
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		// The base URL ends in '/', so callers append a path such as "confirm".
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	static AlertDialog dialogSaying(String message) {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the latest dialog is checked, and it must be showing with exactly this message.
			if (dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString())) {
				return dialog;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no dialog saying " + message);
	}

	@Test
	@Config(shadows = SmsHost.class)
	public void smsPurchaseAsksSendsAndReports() throws Exception {
		SmsPurchaseManager sms = new SmsPurchaseManager();
		// A manager that has not started refuses purchases.
		assertFalse(sms.addPurchase(SMS_BLOCK, 1, null));
		assertTrue(sms.start(events, null, null));
		// A block with only the number and the title is refused.
		assertFalse(sms.addPurchase("sms-number=4242\ngui-title=Gold", 1, null));

		assertTrue(sms.addPurchase(SMS_BLOCK, 2, null));
		dialogSaying("Buy gold?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining reports state 2; the product id in the event is the whole block, and the
		// quantity is kept.
		assertEquals("1 " + SMS_BLOCK + " x2 state 2", events.next());

		assertTrue(sms.addPurchase(SMS_BLOCK, 2, null));
		dialogSaying("Buy gold?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("4242", sent.getDestinationAddress());
		// The 200-character text went out to 4242 as two parts.
		assertEquals(2, sent.getParts().size());
		sent.getSentIntents().get(0).send(activity, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// One part sent is not yet a success: no event until each part is reported sent.
		assertNull(events.queue.poll());
		sent.getSentIntents().get(1).send(activity, Activity.RESULT_OK, null);
		assertEquals("1 " + SMS_BLOCK + " x2 state 1", events.next());

		assertTrue(sms.addPurchase(SMS_BLOCK, 1, null));
		dialogSaying("Buy gold?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		sent.getSentIntents().get(0).send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		// A failed part reports state 2 at once and then shows the gui-error text.
		assertEquals("1 " + SMS_BLOCK + " x1 state 2", events.next());
		dialogSaying("Not sent");

		sms.stop();
		assertFalse(sms.addPurchase(SMS_BLOCK, 1, null));
	}

	private void sendBySms(SmsPurchaseManager sms, String block) throws Exception {
		assertTrue(sms.addPurchase(block, 1, null));
		dialogSaying("Buy gold?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Reports each part as sent, which completes the purchase unless an online confirmation
		// follows.
		for (PendingIntent sent : shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents()) {
			sent.send(activity, Activity.RESULT_OK, null);
		}
	}

	@Test
	@Config(shadows = SmsHost.class)
	public void smsOnlineConfirmationChecksTheCrcAndOffersARetry() throws Exception {
		// A one-element array so the server function reads the value the test changes later.
		final String[] crc = { "777" };
		AtomicInteger hits = new AtomicInteger();
		String url = serve(new Function<String, String>() {
			public String apply(String query) {
				return crc[0];
			}
		}, hits);
		String block = SMS_BLOCK + "\nsms-confirm-online-id=9\nsms-confirm-online-crc=777\nsms-confirm-online-url=" + url + "confirm"
				+ "\nsms-confirm-online-conn-fail-text=No network.\nsms-confirm-online-fail-text=Not confirmed."
				+ "\nsms-confirm-online-try-again-text=Try again?";
		SmsPurchaseManager sms = new SmsPurchaseManager();
		sms.start(events, null, null);

		sendBySms(sms, block);
		assertEquals("1 " + block + " x1 state 1", events.next());
		// The server's answer matched sms-confirm-online-crc, so one request confirmed the
		// purchase.
		assertEquals(1, hits.get());

		crc[0] = "12";
		sendBySms(sms, block);
		AlertDialog retry = dialogSaying("Not confirmed. Try again?");
		// With a wrong answer the counter reaches 4 by the time the dialog shows: the one earlier
		// request plus three for this purchase; the dialog joins the fail text and the try-again
		// text.
		assertEquals(4, hits.get());
		crc[0] = "777";
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Retrying once the server answers 777 confirms the purchase.
		assertEquals("1 " + block + " x1 state 1", events.next());
	}

	static String md5(String s) throws Exception {
		// BigInteger(1, ...) reads the digest as positive, and %032x keeps leading zeros, giving
		// 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/** A store's verification server: it signs "true" for a rightly signed store_verify request while accept[0]. */
	static Function<String, String> verifier(final boolean[] accept) {
		return new Function<String, String>() {
			public String apply(String query) {
				try {
					Map<String, String> p = new HashMap<String, String>();
					for (String pair : query.split("&")) {
						// Splits at the first '=', decoding values but not keys.
						p.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
					}
					String tail = p.get("time") + p.get("game_id") + p.get("store_id");
					// The request must carry sign = md5(md5(data) + time + game_id + store_id) and
					// action store_verify.
					boolean signed = p.get("sign").equals(md5(md5(p.get("data")) + tail)) && "store_verify".equals(p.get("action"));
					return signed && accept[0] ? md5(p.get("data") + tail + "true") : "false";
				} catch (Exception e) {
					// An exception, such as one from a missing parameter, comes back as the body
					// instead of failing the request.
					return e.toString();
				}
			}
		};
	}

	/** Starts Amazon with its verification server. */
	private void startAmazon(final boolean[] accept) throws Exception {
		PurchasingService.testProducts.put("gold", new Product("$0.99", "Gold", "A bag of gold"));
		PurchasingService.testProducts.put("shield", new Product("$2.99", "Shield", "Forever"));
		String url = serve(verifier(accept), new AtomicInteger());
		// The parameter string holds the game id 77, the verification URL with its own query, and
		// the products as a comma-separated list.
		assertTrue(amazon.start(events, null, "GID--BEGIN77GID--ENDVRFYURL--BEGIN" + url + "verify?x=1VRFYURL--ENDPRDCTS--BEGINgold,shieldPRDCTS--END"));
		assertTrue(amazon.isStarted());
		// Each catalogue record holds id, price, title, description and an empty field.
		assertEquals("3 gold__FDLM2014__$0.99__FDLM2014__Gold__FDLM2014__A bag of gold__FDLM2014____RECDLM2014__"
				+ "shield__FDLM2014__$2.99__FDLM2014__Shield__FDLM2014__Forever__FDLM2014____RECDLM2014__", events.next());
	}

	@Test
	public void amazonStartsWithItsCatalogueAndRefusesWhatItCannotSell() throws Exception {
		// Products without the game id and verification URL blocks are not enough to start.
		assertFalse(amazon.start(events, null, "PRDCTS--BEGINgoldPRDCTS--END"));
		startAmazon(new boolean[] { true });

		assertTrue(amazon.addPurchase("silver", 1, null));
		// While silver is still pending, a second purchase is refused.
		assertFalse(amazon.addPurchase("gold", 1, null));
		// silver is not in the catalogue and fails with state 2.
		assertEquals("3 silver x1 state 2", events.next());
		assertTrue(amazon.addPurchase("gold", 1, null));
		// With no receipt from the store, gold fails too.
		assertEquals("3 gold x1 state 2", events.next());

		amazon.stop();
		assertFalse(amazon.isStarted());
		assertFalse(amazon.addPurchase("gold", 1, null));
		startAmazon(new boolean[] { true });
	}

	@Test
	public void amazonGrantsAVerifiedReceiptOnceAndRestoresOnResume() throws Exception {
		startAmazon(new boolean[] { true });
		PurchasingService.testReceipts.add(new Receipt("r1", "gold", ProductType.CONSUMABLE, new Date(), null));
		assertTrue(amazon.addPurchase("gold", 1, null));
		// The receipt passed verification, so gold is granted and r1 fulfilled.
		assertEquals("3 gold x1 state 1", events.next());
		assertTrue(PurchasingService.fulfilled.contains("r1"));

		// pause and resume reach AmazonIAP: the store hands back r1 again, and an entitlement bought elsewhere
		PurchasingService.testReceipts.add(new Receipt("e1", "shield", ProductType.ENTITLED, new Date(), null));
		controller.pause().resume();
		// The next event after resuming is the shield; r1's gold is not among the events read
		// after it.
		assertEquals("3 shield x1 state 1", events.next());

		// the shield is owned now: buying it again is answered ALREADY_PURCHASED, which restores it as bought
		assertTrue(amazon.addPurchase("shield", 1, null));
		assertEquals("3 shield x1 state 1", events.next());
		// the purchase updates that ALREADY_PURCHASED asks for verify the receipts again: wait for them, so that no
		// verification is still running when the server stops after the test
		assertEquals("3 shield x1 state 1", events.next());
	}

	@Test
	public void amazonReportsFailedVerificationAndCancelledReceipts() throws Exception {
		startAmazon(new boolean[] { false });
		PurchasingService.testReceipts.add(new Receipt("r2", "gold", ProductType.CONSUMABLE, new Date(), null));
		assertTrue(amazon.addPurchase("gold", 1, null));
		// A refused verification reports state 5, and the receipt is not fulfilled.
		assertEquals("3 gold x1 state 5", events.next());
		assertFalse(PurchasingService.fulfilled.contains("r2"));

		PurchasingService.testReceipts.add(new Receipt("e2", "shield", ProductType.ENTITLED, new Date(0), new Date()));
		assertTrue(amazon.addPurchase("shield", 1, null));
		// e2 carries a cancel date, so the shield reports state 4.
		assertEquals("3 shield x1 state 4", events.next());
	}

	@Test
	public void samsungPaysOnlyWhatTheStoreAnswersPaid() throws Exception {
		SamsungPurchaseManager samsung = new SamsungPurchaseManager();
		// An empty key is refused at start.
		assertFalse(samsung.start(events, "", null));
		assertTrue(samsung.start(events, "100000012345", null));
		assertTrue(samsung.addPurchase("gem", 1, null));
		// A second purchase while the first is pending is refused.
		assertFalse(samsung.addPurchase("gem", 1, null));
		// An item the store does not answer as paid reports state 2.
		assertEquals("2 gem x1 state 2", events.next());

		SamsungIapHelper.testPaidItems.add("gem");
		assertTrue(samsung.addPurchase("gem", 1, null));
		assertEquals("2 gem x1 state 1", events.next());

		samsung.stop();
		assertFalse(samsung.isStarted());
		assertFalse(samsung.addPurchase("gem", 1, null));
		// A stopped manager starts again with the same key; it is stopped here because stopAll
		// stops only Amazon.
		assertTrue(samsung.start(events, "100000012345", null));
		samsung.stop();
	}
}
