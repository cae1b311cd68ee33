package galnofen.android.appstate.exception;

/**
 * Reports a failed backup of an owner's state to AppStateCallback.
 */
public class AppStateBackupException extends AppStateException {
	public AppStateBackupException(String message) {
		super(message);
	}
}
