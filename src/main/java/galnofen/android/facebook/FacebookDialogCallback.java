/*
 * Receives a dialog's reply as a Bundle of string values, with the caller's cargo, or an exception
 * on failure.
 */
package galnofen.android.facebook;

import android.os.Bundle;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookDialogException;

import org.json.JSONObject;

public interface FacebookDialogCallback extends GalnofenCallback {
	void onFacebookDialogRespond(Bundle response, JSONObject cargo, FacebookDialogException exception);
}
