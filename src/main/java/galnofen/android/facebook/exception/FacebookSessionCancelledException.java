/*
 * A kind of FacebookSessionException, named for a login that was cancelled.
 */
package galnofen.android.facebook.exception;

public class FacebookSessionCancelledException extends FacebookSessionException {
	public FacebookSessionCancelledException(String message) {
		super(message);
	}
}
