package com.zaltator;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Zaltator backend for a test (a JUnit rule): a server on this machine that keeps each call and answers from
 * what the test set for its path (404 otherwise). Starting it gives the SDK fresh singletons, marks the app
 * debuggable as a debug build is, and points its host setting here; it stops after the test.
 */
public class LocalBackend extends ExternalResource {

	/**
	 * One request as the server received it.
	 */
	public static class Call {
		public String method, path, body;
		public Headers headers;
	}

	/**
	 * Server threads add calls while the test thread reads them.
	 */
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	/**
	 * Guarded by this; the server threads and the test both use it.
	 */
	private final Map<String, LinkedList<Object[]>> answers = new HashMap<String, LinkedList<Object[]>>();
	private HttpServer server;

	@Override
	protected void before() throws Exception {
		reset();
		// Port 0 takes any free port, so url() must read the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// The SDK reads its host prefix from this file in the external files dir, one line per
		// prefix.
		try (FileWriter w = new FileWriter(new File(ctx.getExternalFilesDir(null), "zaltator-debug-url-prefix.config"))) {
			w.write(url("") + "\n");
		}
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers for a path, in turn; the last one repeats. */
	public synchronized void answer(String path, int status, byte[] body) {
		// With answers A, B and C set for a path, the calls get A, B, C, C, C and so on.
		answers.computeIfAbsent(path, p -> new LinkedList<Object[]>()).add(new Object[] { status, body });
	}

	public void answer(String path, int status, String body) {
		answer(path, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Call call = new Call();
		call.method = exchange.getRequestMethod();
		call.path = exchange.getRequestURI().getPath();
		call.headers = exchange.getRequestHeaders();
		call.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object[] answer;
		synchronized (this) {
			LinkedList<Object[]> list = answers.get(call.path);
			// A path with no answers gets 404 with an empty body.
			answer = list == null ? new Object[] { 404, new byte[0] } : list.size() > 1 ? list.removeFirst() : list.getFirst();
		}
		// The call is recorded before the response goes out.
		calls.add(call);
		byte[] body = (byte[]) answer[1];
		// For HttpExchange, -1 means no body, while 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the main looper (where Volley and the SDK deliver) until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// The wait gives up after 10 seconds by failing the test.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			// The sleep gives the network threads time to answer between looper runs.
			Thread.sleep(10);
		}
	}

	/**
	 * A zip with one entry, such as a downloaded package.
	 */
	public static byte[] zip(String name, String content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The SDK keeps its state in singletons, which outlive a Robolectric test: each test starts them anew. */
	public static void reset() throws Exception {
		clear(com.zaltator.managers.ZaltatorManager.class, "sInstance");
		clear(com.zaltator.managers.ZaltatorNotificationsManager.class, "sInstance");
		clear(com.zaltator.managers.ZaltatorPackageManager.class, "sInstance");
		clear(com.zaltator.managers.ZaltatorEventManager.class, "sInstance");
		clear(com.zaltator.managers.Scheduler.class, "sInstance");
		clear(com.zaltator.unity.adapter.UnityZaltatorListener.class, "sInstance");
		// Cleared so the host is read again from the debug file for this test's port.
		clear(com.zaltator.messages.ZaltatorApiRequest.class, "URL_HOST");
		clear(com.zaltator.entities.Metadata.class, "sCachedMetadata");
		// Receivers registered by earlier tests would otherwise still get broadcasts.
		clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
		UnityPlayer.messages.clear();
	}

	/**
	 * Only works for static fields, since the value is set with a null receiver.
	 */
	private static void clear(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
