package galnofen.android.appevent;

import android.app.Activity;

import galnofen.android.Galnofen;
import galnofen.android.bannerad.BannerAds;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.takeover.Takeovers;
import galnofen.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * App events the game reports. Each goes to the server ("appEvent"), which answers with the event's
 * params completed by its settings for that event (an ad's placement_id, enabled, test_id, ...);
 * AppEventCallback then hears the event with those params and the reporting activity. When the
 * settings name a takeover feature ("takeover": offerwall, video or featured) or a banner placement
 * ("bannerad"), that is loaded next (Takeovers.load, BannerAds.load), the params as its cargo.
 */
public class AppEvents {
	private static final Logger log = new Logger(AppEvents.class);
	/** The reporting activities, in the order of the calls; replies come back in that order. */
	private static final Queue<WeakReference<Activity>> pending = new ArrayDeque<WeakReference<Activity>>();

	public static void report(String event, Activity activity) {
		report(event, new HashMap<String, String>(), activity);
	}

	public static void report(String event, HashMap<String, String> params, Activity activity) {
		// Events reported before boot completes are dropped, not queued.
		if (!Galnofen.isReady()) {
			log.w("Galnofen is not ready: app event %s dropped", event);
			return;
		}
		GalnofenServices services = Galnofen.getInstance().getGalnofenServices();
		services.getApiHandlerRegistry().registerApiHandler(new AppEventApiHandler());
		try {
			// execute and add share one lock, so the queue order matches the request order that
			// next() relies on.
			synchronized (pending) {
				services.getApiManager().execute("appEvent", new JSONObject().put("event", event).put("params", new JSONObject(params)));
				// Added only after execute returns, so a request that fails to send leaves no
				// queue entry.
				pending.add(new WeakReference<Activity>(activity));
			}
		} catch (Exception e) {
			log.e("app event %s not sent", event, e);
		}
	}

	/** Tells AppEventCallback of an event with these params. */
	public static void fire(String event, Map<String, String> params, Activity activity) {
		// Needs a booted Galnofen.
		Galnofen.getInstance().getGalnofenServices().getCallbackCenter().getCallback(AppEventCallback.class).onEvent(event, params, activity);
	}

	private static class AppEventApiHandler extends BaseApiHandler {
		@Override
		public String getApiMethod() {
			return "appEvent";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			JSONObject reply = apiPayload.getApiParams().getParams();
			// A reply without params gives an empty map, and nothing is loaded.
			JSONObject json = reply.optJSONObject("params") == null ? new JSONObject() : reply.optJSONObject("params");
			Map<String, String> params = new HashMap<String, String>();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				// Values become strings, so a nested object turns into its JSON text. The loaders
				// get the original json instead.
				params.put(key, json.optString(key));
			}
			// Every reply and every failure takes exactly one activity off the queue; a collected
			// activity comes back as null.
			fire(reply.optString("event"), params, next());
			// The takeover and banner load after the callback, each only if its key is present.
			if (json.has("takeover")) {
				Takeovers.load(json.optString("takeover"), reply.optString("event"), json);
			}
			if (json.has("bannerad")) {
				BannerAds.load(json.optString("bannerad"), json);
			}
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// The entry is still taken off, so later replies stay matched to their activities.
			next();
			log.w("app event not reported: %s", api.getExceptions());
		}

		private static Activity next() {
			synchronized (pending) {
				WeakReference<Activity> activity = pending.poll();
				return activity == null ? null : activity.get();
			}
		}
	}
}
