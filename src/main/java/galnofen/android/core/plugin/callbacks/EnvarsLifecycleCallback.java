package galnofen.android.core.plugin.callbacks;

/**
 * A plugin implementing it hears when its envars are first read (load) and when the server sends
 * new ones (update).
 */
public interface EnvarsLifecycleCallback {
	/**
	 * GooglepushPlugin retries push registration here, since new envars may bring a sender id.
	 */
	void onEnvarsUpdate();

	void onEnvarsLoad();
}
