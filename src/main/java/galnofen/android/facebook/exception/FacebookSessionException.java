/*
 * Carries the error message of a failed Facebook login or logout.
 */
package galnofen.android.facebook.exception;

import galnofen.android.GalnofenException;

public class FacebookSessionException extends GalnofenException {
	public FacebookSessionException(String message) {
		super(message);
	}
}
