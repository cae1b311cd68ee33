/*
 * An API failure, built from a message or by wrapping its cause, such as an I/O or JSON error.
 */
package galnofen.android.core.api.exception;

import galnofen.android.GalnofenException;

public class ApiException extends GalnofenException {

	public ApiException(String message) {
		super(message);
	}

	public ApiException(Throwable cause) {
		super(cause);
	}
}
