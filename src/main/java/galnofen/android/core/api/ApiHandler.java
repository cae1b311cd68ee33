package galnofen.android.core.api;

/**
 * Receives the replies of one API method.
 */
public interface ApiHandler {
	String getApiMethod();

	/**
	 * Both run on the services Handler: handleFailure when the reply has "error", handleResponse
	 * otherwise.
	 */
	void handleResponse(Api api, ApiPayload apiPayload);

	void handleFailure(Api api, ApiPayload apiPayload);
}
