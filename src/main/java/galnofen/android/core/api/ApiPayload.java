/*
 * Wraps the JSON object of one call or reply and gives its params as an object that is never null.
 */
package galnofen.android.core.api;

import galnofen.android.util.JsonHelper;

import org.json.JSONObject;

/**
 * One call or reply: {"method", "params"[, "error"]}.
 */
public class ApiPayload {
	private final JSONObject payload;

	public ApiPayload(JSONObject payload) {
		this.payload = payload;
	}

	public JSONObject getPayload() {
		return payload;
	}

	/**
	 * Builds a new wrapper on each call. When params is missing or not an object, the wrapper
	 * holds a fresh empty object, so writes to it do not reach the payload.
	 */
	public ApiParams getApiParams() {
		return new ApiParams(payload.optJSONObject("params"));
	}

	public static class ApiParams {
		private final JSONObject params;

		ApiParams(JSONObject params) {
			this.params = params == null ? new JSONObject() : params;
		}

		public JSONObject getParams() {
			return params;
		}

		public JsonHelper.Traversal getParamTraverse(String key) {
			return JsonHelper.traverse(params, key);
		}
	}
}
