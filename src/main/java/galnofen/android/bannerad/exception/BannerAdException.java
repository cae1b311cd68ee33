/*
 * The error passed to onBannerAdFail, holding the failed call's message.
 */
package galnofen.android.bannerad.exception;

import galnofen.android.GalnofenException;

public class BannerAdException extends GalnofenException {
	public BannerAdException(String message) {
		super(message);
	}
}
