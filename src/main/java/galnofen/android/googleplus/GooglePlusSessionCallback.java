/*
 * Told of Google+ login and logout, each with a GooglePlusSessionException describing any failure.
 */
package galnofen.android.googleplus;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.googleplus.exception.GooglePlusSessionException;

public interface GooglePlusSessionCallback extends GalnofenCallback {
	void onGooglePlusLogin(GooglePlusSessionException exception);

	void onGooglePlusLogout(GooglePlusSessionException exception);
}
