/*
 * Exercises SysUtils against a loopback HTTP server and Robolectric's package, notification and
 * alarm shadows: HTTP fetches with headers, resumed downloads through a .part file, minidump
 * upload, digests, local notifications, package and save-data checks, and URL launches. The server
 * handler stores each request's headers and body in volatile fields that tests read once the
 * SysUtils call returns. Native callbacks are checked by taking nativeMark() before an action and
 * awaiting the expected log line after it.
 */
package com.velvovan.DCPortableGameClient.utility;

import static com.velvovan.DCPortableGameClient.GameRule.awaitNative;
import static com.velvovan.DCPortableGameClient.GameRule.nativeMark;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.velvovan.DCPortableGameClient.GameRule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest {
	@Rule
	public GameRule game = new GameRule();

	/**
	 * Package name of the game that installFamily puts into the package manager shadow.
	 */
	private static final String FAMILY = "com.dalmevia.google.family";
	/**
	 * 2000 bytes filled with i % 251, a pattern that repeats only every 251 bytes, so a resume at
	 * the wrong offset changes the bytes; byte 1500 holds 1500 - 5 * 251 = 245.
	 */
	private static final byte[] PACK = new byte[2000];
	static {
		for (int i = 0; i < PACK.length; i++) PACK[i] = (byte) (i % 251);
	}
	private HttpServer http;
	/**
	 * Volatile because the server thread writes it and the test thread reads it after the request
	 * returns.
	 */
	private volatile Headers headers;
	private volatile byte[] received;

	/** Loopback server: /echo answers method, X-Game header and body, with an X-Reply header; /pack serves PACK (honouring Range), /whole
	 *  serves it ignoring Range; /empty answers 404 with no body; else 404. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port; url() reads the chosen one back.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			headers = ex.getRequestHeaders();
			// The body is read for every path, so tests can inspect what an upload sent even
			// though only /echo uses it.
			received = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			String range = headers.getFirst("Range");
			int status = 404;
			byte[] body = "no such page".getBytes();
			if (path.equals("/echo")) {
				status = ex.getRequestMethod().equals("POST") ? 201 : 200;
				body = (ex.getRequestMethod() + " " + headers.getFirst("X-Game") + " " + new String(received)).getBytes();
				ex.getResponseHeaders().add("X-Reply", "hi");
			} else if (path.equals("/pack") || path.equals("/whole")) {
				// All non-digits are stripped from the Range value, so "bytes=1500-" gives 1500;
				// /whole always starts at 0.
				int from = range == null || path.equals("/whole") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// A resumed request gets 206 Partial Content; a whole-file reply gets 200.
				status = from == 0 ? 200 : 206;
				body = Arrays.copyOfRange(PACK, from, PACK.length);
			} else if (path.equals("/upload")) {
				status = 200;
				body = "ok".getBytes();
			} else if (path.equals("/empty")) {
				body = new byte[0];
			}
			// For this JDK server a length of -1 means no body, while 0 would mean a chunked body,
			// so an empty reply must pass -1.
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	@Test
	public void getUrlGetsAndPostsWithHeadersReportingStatusAndProgress() throws Exception {
		long mark = nativeMark();
		// The header JSON becomes the X-Game request header; the echoed body is empty, which
		// leaves the trailing space in "GET star ".
		assertEquals("GET star ", new String(SysUtils.getURL(3, url("/echo"), "GET", "{\"X-Game\":\"star\"}", null, null)));
		assertEquals(200, SysUtils.getLastHTTPStatus());
		// The JDK server's Headers class normalises names to one leading capital, so the reply
		// header arrives as X-reply and is stored under that key.
		assertEquals("hi", new JSONObject(SysUtils.getLastResponseHeaders()).getString("X-reply"));
		// Progress is reported with the request ID 3; "GET star " is 9 bytes, hence 9 of 9.
		awaitNative(mark, "native SysUtils.progress_callback(3, 9, 9)");

		// With a body and POST the echo handler answers 201, which getLastHTTPStatus then reports.
		assertEquals("POST girl level=2", new String(SysUtils.getURL(4, url("/echo"), "POST", "{\"X-Game\":\"girl\"}", "level=2".getBytes(), null)));
		assertEquals(201, SysUtils.getLastHTTPStatus());
	}

	@Test
	public void downloadResumesItsPartFileWithARangeRequest() throws Exception {
		File save = new File(game.activity.getCacheDir(), "pack.bin");
		File part = new File(save.getPath() + ".part");
		// A part file holding the first 1500 bytes sits beside the target, as after a broken
		// download.
		Files.write(part.toPath(), Arrays.copyOf(PACK, 1500));
		long mark = nativeMark();
		// When a save path is given, the call returns that path as bytes instead of the downloaded
		// content.
		assertEquals(save.getPath(), new String(SysUtils.getURL(5, url("/pack"), "GET", null, null, save.getPath())));
		assertEquals("bytes=1500-", headers.getFirst("Range"));
		assertEquals(206, SysUtils.getLastHTTPStatus());
		// 1500 bytes from the part file plus the 500 the server sent from offset 1500 make the
		// full 2000, and the part file is then gone.
		assertArrayEquals(PACK, Files.readAllBytes(save.toPath()));
		assertFalse(part.exists());
		// The totals count the bytes already in the part file, so the callback shows 2000 of 2000.
		awaitNative(mark, "native SysUtils.progress_callback(5, 2000, 2000)");
	}

	@Test
	public void aServerIgnoringTheRangeReplacesThePartFile() throws Exception {
		File save = new File(game.activity.getCacheDir(), "whole.bin");
		Files.write(new File(save.getPath() + ".part").toPath(), Arrays.copyOf(PACK, 1500));
		// The part file again holds 1500 bytes, but /whole ignores the Range header and sends all
		// 2000.
		SysUtils.getURL(5, url("/whole"), "GET", null, null, save.getPath());
		assertEquals("bytes=1500-", headers.getFirst("Range"));
		assertEquals(200, SysUtils.getLastHTTPStatus());
		// The file equals PACK rather than 1500 + 2000 = 3500 bytes, so a 200 reply replaced the
		// partial data instead of being appended.
		assertArrayEquals(PACK, Files.readAllBytes(save.toPath()));
	}

	@Test
	public void getUrlOfAMissingPageReturnsTheErrorBodyWith404() {
		// On a 404 the error page's body is returned as the result, and an empty error reply gives
		// an empty array.
		assertEquals("no such page", new String(SysUtils.getURL(0, url("/missing"), "GET", null, null, null)));
		assertEquals(404, SysUtils.getLastHTTPStatus());
		assertEquals("", new String(SysUtils.getURL(0, url("/empty"), "GET", null, null, null)));
		assertEquals(404, SysUtils.getLastHTTPStatus());
	}

	@Test
	public void uploadMinidumpPostsTheZippedDumpWithItsFields() throws Exception {
		byte[] dump = { 'M', 'D', 'M', 'P', 0, 1, 2 };
		SysUtils.uploadMinidump(url("/upload"), "stargirl", "1.0", "crash.dmp", dump);
		// The multipart boundary is fixed, so the test can look for it literally.
		assertEquals("multipart/form-data; boundary=AX4f02d", headers.getFirst("Content-Type"));
		// ISO-8859-1 maps each byte to one char, so string indexes match byte offsets in received.
		String body = new String(received, ISO_8859_1);
		// Each form field is its name, a blank line, then its value; the dump goes in as a file
		// part named upload_file_minidump.
		for (String field : new String[] { "prod\"\r\n\r\nstargirl", "ver\"\r\n\r\n1.0", "plfm\"\r\n\r\nand:ndk", "upload_file_minidump\"; filename=\"crash.dmp\"" }) {
			assertTrue(field, body.contains("Content-Disposition: form-data; name=\"" + field));
		}
		assertTrue(body.endsWith("\r\n--AX4f02d--\r\n"));
		// The zipped dump starts right after "binary" and a blank line, which is 10 chars, and
		// with one char per byte that is also its byte offset.
		int at = body.indexOf("binary\r\n\r\n") + 10;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(received, at, received.length - at))) {
			assertEquals("crash.dmp", zip.getNextEntry().getName());
			assertArrayEquals(dump, zip.readAllBytes());
		}
	}

	@Test
	public void hashesMatchKnownDigests() {
		// Both digests are returned as lowercase hex strings.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SysUtils.Sha1("abc".getBytes()));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SysUtils.Md5("abc".getBytes()));
		String rfc2202 = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79";
		assertEquals(rfc2202, SysUtils.hmacSha1("Jefe".getBytes(), "what do ya want for nothing?".getBytes()));
		// Feeding the message in two Update calls after Init gives the same digest as the one-shot
		// call.
		SysUtils.hmacSha1Init("Jefe".getBytes());
		SysUtils.hmacSha1Update("what do ya ".getBytes());
		SysUtils.hmacSha1Update("want for nothing?".getBytes());
		assertEquals(rfc2202, SysUtils.hmacSha1Finalize());
		assertEquals("", SysUtils.hmacSha1Finalize()); // each digest needs its own Init
	}

	private NotificationManager notifications() {
		return (NotificationManager) game.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void notificationNowShowsTitleTextAndNumberUntilCancelled() {
		// Posted for now with number 3; the final true makes the notification's defaults
		// DEFAULT_LIGHTS, as checked below.
		SysUtils.postLocalNotification(7, "Star Girl", "Your gift is ready", System.currentTimeMillis(), "Gift!", null, 3, false, false, true);
		Notification shown = shadowOf(notifications()).getNotification(7);
		assertEquals("Star Girl", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your gift is ready", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, shown.number);
		assertEquals(Notification.DEFAULT_LIGHTS, shown.defaults);

		SysUtils.cancelLocalNotification(7);
		assertNull(shadowOf(notifications()).getNotification(7));

		// a manifest without meta-data: the application icon
		shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData = null;
		SysUtils.postLocalNotification(7, "Star Girl", "Your gift is ready", System.currentTimeMillis(), null, null, 0, false, false, false);
		// With no meta-data to read, the notification falls back to the application icon.
		assertEquals(game.activity.getApplicationInfo().icon, shadowOf(notifications()).getNotification(7).icon);
	}

	@Test
	public void futureNotificationIsAnAlarmWhoseBroadcastPostsTheStackedInboxWithLights() throws Exception {
		// The list is static, so lines stacked by earlier tests are cleared first.
		NotificationBroadcastReceiver.stackedMessageList.clear();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE));
		// One minute ahead, so the post schedules an alarm instead of showing a notification now.
		long when = System.currentTimeMillis() + 60000;
		SysUtils.postLocalNotification(9, "Star Girl", "Not this one", when, null, null, 0, false, false, false);
		SysUtils.cancelLocalNotification(9);
		// Cancelling a future notification also removes its scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		SysUtils.postLocalNotification(8, "Star Girl", "Come back to play", when, null, null, 0, false, false, true);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(when, alarm.triggerAtTime);
		// Fires the alarm's PendingIntent by hand; idle() then lets the broadcast receiver run.
		alarm.operation.send();
		GameRule.idle();
		// The stacked inbox is read from ID 10, not from the ID 8 it was posted with.
		Notification stacked = shadowOf(notifications()).getNotification(10);
		assertEquals(Notification.DEFAULT_LIGHTS, stacked.defaults);
		assertEquals(1, stacked.number);
		// With only this message stacked, the inbox holds one line and a count of 1.
		assertArrayEquals(new CharSequence[] { "Come back to play" }, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
	}

	/** A family game in the host: launcher activity, version 2.1, one certificate, its savegame provider. */
	private void installFamily() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = FAMILY;
		info.versionName = "2.1";
		// One certificate of bytes 1, 2, 3, whose SHA-1 getAPKSignature returns below.
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
		ProviderInfo provider = new ProviderInfo();
		provider.packageName = FAMILY;
		provider.name = FAMILY + ".SaveDataProvider";
		// The savegame authority that checkSaveTransferSupported looks for.
		provider.authority = FAMILY + ".savegame";
		info.providers = new ProviderInfo[] { provider };
		PackageManager pm = game.activity.getPackageManager();
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(FAMILY, FAMILY + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		// A MAIN/LAUNCHER filter, so the family game has a launcher activity.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
	}

	@Test
	public void checksPackagesInstalledInTheHostOrNot() throws Exception {
		installFamily();
		assertTrue(SysUtils.checkAppInstalled(FAMILY));
		assertEquals("2.1", SysUtils.checkAppVersionInstalled(FAMILY));
		assertEquals("7037807198c22a7d2b0807371d763779a84fdfcf", SysUtils.getAPKSignature(FAMILY)); // SHA-1 of {1,2,3}

		assertFalse(SysUtils.checkAppInstalled("com.example.absent"));
		// A missing package gives empty strings, while the host's own package below gives null for
		// its version.
		assertEquals("", SysUtils.checkAppVersionInstalled("com.example.absent"));
		assertEquals("", SysUtils.getAPKSignature("com.example.absent"));
		String own = game.activity.getPackageName(); // the host never counts as installed
		assertFalse(SysUtils.checkAppInstalled(own));
		assertNull(SysUtils.checkAppVersionInstalled(own));
	}

	@Test
	public void saveTransferReadsTheDumpOfTheSavegameProvider() throws Exception {
		installFamily();
		String own = game.activity.getPackageName();
		// Only the installed family game counts as supporting save transfer, not the host or a
		// missing package.
		assertTrue(SysUtils.checkSaveTransferSupported(FAMILY));
		assertFalse(SysUtils.checkSaveTransferSupported(own));
		assertFalse(SysUtils.checkSaveTransferSupported("com.example.absent"));

		File files = game.activity.getFilesDir();
		// The host's own save file, which readSaveData reads from its files directory.
		Files.write(new File(files, "profile.sav").toPath(), "level=4;hearts=12".getBytes());
		long mark = nativeMark();
		// The dump is a JSON object mapping each file name to its contents.
		JSONObject dump = new JSONObject(SysUtils.readSaveData(own));
		assertEquals("level=4;hearts=12", dump.getString("profile.sav"));
		// The native callback receives the files directory path the dump was read from.
		awaitNative(mark, "native SysUtils.dumpSaveGames(" + files.getPath() + ")");

		// An unknown package gives an empty JSON object rather than an error.
		assertEquals("{}", SysUtils.readSaveData("com.example.absent"));
	}

	@Test
	public void launchUrlStartsAViewIntent() {
		Uri page = Uri.parse("http://localhost/news");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browse";
		// Registers an activity for the VIEW intent of this URL in the package manager shadow
		// before launching.
		shadowOf(game.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), browser);
		SysUtils.launchURL(page.toString());
		// The started intent carries VIEW and the exact URI that was passed in.
		Intent started = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(page, started.getData());
	}
}
