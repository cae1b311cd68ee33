/*
 * The game's listener for AppState backup, restore and conflict outcomes, looked up in the
 * callback center.
 */
package galnofen.android.appstate;

import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.core.callback.GalnofenCallback;

public interface AppStateCallback extends GalnofenCallback {
	/**
	 * exception is null when the operation succeeded.
	 */
	void onAppStateBackup(String owner, AppStateBackupException exception);

	void onAppStateRestore(String owner, AppStateRestoreException exception);

	void onAppStateConflict(String owner, AppStateConflict conflict);
}
