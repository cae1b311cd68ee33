package galnofen.android.core.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The API handlers by method name; a later registration replaces an earlier one.
 */
public class ApiHandlerRegistry {
	private final Map<String, ApiHandler> handlers = new ConcurrentHashMap<String, ApiHandler>();

	public void registerApiHandler(ApiHandler handler) {
		// Keyed by what getApiMethod answers at registration; the same name replaces the earlier
		// handler.
		handlers.put(handler.getApiMethod(), handler);
	}

	ApiHandler getApiHandler(String method) {
		return handlers.get(method);
	}
}
