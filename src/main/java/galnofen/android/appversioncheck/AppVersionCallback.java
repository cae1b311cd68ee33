/*
 * Receives the NewAppVersion built from a checkAppVersion response by AppVersionApiHandler.
 */
package galnofen.android.appversioncheck;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public interface AppVersionCallback extends GalnofenCallback {
	public void onNewAppVersionAvailable(NewAppVersion newAppVersion);
}
