/*
 * Robolectric tests of the SDK's backend layer against the LocalBackend rule. The rule serves
 * answers registered per path and records each call's method, headers and body. The tests cover
 * the notification sync, the camera check in Metadata, and the retry policy taken from stored
 * configuration. They also cover the release configuration URL, downloading and unpacking the web
 * package, zip entries that point outside it, and generic requests with JSON or multipart bodies.
 * Most go through singletons that read the configuration stored with
 * ConfigurationManager.setConfig, so a test stores its configuration before calling them.
 */
package com.zaltator;

import static com.zaltator.LocalBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.entities.Id;
import com.zaltator.entities.Metadata;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.ZaltatorNotificationsManager;
import com.zaltator.managers.ZaltatorPackageManager;
import com.zaltator.messages.GenericVolleyRequest;
import com.zaltator.messages.GenericZaltatorApiRequest;
import com.zaltator.messages.GenericZaltatorApiResponse;
import com.zaltator.messages.GetConfigRequest;
import com.zaltator.messages.GetConfigResponse;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.unity.adapter.Adapter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	/**
	 * Application context passed to every singleton and request in this class.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	@Rule
	public final LocalBackend backend = new LocalBackend();

	@Test
	public void notificationSyncPostsTheUserAndHandsOnThePendingPage() throws Exception {
		final List<Bundle> incoming = new ArrayList<Bundle>();
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ZaltatorSDK.onCreate(host, new ZaltatorListener() {
			@Override public void onIncomingNotification(Bundle bundle) { incoming.add(bundle); }
			@Override public void grantCredits(String callbackId, String type, String count) { }
			@Override public void grantSku(String callbackId, String sku, String count) { }
		});
		ZaltatorSDK.onResume(host);
		// This id is expected both as the app-user-id header and as app_user_id in the body.
		Adapter.instance().setAppUserId("player7");
		ConfigurationManager.getInstance().setConfig(ctx, "{\"relative_path_notifications\":\"notifications.html\"}");
		// Two answers for the same path are used in order: the first sync sees no pending
		// notifications, the second sees two.
		backend.answer("/api/2/users", 200, "{\"user\":{\"pending_notifications\":0}}");
		backend.answer("/api/2/users", 200, "{\"user\":{\"pending_notifications\":2}}");
		ZaltatorNotificationsManager manager = ZaltatorNotificationsManager.getInstance(ctx);
		// Without the package_downloaded flag, the sync makes no call.
		manager.sync();
		assertTrue(backend.calls.isEmpty());

		Utils.getZaltatorPreferences(ctx).edit().putBoolean("package_downloaded", true).commit();
		manager.sync();
		// The first sync only records success; nothing is handed on for 0 pending.
		await(() -> ZaltatorNotificationsManager.getIfSyncedSuccessfullySinceInstalled(ctx));
		assertTrue(incoming.isEmpty());
		manager.sync();
		await(() -> !incoming.isEmpty());

		// The bundle becomes a VIEW intent for ZaltatorActivity. Its data is the relative path
		// from the stored configuration, and notification triggers are blocked on that page.
		Intent page = ZaltatorNotificationsManager.extractIntentFromShowNotificationExtras(incoming.get(0));
		assertEquals(ZaltatorActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("notifications.html", page.getDataString());
		assertTrue(page.getBooleanExtra("com.zaltator.intent.EXTRAS.BLOCK_TRIGGER_NOTIFICATIONS", false));

		// The first call is the sync that returned 0; its headers and JSON body identify the
		// install and the app user.
		LocalBackend.Call call = backend.calls.get(0);
		assertEquals("POST", call.method);
		assertEquals(Id.installationId(ctx), call.headers.getFirst("unique-user-id"));
		assertEquals("install_id", call.headers.getFirst("unique-user-id-type"));
		assertEquals("zombiederby", call.headers.getFirst("app-id"));
		assertEquals("android", call.headers.getFirst("platform"));
		assertEquals("player7", call.headers.getFirst("app-user-id"));
		assertEquals("application/json", call.headers.getFirst("Content-Type"));
		JSONObject body = new JSONObject(call.body);
		assertEquals(Id.installationId(ctx), body.getString("unique_user_id"));
		assertEquals("install_id", body.getString("unique_user_id_type"));
		assertEquals("player7", body.getString("app_user_id"));
		assertEquals(1, body.getInt("source_id"));
		assertFalse(body.has("push_notification_id"));
		assertTrue(body.getJSONObject("metadata").has("telephony"));
		assertEquals("zombiederby", body.getJSONObject("metadata").getJSONObject("app_info").getString("app_id"));
	}

	@Test
	@Config(shadows = HeldCamera.class)
	public void metadataReleasesACameraWithoutAPictureSize() {
		// Registering camera 0 lets Camera.open(0) work under Robolectric.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		try {
			Camera camera = Camera.open(0);
			camera.getParameters().remove("picture-size");
			camera.release();
			Metadata.getMetadata(ctx, false);
			// The camera Metadata opened, captured by the shadow, must have been released.
			assertTrue(shadowOf(HeldCamera.last).isReleased());
		} finally {
			// Camera info is static, so it is cleared even when an assertion fails.
			ShadowCamera.clearCameraInfo();
		}
	}

	/** Keeps the camera opened last. */
	@Implements(Camera.class)
	public static class HeldCamera extends ShadowCamera {
		/**
		 * Set by every open call, so after Metadata runs it holds the camera Metadata opened.
		 */
		static Camera last;
		@Implementation protected static Camera open(int id) { return last = ShadowCamera.open(id); }
	}

	@Test
	public void configurationIsMissingUntilStoredAndThenSetsTheRetryPolicy() throws Exception {
		try {
			// Reading before any setConfig throws ConfigNotFoundException.
			ConfigurationManager.getInstance().getConfig(ctx);
			fail();
		} catch (ConfigurationManager.ConfigNotFoundException expected) {
		}
		// With no configuration, the request keeps a 5000 ms timeout.
		assertEquals(5000, configRequest().getRetryPolicy().getCurrentTimeout());

		// socket_timeout_ms, socket_max_retries and socket_backoff_mult become the timeout, retry
		// count and backoff multiplier of the request's DefaultRetryPolicy.
		ConfigurationManager.getInstance().setConfig(ctx, "{\"socket_timeout_ms\":700,\"socket_max_retries\":0,\"socket_backoff_mult\":2.5}");
		DefaultRetryPolicy policy = (DefaultRetryPolicy) configRequest().getRetryPolicy();
		assertEquals(700, policy.getCurrentTimeout());
		assertEquals(0, policy.getCurrentRetryCount());
		assertEquals(2.5f, policy.getBackoffMultiplier(), 0);
	}

	@Test
	public void releaseBuildIgnoresTheDebugHostFile() {
		// With FLAG_DEBUGGABLE cleared, the request must use its fixed https host, ending in the
		// app's configuration path.
		ctx.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertEquals("https://android.sdk-host.example/api/2/apps/zombiederby/android/configuration",
				new GetConfigRequest(ctx).getParameterizedUrl().toString());
	}

	/**
	 * The listeners stay null because the request is built only to read its retry policy.
	 */
	private GsonVolleyRequest<GetConfigRequest, GetConfigResponse> configRequest() {
		return new GsonVolleyRequest<GetConfigRequest, GetConfigResponse>(ctx, new GetConfigRequest(ctx),
				GetConfigRequest.class, GetConfigResponse.class, null, null);
	}

	@Test
	public void webPackageIsUnpackedDownloadedAndConfigured() throws Exception {
		backend.answer("/main.zip", 200, LocalBackend.zip("shop/menu.html", "<p>menu</p>"));
		String config = "{\"package_url\":\"" + backend.url("/main.zip") + "\"}";
		ConfigurationManager.getInstance().setConfig(ctx, config);
		ZaltatorPackageManager packages = ZaltatorPackageManager.getInstance(ctx);
		// Before preparation, no page in the package resolves.
		assertNull(packages.getZaltatorAbsoluteUri(Uri.parse("shop/menu.html")));

		assertTrue(packages.prepareAll());

		// After prepareAll, the relative page resolves to a file URI inside the unpacked package.
		Uri page = packages.getZaltatorAbsoluteUri(Uri.parse("shop/menu.html"));
		assertEquals("file", page.getScheme());
		assertEquals("<p>menu</p>", LocalBackend.read(new File(page.getPath())));
		// The page sits two levels below the package root, which also holds index.html and
		// configurations/configuration.json.
		File www = new File(page.getPath()).getParentFile().getParentFile();
		assertTrue(LocalBackend.read(new File(www, "index.html")).contains("Zaltator"));
		// The stored file matches the configuration after JSONObject reformats it.
		assertEquals(new JSONObject(config).toString(), LocalBackend.read(new File(www, "configurations/configuration.json")));
		assertTrue(ZaltatorPackageManager.isPackageDownloaded(ctx));
	}

	@Test
	public void webPackageIsMissingWithoutConfigurationDownloadOrZip() throws Exception {
		ZaltatorPackageManager packages = ZaltatorPackageManager.getInstance(ctx);
		// Without configuration there is nothing to download, and no call is made.
		assertFalse(packages.prepareAll());
		ConfigurationManager.getInstance().setConfig(ctx, "{\"package_url\":\"" + backend.url("/gone.zip") + "\"}");
		// /gone.zip has no answer, so preparation fails after exactly one call.
		assertFalse(packages.prepareAll());
		assertEquals(1, backend.calls.size());
		assertFalse(ZaltatorPackageManager.isPackageDownloaded(ctx));

		// The first reply is HTML rather than a zip, so that attempt fails and nothing is marked
		// downloaded. The next prepareAll gets the real zip, giving three calls in all.
		backend.answer("/error.zip", 200, "<html>Server error</html>");
		backend.answer("/error.zip", 200, LocalBackend.zip("menu.html", "<p>menu</p>"));
		ConfigurationManager.getInstance().setConfig(ctx, "{\"package_url\":\"" + backend.url("/error.zip") + "\"}");
		assertFalse(packages.prepareAll());
		assertFalse(ZaltatorPackageManager.isPackageDownloaded(ctx));
		assertTrue(packages.prepareAll());
		assertEquals(3, backend.calls.size());
	}

	@Test
	public void webPackageEntriesStayInsideThePackagesFolder() throws Exception {
		// An entry named "../menu.html" would land beside the packages folder, so prepareAll must
		// reject the zip and write nothing there.
		backend.answer("/main.zip", 200, LocalBackend.zip("../menu.html", "<p>menu</p>"));
		ConfigurationManager.getInstance().setConfig(ctx, "{\"package_url\":\"" + backend.url("/main.zip") + "\"}");
		assertFalse(ZaltatorPackageManager.getInstance(ctx).prepareAll());
		assertFalse(new File(Utils.getZaltatorDir(ctx), "menu.html").exists());
	}

	@Test
	public void genericRequestsSendTheirBodyAndReturnStatusAndText() throws Exception {
		// A 201 status shows the response keeps the real status code, not just success.
		backend.answer("/echo", 201, "created");
		// Responses arrive on another thread, hence the synchronized list and the await.
		final List<GenericZaltatorApiResponse> responses = Collections.synchronizedList(new ArrayList<GenericZaltatorApiResponse>());
		GenericZaltatorApiRequest json = new GenericZaltatorApiRequest(ctx, GenericZaltatorApiRequest.HttpMethod.POST, "echo");
		json.setTextualBody(new JSONObject("{\"score\":12}"), "application/json");
		Communicator.getInstance(ctx).sendRequestToBackend(new GenericVolleyRequest(ctx, json, responses::add, null));
		await(() -> responses.size() == 1);
		assertEquals(201, responses.get(0).getStatusCode());
		assertEquals("created", responses.get(0).getResult());
		assertEquals("{\"score\":12}", backend.calls.get(0).body);
		assertEquals("application/json", backend.calls.get(0).headers.getFirst("Content-Type"));

		File note = new File(ctx.getCacheDir(), "note.txt");
		try (FileWriter w = new FileWriter(note)) {
			w.write("hello");
		}
		GenericZaltatorApiRequest.FilePart part = new GenericZaltatorApiRequest.FilePart();
		part.uri = Uri.fromFile(note);
		part.mimeType = "text/plain";
		part.fileName = "note.txt";
		// With an attachment, the same request becomes multipart/form-data with the fixed boundary
		// *T7891S*. The JSON goes in a part named body, the file part follows, and the closing
		// boundary ends the body.
		json.setAttachments(Collections.singletonList(part));
		Communicator.getInstance(ctx).sendRequestToBackend(new GenericVolleyRequest(ctx, json, responses::add, null));
		await(() -> responses.size() == 2);
		LocalBackend.Call multipart = backend.calls.get(1);
		assertEquals("multipart/form-data; boundary=*T7891S*", multipart.headers.getFirst("Content-Type"));
		assertTrue(multipart.body.contains("name=\"body\"; filename=\"body\"\r\nContent-Type: application/json; charset=utf-8\r\n\r\n{\"score\":12}\r\n"));
		assertTrue(multipart.body.contains("filename=\"note.txt\"\r\nContent-Type: text/plain\r\n\r\nhello\r\n--*T7891S*--\r\n"));
	}
}
