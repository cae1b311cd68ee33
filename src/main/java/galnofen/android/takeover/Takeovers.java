package galnofen.android.takeover;

import galnofen.android.Galnofen;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

import org.json.JSONObject;

/**
 * Takeovers over the loaded takeover plugins.
 */
public class Takeovers {

	/**
	 * Asks every loaded takeover plugin for the feature (offerwall, featured, video): the counts of
	 * the plugins that say it is available add up; precise only when every one of them is.
	 */
	public static TakeoverAvailability checkAvailability(String feature) {
		// Starting precise at true means no available plugin, or not ready, gives count 0 reported
		// as precise.
		int count = 0;
		boolean precise = true;
		if (Galnofen.isReady()) {
			Galnofen galnofen = Galnofen.getInstance();
			TakeoverCallback callback = galnofen.getGalnofenServices().getCallbackCenter().getCallback(TakeoverCallback.class);
			for (BasePlugin plugin : galnofen.getPluginManager().getPlugins()) {
				if (plugin instanceof TakeoverPlugin) {
					TakeoverPlugin takeoverPlugin = (TakeoverPlugin) plugin;
					// A fresh request and event per plugin; what setDefaultValues returns is what
					// gets asked.
					TakeoverRequest request = takeoverPlugin.setDefaultValues(new TakeoverRequest(feature, callback,
							new TakeoverEvent(feature, null)));
					if (takeoverPlugin.isAvailable(request)) {
						TakeoverAvailability availability = takeoverPlugin.getAvailability(request);
						// Example: plugins reporting (3, precise) and (2, not precise) give (5,
						// not precise).
						count += availability.getAvailableCount();
						precise &= availability.isPrecise();
					}
				}
			}
		}
		return new TakeoverAvailability(count, precise);
	}

	/**
	 * Asks the first loaded takeover plugin that is available to load the feature (offerwall,
	 * featured, video) for the app event of that name, with its cargo; TakeoverCallback hears the
	 * request start, the plugin's answers and the end.
	 */
	public static void load(String feature, String eventName, JSONObject cargo) {
		// Not ready: no callback at all, not even RequestStart or Fail.
		if (!Galnofen.isReady()) {
			return;
		}
		Galnofen galnofen = Galnofen.getInstance();
		TakeoverCallback callback = galnofen.getGalnofenServices().getCallbackCenter().getCallback(TakeoverCallback.class);
		TakeoverEvent event = new TakeoverEvent(eventName, cargo);
		// Start goes out before any plugin is consulted.
		callback.onTakeoverRequestStart(event);
		for (BasePlugin plugin : galnofen.getPluginManager().getPlugins()) {
			if (plugin instanceof TakeoverPlugin) {
				TakeoverPlugin takeoverPlugin = (TakeoverPlugin) plugin;
				// Every plugin's request shares this one event, so the game sees the same event
				// throughout.
				TakeoverRequest request = takeoverPlugin.setDefaultValues(new TakeoverRequest(feature, callback, event));
				if (takeoverPlugin.isAvailable(request)) {
					// Plugin order decides: only the first available plugin loads; later ones
					// aren't asked.
					takeoverPlugin.loadTakeover(request);
					// RequestEnd follows loadTakeover returning, not the takeover's dismissal.
					callback.onTakeoverRequestEnd(event);
					return;
				}
			}
		}
		// Reached when no plugin is a TakeoverPlugin or none is available.
		TakeoverException e = new TakeoverException("No takeover available for " + feature);
		event.addException(e);
		callback.onTakeoverFail(event, e);
		callback.onTakeoverRequestEnd(event);
	}
}
