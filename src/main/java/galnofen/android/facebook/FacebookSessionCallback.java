/*
 * Hears the outcome of Facebook login and logout; a null exception means the step succeeded.
 */
package galnofen.android.facebook;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.facebook.exception.FacebookSessionException;

public interface FacebookSessionCallback extends GalnofenCallback {
	void onFacebookLogin(FacebookSessionException exception);

	void onFacebookLogout(FacebookSessionException exception);
}
