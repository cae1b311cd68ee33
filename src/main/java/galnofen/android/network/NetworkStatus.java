/*
 * Holds whether the device was online when the network changed.
 */
package galnofen.android.network;

public class NetworkStatus {
	private final boolean online;

	public NetworkStatus(boolean online) {
		this.online = online;
	}

	public boolean isOnline() {
		return online;
	}
}
