package galnofen.android.core.method;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The method handlers by method name.
 */
public class MethodHandlerRegistry {
	private final Map<String, MethodHandler> handlers = new ConcurrentHashMap<String, MethodHandler>();

	public void registerMethodHandler(MethodHandler handler) {
		// Keyed by getMethod; the same name replaces the earlier handler. A method that also has
		// an API handler never gets server invokes.
		handlers.put(handler.getMethod(), handler);
	}

	/** The handler the SDK invokes for a method name; null when none is registered. */
	public MethodHandler getMethodHandler(String method) {
		return handlers.get(method);
	}
}
