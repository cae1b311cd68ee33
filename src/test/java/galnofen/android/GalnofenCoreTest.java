/*
 * Robolectric tests of the SDK's core paths against the in-process test server: tinyId creation
 * and lookup, the "talk" API round trip and its failure once the server is gone, the
 * old-app-version notice, and conversion of an error payload. Each test starts with a fresh server
 * and no booted Galnofen, boots (or deliberately doesn't), installs a Recorder as the callback,
 * triggers calls, then uses await to run the main looper until the Recorder holds the expected
 * number of entries. Entries are checked by position, so their arrival order matters.
 */
package galnofen.android;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import galnofen.android.appversioncheck.AppVersionCallback;
import galnofen.android.appversioncheck.NewAppVersion;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.cppwrapper.TalkApiHandler;
import galnofen.android.tinyid.TinyId;
import galnofen.android.tinyid.TinyIdCallback;
import galnofen.android.tinyid.exception.TinyIdException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GalnofenCoreTest {
	/**
	 * The rule runs around every test, so each one gets its own server on a free port and the
	 * static Galnofen instance cleared.
	 */
	@Rule
	public StandInServer standIn = new StandInServer();

	/** Records what reaches it: "create <id>", "find <id>", or "... !<exception>". */
	static class Recorder implements TinyIdCallback, AppVersionCallback, ApiListener {
		/**
		 * Holds strings for tinyId events, the NewAppVersion object itself, the "params" object of
		 * a successful API payload, or the error list of a failed call; tests cast each entry by
		 * its position.
		 */
		final List<Object> seen = new ArrayList<>();

		public void onTinyIdCreate(String id, TinyIdException e) {
			seen.add(e == null ? "create " + id : "create !" + e.getMessage());
		}

		public void onTinyIdFind(String id, TinyIdException e) {
			seen.add(e == null ? "find " + id : "find !" + e.getMessage());
		}

		public void onNewAppVersionAvailable(NewAppVersion v) {
			seen.add(v);
		}

		public void apiSuccess(Api api) {
			// Only the payload's "params" object is kept; the talk test expects it to equal the
			// JSON it sent.
			seen.add(api.getApiResponse().getApiPayload().getPayload().optJSONObject("params"));
		}

		public void apiFailed(Api api, List<GalnofenException> errors) {
			seen.add(errors);
		}
	}

	@Test
	public void tinyIdIsCreatedAndFound() {
		standIn.boot();
		Recorder r = new Recorder();
		Galnofen.setCallback(r);
		TinyId.create();
		// Creation is asynchronous, so the id is only known once its callback entry arrives.
		await(() -> r.seen.size() == 1);
		String id = ((String) r.seen.get(0)).substring("create ".length());
		// The server starts empty for this test, so its first stored key must be the id just
		// created.
		assertEquals(id, standIn.server.tinyIds.keySet().iterator().next());
		TinyId.find(id);
		// Both lookups are issued before waiting; the assertions expect the known id's reply as
		// entry 1 and the unknown one's as entry 2.
		TinyId.find("NOSUCH");
		await(() -> r.seen.size() == 3);
		assertEquals("find " + id, r.seen.get(1));
		// The leading ".*" lets the message start with an exception class name, as the error
		// payload test shows it does.
		assertTrue((String) r.seen.get(2), ((String) r.seen.get(2)).matches("find !.*NOT_FOUND: No tinyId NOSUCH"));
	}

	@Test
	public void talkReportsTheReplyAndTheErrorsWhenTheServerIsDown() throws Exception {
		Galnofen g = standIn.boot();
		Recorder r = new Recorder();
		TalkApiHandler talk = new TalkApiHandler();
		talk.setApiListener(r);
		// The handler has to be in the registry before the manager can route "talk" to it.
		g.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(talk);
		g.getGalnofenServices().getApiManager().execute("talk", new JSONObject("{\"say\":\"hi\",\"cargo\":{\"n\":1}}"));
		await(() -> r.seen.size() == 1);
		assertEquals("{\"say\":\"hi\",\"cargo\":{\"n\":1}}", r.seen.get(0).toString());

		// Once the server is stopped, the next call fails and the listener gets an error list
		// holding a single ApiException instead of a payload.
		standIn.server.stop();
		g.getGalnofenServices().getApiManager().execute("talk", new JSONObject());
		await(() -> r.seen.size() == 2);
		List<?> errors = (List<?>) r.seen.get(1);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof ApiException);
	}

	/**
	 * Takes Object because Recorder entries are untyped.
	 */
	private void assertGoesToStore(Object newAppVersion) {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		((NewAppVersion) newAppVersion).gotoAppStore(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The started intent's data must be the appStoreUrl from the server settings.
		assertEquals(standIn.server.settings.optString("appStoreUrl"), intent.getDataString());
	}

	@Test
	public void oldAppVersionReachesTheCallbackSetBefore() throws Exception {
		// Raising the server's minimumVersion to 2 before boot is what makes the init reply lead
		// to a NewAppVersion notice.
		standIn.server.settings.put("minimumVersion", 2);
		// Booting without waiting for authorization means the callback is set while the init
		// request is still pending, so the notice arrives later through it.
		Galnofen.boot(RuntimeEnvironment.getApplication());
		Recorder r = new Recorder();
		Galnofen.setCallback(r);
		await(() -> r.seen.size() == 1);
		assertGoesToStore(r.seen.get(0));
	}

	@Test
	public void oldAppVersionWaitsForACallbackSetAfter() throws Exception {
		standIn.server.settings.put("minimumVersion", 2);
		standIn.boot();
		Recorder r = new Recorder();
		// Boot has already finished, so the notice was held; setting the callback hands it over at
		// once, which is why no await is needed.
		Galnofen.setCallback(r);
		assertEquals(1, r.seen.size());
		assertGoesToStore(r.seen.get(0));
	}

	@Test
	public void tinyIdBeforeBootDoesNothing() {
		// Before boot both calls are dropped: nothing is recorded on the server and isReady stays
		// false.
		TinyId.create();
		TinyId.find("ANY");
		assertFalse(Galnofen.isReady());
		assertTrue(standIn.server.tinyIds.isEmpty());
	}

	@Test
	public void errorPayloadBecomesTinyIdException() throws Exception {
		// The expected message begins with the GalnofenException class name, then the TINYID_ERROR
		// code and the payload's error.message.
		assertEquals("galnofen.android.GalnofenException: TINYID_ERROR: boom", TinyIdException
				.transformFrom(new ApiPayload(new JSONObject("{\"error\":{\"message\":\"boom\"}}"))).getMessage());
	}
}
