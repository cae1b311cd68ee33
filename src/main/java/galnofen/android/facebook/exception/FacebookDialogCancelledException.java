/*
 * A kind of FacebookDialogException, named for a dialog that was cancelled.
 */
package galnofen.android.facebook.exception;

public class FacebookDialogCancelledException extends FacebookDialogException {
	public FacebookDialogCancelledException(String message) {
		super(message);
	}
}
