/*
 * Each owner's state is one JSON object stored as a string under the owner's key. Every read
 * parses it anew, and every write replaces the whole string. set and unset write with apply, while
 * save and apply write with commit. backup and restore register a handler named after their method
 * and execute the call; the reply then goes to AppStateCallback, and a restore from another device
 * name becomes a conflict. Every operation first needs Galnofen ready, and otherwise throws
 * AppStateException.
 */
package galnofen.android.appstate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's saved state, a store of names and values per owner, kept on the device
 * (SharedPreferences "galnofen.appstate") and backed up to the SDK's server with this device's
 * name. A restore takes the server's copy; one that another device backed up is a conflict that
 * AppStateCallback decides (AppStateConflict.restore or replace).
 */
public class AppState {

	/**
	 * Read, change, write back: with {"a":"1"} stored, set(owner, "b", "2") stores
	 * {"a":"1","b":"2"}.
	 */
	public static void set(String owner, String key, String value) throws AppStateException {
		try {
			store(owner, read(owner).put(key, value), false);
		} catch (JSONException e) {
			throw new AppStateException(e.toString());
		}
	}

	/**
	 * A missing key still rewrites the unchanged state.
	 */
	public static void unset(String owner, String key) throws AppStateException {
		JSONObject data = read(owner);
		data.remove(key);
		store(owner, data, false);
	}

	public static boolean containsName(String owner, String key) throws AppStateException {
		return read(owner).has(key);
	}

	/**
	 * Values go through optString, so a number restored from the server, say 5, comes back as "5".
	 */
	public static String get(String owner, String key) throws AppStateException {
		JSONObject data = read(owner);
		if (!data.has(key)) {
			throw new AppStateException("No " + key + " in the app state of " + owner);
		}
		return data.optString(key);
	}

	/**
	 * Iterates a fresh copy, so removing through it does not touch the stored state.
	 */
	public static Iterator<String> getNames(String owner) throws AppStateException {
		return read(owner).keys();
	}

	/** Writes the owner's state to the device now. */
	public static void save(String owner) throws AppStateException {
		// Rewrites the same text with commit, which returns only once the write has finished.
		store(owner, read(owner), true);
	}

	/** Sends the owner's state to the server; AppStateCallback.onAppStateBackup hears the outcome. */
	public static void backup(String owner) throws AppStateException {
		try {
			// Build.MODEL is the device's model name, and the restore reply is compared against
			// it.
			call("appStateBackup", new JSONObject().put("owner", owner).put("data", read(owner)).put("deviceName", Build.MODEL));
		} catch (JSONException e) {
			throw new AppStateException(e.toString());
		}
	}

	/** Asks the server for the owner's copy; AppStateCallback hears the restore or the conflict. */
	public static void restore(String owner) throws AppStateException {
		try {
			call("appStateRestore", new JSONObject().put("owner", owner));
		} catch (JSONException e) {
			throw new AppStateException(e.toString());
		}
	}

	/** Takes data as the owner's state and tells AppStateCallback of the restore. */
	static void apply(String owner, JSONObject data) {
		// Committed before the callback, so the game can read the restored state in
		// onAppStateRestore. A store failure is reported there rather than thrown.
		try {
			store(owner, data, true);
			callback().onAppStateRestore(owner, null);
		} catch (AppStateException e) {
			callback().onAppStateRestore(owner, new AppStateRestoreException(e.getMessage()));
		}
	}

	/**
	 * Package-private so that AppStateConflict can reach it.
	 */
	static AppStateCallback callback() {
		return services().getCallbackCenter().getCallback(AppStateCallback.class);
	}

	private static GalnofenServices services() {
		return Galnofen.getInstance().getGalnofenServices();
	}

	private static void call(String method, JSONObject params) throws AppStateException {
		// Checked before a handler is registered; a GalnofenException from execute is passed on
		// with its message only.
		if (!Galnofen.isReady()) {
			throw new AppStateException("Galnofen is not ready");
		}
		try {
			services().getApiHandlerRegistry().registerApiHandler(new AppStateApiHandler(method));
			services().getApiManager().execute(method, params);
		} catch (GalnofenException e) {
			throw new AppStateException(e.getMessage());
		}
	}

	/**
	 * Kept apart from the "galnofen" file that holds envars and cargo.
	 */
	private static SharedPreferences prefs() throws AppStateException {
		if (!Galnofen.isReady()) {
			throw new AppStateException("Galnofen is not ready");
		}
		return Galnofen.getInstance().getGalnofenContext().getContext().getSharedPreferences("galnofen.appstate", Context.MODE_PRIVATE);
	}

	private static JSONObject read(String owner) throws AppStateException {
		try {
			// An unknown owner reads "{}", an empty state; unparsable text throws.
			return new JSONObject(prefs().getString(owner, "{}"));
		} catch (JSONException e) {
			throw new AppStateException(e.toString());
		}
	}

	private static void store(String owner, JSONObject data, boolean now) throws AppStateException {
		SharedPreferences.Editor editor = prefs().edit().putString(owner, data.toString());
		if (now) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/** The replies to appStateBackup and appStateRestore. */
	private static class AppStateApiHandler extends BaseApiHandler {
		private final String method;

		AppStateApiHandler(String method) {
			this.method = method;
		}

		@Override
		public String getApiMethod() {
			return method;
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			// The owner comes from the request that was sent, not from the reply.
			String owner = owner(api);
			JSONObject copy = apiPayload.getApiParams().getParams();
			// The backup reply's content is not read; only success is reported.
			if (method.equals("appStateBackup")) {
				callback().onAppStateBackup(owner, null);
			} else if (Build.MODEL.equals(copy.optString("deviceName"))) {
				apply(owner, copy.optJSONObject("data"));
			} else {
				callback().onAppStateConflict(owner, new AppStateConflict(owner, copy.optJSONObject("data"),
						copy.optString("deviceName"), new Date(copy.optLong("lastModified"))));
			}
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// The first recorded exception's message goes to the callback, typed by method.
			String message = api.getExceptions().get(0).getMessage();
			if (method.equals("appStateBackup")) {
				callback().onAppStateBackup(owner(api), new AppStateBackupException(message));
			} else {
				callback().onAppStateRestore(owner(api), new AppStateRestoreException(message));
			}
		}

		private static String owner(Api api) {
			return api.getApiRequest().getApiPayload().getApiParams().getParams().optString("owner");
		}
	}
}
