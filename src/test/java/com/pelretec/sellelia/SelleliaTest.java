/*
 * Runs the billing library against an in-process HttpServer on a free loopback port. The handler
 * logs each request as "METHOD path?query" and answers with the XML stored under the query's
 * method value, so a test changes a reply by replacing its entry in answers. Setup fills the
 * replies for start-up, price list, customer lookup and purchase. It then starts MainActivity,
 * calls iab.Init and waits for the price list. Tests click dialogs found by title and read
 * purchase results from UnityPlayer.messages. Teardown stops the server and clears the static flag
 * and messages.
 */
package com.pelretec.sellelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrorel.game.MainActivity;
import com.sellelia.iab.lib.user.User;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelleliaTest {
	/**
	 * Template for every form reply. %1$s becomes the form name, which is also the dialog title
	 * the tests wait for. Each %%%% becomes %%, so the description reads "%%product%% for
	 * %%price%%".
	 */
	private static final String FORM = "<title>%1$s</title><description>%%%%product%%%% for %%%%price%%%%</description>"
			+ "<buttons><ok>OK</ok><cancel>Cancel</cancel></buttons><inputs><codes>\n  <code>30</code>\n  <code>22</code>\n</codes>"
			+ "<placeholder>phone</placeholder><hint>needed</hint></inputs><endDescription>terms</endDescription>";

	private HttpServer server;
	/**
	 * Written by the server thread and read by the tests, hence the concurrent map and the
	 * synchronized list.
	 */
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;

	@Before
	public void startServerAndGame() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + query);
			// Keeps only the method value when the query begins with it:
			// "method=purchase&customerid=42" gives "purchase".
			byte[] body = answers.get(query.replaceAll("method=(\\w+).*", "$1")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		StringBuilder forms = new StringBuilder();
		// Each form name wraps its own filled template, e.g. a promptMSISDN element whose title is
		// promptMSISDN.
		for (String form : new String[] { "promptMSISDN", "confirmMSISDN", "confirmPurchase", "confirmSuccess", "errorNomoney" }) {
			forms.append("\n    <" + form + ">" + String.format(FORM, form) + "</" + form + ">");
		}
		answers.put("initialise", ok("\n  <authCarrierUrl>" + url + "/carrier</authCarrierUrl>\n  <authUrl>" + url
				+ "/auth</authUrl>\n  <paymentUrl>" + url + "/pay</paymentUrl>\n  <smsnumber>1234</smsnumber>\n  <messages>"
				+ "\n    <authWaiting>Authorizing</authWaiting>\n    <paymentWaiting>Paying</paymentWaiting>\n  </messages>"
				+ "\n  <forms>" + forms + "\n  </forms>\n"));
		answers.put("priceList", ok("\n  <expired>3600</expired>\n  <items>\n    <item>\n      <productId>gold</productId>"
				+ "\n      <price>1.99</price>\n      <title>Gold</title>\n      <currency>EUR</currency>\n    </item>\n  </items>\n"));
		answers.put("getCustomerByApn", ok("<customerid>42</customerid>"));
		answers.put("confirmCustomer", ok(""));
		answers.put("purchase", ok(""));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		iab.Init(url + "/init", "Shop", "OnPurchase");
		// Init talks to the server on another thread, so the looper is pumped until the price list
		// is ready.
		until(() -> iab.manager.isPriceListReady());
	}

	@After
	public void stopServer() {
		server.stop(0);
		iab.inited = false;
		UnityPlayer.messages.clear();
	}

	@Test
	public void listedProductIsBoughtAfterConfirmation() throws Exception {
		// The first request must be the start-up POST carrying the plmn digits and version 1.31.
		assertTrue(requests.get(0).matches("POST /init\\?method=initialise&plmn=\\d*&ver=1\\.31"));
		assertEquals(1, iab.manager.getProducts().size());
		assertEquals("1.99", iab.manager.getProductById("gold").get("price"));

		iab.Purchase("gold");
		click(dialog("confirmPurchase"));
		click(dialog("confirmSuccess"));
		// The result arrives only after the success dialog is confirmed; "gold:0" marks the good
		// case.
		until(() -> !UnityPlayer.messages.isEmpty());
		assertEquals("Shop/OnPurchase/gold:0", String.join("/", UnityPlayer.messages.get(0)));
		assertTrue(requests.get(requests.size() - 1).matches(
				"POST /pay\\?method=purchase&customerid=42&androidid=.*&productid=gold&price=1.99"));
	}

	@Test
	public void serverErrorsAndUnknownProductsFailThePurchase() throws Exception {
		// Built by hand rather than with ok(), so the reply carries its own code 400.
		answers.put("purchase", "<response><code>400</code><description>refused</description></response>");
		iab.Purchase("gold");
		click(dialog("confirmPurchase"));
		assertEquals("gold:5", nextResult());

		// A product missing from the price list fails at once, without a dialog, and leaves error
		// code "510".
		iab.Purchase("silver");
		assertEquals("silver:5", nextResult());
		assertEquals("510", iab.manager.getErrorCode());

		answers.put("purchase", "<response><code>300</code><description>no money</description></response>");
		iab.Purchase("gold");
		click(dialog("confirmPurchase"));
		// Code 300 shows another dialog instead of sending a result, so the message list stays
		// empty.
		until(() -> "300".equals(iab.manager.getErrorCode()));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(Collections.emptyList(), UnityPlayer.messages);

		// With the server stopped, the purchase must still finish, as a failure.
		server.stop(0);
		iab.Purchase("gold");
		assertEquals("gold:5", nextResult());
	}

	@Test
	public void unknownCustomerConfirmsByTheSmsCode() throws Exception {
		// Customer id 0 makes the purchase ask for a phone number first.
		answers.put("getCustomerByApn", ok("<customerid>0</customerid>"));
		answers.put("sendAuthKeyBySms", "<response><code>410</code><description>bad number</description></response>");
		iab.Purchase("gold");
		AlertDialog prompt = dialog("promptMSISDN");
		find(prompt.getWindow().getDecorView(), EditText.class).setText("555");
		click(prompt);
		// The 410 reply to the send step ends the purchase, and no confirmMSISDN dialog follows.
		assertEquals("gold:5", nextResult());
		assertNotEquals("confirmMSISDN", title(ShadowAlertDialog.getLatestAlertDialog()));

		answers.put("sendAuthKeyBySms", ok(""));
		answers.put("confirmAuthKeyBySms", ok("<customerid>42</customerid>"));
		iab.Purchase("gold");
		click(dialog("promptMSISDN"));
		AlertDialog waiting = dialog("confirmMSISDN");
		// The send request carries the number behind the first code from the form, 30, while the
		// confirm request below uses the bare 555.
		assertTrue(requests.contains("POST /auth?method=sendAuthKeyBySms&msisdn=30555"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS); // the system sends it
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("1234", "7788") }).putExtra("format", "3gpp"));
		// The SMS text 7788 is expected to reach the confirm request as its key.
		click(dialog("confirmPurchase"));
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The progress dialog is the one shown right after the waiting dialog. The child beside
		// its bar holds the authWaiting text from the start-up reply.
		Dialog progress = shown.get(shown.indexOf(waiting) + 1);
		ViewGroup progressView = (ViewGroup) find(progress.getWindow().getDecorView(), ProgressBar.class).getParent();
		assertEquals("Authorizing", ((TextView) progressView.getChildAt(1)).getText().toString());
		click(dialog("confirmSuccess"));
		assertEquals("gold:0", nextResult());
		assertTrue(requests.contains("POST /auth?method=confirmAuthKeyBySms&msisdn=555&key=7788"));
	}

	@Test
	public void simChangeIsSeenByTheSerialNumber() {
		User user = new User(activity);
		user.setSimNumber("8930");
		assertTrue(user.isSimHasChanged("8931"));
		// A new String instance makes the check compare contents rather than references.
		assertFalse(user.isSimHasChanged(new String("8930")));
	}

	private static String ok(String content) {
		// Every reply built here reports code 100 with description OK.
		return "<?xml version=\"1.0\"?>\n<response>\n  <code>100</code>\n  <description>OK</description>" + content + "</response>";
	}

	/** A GSM SMS-DELIVER from a national number, the text in UCS-2. */
	private static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// An odd-length number gets an F so the digits come in pairs.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		// The length byte counts digits, not bytes: 4 for "1234".
		pdu.writeBytes(new byte[] { 0, 4, (byte) from.length(), (byte) 0x81 });
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its digits swapped: "1234" gives 0x21 then 0x43.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// The last header byte is the body length in bytes: 8 for "7788" in UTF-16BE.
		pdu.writeBytes(new byte[] { 0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length });
		pdu.writeBytes(body);
		return pdu.toByteArray();
	}

	private static String nextResult() throws InterruptedException {
		until(() -> !UnityPlayer.messages.isEmpty());
		// Removing the message lets the next call see the next result.
		String[] message = UnityPlayer.messages.remove(0);
		assertEquals("Shop/OnPurchase", message[0] + "/" + message[1]);
		return message[2];
	}

	private static AlertDialog dialog(String form) throws InterruptedException {
		// Waits for a showing dialog with that title; the second read then returns that dialog.
		until(() -> form.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		// Null when there is no dialog or it has closed, so a dismissed dialog never matches.
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	private static void click(AlertDialog dialog) {
		// After the click the looper runs, so click handlers and any follow-up dialog take effect.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search that returns the first view of the type, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition skips the loop for leaf views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, while the library's session thread talks to the server. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds with 10 ms sleeps, about ten seconds, before failing.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				// One more idle, so main-thread work posted as the condition became true also
				// runs.
				ShadowLooper.idleMainLooper();
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
