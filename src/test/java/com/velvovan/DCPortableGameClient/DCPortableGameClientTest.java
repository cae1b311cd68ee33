/*
 * Robolectric end-to-end tests of the game client. A GameRule starts the activity and the SDK
 * against game.server, and each test makes engine-facing GalnofenWrapper calls or lifecycle steps.
 * Outcomes are read as logged native-call lines: nativeMark takes a position, awaitNative(mark,
 * prefix) returns a line starting with the prefix after that mark, and nativeLines lists all of
 * them. The @Before resets GalnofenWrapper's once-per-process flag and calls initCallbacks for
 * each test's SDK, and tests that start the game again call initCallbacks again.
 */
package com.velvovan.DCPortableGameClient;

import static com.velvovan.DCPortableGameClient.GameRule.awaitNative;
import static com.velvovan.DCPortableGameClient.GameRule.idle;
import static com.velvovan.DCPortableGameClient.GameRule.nativeLines;
import static com.velvovan.DCPortableGameClient.GameRule.nativeMark;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovan.DCPortableGameClient.utility.SysUtils;

import galnofen.android.Galnofen;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.cppwrapper.GalnofenCallbacks;
import galnofen.android.cppwrapper.GalnofenWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DCPortableGameClientTest {
	@Rule
	public GameRule game = new GameRule();

	@Before
	public void engineRegistersItsCallbacks() throws Exception {
		// the talk handler is registered once per process; each test boots a new SDK
		Field registered = GalnofenWrapper.class.getDeclaredField("registeredApiHandler");
		registered.setAccessible(true);
		// The field is static, hence the null target; resetting it before initCallbacks is what
		// lets the registration run again.
		registered.set(null, false);
		GalnofenCallbacks.initCallbacks();
	}

	/**
	 * Looks the view up by the resource name of its id in the app's package; an unknown name
	 * resolves to 0 and no view is found.
	 */
	private View view(String name) {
		return game.activity.findViewById(game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName()));
	}

	private View lastChild(String name) {
		// The cast limits this to RelativeLayout ids; the tests use the main layout, where the
		// newest view is the last child.
		RelativeLayout layout = (RelativeLayout) view(name);
		// An empty layout gives index -1, and getChildAt returns null for it.
		return layout.getChildAt(layout.getChildCount() - 1);
	}

	private static String memberId(String nativeLine) {
		// Takes the first quoted value of "memberId" or "id", e.g. {"id":"m7","level":"1"} gives
		// m7; no match fails the test with the line as its message.
		Matcher m = Pattern.compile("\"(?:memberId|id)\":\"([^\"]+)\"").matcher(nativeLine);
		assertTrue(nativeLine, m.find());
		return m.group(1);
	}

	@Test
	public void startsResumedWithTheGameViewsAndTheSdkAuthorised() {
		assertEquals(App.class, RuntimeEnvironment.getApplication().getClass());
		assertTrue(view("main_layout") instanceof RelativeLayout);
		assertTrue(view("game_gl_surfaceview") instanceof Cocos2dxGLSurfaceView);
		assertTrue(view("textField") instanceof Cocos2dxEditText);
		// Readiness alone is not enough: the application must also be authorised.
		assertTrue(Galnofen.isReady() && Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
		assertTrue(OpenUDID_manager.isInitialized());
		// The lifecycle handler must hold the resumed activity, and the destroy sequence below
		// must clear it.
		assertSame(game.activity, Galnofen.getInstance().getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
		// no .obb is in place: the expansion download starts, and its licence check refuses it
		awaitNative(game.startMark, "native DCPortableGameClient.onAPKExpansionDownloadStart()");
		// Only the prefix through the first argument is matched, so the remaining arguments may
		// vary.
		awaitNative(game.startMark, "native DCPortableGameClient.onAPKExpansionDownloadStateChanged(15, ");

		// Runs the lifecycle down to destroy so the clearing of the current activity can be
		// checked.
		game.controller.pause().resume().pause().stop().destroy();
		assertNull(Galnofen.getInstance().getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity());
	}

	@Test
	public void engineMemberCallsComeBackToNative() {
		// Each step takes a fresh mark, so awaitNative cannot match a line logged by an earlier
		// call.
		long mark = nativeMark();
		GalnofenWrapper.createMember("{\"level\":\"1\"}");
		String created = awaitNative(mark, "native GalnofenCallbacks.nativeOnMemberCreate(");
		// The level sent in the member JSON must come back in the create callback's payload.
		assertTrue(created, created.contains("\"level\":\"1\""));
		// The id from the create callback drives the set, link and find calls below.
		String id = memberId(created);

		assertTrue(GalnofenWrapper.setCurrentMember(id));
		assertEquals(id, GalnofenWrapper.getCurrentMemberId());
		mark = nativeMark();
		GalnofenWrapper.linkCurrentMember("fb-42", "facebook", "");
		awaitNative(mark, "native GalnofenCallbacks.nativeOnMemberLink(");
		mark = nativeMark();
		GalnofenWrapper.findMemberByProviderId("fb-42", "facebook", "");
		// Finding by the provider id linked above must return the same member id.
		assertEquals(id, memberId(awaitNative(mark, "native GalnofenCallbacks.nativeOnMemberFind(")));
	}

	@Test
	public void engineSdkCallsComeBackToNative() throws Exception {
		// One mark serves this whole test, so each later await may match any line logged since the
		// start.
		long mark = nativeMark();
		GalnofenWrapper.executeGalnofenApi("talk", "{\"say\":\"hello\"}");
		// The success line must carry the params sent, which needs the handler registration reset
		// in the @Before.
		assertTrue(awaitNative(mark, "native GalnofenCallbacks.nativeOnGalnofenApiSuccess(").contains("\"say\":\"hello\""));

		GalnofenWrapper.queryProductPackages();
		// gems10 must be in the queried catalogue before the purchase below.
		assertTrue(awaitNative(mark, "native GalnofenCallbacks.nativeOnProductPackagesQueryComplete(").contains("gems10"));
		GalnofenWrapper.purchaseProductPackage("gems10");
		// In this setup the purchase is expected to end in the fail callback.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnProductPurchaseFail(");

		// App state answers at once through return values; no native line is awaited for set, get
		// or keys.
		assertTrue(GalnofenWrapper.appStateSet("player", "stage", "7"));
		assertEquals("7", GalnofenWrapper.appStateGet("player", "stage"));
		assertArrayEquals(new String[] { "stage" }, GalnofenWrapper.appStateKeys("player"));

		GalnofenWrapper.reportAppEvent("level_up", "{\"lvl\":3}");
		// The number 3 arrives as the string "3", so cargo values reach native as strings.
		assertTrue(awaitNative(mark, "native GalnofenCallbacks.nativeOnGalnofenAppEventReceived(level_up").contains("\"lvl\":\"3\""));

		assertEquals(OpenUDID_manager.getOpenUDID(), GalnofenWrapper.getOpenUDID());
		// The Galnofen id is the install id of the SDK's device id.
		assertEquals(Galnofen.getInstance().getGalnofenContext().getDeviceId().getInstallId(), GalnofenWrapper.getGalnofenID());

		GalnofenWrapper.requestForAdvertisingId();
		// The id is matched as 36 hex digits and dashes inside the parentheses, the text form of a
		// UUID.
		assertTrue(awaitNative(mark, "native GalnofenCallbacks.nativeOnGoogleAdvertisingIdReceived(").matches(".*\\([0-9a-f-]{36}\\)"));

		GalnofenWrapper.loginFacebookForRead("");
		awaitNative(mark, "native GalnofenCallbacks.nativeOnFacebookLogin()");
		assertTrue(GalnofenWrapper.isFacebookLoggedIn());

		assertTrue(GalnofenWrapper.hasTakeover("offerwall"));
	}

	@Test
	public void bannerAdIsLaidOutInTheMainLayoutShownAndHidden() {
		GalnofenWrapper.reportAppEvent("fb_bannerad", "");
		// The banner must have loaded before its layout params are read.
		galnofen.android.StandInServer.await(() -> game.activity.isBannerAdsLoaded());
		View banner = lastChild("main_layout");
		float density = game.activity.getResources().getDisplayMetrics().density;
		// Sizes are in pixels: 320x50 dp times density, truncated, e.g. density 1.5 gives 480x75.
		assertEquals((int) (320 * density), banner.getLayoutParams().width);
		assertEquals((int) (50 * density), banner.getLayoutParams().height);

		SysUtils.showBannerAdView(1, false);
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		SysUtils.hideBannerAdView(false);
		idle();
		// Hiding uses INVISIBLE, not GONE, so the banner keeps its space in the layout.
		assertEquals(View.INVISIBLE, banner.getVisibility());
	}

	@Test
	public void bannerViewsOfEveryKindGetSoftwareLayersDownToTheirChildren() {
		FrameLayout box = new FrameLayout(game.activity);
		View inner = new View(game.activity);
		box.addView(inner);
		BannerAdResponse response = new BannerAdResponse();
		// A container with a child checks that the software layer reaches descendants, not only
		// the top view.
		response.setBannerAdView(box);
		game.activity.onFBBannerAdLoad(BannerSize.Size320x50, response);
		assertEquals(View.LAYER_TYPE_SOFTWARE, box.getLayerType());
		assertEquals(View.LAYER_TYPE_SOFTWARE, inner.getLayerType());
		// A plain View is then checked as the newest child of the main layout, so the loaded view
		// is added there.
		response.setBannerAdView(new View(game.activity));
		game.activity.onFBBannerAdLoad(BannerSize.Size320x50, response);
		assertEquals(View.LAYER_TYPE_SOFTWARE, lastChild("main_layout").getLayerType());
	}

	@Test
	public void aTakeoverEventOpensTheOfferwallUntilItIsClosed() {
		long mark = nativeMark();
		GalnofenWrapper.reportAppEvent("shop_open", "{\"level\":3}");
		awaitNative(mark, "native GalnofenCallbacks.nativeOnTakeoverRequestEnd(");
		// Cargo values come back as strings, "level":"3", plus the takeover feature name, and
		// every takeover callback gets the same event.
		String cargo = "({\"event\":\"shop_open\",\"cargo\":{\"level\":\"3\",\"takeover\":\"offerwall\"}})";
		// Only takeover lines are kept and their common prefix stripped, so the exact order
		// RequestStart, Load, Dismiss, RequestEnd is compared.
		assertEquals(Arrays.asList("RequestStart" + cargo, "Load" + cargo, "Dismiss" + cargo, "RequestEnd" + cargo),
				nativeLines(mark).stream().filter(l -> l.startsWith("native GalnofenCallbacks.nativeOnTakeover"))
						.map(l -> l.substring("native GalnofenCallbacks.nativeOnTakeover".length())).collect(Collectors.toList()));
	}

	@Test
	public void aBannerEventPutsTheSdkBannerInTheMainLayoutAtTheEnginesSize() {
		long mark = nativeMark();
		GalnofenWrapper.reportAppEvent("main_menu", "");
		// The expected payload names the event as the bannerad value.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnBannerAdLoad({\"bannerad\":\"main_menu\"})");
		// Init must also have been logged by the time load is seen.
		assertTrue(nativeLines(mark).contains("native GalnofenCallbacks.nativeOnBannerAdInit({\"bannerad\":\"main_menu\"})"));
		TextView banner = (TextView) lastChild("main_layout");
		// The server's banner is a text view reading "Sale", placed as the main layout's newest
		// child at 320x50 dp.
		assertEquals("Sale", banner.getText().toString());
		float density = game.activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (320 * density), banner.getLayoutParams().width);
		assertEquals((int) (50 * density), banner.getLayoutParams().height);
	}

	@Test
	public void aBannerWithNoFillReachesBannerAdFail() {
		// Removing bannerAds from the server settings leaves the event without fill.
		game.server.settings.remove("bannerAds");
		long mark = nativeMark();
		GalnofenWrapper.reportAppEvent("main_menu", "");
		String fail = awaitNative(mark, "native GalnofenCallbacks.nativeOnBannerAdFail(");
		assertTrue(fail, fail.contains("NO_FILL"));
		// After a failure the activity must report no banner loaded.
		assertFalse(game.activity.isBannerAdsLoaded());
	}

	@Test
	public void aBannerAndATakeoverReachNativeOnceTheHostIsCollected() throws Exception {
		// the collector clears the weak reference the callbacks hold to the host activity
		Field host = GalnofenCallbacks.class.getDeclaredField("s_hostactivityref");
		host.setAccessible(true);
		((WeakReference<?>) host.get(null)).clear();
		long mark = nativeMark();
		GalnofenWrapper.reportAppEvent("main_menu", "");
		// Both callbacks must still reach native with no host activity to go through.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnBannerAdLoad({\"bannerad\":\"main_menu\"})");
		GalnofenWrapper.reportAppEvent("shop_open", "{\"level\":3}");
		// The takeover must get as far as dismiss without the host.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnTakeoverDismiss(");
	}

	@Test
	public void aCrashInOneRunIsReportedOnceAtTheNextStart() throws Exception {
		// An uncaught exception on a separate thread is the crash this test expects to see
		// reported.
		Thread engine = new Thread(() -> {
			throw new IllegalStateException("engine thread failed");
		});
		engine.start();
		engine.join();
		// Nothing is reported during the run in which the crash happened.
		assertEquals(0, crashReports());
		game.start();
		GalnofenCallbacks.initCallbacks();
		// The next start reports the crash once; the third start finds it already reported and
		// adds nothing.
		assertEquals(1, crashReports());
		game.start();
		GalnofenCallbacks.initCallbacks();
		assertEquals(1, crashReports());
	}

	private static long crashReports() {
		// Counts lines under the GalnofenCallbacks tag with this exact message; ShadowLog keeps
		// every line of the test, so the count is cumulative across starts.
		return ShadowLog.getLogsForTag("GalnofenCallbacks").stream().filter(l -> l.msg.equals("Previous Crash Detected.")).count();
	}

	@Test
	public void aBackupMadeOnOneInstallRestoredOnAnotherGivesTheConflictData() throws Exception {
		assertTrue(GalnofenWrapper.appStateSet("player", "stage", "7"));
		long mark = nativeMark();
		GalnofenWrapper.appStateBackup("player");
		// The backup must finish before the install is wiped.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnAppStateBackupComplete(player)");

		String firstDevice = Build.MODEL;
		// The first device's model and install id are kept to compare with what the restore
		// reports.
		String firstInstall = GalnofenWrapper.getGalnofenID();
		// the game installed anew on another device: no install id, no app state, another model
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so both preference files are empty before the next start
		// reads them.
		app.getSharedPreferences("galnofen", 0).edit().clear().commit();
		app.getSharedPreferences("galnofen.appstate", 0).edit().clear().commit();
		ShadowBuild.setModel("Second phone");
		game.start();
		GalnofenCallbacks.initCallbacks();
		// A new install id shows the wipe took effect.
		assertNotEquals(firstInstall, GalnofenWrapper.getGalnofenID());
		mark = nativeMark();
		GalnofenWrapper.appStateRestore("player");
		// The conflict line names the key set first, then the first device's model.
		assertTrue(awaitNative(mark, "native GalnofenCallbacks.nativeOnAppStateConflict(").startsWith(
				"native GalnofenCallbacks.nativeOnAppStateConflict(player, " + firstDevice + ", "));
		assertEquals(firstDevice, GalnofenWrapper.getConflictDataLastDevice());
		assertEquals("7", GalnofenWrapper.conflictDataGet("stage"));
		// The restored data is only conflict data: local state lacks stage until the conflict is
		// resolved.
		assertFalse(GalnofenWrapper.appStateContainsKey("player", "stage"));
		// Choosing "restore" copies the backed-up value into local state.
		GalnofenWrapper.appStateResolveConflict("restore");
		assertEquals("7", GalnofenWrapper.appStateGet("player", "stage"));
	}

	@Test
	public void oauthReturnReachesItsConnector() throws Exception {
		OAuthConnector twitter = OAuthConnector.getService("twitter");
		Field requestToken = OAuthConnector.class.getDeclaredField("mRequestToken");
		requestToken.setAccessible(true);
		requestToken.set(twitter, null); // a login earlier in this JVM may have left one
		long mark = nativeMark();
		// Pause, newIntent, resume: the return intent arrives while the activity is paused, and
		// the intent's host picks the connector that the failure line names first.
		game.controller.pause();
		game.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("oauth-com.dalmevia.google.stargirlvalentine://twitter?oauth_verifier=v123")));
		game.controller.resume();
		// no request token was fetched (no authenticate), so the exchange fails
		assertTrue(awaitNative(mark, "native OAuthConnector.nativeOnAuthenticationFailed(").startsWith("native OAuthConnector.nativeOnAuthenticationFailed(twitter"));
	}

	@Test
	public void memberCallsFailWhileTheServerIsDownAndDoNothingBeforeTheSdkIsReady() throws Exception {
		game.server.stop();
		long mark = nativeMark();
		GalnofenWrapper.createMember("");
		// With the server stopped, member creation must still end in the fail callback.
		awaitNative(mark, "native GalnofenCallbacks.nativeOnMemberCreateFail(");

		Field instance = Galnofen.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the static instance cleared, the same call must produce no native line at all.
		instance.set(null, null);
		mark = nativeMark();
		GalnofenWrapper.createMember("");
		// About 200 ms of idling and sleeping gives any stray callback time to appear before the
		// emptiness check.
		for (int i = 0; i < 20; i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(nativeLines(mark).isEmpty());
	}
}
