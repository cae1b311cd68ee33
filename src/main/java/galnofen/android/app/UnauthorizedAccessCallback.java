package galnofen.android.app;

import galnofen.android.core.callback.GalnofenCallback;

/** Hears that the server refused the app at init. */
public interface UnauthorizedAccessCallback extends GalnofenCallback {
	/**
	 * Called after authorization has already been set to false.
	 */
	void onAccessDeny();
}
