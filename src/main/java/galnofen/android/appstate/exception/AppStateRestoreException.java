package galnofen.android.appstate.exception;

/**
 * Reports a failed restore of an owner's state to AppStateCallback.
 */
public class AppStateRestoreException extends AppStateException {
	public AppStateRestoreException(String message) {
		super(message);
	}
}
