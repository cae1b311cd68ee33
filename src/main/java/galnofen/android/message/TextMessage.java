package galnofen.android.message;

import org.json.JSONObject;

/** A message of type "text". */
public class TextMessage extends Message {
	/**
	 * Built by MessageApiHandler for messages whose type is "text".
	 */
	public TextMessage(JSONObject json) {
		super(json);
	}
}
