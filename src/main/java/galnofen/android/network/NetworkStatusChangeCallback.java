/*
 * Told the new online state whenever it flips between online and offline.
 */
package galnofen.android.network;

import galnofen.android.core.callback.GalnofenCallback;

public interface NetworkStatusChangeCallback extends GalnofenCallback {
	void onNetworkStatusChange(NetworkStatus status);
}
