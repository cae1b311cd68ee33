/*
 * A plugin loading failure, with a message and optionally the cause behind it.
 */
package galnofen.android.core.plugin;

import galnofen.android.GalnofenException;

public class PluginException extends GalnofenException {

	public PluginException(String message) {
		super(message);
	}

	public PluginException(String message, Throwable cause) {
		super(message, cause);
	}
}
