/*
 * Robolectric tests that drive AdsUnity against a local HTTP server. The server records each API
 * request (endpoint, body, content headers) and answers with the JSON that a test put in answers,
 * or with the VIDEO bytes for /media/ paths. Each test sets listener Runnables that append event
 * names to events, calls AdsUnity, and then uses await to run the main looper until the events or
 * the recorded requests match. Static test fields of the ad network classes (testAnswer, testFill,
 * testEnd, testClick, testSkip) choose what each network answers, and tearDown resets them.
 */
package com.evvavo.sdk.android.unity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.appscotch.AppScotch;
import com.evvavo.sdk.android.Ads;
import com.evvavo.sdk.android.device.DeviceInfoBuilder;
import com.evvavo.sdk.android.view.BannerView;
import com.evvavo.sdk.android.view.FullscreenBannerActivity;
import com.evvavo.sdk.android.view.VideoBannerActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The Config applies ShadowLoadingWebView in every test, so banner pages count as loaded as soon
 * as they are given HTML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsUnityTest.ShadowLoadingWebView.class)
public class AdsUnityTest {

	/** The device's web engine: each page that is loaded finishes loading at once. */
	@Implements(WebView.class)
	public static class ShadowLoadingWebView extends ShadowWebView {
		/**
		 * The successful load callbacks reach the WebViewClient before the data is stored. The
		 * load still completes, so getLastLoadData returns the HTML afterwards.
		 */
		@Implementation
		protected void loadData(String data, String mimeType, String encoding) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadData(data, mimeType, encoding);
		}

