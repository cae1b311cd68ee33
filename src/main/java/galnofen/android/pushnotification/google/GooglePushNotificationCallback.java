/*
 * Listener, kept as a GalnofenCallback, for the outcomes of push registration and unregistration;
 * each method takes the registration id and a GooglePushRegistrationException.
 */
package galnofen.android.pushnotification.google;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;

public interface GooglePushNotificationCallback extends GalnofenCallback {
	void onGooglePushRegister(String registrationId, GooglePushRegistrationException exception);

	void onGooglePushUnregister(String registrationId, GooglePushRegistrationException exception);
}
