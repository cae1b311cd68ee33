package galnofen.android.appevent;

import android.app.Activity;

import galnofen.android.core.callback.GalnofenCallback;

import java.util.Map;

/** Hears app events: those the game reports (with the server's settings for them) and the SDK's own. */
public interface AppEventCallback extends GalnofenCallback {
	/**
	 * activity may be null: the reporting activity may have been collected, or no activity was
	 * current at initDone.
	 */
	void onEvent(String event, Map<String, String> params, Activity activity);
}
