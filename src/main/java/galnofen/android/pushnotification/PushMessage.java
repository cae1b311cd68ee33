package galnofen.android.pushnotification;

import org.json.JSONObject;

/**
 * A push message that arrived while the game was in front: the message's data as it came.
 */
public class PushMessage {
	/**
	 * Held as given; a null data makes toString throw NullPointerException.
	 */
	private final JSONObject data;

	public PushMessage(JSONObject data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
