/*
 * Told that the app's previous session ended in a crash.
 */
package galnofen.android.crashreport;

import galnofen.android.core.callback.GalnofenCallback;

public interface CrashReportCallback extends GalnofenCallback {
	void onPreviousSessionCrash();
}
