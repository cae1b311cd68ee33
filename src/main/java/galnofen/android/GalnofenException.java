package galnofen.android;

import galnofen.android.core.api.ApiPayload;
import galnofen.android.util.annotations.AsurClass;

import org.json.JSONObject;

@AsurClass
public class GalnofenException extends Exception {

	public GalnofenException(String message) {
		super(message);
	}

	public GalnofenException(Throwable cause) {
		super(cause);
	}

	public GalnofenException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The payload's error {"code", "message"} as an exception "code: message"; defaultCode stands
	 * in for a missing code.
	 */
	public static GalnofenException transformFrom(ApiPayload payload, String defaultCode) {
		JSONObject error = payload.getPayload().optJSONObject("error");
		if (error == null) {
			error = new JSONObject();
		}
		// With code "TIMEOUT" and no message this gives "TIMEOUT: Unknown error". With no error at
		// all it gives defaultCode followed by ": Unknown error".
		return new GalnofenException(error.optString("code", defaultCode) + ": " + error.optString("message", "Unknown error"));
	}
}
