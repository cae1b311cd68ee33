package galnofen.android.core.plugin.callbacks;

import android.app.Activity;
import android.content.Intent;

/**
 * A plugin implementing it receives the activity results Galnofen.onActivityResult passes on.
 */
public interface ActivityLifecycleCallback {
	/**
	 * Gets the same arguments as Activity.onActivityResult.
	 */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
