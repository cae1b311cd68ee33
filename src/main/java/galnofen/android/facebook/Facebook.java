/*
 * Static entry points for Facebook login, logout and Graph requests; each does nothing before
 * Galnofen is ready. Login needs only an app id from envars to open the Facebook SDK's active
 * session, and it reports to FacebookSessionCallback at once. Graph calls and dialogs both become
 * one "facebookGraph" API request carrying the session token, path, method, params, a dialog flag
 * and the caller's cargo. GraphApiHandler receives the reply, and answer hands it to
 * FacebookDialogCallback as a Bundle or to FacebookApiCallback as a Map. A Graph call needs an
 * active session.
 */
package galnofen.android.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;

import galnofen.android.Galnofen;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.facebook.exception.FacebookApiException;
import galnofen.android.facebook.exception.FacebookDialogException;
import galnofen.android.facebook.exception.FacebookSessionException;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Facebook sign-in through the Facebook SDK's Session (app id: envars facebook.appId); Graph calls
 * and dialogs (a dialog posts to me/<dialog>) go with the session's token through the SDK's
 * server ("facebookGraph"). The callbacks hear the outcomes.
 */
public class Facebook {
	/**
	 * Sent to the server by name as the request's "method".
	 */
	public enum HttpMethod {
		GET, POST, DELETE
	}

	private static final Logger log = new Logger(Facebook.class);

	/**
	 * Same as the overload with an empty permission list.
	 */
	public static void loginForRead(Activity activity) {
		loginForRead(activity, new ArrayList<String>());
	}

	public static void loginForRead(Activity activity, ArrayList<String> permissions) {
		login();
	}

	public static void loginForPublish(Activity activity, ArrayList<String> permissions) {
		login();
	}

	private static void login() {
		if (!Galnofen.isReady()) {
			log.w("Galnofen is not ready: Facebook login dropped");
			return;
		}
		// The app id is read from envars facebook.appId, and is empty when either key is missing.
		String appId = JsonHelper.traverse(Galnofen.getEnvars(), "facebook", "appId").asString("");
		if (appId.length() == 0) {
			// With no app id, no session is opened and the session callback hears a
			// FacebookSessionException.
			callback(FacebookSessionCallback.class).onFacebookLogin(new FacebookSessionException("No Facebook app id"));
		} else {
			Session.openActiveSession(appId);
			// A null exception reports success right after openActiveSession returns.
			callback(FacebookSessionCallback.class).onFacebookLogin(null);
		}
	}

	public static void logout() {
		// Unlike login, nothing is logged when Galnofen is not ready.
		if (!Galnofen.isReady()) {
			return;
		}
		// With no active session, the callback hears "Not logged in" and nothing is closed.
		if (Session.getActiveSession() == null) {
			callback(FacebookSessionCallback.class).onFacebookLogout(new FacebookSessionException("Not logged in"));
		} else {
			Session.closeActiveSession();
			callback(FacebookSessionCallback.class).onFacebookLogout(null);
		}
	}

	public static boolean isLoggedIn() {
		return Session.getActiveSession() != null;
	}

	public static void showDialog(Activity activity, String dialog, Bundle params, JSONObject cargo) {
		// A dialog is a POST to me/<dialog>; for example, "feed" posts to me/feed.
		graph("me/" + dialog, params, HttpMethod.POST, cargo, true);
	}

	public static void executeApi(Activity activity, String path, Bundle params, ArrayList<String> permissions,
			HttpMethod method, JSONObject cargo) {
		// The reply reaches FacebookApiCallback as a Map.
		graph(path, params, method, cargo, false);
	}

	private static void graph(String path, Bundle params, HttpMethod method, JSONObject cargo, boolean dialog) {
		if (!Galnofen.isReady()) {
			log.w("Galnofen is not ready: Facebook %s dropped", path);
			return;
		}
		Session session = Session.getActiveSession();
		try {
			// A missing session is thrown into the catch below, so it reaches the callback the
			// same way a JSON or API failure does.
			if (session == null) {
				throw new IllegalStateException("Not logged in");
			}
			// Registered before execute on every call, so a "facebookGraph" handler exists when
			// the reply comes back.
			Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new GraphApiHandler());
			// dialog and cargo travel in the request so the handler can pick the callback and hand
			// the cargo back.
			Galnofen.getInstance().getGalnofenServices().getApiManager().execute("facebookGraph", new JSONObject()
					.put("accessToken", session.getAccessToken()).put("path", path).put("method", method.name())
					.put("params", JsonHelper.fromBundle(params)).put("dialog", dialog).put("cargo", cargo));
		} catch (Exception e) {
			// A failure before sending is answered at once, with no reply and the exception's
			// message.
			answer(dialog, null, cargo, e.getMessage());
		}
	}

	/**
	 * The flag picks the dialog or API callback. A null error means success; otherwise the message
	 * is wrapped in that callback's exception type.
	 */
	private static void answer(boolean dialog, JSONObject reply, JSONObject cargo, String error) {
		if (dialog) {
			Bundle response = null;
			if (reply != null) {
				response = new Bundle();
				for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
					String key = keys.next();
					// Bundle values are strings: optString turns a number 5 into "5" and a nested
					// object into its JSON text.
					response.putString(key, reply.optString(key));
				}
			}
			callback(FacebookDialogCallback.class).onFacebookDialogRespond(response, cargo,
					error == null ? null : new FacebookDialogException(error));
		} else {
			Map<String, Object> response = null;
			if (reply != null) {
				response = new HashMap<String, Object>();
				for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
					String key = keys.next();
					// The Map keeps each value's JSON type, so a nested JSONObject stays one.
					response.put(key, reply.opt(key));
				}
			}
			callback(FacebookApiCallback.class).onFacebookApiRespond(response, cargo,
					error == null ? null : new FacebookApiException(error));
		}
	}

	/**
	 * The callback is looked up on every call, so the one registered when the answer comes is
	 * used.
	 */
	private static <T> T callback(Class<T> type) {
		CallbackCenter callbacks = Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
		return callbacks.getCallback(type);
	}

	/** The replies to facebookGraph: the Graph object, with the caller's cargo echoed. */
	private static class GraphApiHandler extends BaseApiHandler {
		@Override
		public String getApiMethod() {
			return "facebookGraph";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			JSONObject reply = apiPayload.getApiParams().getParams();
			// Taking the echoed cargo out leaves the game only the Graph object's fields.
			JSONObject cargo = (JSONObject) reply.remove("cargo");
			// The dialog flag comes from the request this SDK sent.
			answer(request(api).optBoolean("dialog"), reply, cargo, null);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// On failure, the cargo comes from the request and the first recorded exception's
			// message becomes the error.
			answer(request(api).optBoolean("dialog"), null, request(api).optJSONObject("cargo"),
					api.getExceptions().get(0).getMessage());
		}

		/**
		 * The params built in graph.
		 */
		private static JSONObject request(Api api) {
			return api.getApiRequest().getApiPayload().getApiParams().getParams();
		}
	}
}
