package galnofen.android.core.messages;

import galnofen.android.util.Logger;

import org.json.JSONObject;

public class MessageRouter {
	private static final Logger log = new Logger(MessageRouter.class);

	/** Hands the message to the handler of its "type", else to the one for any type. */
	public static void routeMessage(JSONObject message, MessageHandlerRegistry registry) {
		// A message without "type" looks under "", so it goes to the handler for any type.
		MessageHandler handler = registry.handlers.get(message.optString("type"));
		if (handler == null) {
			handler = registry.handlers.get("");
		}
		if (handler == null) {
			log.w("No handler for message %s", message);
		} else {
			handler.handleMessage(message);
		}
	}
}
