/*
 * Carries the error message of a failed Google+ login or logout.
 */
package galnofen.android.googleplus.exception;

import galnofen.android.GalnofenException;

public class GooglePlusSessionException extends GalnofenException {
	public GooglePlusSessionException(String message) {
		super(message);
	}
}
