/*
 * A callback that is handed the Google advertiser id as a string.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface GoogleAdvertiserIdCallback extends GalnofenCallback {
	void onGoogleAdvertiserIdReceived(String advertiserId);
}
