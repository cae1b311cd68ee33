package galnofen.android.appstate;

import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateException;

import java.util.Date;

import org.json.JSONObject;

/** The server's copy of an owner's state, backed up by another device. */
public class AppStateConflict {
	private final String owner;
	private final JSONObject data;
	private final String deviceName;
	private final Date lastModified;

	AppStateConflict(String owner, JSONObject data, String deviceName, Date lastModified) {
		this.owner = owner;
		// A missing server copy becomes an empty object, so hasData returns false instead of
		// failing.
		this.data = data == null ? new JSONObject() : data;
		this.deviceName = deviceName;
		this.lastModified = lastModified;
	}

	/** Takes the server's copy as this device's state. */
	public void restore() {
		// Committed on the device and reported through onAppStateRestore.
		AppState.apply(owner, data);
	}

	/** Replaces the server's copy with this device's state. */
	public void replace() {
		try {
			// Sends the device's state as it is now. If it cannot be sent, onAppStateBackup hears
			// it just like a failed reply.
			AppState.backup(owner);
		} catch (AppStateException e) {
			AppState.callback().onAppStateBackup(owner, new AppStateBackupException(e.getMessage()));
		}
	}

	public String getDeviceName() {
		return deviceName;
	}

	public boolean hasData() {
		return data.length() > 0;
	}

	public JSONObject getData() {
		return data;
	}

	public Date getLastModified() {
		return lastModified;
	}
}
