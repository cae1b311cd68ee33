/*
 * Common base type for API handlers; it adds nothing to ApiHandler.
 */
package galnofen.android.core.api.handlers;

import galnofen.android.core.api.ApiHandler;

public abstract class BaseApiHandler implements ApiHandler {
}
