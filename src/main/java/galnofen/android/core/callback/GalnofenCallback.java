package galnofen.android.core.callback;

/**
 * Marker of every callback interface the SDK calls.
 */
public interface GalnofenCallback {
}
