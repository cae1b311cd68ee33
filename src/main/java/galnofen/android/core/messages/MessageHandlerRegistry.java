package galnofen.android.core.messages;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message handlers by message "type"; the handler under "" takes messages of any other type.
 */
public class MessageHandlerRegistry {
	final Map<String, MessageHandler> handlers = new ConcurrentHashMap<String, MessageHandler>();

	public void registerMessageHandler(String type, MessageHandler handler) {
		// One handler per type; the same type replaces the earlier one.
		handlers.put(type, handler);
	}
}
