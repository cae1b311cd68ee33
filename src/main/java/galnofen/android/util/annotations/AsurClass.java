package galnofen.android.util.annotations;

/**
 * Marks the SDK's public classes.
 */
public @interface AsurClass {
}
