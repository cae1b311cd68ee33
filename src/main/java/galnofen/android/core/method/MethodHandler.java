package galnofen.android.core.method;

import org.json.JSONObject;

/**
 * Runs the named method, invoked from a web view, a push, the server or an event.
 */
public interface MethodHandler {
	String getMethod();

	void handleWebInvoke(JSONObject parameters, String webViewId);

	void handlePushInvoke(JSONObject parameters);

	/**
	 * ApiManager calls it on the services Handler with the reply's "params", which may be null.
	 */
	void handleServerInvoke(JSONObject parameters);

	void handleEventInvoke(String eventName, JSONObject parameters);

	void handleInvoke(JSONObject parameters);
}