		@Implementation
		protected void loadUrl(String url) {
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url);
		}
	}

	/**
	 * Bytes served for every /media/ path; the direct video test checks that the downloaded file
	 * holds exactly these.
	 */
	private static final byte[] VIDEO = "frames of a video".getBytes(UTF_8);
	/** The video networks: { network, its settings, the video events of an ad watched to its end }. */
	private static final String[][] VIDEO_NETWORKS = {
			{ "adcolony", "{\"appid\":\"app\",\"zoneid\":\"zone\"}", "loaded open started completed close" },
			{ "vungle", "{\"app_id\":\"app\"}", "loaded open started completed close" },
			{ "applifier", "{\"gameid\":\"game\",\"zoneid\":\"zone\"}", "loaded open started completed close" },
			{ "appscotch", "{\"app_id\":\"app\"}", "loaded started open completed close" } };

	/** What the ad server got: { endpoint, body, content type and encoding }. */
	private final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
	/** What the ad server answers, by endpoint; else OK. */
	private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
	/**
	 * Names appended by the Runnables made by on(), in call order. Tests compare whole lists, so
	 * the order and any duplicates matter.
	 */
	private final List<String> events = new ArrayList<String>();
	private HttpServer server;
	/**
	 * Base address of the test server, with no trailing slash; init and video URLs are built from
	 * it.
	 */
	private String url;
	private Activity activity;
	private AdsUnity ads;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system choose a free port, and url reads the chosen one back from
		// getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The endpoint is the last path segment: for the path "/ads/get" it is "get". Counts
			// and bodies are keyed by this segment.
			String endpoint = path.substring(path.lastIndexOf('/') + 1);
			byte[] answer = VIDEO;
			// Video downloads are not recorded, so count() and body() only ever see API calls.
			if (!path.startsWith("/media/")) {
				// The two headers are joined with a space, and a missing header shows as "null": a
				// JSON request without compression is recorded as "application/json null".
				requests.add(new String[] { endpoint, new String(exchange.getRequestBody().readAllBytes(), UTF_8),
						exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("Content-Encoding") });
				// An endpoint with no entry in answers gets a plain OK status.
				answer = answers.getOrDefault(endpoint, "{\"responseStatus\":\"OK\"}").getBytes(UTF_8);
			}
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every test starts from an AdsUnity that points at the test server and has debug mode on.
		ads = new AdsUnity(activity);
		ads.init(url, true);
	}

	@After
	public void tearDown() {
		server.stop(0);
		// These fields are static and outlive the test instance, so every test begins with no fill
		// from admob and from all four video networks.
		AdRequest.testAnswer = AdRequest.ERROR_CODE_NO_FILL;
		fill("none");
		// a test that stops before its ad is played leaves no viewer's action to the next test's ad
		AdColony.testEnd = null;
		VunglePub.testClick = false;
		UnityAds.testSkip = false;
	}

	@Test
	public void initSetsTheServerAndAddsTopAndBottomHolders() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// AdsUnity appends its host layout as the last child of the content view, so the last
		// child is the one to inspect.
		RelativeLayout host = (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
		assertEquals(2, host.getChildCount());
		assertEquals(RelativeLayout.TRUE, rules(host.getChildAt(0))[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(RelativeLayout.TRUE, rules(host.getChildAt(1))[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(url, Ads.getServer());
		assertTrue(Ads.isDebugMode());

		// An empty server falls back to the SDK's default address, and the false flag turns debug
		// mode off.
		ads.init("", false);
		assertEquals("https://ads.sdk-host.example", Ads.getServer());
		assertFalse(Ads.isDebugMode());
		// A trailing slash is stripped: url + "/" is stored as url.
		ads.init(url + "/", true);
		assertEquals(url, Ads.getServer());
	}

	@Test
	public void topBannerShowsTheAdPostsItsImpressionAndOneClick() throws Exception {
		String html = "<a href='http://ad.example/go'>Go</a>";
		answers.put("get", "{\"responseStatus\":\"OK\",\"token\":\"t1\",\"ad\":{\"adType\":\"STANDARD\",\"html\":\"" + html + "\"}}");
		ads.setTopBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setTopBannerViewListener_onBannerClick(on("click"));
		ads.showTopBannerWithSize("top", "480", "left", false);
		// The second call for the same place does not make a second banner: when "loaded" arrives,
		// the holder has one child and the server has had one get.
		ads.showTopBannerWithSize("top", "320", "left", false);
		awaitEvent("loaded");
		assertEquals(1, holder(0).getChildCount());
		BannerView banner = (BannerView) holder(0).getChildAt(0);
		assertEquals(Gravity.TOP | Gravity.LEFT, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		// The banner holds its page in one of its first two children, and the visible one is the
		// page being shown.
		WebView page = (WebView) banner.getChildAt(banner.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
		assertEquals(html, shadowOf(page).getLastLoadData().data);
		assertEquals(1, count("get"));
		// No impression is sent at load time. Advancing the main looper clock by one second lets
		// the shown banner report it.
		assertEquals(0, count("impression"));
		ShadowLooper.idleMainLooper(1, SECONDS);
		await(() -> count("impression") == 1);
		assertTrue(body("impression").contains("\"token\":\"t1\""));

		WebViewClient client = shadowOf(page).getWebViewClient();
		// Two taps on the link: the listener fires twice, but the server gets only one click
		// report. This is checked after hiding and settling.
		client.shouldOverrideUrlLoading(page, "http://ad.example/go");
		client.shouldOverrideUrlLoading(page, "http://ad.example/go");
		assertEquals(Arrays.asList("loaded", "click", "click"), events);
		// The link opens as an ACTION_VIEW activity only once the main looper has run the posted
		// work.
		ShadowLooper.idleMainLooper();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://ad.example/go", link.getDataString());
		await(() -> count("click") == 1);

		ads.hideTopBanner();
		assertEquals(0, holder(0).getChildCount());
		settle();
		assertEquals(1, count("click"));
	}

	@Test
	public void bannerWhoseTextSaysVideoIsShown() throws Exception {
		// The word VIDEO in a standard banner's HTML must not turn it into an error: "loaded" is
		// the only event.
		answers.put("get", "{\"responseStatus\":\"OK\",\"ad\":{\"adType\":\"STANDARD\",\"html\":\"<p>Watch the VIDEO</p>\"}}");
		ads.setTopBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setTopBannerViewListener_onBannerLoadError(on("error"));
		ads.showTopBannerWithSize("top", "320", "left", false);
		await(() -> !events.isEmpty());
		assertEquals(Arrays.asList("loaded"), events);
	}

	@Test
	public void bottomBannerTellsNoAdAndErrorsAndAsksAgainLater() throws Exception {
		answers.put("get", "{\"responseStatus\":\"OK_EMPTY\"}");
		ads.setBottomBannerViewListener_onBannerNoAd(on("no ad"));
		ads.setBottomBannerViewListener_onBannerLoadError(on("error"));
		// The "middle" alignment becomes CENTER_HORIZONTAL, and a width of 728 is sent with a
		// height of 90.
		ads.showBottomBannerWithSize("bottom", "728", "middle", true);
		awaitEvent("no ad");
		View banner = holder(1).getChildAt(0);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
		assertTrue(body("get").contains("\"width\":728,\"height\":90"));

		answers.put("get", "{\"responseStatus\":\"ERROR\",\"message\":\"unknown place\",\"errorCode\":4}");
		// With refresh on, advancing the clock by DEFAULT_REFRESH seconds makes the banner ask
		// again; this time the answer is an ERROR status.
		ShadowLooper.idleMainLooper(Ads.DEFAULT_REFRESH, SECONDS);
		await(() -> events.size() == 2);
		// Once the server is stopped, the next refresh cannot connect. That failure also gives
		// "error", but the server records no third get.
		server.stop(0);
		ShadowLooper.idleMainLooper(Ads.DEFAULT_REFRESH, SECONDS);
		await(() -> events.size() == 3);
		assertEquals(Arrays.asList("no ad", "error", "error"), events);
		assertEquals(2, count("get"));
	}

	@Test
	public void admobBannerAnswersAnExternalRequest() throws Exception {
		// With the Play services package installed, the get request names admob as the only
		// supported external adapter.
		installPlayServices();
		AdRequest.testAnswer = AdRequest.TEST_FILL;
		answers.put("get", external(request("STANDARD", "admob", "{\"adunitid\":\"unit-7\"}", 0)));
		ads.setTopBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setTopBannerViewListener_onBannerLoadError(on("error"));
		ads.showTopBannerWithSize("top", "320", "center", false);
		awaitEvent("loaded");
		assertTrue(body("get").contains("\"supportedExternalAdapters\":[\"admob\"]"));
		// The admob view is the banner's third child.
		AdView adView = (AdView) ((ViewGroup) holder(0).getChildAt(0)).getChildAt(2);
		assertEquals("unit-7", adView.adUnitId);
		await(() -> count("reportExternalGet") == 1 && count("impression") == 1);
		assertTrue(body("reportExternalGet").contains("\"adNetworkId\":\"admob\",\"status\":\"OK\""));
		adView.adListener.onAdOpened();
		await(() -> count("click") == 1);
		// A new show for the same place replaces the AdView with the new unit and destroys the
		// former one.
		answers.put("get", external(request("STANDARD", "admob", "{\"adunitid\":\"unit-8\"}", 0)));
		ads.showTopBannerWithSize("top", "320", "center", false);
		await(() -> events.size() == 2);
		assertEquals("unit-8", ((AdView) ((ViewGroup) holder(0).getChildAt(0)).getChildAt(2)).adUnitId);
		assertTrue(adView.destroyed);

		AdRequest.testAnswer = AdRequest.ERROR_CODE_NO_FILL;
		ads.showTopBannerWithSize("top", "320", "center", false);
		awaitEvent("error");
		// Three reports: OK for unit-7, OK for unit-8, and ERROR for the load that got no fill.
		await(() -> count("reportExternalGet") == 3);
		assertTrue(body("reportExternalGet").contains("\"status\":\"ERROR\""));
		assertEquals(Arrays.asList("loaded", "loaded", "error"), events);
	}

	@Test
	public void fullscreenBannerShowsInItsActivityAndTellsClickAndClose() throws Exception {
		String html = "<a href='http://ad.example/full'>Full</a>";
		answers.put("get", "{\"responseStatus\":\"OK_EMPTY\"}");
		ads.setFullscreenBannerViewListener_onBannerNoAd(on("no ad"));
		ads.setFullscreenBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setFullscreenBannerViewListener_onBannerClick(on("click"));
		ads.setFullscreenBannerViewListener_onBannerClose(on("close"));
		ads.loadFullscreenBanner("full");
		awaitEvent("no ad");
		// An empty answer leaves nothing ready to show.
		assertFalse(ads.fullscreenIsReady());
		answers.put("get", "{\"responseStatus\":\"OK\",\"token\":\"f1\",\"ad\":{\"adType\":\"FULLSCREEN\",\"html\":\"" + html + "\"}}");
		ads.loadFullscreenBanner("full");
		awaitEvent("loaded");
		assertTrue(ads.fullscreenIsReady());
		assertTrue(body("get").contains("\"adType\":\"FULLSCREEN\""));

		ads.showFullscreenBanner();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenBannerActivity.class.getName(), shown.getComponent().getClassName());
		await(() -> count("impression") == 1);
		FullscreenBannerActivity screen = Robolectric.buildActivity(FullscreenBannerActivity.class, shown).setup().get();
		// The popup holds a container with the page at index 0 and the close button at index 1.
		ViewGroup popup = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) ((ViewGroup) popup.getChildAt(0)).getChildAt(0);
		assertEquals(html, shadowOf(page).getLastLoadData().data);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.example/full");
		await(() -> count("click") == 1);
		// The link opens from the fullscreen activity itself, not from the host activity.
		assertEquals("http://ad.example/full", shadowOf(screen).getNextStartedActivity().getDataString());
		popup.getChildAt(1).performClick();
		awaitEvent("close");
		assertTrue(screen.isFinishing());
		assertEquals(Arrays.asList("no ad", "loaded", "click", "close"), events);
	}

	@Test
	public void fullscreenBannerTellsCloseWhenTheUserComesBackFromItsLink() throws Exception {
		answers.put("get", "{\"responseStatus\":\"OK\",\"ad\":{\"adType\":\"FULLSCREEN\",\"html\":\"<a href='http://ad.example/full'>Full</a>\"}}");
		ads.setFullscreenBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setFullscreenBannerViewListener_onBannerClose(on("close"));
		ads.loadFullscreenBanner("full");
		awaitEvent("loaded");
		ads.showFullscreenBanner();
		ActivityController<FullscreenBannerActivity> screen = Robolectric.buildActivity(FullscreenBannerActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		ViewGroup popup = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
		WebView page = (WebView) ((ViewGroup) popup.getChildAt(0)).getChildAt(0);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ad.example/full");
		// Leaving through the link and coming back runs pause through resume, and that return ends
		// the banner with "close".
		screen.pause().stop().restart().start().resume();
		awaitEvent("close");
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void admobFullscreenAnswersAnExternalRequest() throws Exception {
		AdRequest.testAnswer = AdRequest.TEST_FILL;
		answers.put("get", external(request("FULLSCREEN", "admob", "{\"adunitid\":\"unit-9\"}", 0)));
		ads.setFullscreenBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setFullscreenBannerViewListener_onBannerLoadError(on("error"));
		ads.setFullscreenBannerViewListener_onBannerClick(on("click"));
		ads.setFullscreenBannerViewListener_onBannerClose(on("close"));
		ads.loadFullscreenBanner("full");
		awaitEvent("loaded");
		assertEquals("unit-9", InterstitialAd.last.adUnitId);
		await(() -> count("reportExternalGet") == 1);
		assertTrue(body("reportExternalGet").contains("\"adNetworkId\":\"admob\",\"status\":\"OK\""));
		ads.showFullscreenBanner();
		await(() -> count("impression") == 1);
		// Leaving the application counts as a click, and closing the interstitial gives "close".
		InterstitialAd.last.adListener.onAdLeftApplication();
		InterstitialAd.last.adListener.onAdClosed();
		await(() -> count("click") == 1);

		AdRequest.testAnswer = AdRequest.ERROR_CODE_NETWORK_ERROR;
		ads.loadFullscreenBanner("full");
		awaitEvent("error");
		// The network error adds a second external report, with ERROR status.
		await(() -> count("reportExternalGet") == 2);
		assertTrue(body("reportExternalGet").contains("\"status\":\"ERROR\""));
		assertEquals(Arrays.asList("loaded", "click", "close", "error"), events);
	}

	@Test
	public void directDealsVideoIsDownloadedPlayedAndReported() throws Exception {
		// The video URL points to the /media/ context, so the SDK downloads the VIDEO bytes from
		// the test server.
		answers.put("get", "{\"responseStatus\":\"OK\",\"token\":\"v1\",\"ad\":{\"adType\":\"VIDEO\",\"videoUrl\":\"" + url
				+ "/media/clip.mp4\",\"html\":\"<p>The end</p>\"}}");
		listenToVideo();
		ads.loadVideoBanner("video");
		awaitEvent("loaded");
		assertTrue(ads.videoIsReady());
		assertTrue(body("get").contains("\"adType\":\"VIDEO\""));

		ads.showVideoBanner();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals("<p>The end</p>", shown.getStringExtra("HTML_BODY"));
		VideoBannerActivity screen = Robolectric.buildActivity(VideoBannerActivity.class, shown).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView player = shadowOf((VideoView) ((ViewGroup) root.getChildAt(1)).getChildAt(0));
		// The player plays a local file whose name equals the VIDEO_URL extra and ends with the
		// remote file's name.
		File video = new File(player.getVideoURIString());
		assertEquals(shown.getStringExtra("VIDEO_URL"), video.getName());
		assertTrue(video.getName().endsWith("clip.mp4"));
		assertArrayEquals(VIDEO, Files.readAllBytes(video.toPath()));
		// Expected order after these calls: "started" before "open", then "completed", then
		// "close" from the button below.
		player.getOnPreparedListener().onPrepared(null);
		player.getOnCompletionListener().onCompletion(null);
		((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
		awaitEvent("close");
		assertEquals(Arrays.asList("loaded", "started", "open", "completed", "close"), events);
		// Closing the player deletes the downloaded file.
		assertFalse(video.exists());
		await(() -> count("impression") == 1 && count("reportVideoCompleted") == 1);
	}

	@Test
	public void externalVideoNetworksPlayThroughTheirSdksAndErrWhenNoneHasAnAd() throws Exception {
		listenToVideo();
		List<String> all = new ArrayList<String>();
		for (String[] network : VIDEO_NETWORKS) {
			// The count before playing, captured for the lambda, so each network must add exactly
			// one completion report.
			int played = count("reportVideoCompleted");
			playVideo(network, network[2]);
			await(() -> count("reportVideoCompleted") == played + 1);
			assertTrue(body("reportVideoCompleted").contains("\"adNetworkId\":\"" + network[0] + "\""));
			// The same network entries are collected to build one answer that offers all four at
			// once.
			all.add(request("VIDEO", network[0], network[1], 0));
		}

		// With no network filled, the load of the four-network answer must fail as a whole.
		fill("none");
		events.clear();
		int reports = count("reportExternalGet");
		answers.put("get", external(all.toArray(new String[0])));
		ads.loadVideoBanner("video");
		awaitEvent("error");
		// One ERROR report for each of the four networks. The order is not checked, only that
		// every network appears.
		await(() -> count("reportExternalGet") == reports + 4);
		List<String> errors = bodies("reportExternalGet").subList(reports, reports + 4);
		for (String[] network : VIDEO_NETWORKS) {
			assertTrue(errors.stream().anyMatch(body -> body.contains("\"adNetworkId\":\"" + network[0] + "\",\"status\":\"ERROR\"")));
		}
		assertFalse(ads.videoIsReady());
	}

	@Test
	public void externalVideoNetworksTellWhatTheViewerDid() throws Exception {
		listenToVideo();
		// A skipped AdColony ad ends without "completed" and sends no completion report.
		AdColony.testEnd = "skipped";
		playVideo(VIDEO_NETWORKS[0], "loaded open started close");
		// A Vungle click is reported with the network's id, and the video still counts as
		// completed.
		VunglePub.testClick = true;
		playVideo(VIDEO_NETWORKS[1], "loaded open started completed close");
		await(() -> count("click") == 1);
		assertTrue(body("click").contains("\"adNetworkId\":\"vungle\""));
		UnityAds.testSkip = true;
		playVideo(VIDEO_NETWORKS[2], "loaded open started close");
		settle();
		// Of the three plays only Vungle's completed, so there is one completion report.
		assertEquals(1, count("reportVideoCompleted"));
		assertEquals(1, count("click"));
	}

	@Test
	public void videoLoadErrsWhenNoNetworkOrFileCanServeItAndLoadsAgain() throws Exception {
		listenToVideo();
		// A network name that the SDK does not support cannot serve the ad, so the load errs.
		answers.put("get", external(request("VIDEO", "other", "{}", 0)));
		ads.loadVideoBanner("video");
		awaitEvent("error");
		answers.put("get", external(request("VIDEO", "vungle", VIDEO_NETWORKS[1][1], 0), request("VIDEO", "other", "{}", 0)));
		ads.loadVideoBanner("video");
		await(() -> events.size() == 2);
		// HttpServer routes "/gone/" paths to this more specific context, which answers 404 with
		// no body. A direct video whose file cannot be downloaded also gives "error".
		server.createContext("/gone/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		answers.put("get", "{\"responseStatus\":\"OK\",\"ad\":{\"adType\":\"VIDEO\",\"videoUrl\":\"" + url + "/gone/clip.mp4\",\"html\":\"<p>The end</p>\"}}");
		ads.loadVideoBanner("video");
		await(() -> events.size() == 3);
		assertEquals(Arrays.asList("error", "error", "error"), events);
	}

	@Test
	public void pauseStopsTheRefreshResumeReloadsAndQuitDestroys() throws Exception {
		installPlayServices();
		AdRequest.testAnswer = AdRequest.TEST_FILL;
		// A refresh interval of 5 in the external request sets the banner's refresh period.
		answers.put("get", external(request("STANDARD", "admob", "{\"adunitid\":\"unit-7\"}", 5)));
		ads.setTopBannerViewListener_onBannerLoaded(on("loaded"));
		ads.showTopBannerWithSize("top", "320", "center", true);
		ads.loadFullscreenBanner("full");
		// Two gets: one for the top banner and one for the fullscreen load. Only the banner has a
		// listener, so there is one event.
		await(() -> count("get") == 2 && events.size() == 1);
		BannerView banner = (BannerView) holder(0).getChildAt(0);
		AdView adView = (AdView) banner.getChildAt(2);
		ShadowLooper.idleMainLooper(5, SECONDS);
		await(() -> count("get") == 3 && events.size() == 2);

		ads.onUnityApplicationPause(true);
		// While paused, a whole minute of looper time brings no new request.
		ShadowLooper.idleMainLooper(60, SECONDS);
		settle();
		assertEquals(3, count("get"));
		// Resuming loads the banner again at once: the fourth get.
		ads.onUnityApplicationPause(false);
		await(() -> count("get") == 4 && events.size() == 3);

		// Out of sight, the resumed banner waits to be shown again, without spinning on the main thread.
		banner.setVisibility(View.INVISIBLE);
		ads.onUnityApplicationPause(true);
		ads.onUnityApplicationPause(false);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		boolean idle = false;
		// Runs at most 100 tasks one by one. If the looper becomes idle, no task keeps re-posting
		// itself while the banner is invisible.
		for (int i = 0; i < 100 && !(idle = looper.isIdle()); i++) {
			looper.runOneTask();
		}
		assertTrue(idle);
		banner.setVisibility(View.VISIBLE);
		// Made visible again, the banner asks for an ad within one second of looper time.
		ShadowLooper.idleMainLooper(1, SECONDS);
		await(() -> count("get") == 5);

		Intent click = new Intent(FullscreenBannerActivity.ON_CLICK_BROADCAST);
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(click));
		// Quitting destroys the AdView and unregisters the fullscreen click receiver.
		ads.onUnityApplicationQuit();
		assertTrue(adView.destroyed);
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(click));
	}

	@Test
	public void requestCarriesDeviceAndDynamicInfoAsUtf8() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.75);
		here.setLongitude(37.62);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Cyrillic letters and an emoji check that the place id reaches the server intact in
		// UTF-8.
		String place = "Зомби-дерби 🚗";
		answers.put("get", "{\"responseStatus\":\"OK_EMPTY\"}");
		ads.setBottomBannerViewListener_onBannerNoAd(on("no ad"));
		ads.showBottomBannerWithSize(place, "320", "right", false);
		awaitEvent("no ad");

		// The get is sent as JSON with no Content-Encoding header.
		assertEquals("application/json null", requests.get(0)[2]);
		JSONObject request = new JSONObject(body("get"));
		assertEquals(place, request.getString("adPlaceId"));
		assertEquals("STANDARD", request.getString("adType"));
		assertFalse(request.getString("visitorId").isEmpty());
		assertEquals("1.7.8", request.getJSONObject("visitorInfo").getString("sdkVersion"));
		JSONObject device = request.getJSONObject("visitorInfo").getJSONObject("device");
		assertEquals("Android", device.getString("platform"));
		assertEquals(Build.MODEL, device.getString("model"));
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, device.getInt("width"));
		assertFalse(device.getString("userAgent").isEmpty());
		JSONObject dynamic = request.getJSONObject("visitorDynamicInfo");
		assertEquals("WIFI", dynamic.getString("internetAccessType"));
		assertEquals("PORTRAIT", dynamic.getString("screenOrientation"));
		assertEquals(55.75, dynamic.getJSONObject("visitorDetectedLocation").getDouble("lat"), 0);
	}

	@Test
	public void deviceInfoSerializes() throws IOException {
		// writeObject throws NotSerializableException if any object in the built device info is
		// not Serializable, which fails the test.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(DeviceInfoBuilder.build(activity));
	}

	/**
	 * Builds a get answer that offers external networks. For example, external(request("VIDEO",
	 * "vungle", "{}", 0)) gives
	 * {"responseStatus":"OK","token":"x1","externalAdRequests":[{"adType":"VIDEO","adNetworkId":"vungle","refreshInterval":0,"adNetworkSettings":{}}]}.
	 */
	private static String external(String... requests) {
		return "{\"responseStatus\":\"OK\",\"token\":\"x1\",\"externalAdRequests\":[" + String.join(",", requests) + "]}";
	}

	private static String request(String adType, String network, String settings, int refreshInterval) {
		// settings is inserted as raw JSON, so it must already be a valid object.
		return "{\"adType\":\"" + adType + "\",\"adNetworkId\":\"" + network + "\",\"refreshInterval\":" + refreshInterval
				+ ",\"adNetworkSettings\":" + settings + "}";
	}

	/**
	 * Only the named network gets fill. A name that matches none of the four, such as "none",
	 * leaves all four without fill.
	 */
	private static void fill(String network) {
		AdColony.testFill = network.equals("adcolony");
		VunglePub.testFill = network.equals("vungle");
		UnityAds.testFill = network.equals("applifier");
		AppScotch.testFill = network.equals("appscotch");
	}

	/** Loads the network's video ad through AdsUnity and shows it until the video events are the expected ones. */
	private void playVideo(String[] network, String expected) throws InterruptedException {
		fill(network[0]);
		events.clear();
		// The external report count before loading, so the new report can be checked on its own.
		int reports = count("reportExternalGet");
		answers.put("get", external(request("VIDEO", network[0], network[1], 0)));
		ads.loadVideoBanner("video");
		awaitEvent("loaded");
		await(() -> count("reportExternalGet") == reports + 1);
		assertTrue(body("reportExternalGet").contains("\"adNetworkId\":\"" + network[0] + "\",\"status\":\"OK\""));
		ads.showVideoBanner();
		// The joined events must equal expected exactly, so a missing, extra or reordered event
		// makes await time out.
		await(() -> String.join(" ", events).equals(expected));
	}

	private void installPlayServices() {
		PackageInfo playServices = new PackageInfo();
		// A package with the Play services name is enough for the SDK to offer admob, as the get
		// body shows.
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
	}

	private void listenToVideo() {
		ads.setVideoBannerViewListener_onBannerLoaded(on("loaded"));
		ads.setVideoBannerViewListener_onBannerLoadError(on("error"));
		ads.setVideoBannerViewListener_onBannerOpen(on("open"));
		ads.setVideoBannerViewListener_onVideoStarted(on("started"));
		ads.setVideoBannerViewListener_onVideoCompleted(on("completed"));
		ads.setVideoBannerViewListener_onBannerClose(on("close"));
	}

	private Runnable on(String event) {
		return () -> events.add(event);
	}

	private FrameLayout holder(int index) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Index 0 is the top holder and index 1 the bottom one.
		return (FrameLayout) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(index);
	}

	private static int[] rules(View view) {
		return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
	}

	private List<String> bodies(String endpoint) {
		// The server thread adds to requests while this streams over it, so iteration needs the
		// list's own lock.
		synchronized (requests) {
			return requests.stream().filter(request -> request[0].equals(endpoint)).map(request -> request[1]).collect(Collectors.toList());
		}
	}

	private int count(String endpoint) {
		return bodies(endpoint).size();
	}

	/** The body of the last request to the endpoint. */
	private String body(String endpoint) {
		// Throws IndexOutOfBoundsException if the endpoint was never called, so tests use it only
		// after a count or await has shown a request.
		List<String> bodies = bodies(endpoint);
		return bodies.get(bodies.size() - 1);
	}

	/** Runs the main looper until done, while the SDK's calls reach the test's server. */
	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 10 seconds of wall time. Each round idles the main looper so
		// posted callbacks run while the server thread answers, and a timeout fails with the
		// events and the request count.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out; events " + events + ", requests " + requests.size(), System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	private void awaitEvent(String event) throws InterruptedException {
		await(() -> events.contains(event));
	}

	/** Lets calls that should not happen have their time. */
	private void settle() throws InterruptedException {
		// Waits 300 ms, then runs the main looper, so a request or event that should not happen
		// has time to show up before the counts are checked.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}
}
