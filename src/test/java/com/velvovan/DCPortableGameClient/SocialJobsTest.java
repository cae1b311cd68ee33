package com.velvovan.DCPortableGameClient;

import static com.velvovan.DCPortableGameClient.GameRule.awaitNative;
import static com.velvovan.DCPortableGameClient.GameRule.idle;
import static com.velvovan.DCPortableGameClient.GameRule.nativeLines;
import static com.velvovan.DCPortableGameClient.GameRule.nativeMark;
import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sina.weibo.sdk.WeiboStandIn;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sun.net.httpserver.HttpServer;
import com.velvovan.NativeAds.FacebookNativeAdsWrapper;
import com.velvovan.NativeAds.InMobiNativeAdsWrapper;

import galnofen.android.cppwrapper.GalnofenCallbacks;
import galnofen.server.SinaWeiboMethods;
import galnofen.server.SinaWeiboService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The jobs the sharing, sign-in and native-ad classes offer the engine, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	final GameRule game = new GameRule();
	/** GoogleServicesWrapper and SinaWeiboWrapper's share API keep their first activity: drop them so the started game makes its own. */
	@Rule
	public final RuleChain rules = RuleChain.outerRule(new ExternalResource() {
		@Override
		protected void before() throws Exception {
			// The two static fields are written by reflection with a null receiver. around(game)
			// orders this reset before the game rule's own setup.
			Field instance = GoogleServicesWrapper.class.getDeclaredField("s_instance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field shareApi = SinaWeiboWrapper.class.getDeclaredField("mWeiboShareAPI");
			shareApi.setAccessible(true);
			shareApi.set(null, null);
		}
	}).around(game);

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * pkg builds the expected content-provider authorities and the lower-cased oauth callback
	 * scheme checked below.
	 */
	final String pkg = app.getPackageName();
	/** What reached the loopback server: method and URI, Authorization, Content-Type, body, one per line. */
	final List<String> seen = new CopyOnWriteArrayList<>();
	HttpServer http;
	/**
	 * Tests reassign png, in one case to text bytes. The server handler reads the field at request
	 * time, so a later assignment changes what *.png requests receive.
	 */
	byte[] png;

	/** Starts the loopback server: PNG bytes for *.png, "reply <path>" for anything else; returns its base URL. */
	String serve() throws Exception {
		png = png();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// The body is decoded as ISO-8859-1 so each byte becomes one char, which lets
			// multipart bodies with raw PNG bytes be compared with new String(png, "ISO-8859-1").
			// A missing header is recorded as the text null.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + ex.getRequestHeaders().getFirst("Authorization") + "\n"
					+ ex.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1"));
			// getPath drops the query: a request for /get.json?q=roses is answered with the body
			// "reply /get.json".
			byte[] reply = ex.getRequestURI().getPath().endsWith(".png") ? png : ("reply " + ex.getRequestURI().getPath()).getBytes();
			// The exact reply length is passed, so the response goes out with a fixed length
			// rather than chunked.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		// The port is read back after start because the system chose it.
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stop() {
		// http stays null in tests that never call serve().
		if (http != null) {
			http.stop(0);
		}
		// Clearing these properties keeps the proxy and image base URL set by one test from
		// redirecting traffic in later tests.
		System.clearProperty("nativeads.imageBaseUrl");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// The WeiboStandIn statics go back to 0 and empty, so the app level, error code and
		// recorded requests of one test do not carry over.
		WeiboStandIn.appApiLevel = 0;
		WeiboStandIn.appErrCode = 0;
		WeiboStandIn.appRequests.clear();
	}

	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 ARGB bitmap compressed at quality 100 gives a small PNG. Its bytes are later
		// compared with what providers and the server received.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Another app in the host with an activity taking filter. */
	void hostActivity(String otherPkg, IntentFilter filter) {
		// Registering the component and its filter with Robolectric's package manager lets intent
		// resolution in the app find it. addActivityIfNotPresent avoids adding the same component
		// twice.
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName c = new ComponentName(otherPkg, otherPkg + ".Main");
		pm.addActivityIfNotPresent(c);
		pm.addIntentFilterForActivity(c, filter);
	}

	/** A share app taking ACTION_SEND of any type. */
	void hostShareApp() throws Exception {
		// CATEGORY_DEFAULT is added because implicit activity intents resolve only against filters
		// that carry it.
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "*/*");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		hostActivity("com.example.share", send);
	}

	byte[] read(Uri uri) throws Exception {
		// try-with-resources closes the provider's stream after it has been read in full.
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	static List<String> linesOf(long mark, String prefix) {
		// Keeps only the native lines after the mark that start with prefix, so a test can count
		// callbacks, such as exactly one failure for request 4.
		return nativeLines(mark).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	public void oauthSignedRequestsReachTheEndpointAndRepliesReachNative() throws Exception {
		OAuthConnector twitter = OAuthConnector.getService("twitter");
		twitter.setOAuthToken("tok", "sec");
		assertEquals("tok", twitter.getOAuthAccessToken());
		// setEndpoint points the connector at the loopback server, and the paths below resolve
		// against it.
		twitter.setEndpoint(serve());
		long m = nativeMark();
		// The JSON parameters become the query string: {"q":"roses"} arrives as GET
		// /get.json?q=roses.
		twitter.get(1, "/get.json", "{\"q\":\"roses\"}");
		assertEquals("native OAuthConnector.nativeOnRequestComplete(1, twitter, 200, reply /get.json)",
				awaitNative(m, "native OAuthConnector.nativeOnRequestComplete(1,"));
		twitter.post(2, "/post.json", "{\"status\":\"hello\"}");
		awaitNative(m, "native OAuthConnector.nativeOnRequestComplete(2, twitter, 200, reply /post.json)");
		// The @1{media} key arrives as a file part named media, with filename shot.png and content
		// type image/png, carrying the PNG bytes. status stays a plain form field.
		twitter.postMultipart(3, "/media.json", "{\"status\":\"pic\",\"@1{media}\":\"shot.png\"}", png, false);
		awaitNative(m, "native OAuthConnector.nativeOnRequestComplete(3, twitter, 200, reply /media.json)");
		// Each record is split into at most four parts, so a body containing newlines stays whole
		// in the last part. The parts are the request line, Authorization, Content-Type and body.
		// Indexes 0 to 2 follow the order of the three successful calls.
		String[] get = seen.get(0).split("\n", 4), post = seen.get(1).split("\n", 4), multi = seen.get(2).split("\n", 4);
		assertEquals("GET /get.json?q=roses", get[0]);
		assertEquals("status=hello", post[3]);
		for (String[] request : new String[][] { get, post, multi }) {
			// Every signed request must carry the token set above, the consumer key
			// local-twitter-key and a signature.
			assertTrue(request[1], request[1].startsWith("OAuth ") && request[1].contains("oauth_token=\"tok\"")
					&& request[1].contains("oauth_consumer_key=\"local-twitter-key\"") && request[1].contains("oauth_signature="));
		}
		assertTrue(multi[2], multi[2].startsWith("multipart/form-data; boundary="));
		// The boundary is read from the header so the parts, and the closing --boundary-- line,
		// are checked against the exact delimiter.
		String boundary = multi[2].substring("multipart/form-data; boundary=".length());
		assertTrue(multi[3].contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"status\"\r\n\r\npic\r\n"));
		assertTrue(multi[3].contains("name=\"media\"; filename=\"shot.png\"\r\nContent-Type: image/png\r\n\r\n" + new String(png, "ISO-8859-1")));
		assertTrue(multi[3].endsWith("\r\n--" + boundary + "--\r\n"));
		twitter.postMultipart(4, "/media.json", "{status", png, false); // not JSON: failed, nothing sent
		twitter.clearOAuthToken();
		assertEquals("", twitter.getOAuthAccessToken());
		twitter.postMultipart(5, "/media.json", "{\"status\":\"pic\"}", png, true); // no token to sign with: failed
		awaitNative(m, "native OAuthConnector.nativeOnRequestFailed(5, twitter, ");
		// Request 4's failure is counted only after request 5's failure has been awaited, and
		// exactly one such line must exist.
		assertEquals(1, linesOf(m, "native OAuthConnector.nativeOnRequestFailed(4, twitter, ").size());
		// Three records mean neither failed request reached the server.
		assertEquals(3, seen.size());
	}

	/**
	 * Tumblr's plain-http sign-in addresses reach the sign-in service's stand-in through Java's
	 * proxy setting, Twitter's https ones through the https stand-in.
	 */
	@Test
	public void tumblrAndTwitterLoginsRunThroughTheBrowserToAStoredTokenThatSignsRequests() throws Exception {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is taken from the port of the game server's endpoint URI.
		System.setProperty("http.proxyPort", String.valueOf(URI.create(game.server.getEndpoint()).getPort()));
		game.reachHttpsStandIn();
		String endpoint = serve();
		String[][] services = { { "tumblr", "https://www.tumblr.com/oauth/authorize?oauth_token=" },
				{ "twitter", "https://api.twitter.com/oauth/authorize?oauth_token=" } };
		for (String[] service : services) {
			OAuthConnector connector = OAuthConnector.getService(service[0]);
			connector.authenticate();
			// The test waits until a started activity is queued before taking it, rather than
			// reading it at once.
			await(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent browser = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertTrue(browser.getDataString(), browser.getDataString().startsWith(service[1]));
			// The server's oauth object authorizes the request token taken from the browser URL
			// and returns a callback URL. That URL must use the scheme oauth- plus the lower-cased
			// package, with the service name as host.
			String back = game.server.oauth.authorize(browser.getData().getQueryParameter("oauth_token"));
			assertTrue(back, back.startsWith("oauth-" + pkg.toLowerCase() + "://" + service[0] + "?oauth_token="));
			long m = nativeMark();
			// The callback is delivered as a new intent between pause and resume. The success line
			// must then carry the token and secret the connector reports.
			game.controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back))).resume();
			String success = awaitNative(m, "native OAuthConnector.nativeOnAuthenticationSuccess(" + service[0] + ", ");
			String token = connector.getOAuthAccessToken();
			assertEquals("native OAuthConnector.nativeOnAuthenticationSuccess(" + service[0] + ", " + token + ", " + connector.getOAuthSecret() + ")", success);
			// The token is also stored in the preferences named <service>_oauth under the key
			// token.
			assertEquals(token, app.getSharedPreferences(service[0] + "_oauth", 0).getString("token", null));
			connector.setEndpoint(endpoint);
			connector.get(1, "/user/info", "");
			awaitNative(m, "native OAuthConnector.nativeOnRequestComplete(1, " + service[0] + ", 200, reply /user/info)");
			// The Authorization line of the last recorded request must carry the stored token, so
			// the login's token signs later requests.
			assertTrue(seen.get(seen.size() - 1), seen.get(seen.size() - 1).split("\n")[1].contains("oauth_token=\"" + token + "\""));
		}
	}

	@Test
	public void instagramSharesThroughTheShareProviderOrOpensTheStorePage() throws Exception {
		IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
		browser.addCategory(Intent.CATEGORY_DEFAULT);
		browser.addDataScheme("https");
		// A browser taking https VIEW intents lets the store-page intent resolve while the package
		// is absent.
		hostActivity("com.example.browser", browser);
		png = png();
		InstagramService.postPhoto(png);
		// With the package not installed, postPhoto opens the store details page instead of
		// sharing.
		assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android", shadowOf(app).getNextStartedActivity().getDataString());

		PackageInfo instagram = new PackageInfo();
		instagram.packageName = "com.instagram.android";
		instagram.applicationInfo = new ApplicationInfo();
		instagram.applicationInfo.packageName = instagram.packageName;
		// The package is installed and given a launcher activity before the second postPhoto call.
		shadowOf(app.getPackageManager()).installPackage(instagram);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		hostActivity("com.instagram.android", launcher);
		InstagramService.postPhoto(png);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.instagram.android", share.getPackage());
		Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The photo is served by the app's own .share provider under photo/instagramphoto, and it
		// reads back as the exact PNG bytes.
		assertTrue(photo.toString(), photo.toString().startsWith("content://" + pkg + ".share/photo/instagramphoto"));
		assertArrayEquals(png, read(photo));
	}

	@Test
	public void shareMenuReportsTheChosenIndexOrCancel() {
		long m = nativeMark();
		SocialShareConnector.showMenu(new String[] { "Twitter", "Tumblr", "Weibo" });
		idle();
		assertArrayEquals(new String[] { "Twitter", "Tumblr", "Weibo" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		SocialShareConnector.showMenu(new String[] { "Twitter" });
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Choosing item 2 reports 2, and the negative button reports -2, the value of
		// DialogInterface.BUTTON_NEGATIVE. The engine therefore gets both a chosen index and a
		// cancel through the same callback.
		assertEquals(List.of("native SocialShareConnector.nativeOnKeyPress(2)", "native SocialShareConnector.nativeOnKeyPress(-2)"),
				linesOf(m, "native SocialShareConnector."));
	}

	@Test
	public void shareVideoOpensAChooserForTheCopiedVideoAndReportsTheResult() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File video = new File(app.getFilesDir(), "clip.mp4");
		// A few bytes are enough, since the test only checks that the shared copy matches the
		// source byte for byte.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		long none = nativeMark();
		SocialShareNativeController.shareVideo(video.getPath()); // no app to share with
		// With no app taking ACTION_SEND, the failure is already recorded when shareVideo returns,
		// with the reason No Sharing App.
		assertEquals(List.of("native SocialShareNativeController.nativeOnShareFailed(No Sharing App)"), linesOf(none, "native SocialShareNativeController."));
		hostShareApp();
		SocialShareNativeController.shareVideo(video.getPath());
		IntentForResult chooser = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser wraps the ACTION_SEND intent in EXTRA_INTENT. That intent's stream extra is
		// the copy, whose path ends in /temp/share.mp4.
		Uri copy = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(copy.getPath(), copy.getPath().endsWith("/temp/share.mp4"));
		assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(copy.getPath()).toPath()));
		long m = nativeMark();
		// Returning RESULT_OK for the chooser is reported to native code as share completed.
		shadowOf(game.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		awaitNative(m, "native SocialShareNativeController.nativeOnShareCompleted()");
	}

	@Test
	public void googleServicesConnectKeepAchievementsAndScoresShowTheirScreensAndShare() throws Exception {
		hostShareApp();
		long m = nativeMark();
		GoogleServicesWrapper.connect();
		awaitNative(m, "native GoogleServicesWrapper.nativeOnGMSConnected()");
		GoogleServicesWrapper.unlockAchievement("ach_first_date");
		GoogleServicesWrapper.incrementAchievement("ach_roses", 3);
		GoogleServicesWrapper.submitScore("lb_hearts", 1200);
		GoogleServicesWrapper.showAchievements();
		IntentForResult screen = shadowOf(game.activity).getNextStartedActivityForResult();
		// The screens are started for result with 0x9001 for achievements, 0x9002 for the
		// leaderboard and 0x9003 for sharing. Each carries the kept values in a bundle named
		// values.
		assertEquals(0x9001, screen.requestCode);
		Bundle kept = screen.intent.getBundleExtra("values");
		// The unlocked achievement reads 1, and the achievement incremented once by 3 reads 3.
		assertEquals(1, kept.getLong("ach_first_date"));
		assertEquals(3, kept.getLong("ach_roses"));
		GoogleServicesWrapper.showLeaderboard("lb_hearts");
		screen = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(0x9002, screen.requestCode);
		assertEquals(1200, screen.intent.getBundleExtra("values").getLong("lb_hearts"));
		png = png();
		GoogleServicesWrapper.share("image/png", "Be mine", "https://example.com/valentine", png);
		screen = shadowOf(game.activity).getNextStartedActivityForResult();
		assertEquals(0x9003, screen.requestCode);
		assertEquals(Intent.ACTION_SEND, screen.intent.getAction());
		assertEquals("Be mine", screen.intent.getStringExtra(Intent.EXTRA_TEXT));
		Uri photo = screen.intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared image goes through the .share provider under photo/plusphoto and reads back
		// unchanged.
		assertTrue(photo.toString(), photo.toString().startsWith("content://" + pkg + ".share/photo/plusphoto"));
		assertArrayEquals(png, read(photo));
	}

	/** No profile id while signed out; a failed connection lets the next one start; a cancelled sign-in screen is not shown again at the next start. */
	@Test
	public void googleServicesRecoverFromAFailedConnectionAndACancelledSignIn() throws Exception {
		assertNull(GoogleServicesWrapper.getProfileId());
		try {
			// GoogleApiClient.failure is a static setting read on connect. A ConnectionResult
			// without an intent fails the connection, and one with a sign-in intent leads to the
			// sign-in screen. The finally block resets it so other tests connect normally.
			GoogleApiClient.failure = new ConnectionResult(null);
			long m = nativeMark();
			GoogleServicesWrapper.connect();
			awaitNative(m, "native GoogleServicesWrapper.nativeOnGMSConnectionFailed()");
			GoogleApiClient.failure = null;
			m = nativeMark();
			GoogleServicesWrapper.connect();
			awaitNative(m, "native GoogleServicesWrapper.nativeOnGMSConnected()");
			game.controller.pause().stop(); // drops the connection, keeps the saved login
			GoogleApiClient.failure = new ConnectionResult(new Intent("com.google.android.gms.SIGN_IN"));
			game.controller.restart().resume(); // the saved login connects again: the sign-in screen
			idle();
			IntentForResult signIn = shadowOf(game.activity).getNextStartedActivityForResult();
			assertEquals(0x9000, signIn.requestCode);
			shadowOf(game.activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
			game.controller.pause().stop().restart().resume();
			idle();
			// null means nothing was started for result after the second restart and resume.
			assertNull(shadowOf(game.activity).getNextStartedActivityForResult());
		} finally {
			GoogleApiClient.failure = null;
		}
	}

	/** After a web login, status posts and image uploads reach Weibo's web service over the https stand-in. */
	@Test
	public void weiboLogsInPostsAndUploadsThroughTheWebServiceAndLogsOut() throws Exception {
		game.reachHttpsStandIn();
		GalnofenCallbacks.initCallbacks(); // as the engine does once it runs
		assertEquals("3000000001", SinaWeiboWrapper.getWeiboAppKey());
		assertEquals("local-weibo-secret", SinaWeiboWrapper.getWeiboAppSecret());
		assertEquals("https://api.weibo.com/oauth2/default.html", SinaWeiboWrapper.getWeiboRedirectUri());
		assertFalse(SinaWeiboWrapper.isSinaWeiboLoggedIn());
		long m = nativeMark();
		SinaWeiboWrapper.loginSinaWeibo();
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboLogicSuccessNotification()");
		assertTrue(SinaWeiboWrapper.isSinaWeiboLoggedIn());
		// The server method registered as setSinaWeibo is looked up by name and cast so its
		// sessions map can be read.
		SinaWeiboMethods sessions = (SinaWeiboMethods) game.server.methods.get("setSinaWeibo");
		await(() -> !sessions.sessions.isEmpty()); // the login's setSinaWeibo has registered the token
		SinaWeiboService weibo = game.server.weibo;
		SinaWeiboWrapper.postSinaWeiboStatus("Be my valentine");
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboPostStatusSuccessNotification()");
		// Each post is recorded with its form fields. The upload's pic holds the image bytes, and
		// its status keeps the non-ASCII text intact.
		assertEquals("Be my valentine", weibo.posts.get(0).fields.get("status"));
		png = png();
		SinaWeiboWrapper.uploadSinaWeiboImage("Red roses 玫瑰", png);
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboUploadImageSuccessNotification()");
		assertArrayEquals(png, weibo.posts.get(1).pic);
		assertEquals("Red roses 玫瑰", weibo.posts.get(1).fields.get("status"));
		// Clearing the server's sessions leaves the stored token unknown there. The next post
		// fails and adds nothing, so two posts remain.
		sessions.sessions.clear();
		SinaWeiboWrapper.postSinaWeiboStatus("Unknown token");
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboPostStatusFailNotification()");
		assertEquals(2, weibo.posts.size());
		SinaWeiboWrapper.logoutSinaWeibo();
		await(() -> !SinaWeiboWrapper.isSinaWeiboLoggedIn());
	}

	/**
	 * The Weibo app brings the game back with its last answer and the engine hands it on. The engine
	 * does so on its own thread once onResume has resumed the GL view, before onResume clears the
	 * activity's intent; the test makes that call while the answer is still the activity's intent.
	 */
	void weiboAppAnswers() {
		// getNextStartedActivity takes the intent that brings the game back, and it becomes the
		// activity's intent while paused.
		game.controller.pause().newIntent(shadowOf(app).getNextStartedActivity());
		SinaWeiboWrapper.wrapperHandleWeiboResponse();
		game.controller.resume();
	}

	@Test
	public void weiboSharesThroughTheWeiboAppAndHearsItsAnswer() {
		// At level 10351 the status goes out as a SendMultiMessageToWeiboRequest. At 10350 the
		// upload below goes out as a SendMessageToWeiboRequest with an ImageObject.
		WeiboStandIn.appApiLevel = 10351;
		long m = nativeMark();
		SinaWeiboWrapper.postSinaWeiboStatus("Be mine");
		SendMultiMessageToWeiboRequest post = (SendMultiMessageToWeiboRequest) WeiboStandIn.appRequests.get(0);
		assertEquals("Be mine", post.multiMessage.textObject.text);
		// The request dictionary maps the transaction to its kind until the answer is handled, and
		// then the entry is gone.
		assertEquals("POST_STATUS_REQUEST", SinaWeiboWrapper.getRequestDict().get(post.transaction));
		weiboAppAnswers();
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboPostStatusSuccessNotification()");
		assertFalse(SinaWeiboWrapper.getRequestDict().containsKey(post.transaction));

		WeiboStandIn.appApiLevel = 10350;
		// With appErrCode 1, the answer is reported as an upload failure.
		WeiboStandIn.appErrCode = 1;
		SinaWeiboWrapper.uploadSinaWeiboImage("Be mine", png());
		// The upload is the last recorded request, so taking index size - 1 does not depend on how
		// many requests came before it.
		SendMessageToWeiboRequest upload = (SendMessageToWeiboRequest) WeiboStandIn.appRequests.get(WeiboStandIn.appRequests.size() - 1);
		assertTrue(upload.message.mediaObject instanceof ImageObject);
		weiboAppAnswers();
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboUploadImageFailNotification()");
	}

	/** The Weibo app answers the sign-in the activity started for a result, and the answer comes back to the activity. */
	void weiboAppAnswersSignIn() {
		IntentForResult request = shadowOf(game.activity).getNextStartedActivityForResult();
		// The sign-in is started for result with SsoHandler.REQUEST_CODE and carries the app key
		// 3000000001.
		assertEquals(SsoHandler.REQUEST_CODE, request.requestCode);
		assertEquals("3000000001", request.intent.getStringExtra("appKey"));
		Instrumentation.ActivityResult answer = WeiboStandIn.answerSignIn(request.intent);
		// The result code and data built by WeiboStandIn.answerSignIn are handed back through
		// receiveResult.
		shadowOf(game.activity).receiveResult(request.intent, answer.getResultCode(), answer.getResultData());
	}

	/** With loginMode "sso" and the Weibo app installed, the login is the app's answer. */
	@Test
	public void weiboSsoLoginGoesThroughTheWeiboApp() throws Exception {
		// The setting is changed before game.start(), so the started game reads loginMode sso.
		game.server.settings.getJSONObject("envars").getJSONObject("sinaweibo").put("loginMode", "sso");
		game.start();
		GalnofenCallbacks.initCallbacks();
		WeiboStandIn.appApiLevel = 10351;
		long m = nativeMark();
		SinaWeiboWrapper.loginSinaWeibo();
		weiboAppAnswersSignIn();
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboLogicSuccessNotification()");
		String token = app.getSharedPreferences("galnofen.plugin.sinaweibo", 0).getString("token", null);
		SinaWeiboMethods sessions = (SinaWeiboMethods) game.server.methods.get("setSinaWeibo");
		// The token stored in the galnofen.plugin.sinaweibo preferences must match the accessToken
		// of a session registered on the server.
		await(() -> sessions.sessions.values().stream().anyMatch(s -> token.equals(s.optString("accessToken"))));
		SinaWeiboWrapper.logoutSinaWeibo();
		await(() -> !SinaWeiboWrapper.isSinaWeiboLoggedIn());
		// With the CANCEL outcome, the next sign-in answer is reported as a login failure.
		WeiboStandIn.nextOutcome = WeiboStandIn.Outcome.CANCEL;
		m = nativeMark();
		SinaWeiboWrapper.loginSinaWeibo();
		weiboAppAnswersSignIn();
		awaitNative(m, "native SinaWeiboWrapper.nativeSinaWeiboLoginFailNotification()");
	}

	/** With loginMode "code", the login swaps the code at Weibo's web service with the envars' app key and secret. */
	@Test
	public void weiboCodeLoginSwapsTheCodeForTheWebServicesToken() throws Exception {
		game.reachHttpsStandIn();
		JSONObject envars = game.server.settings.getJSONObject("envars").getJSONObject("sinaweibo");
		// The game logs in twice, first with a wrong secret, which must fail, then with the real
		// one. Each login follows game.start(), so the changed envars are read.
		for (String secret : new String[] { "wrong-secret", envars.getString("appSecret") }) {
			envars.put("loginMode", "code").put("appSecret", secret);
			game.start();
			GalnofenCallbacks.initCallbacks();
			long m = nativeMark();
			SinaWeiboWrapper.loginSinaWeibo();
			awaitNative(m, secret.equals("wrong-secret") ? "native SinaWeiboWrapper.nativeSinaWeiboLoginFailNotification()"
					: "native SinaWeiboWrapper.nativeSinaWeiboLogicSuccessNotification()");
		}
		// The server ends with exactly one code, and its value is the token stored on the device.
		assertEquals(List.of(app.getSharedPreferences("galnofen.plugin.sinaweibo", 0).getString("token", null)),
				List.copyOf(game.server.weibo.codes.values()));
	}

	/**
	 * Matches the tail of a loaded line: two images shown as byte[n] with n at least 1, each
	 * followed by 1, as in ", byte[412], 1, byte[980], 1)".
	 */
	static final String IMAGES = ", byte\\[[1-9][0-9]*\\], 1, byte\\[[1-9][0-9]*\\], 1\\)";

	/** Serves the ad images, runs load and returns the nativeOnPlacementLoaded line of wrapper. */
	String loadAd(String wrapper, Runnable load) throws Exception {
		// Each call starts a server and points the ad image base URL at it before the load runs.
		System.setProperty("nativeads.imageBaseUrl", serve());
		long m = nativeMark();
		load.run();
		return awaitNative(m, "native " + wrapper + ".nativeOnPlacementLoaded(");
	}

	@Test
	public void facebookNativeAdLoadsWithItsImagesThenLogsImpressionAndClick() throws Exception {
		String loaded = loadAd("FacebookNativeAdsWrapper", () -> FacebookNativeAdsWrapper.loadNativeAdsWithPlacementID("fb_home"));
		// The line names fb_home in its text fields and ends with 5, Install Now and both images.
		// icon.png and cover.png must both be fetched under /fb_home/.
		assertTrue(loaded, loaded.matches(".*\\(fb_home, Ad fb_home, Sponsored content for fb_home, .* people use fb_home, .*, 5, Install Now" + IMAGES));
		assertTrue(seen.stream().anyMatch(s -> s.startsWith("GET /fb_home/icon.png\n")) && seen.stream().anyMatch(s -> s.startsWith("GET /fb_home/cover.png\n")));
		long m = nativeMark();
		FacebookNativeAdsWrapper.logImpressionWithPlacementID("fb_home");
		idle();
		// The impression is checked in the NativeAd log tag as "impression 1 of fb_home", not
		// through a native line.
		assertTrue(ShadowLog.getLogsForTag("NativeAd").stream().anyMatch(l -> l.msg.equals("impression 1 of fb_home")));
		FacebookNativeAdsWrapper.clickWithPlacementID("fb_home");
		awaitNative(m, "native FacebookNativeAdsWrapper.nativeOnPlacementClicked(fb_home)");
	}

	/** Images that cannot be fetched fail the load, and the placement may be loaded again at once. */
	@Test
	public void facebookNativeAdWhoseImagesCannotBeFetchedReportsLoadFailedAndLoadsAgain() throws Exception {
		System.setProperty("nativeads.imageBaseUrl", serve());
		// Stopping the server right after it starts leaves the base URL pointing at a closed port,
		// so the image fetch fails.
		http.stop(0);
		long m = nativeMark();
		FacebookNativeAdsWrapper.loadNativeAdsWithPlacementID("fb_away");
		awaitNative(m, "native FacebookNativeAdsWrapper.nativeOnPlacementLoadFailed(fb_away, Download Image Error)");
		// A load with a new server then succeeds, so the failed load did not block the placement.
		String loaded = loadAd("FacebookNativeAdsWrapper", () -> FacebookNativeAdsWrapper.loadNativeAdsWithPlacementID("fb_away"));
		assertTrue(loaded, loaded.matches(".*\\(fb_away, .*" + IMAGES));
	}

	@Test
	public void inMobiNativeAdLoadsThenAResumeAfterAClickReportsIt() throws Exception {
		String loaded = loadAd("InMobiNativeAdsWrapper", () -> InMobiNativeAdsWrapper.loadNativeAdsWithPlacementID("im_home"));
		// The field before 5 may be any digit from 1 to 5, and the field before it is empty.
		assertTrue(loaded, loaded.matches(".*\\(im_home, InMobi ad im_home, Promoted by placement im_home, , [1-5], 5, Get it" + IMAGES));
		assertTrue(seen.stream().anyMatch(s -> s.startsWith("GET /im_home/screenshot.png\n")));
		ViewGroup main = game.activity.findViewById(game.activity.getResources().getIdentifier("main_layout", "id", pkg));
		int children = main.getChildCount();
		long m = nativeMark();
		InMobiNativeAdsWrapper.logImpressionWithPlacementID("im_home");
		// Logging the impression adds one child view to main_layout.
		assertEquals(children + 1, main.getChildCount());
		InMobiNativeAdsWrapper.clickWithPlacementID("im_home");
		idle();
		// The click alone reports nothing. The report comes once the activity resumes.
		assertTrue(linesOf(m, "native InMobiNativeAdsWrapper.nativeOnPlacementClicked").isEmpty());
		game.controller.pause().resume();
		awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementClicked(im_home)");
	}

	/** Images that do not decode are left out; a click whose placement then failed to reload is still reported, and it loads again. */
	@Test
	public void inMobiNativeAdWithUndecodableImagesLoadsAndAClickOutlivesAFailedReload() throws Exception {
		String base = serve();
		System.setProperty("nativeads.imageBaseUrl", base);
		// With png replaced by text, the loopback server answers *.png requests with bytes that
		// are not an image.
		png = "not an image".getBytes();
		long m = nativeMark();
		InMobiNativeAdsWrapper.loadNativeAdsWithPlacementID("im_away");
		String loaded = awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementLoaded(im_away, ");
		// Each image that does not decode shows as byte[-1].
		assertTrue(loaded, loaded.endsWith(", byte[-1], 1, byte[-1], 1)"));
		InMobiNativeAdsWrapper.clickWithPlacementID("im_away");
		// Without the base URL, the next load reports No Fill.
		System.clearProperty("nativeads.imageBaseUrl");
		InMobiNativeAdsWrapper.loadNativeAdsWithPlacementID("im_away");
		awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementLoadFailed(im_away, No Fill)");
		game.controller.pause().resume();
		awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementClicked(im_away)");
		System.setProperty("nativeads.imageBaseUrl", base);
		m = nativeMark();
		InMobiNativeAdsWrapper.loadNativeAdsWithPlacementID("im_away");
		// With the same base URL restored, a new load yields exactly the line of the first load.
		assertEquals(loaded, awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementLoaded(im_away, "));
	}

	@Test
	public void adLoadWithNoFillReportsLoadFailed() {
		long m = nativeMark();
		// Both placements report no fill, spelled No fill by the Facebook wrapper and No Fill by
		// the InMobi one.
		FacebookNativeAdsWrapper.loadNativeAdsWithPlacementID("fb_empty");
		InMobiNativeAdsWrapper.loadNativeAdsWithPlacementID("im_empty");
		awaitNative(m, "native FacebookNativeAdsWrapper.nativeOnPlacementLoadFailed(fb_empty, No fill)");
		awaitNative(m, "native InMobiNativeAdsWrapper.nativeOnPlacementLoadFailed(im_empty, No Fill)");
	}
}
