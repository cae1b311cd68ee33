package galnofen.android.message;

import org.json.JSONObject;

/** A message from the server or a plugin: {"type", "text", ...}. */
public class Message {
	protected final JSONObject json;

	/**
	 * Kept as given, not copied.
	 */
	public Message(JSONObject json) {
		this.json = json;
	}

	/**
	 * defaultText is returned only when "text" is missing.
	 */
	public String getText(String defaultText) {
		return json.optString("text", defaultText);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
