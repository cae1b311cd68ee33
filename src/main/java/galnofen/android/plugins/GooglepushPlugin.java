/*
 * Wires Google push into the SDK. init registers API handlers for googlepushRegister and
 * googlepushUnregister and a "push" message handler, then tries to register with the messaging
 * service. onRegister and onUnregister store or drop the id from the service and tell the server.
 * The server's answer reaches GooglePushNotificationCallback through RegistrationApiHandler.
 * Errors from the service go straight to that callback on the services handler. handlePmi wraps a
 * foreground push as a "push" message so it follows the same routing as server messages.
 */
package galnofen.android.plugins;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.cppwrapper.GalnofenPushNotificationServices;
import galnofen.android.pushnotification.PushMessage;
import galnofen.android.pushnotification.PushMessageCallback;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google cloud messaging: registers with the sender id of envars "senderId", tells the server
 * the registration id it gets (googlepushRegister / googlepushUnregister) and then the game
 * (GooglePushNotificationCallback); a push message that arrives while the game is in front goes
 * through the message routing as type "push" to PushMessageCallback.
 */
@Plugin(version = "1.0", preload = true)
public class GooglepushPlugin extends BasePlugin implements EnvarsLifecycleCallback {
	private static final Logger log = new Logger(GooglepushPlugin.class);

	@Override
	public void init() {
		// Both methods share one handler class; its method name decides which callback method
		// answers.
		getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new RegistrationApiHandler("googlepushRegister"));
		getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new RegistrationApiHandler("googlepushUnregister"));
		getGalnofenServices().getMessageHandlerRegistry().registerMessageHandler("push", new MessageHandler() {
			@Override
			public void handleMessage(JSONObject message) {
				// The "pmi" object becomes the PushMessage; when it is missing, PushMessage gets
				// null.
				getGalnofenServices().getCallbackCenter().getCallback(PushMessageCallback.class)
						.onPushMessageReceive(new PushMessage(message.optJSONObject("pmi")));
			}
		});
		// Registers at once if the envars already hold a sender id.
		register();
	}

	/** Envars that come after init may bring the sender id. */
	@Override
	public void onEnvarsUpdate() {
		register();
	}

	@Override
	public void onEnvarsLoad() {
	}

	private void register() {
		String senderId = getEnvars().optString("senderId");
		// Nothing happens when the plugin is disabled or senderId is missing, since optString
		// gives "" for a missing key.
		if (isEnabled() && !senderId.isEmpty()) {
			GalnofenPushNotificationServices.register(getGalnofenContext().getContext(), senderId);
		}
	}

	public void onRegister(String registrationId) {
		// Saved under "registrationId" and sent as the request's "registrationId", which
		// RegistrationApiHandler reads back.
		save("registrationId", registrationId);
		tellServer("googlepushRegister", registrationId);
	}

	public void onUnregister(String registrationId) {
		// The id is removed locally but still sent, so the server's answer can name it.
		remove("registrationId");
		tellServer("googlepushUnregister", registrationId);
	}

	/** The messaging service could not be reached (SERVICE_NOT_AVAILABLE). */
	public void onRegisterError(String error) {
		// No registration id exists here, so the callback gets null along with the error.
		registrationFailed(null, new GooglePushRegistrationException(error));
	}

	public void onUnRecoverableError(String error) {
		// Reported the same way as onRegisterError, as a failed registration.
		registrationFailed(null, new GooglePushRegistrationException(error));
	}

	/** A push message that arrived while the game is in front. */
	public void handlePmi(final JSONObject pmi) {
		// Posted to the services handler, so routing runs on that handler's thread rather than the
		// caller's.
		getGalnofenServices().getHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					MessageRouter.routeMessage(new JSONObject().put("type", "push").put("pmi", pmi),
							getGalnofenServices().getMessageHandlerRegistry());
				} catch (JSONException e) {
					// Only put on a fresh JSONObject can throw here; the push is then dropped
					// after logging.
					log.e(e);
				}
			}
		});
	}

	private void tellServer(String method, String registrationId) {
		try {
			getGalnofenServices().getApiManager().execute(method, new JSONObject().put("registrationId", registrationId));
		} catch (ApiException | JSONException e) {
			// A request that cannot be built or sent is only logged, so the game hears nothing of
			// it.
			log.e(e);
		}
	}

	private void registrationFailed(final String registrationId, final GooglePushRegistrationException e) {
		// Posted to the services handler so the game hears the error on that handler's thread, as
		// with handlePmi.
		getGalnofenServices().getHandler().post(new Runnable() {
			@Override
			public void run() {
				getGalnofenServices().getCallbackCenter().getCallback(GooglePushNotificationCallback.class)
						.onGooglePushRegister(registrationId, e);
			}
		});
	}

	/** The server's answer to a registration or unregistration, passed on to the game. */
	private class RegistrationApiHandler extends BaseApiHandler {
		/**
		 * The API method this instance answers: googlepushRegister or googlepushUnregister.
		 */
		private final String method;

		RegistrationApiHandler(String method) {
			this.method = method;
		}

		@Override
		public String getApiMethod() {
			return method;
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			answer(api, null);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// The first recorded exception's message becomes the registration exception.
			answer(api, new GooglePushRegistrationException(api.getExceptions().get(0).getMessage()));
		}

		private void answer(Api api, GooglePushRegistrationException e) {
			// The id comes from the request tellServer sent, not from the reply.
			String id = api.getApiRequest().getApiPayload().getApiParams().getParams().optString("registrationId");
			GooglePushNotificationCallback callback = getGalnofenServices().getCallbackCenter()
					.getCallback(GooglePushNotificationCallback.class);
			// Any method other than googlepushRegister is answered as an unregistration.
			if (method.equals("googlepushRegister")) {
				callback.onGooglePushRegister(id, e);
			} else {
				callback.onGooglePushUnregister(id, e);
			}
		}
	}
}
