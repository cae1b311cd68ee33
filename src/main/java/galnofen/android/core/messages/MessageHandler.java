package galnofen.android.core.messages;

import org.json.JSONObject;

/**
 * Takes the messages of one type.
 */
public interface MessageHandler {
	/**
	 * Gets the whole message, "type" included.
	 */
	void handleMessage(JSONObject message);
}
