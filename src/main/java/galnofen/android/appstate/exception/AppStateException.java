/*
 * The base of AppState's errors; it carries a message only.
 */
package galnofen.android.appstate.exception;

import galnofen.android.GalnofenException;

public class AppStateException extends GalnofenException {
	public AppStateException(String message) {
		super(message);
	}
}
