/*
 * Carries the error message of a failed Facebook dialog request.
 */
package galnofen.android.facebook.exception;

import galnofen.android.GalnofenException;

public class FacebookDialogException extends GalnofenException {
	public FacebookDialogException(String message) {
		super(message);
	}
}
