/*
 * Receives a Graph call's reply as a map, with the caller's cargo; on success the exception is
 * null.
 */
package galnofen.android.facebook;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookApiException;

import java.util.Map;

import org.json.JSONObject;

public interface FacebookApiCallback extends GalnofenCallback {
	void onFacebookApiRespond(Map<String, Object> response, JSONObject cargo, FacebookApiException exception);
}
