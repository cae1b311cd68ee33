/*
 * Carries the error message of a failed Facebook Graph call.
 */
package galnofen.android.facebook.exception;

import galnofen.android.GalnofenException;

public class FacebookApiException extends GalnofenException {
	public FacebookApiException(String message) {
		super(message);
	}
}
