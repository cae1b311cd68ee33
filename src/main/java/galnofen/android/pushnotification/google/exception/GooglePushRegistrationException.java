/*
 * GalnofenException subtype for push registration failures; it carries only the message handed to
 * its superclass.
 */
package galnofen.android.pushnotification.google.exception;

import galnofen.android.GalnofenException;

public class GooglePushRegistrationException extends GalnofenException {

	public GooglePushRegistrationException(String message) {
		super(message);
	}
}
