/*
 * Lets an object hear of each callback as it is added or removed.
 */
package galnofen.android.core.plugin.callbacks;

import galnofen.android.core.callback.GalnofenCallback;

public interface CallbackChangeCallback extends GalnofenCallback {
	void onCallbackAdd(GalnofenCallback callback);

	void onCallbackRemove(GalnofenCallback callback);
}
