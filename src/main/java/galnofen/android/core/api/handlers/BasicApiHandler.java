package galnofen.android.core.api.handlers;

/**
 * The name some handlers use for BaseApiHandler.
 */
public abstract class BasicApiHandler extends BaseApiHandler {
}
