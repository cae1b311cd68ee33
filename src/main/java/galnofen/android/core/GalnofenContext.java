/*
 * Holds the app context and an id for this install, and reports connectivity and authorization
 * state to the rest of the SDK. The id is read from the given preferences. On first run it is
 * generated and written back, so it stays the same across launches as long as those preferences
 * are kept.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import galnofen.android.util.UUIDGenerator;

/**
 * The application context, this installation's id (kept in the SDK's preferences), the online
 * state and whether the server has authorized the app.
 */
public class GalnofenContext {
	private final Context context;
	private final DeviceId deviceId;
	/**
	 * Volatile, so a value set on one thread is seen by reads on any other.
	 */
	private volatile boolean applicationAuthorized;

	public GalnofenContext(Context context, SharedPreferences prefs) {
		this.context = context;
		String installId = prefs.getString("installId", null);
		if (installId == null) {
			installId = UUIDGenerator.generateSecureUUID();
			// apply saves in the background; this instance already holds the id in memory and uses
			// it from here on.
			prefs.edit().putString("installId", installId).apply();
		}
		this.deviceId = new DeviceId(installId);
	}

	public Context getContext() {
		return context;
	}

	public DeviceId getDeviceId() {
		return deviceId;
	}

	public boolean isOnline() {
		// No active network, or one that is not connected, counts as offline.
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isApplicationAuthorized() {
		return applicationAuthorized;
	}

	public void setApplicationAuthorized(boolean authorized) {
		applicationAuthorized = authorized;
	}

	public static class DeviceId {
		private final String installId;

		DeviceId(String installId) {
			this.installId = installId;
		}

		public String getInstallId() {
			return installId;
		}
	}
}
