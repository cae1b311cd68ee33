package galnofen.android.core;

import android.app.Activity;

/**
 * Follows the game's current activity through the Galnofen lifecycle calls.
 */
public class ActivityLifecycleHandler {
	/**
	 * Null until setCurrentActivity is first called; afterwards it is whatever was set last.
	 */
	private Activity currentActivity;

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}
}
