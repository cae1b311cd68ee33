/*
 * Tests the Sina Weibo login plug-in under Robolectric against the StandInServer rule. Before each
 * test the server is booted, a Recorder is set as Galnofen's callback, and the SDK is created on a
 * fresh activity. Each test then starts a login in one of two ways: by calling SinaWeibo.login, or
 * by having the server push a "sinaweibo" method. It then checks the recorded callbacks, the
 * "galnofen.plugin.sinaweibo" shared preferences, and the session that the server's setSinaWeibo
 * method received. WeiboStandIn.nextOutcome is set before a login to get a cancelled or failed
 * authorisation instead of success.
 */
package galnofen.android.sinaweibo;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.WeiboStandIn;

import galnofen.android.Galnofen;
import galnofen.android.StandInServer;
import galnofen.android.cppwrapper.TalkApiHandler;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionCancelledException;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionException;
import galnofen.server.SinaWeiboMethods;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SinaWeiboTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	/** Records "login"/"logout", each with the exception it got (null for none). */
	static class Recorder implements SinaWeiboSessionCallback {
		/**
		 * Each entry is {kind, exception}, and the tests read index 0 for the kind and index 1 for
		 * the exception.
		 */
		final List<Object[]> seen = new ArrayList<>();

		public void onSinaWeiboLogin(SinaWeiboSessionException e) {
			seen.add(new Object[] { "login", e });
		}

		public void onSinaWeiboLogout(SinaWeiboSessionException e) {
			seen.add(new Object[] { "logout", e });
		}
	}

	final Recorder recorder = new Recorder();
	Activity activity;

	@Before
	public void boot() {
		standIn.boot();
		// The recorder is set before onCreate, so any callback that onCreate triggers is recorded
		// too.
		Galnofen.setCallback(recorder);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Galnofen.onCreate(activity, null);
	}

	SharedPreferences storage() {
		// Mode 0 is Context.MODE_PRIVATE; the tests read the stored "token" and "exp" keys from
		// this file, and expect it empty after logout or a failed login.
		return RuntimeEnvironment.getApplication().getSharedPreferences("galnofen.plugin.sinaweibo", 0);
	}

	/** The server invokes the "sinaweibo" method handler with an unasked reply, sent beside a talk answer. */
	void invoke(String method) throws Exception {
		// Replaces the server's "talk" handler: it pushes a sinaweibo message carrying the given
		// method, then answers with the request's own params.
		standIn.server.methods.put("talk", call -> {
			call.send("sinaweibo", new JSONObject().put("method", method));
			return call.params;
		});
		Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new TalkApiHandler());
		// The size is taken before the call so the await ends only when this call adds a callback;
		// e.g. with one login recorded, invoke("logout") waits until there are 2 entries.
		int seen = recorder.seen.size();
		Galnofen.getInstance().getGalnofenServices().getApiManager().execute("talk", new JSONObject());
		await(() -> recorder.seen.size() > seen);
	}

	@Test
	public void webLoginStoresTokenAndSendsSetSinaWeibo() {
		SinaWeibo.login(activity);
		assertEquals(1, recorder.seen.size());
		assertEquals("login", recorder.seen.get(0)[0]);
		assertNull(recorder.seen.get(0)[1]);
		assertTrue(SinaWeibo.isLoggedIn());
		String token = storage().getString("token", null);
		assertEquals(SinaWeibo.getOauth2AccessToken().getToken(), token);
		SinaWeiboMethods methods = (SinaWeiboMethods) standIn.server.methods.get("setSinaWeibo");
		String installId = Galnofen.getInstance().getGalnofenContext().getDeviceId().getInstallId();
		// The upload to setSinaWeibo is not awaited by login, so the test waits for the server to
		// hold a session under this install's id.
		await(() -> methods.sessions.containsKey(installId));
		JSONObject sent = methods.sessions.get(installId);
		assertEquals(WeiboStandIn.ACCOUNT_UID, sent.optString("userId"));
		assertEquals(token, sent.optString("accessToken"));
		// The stored exp is in milliseconds, while the server is sent seconds; e.g. a stored
		// "7200000" must arrive as 7200.
		assertEquals(Long.parseLong(storage().getString("exp", null)) / 1000, sent.optLong("expiresTime"));
	}

	@Test
	public void restartedSdkIsLoggedInFromStoredToken() throws Exception {
		SinaWeibo.login(activity);
		String token = SinaWeibo.getOauth2AccessToken().getToken();
		// Clears Galnofen's private static singleton, so after the reboot the login can only be
		// known from what was stored.
		Field instance = Galnofen.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		standIn.boot();
		assertTrue(SinaWeibo.isLoggedIn());
		assertEquals(token, SinaWeibo.getOauth2AccessToken().getToken());
	}

	@Test
	public void methodHandlerLogsInAndOut() throws Exception {
		invoke("login");
		assertTrue(SinaWeibo.isLoggedIn());
		invoke("logout");
		// The two entries are the login from the first invoke and the logout from the second.
		assertEquals(2, recorder.seen.size());
		assertEquals("logout", recorder.seen.get(1)[0]);
		assertNull(recorder.seen.get(1)[1]);
		assertFalse(SinaWeibo.isLoggedIn());
		// Logout removes every stored key, not just the token.
		assertTrue(storage().getAll().isEmpty());
	}

	@Test
	public void cancelledOrFailedAuthorisationReachesOnSinaWeiboLogin() {
		WeiboStandIn.nextOutcome = WeiboStandIn.Outcome.CANCEL;
		SinaWeibo.login(activity);
		WeiboStandIn.nextOutcome = WeiboStandIn.Outcome.ERROR;
		SinaWeibo.login(activity);
		assertEquals(2, recorder.seen.size());
		assertTrue(recorder.seen.get(0)[1] instanceof SinaWeiboSessionCancelledException);
		Object error = recorder.seen.get(1)[1];
		// The subclass check is needed because the cancelled exception is itself a
		// SinaWeiboSessionException and would pass the first test.
		assertTrue(error instanceof SinaWeiboSessionException && !(error instanceof SinaWeiboSessionCancelledException));
		assertFalse(SinaWeibo.isLoggedIn());
		// Neither failed attempt leaves anything stored.
		assertTrue(storage().getAll().isEmpty());
	}
}
