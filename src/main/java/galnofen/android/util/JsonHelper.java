package galnofen.android.util;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * The extras as JSON; string values holding a JSON object (as push payloads carry them) are
	 * parsed.
	 */
	public static JSONObject fromBundle(Bundle bundle) {
		JSONObject json = new JSONObject();
		// A null bundle iterates an empty key set, so bundle.get below is never called on null.
		for (String key : bundle == null ? new Bundle().keySet() : bundle.keySet()) {
			Object value = bundle.get(key);
			try {
				// Only a leading brace triggers parsing; arrays in strings and malformed objects
				// stay strings.
				if (value instanceof String && ((String) value).startsWith("{")) {
					value = new JSONObject((String) value);
				}
			} catch (JSONException e) {
				// a plain string after all
			}
			try {
				// wrap turns collections, arrays and maps into JSON types before they are stored.
				json.put(key, JSONObject.wrap(value));
			} catch (JSONException e) {
				// a value JSON can't hold is left out
			}
		}
		return json;
	}

	/**
	 * Each step needs a JSONObject; a missing key or a non-object midway makes the rest null.
	 * Example: traverse({"a":1}, "a", "b") gives null; no path gives json itself.
	 */
	public static Traversal traverse(JSONObject json, String... path) {
		Object value = json;
		for (String key : path) {
			value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
		}
		return new Traversal(value);
	}

	/**
	 * The value found at the end of a path (null when the path breaks off), read as a type with a
	 * default.
	 */
	public static class Traversal {
		private final Object value;

		Traversal(Object value) {
			this.value = value;
		}

		public JSONObject asJSONObject(JSONObject defaultValue) {
			return value instanceof JSONObject ? (JSONObject) value : defaultValue;
		}

		public String asString(String defaultValue) {
			// JSON null counts as missing; other values come back through toString, e.g. 3 gives
			// "3".
			return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
		}

		public boolean asBoolean(boolean defaultValue) {
			// No conversion: the string "true" yields the default.
			return value instanceof Boolean ? (Boolean) value : defaultValue;
		}
	}
}
