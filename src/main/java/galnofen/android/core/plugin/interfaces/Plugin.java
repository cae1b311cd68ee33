package galnofen.android.core.plugin.interfaces;

/**
 * Implemented by every plugin; init is its one required entry point.
 */
public interface Plugin {
	/** Called once, when the plugin is loaded. */
	void init();
}
