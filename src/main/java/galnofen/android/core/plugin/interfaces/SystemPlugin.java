package galnofen.android.core.plugin.interfaces;

/**
 * Marks the plugins of the SDK's own system features.
 */
public interface SystemPlugin {
}
