/*
 * GalnofenException for takeover failures, such as Takeovers.load finding no available plugin.
 */
package galnofen.android.takeover.exception;

import galnofen.android.GalnofenException;

public class TakeoverException extends GalnofenException {
	public TakeoverException(String message) {
		super(message);
	}
}
