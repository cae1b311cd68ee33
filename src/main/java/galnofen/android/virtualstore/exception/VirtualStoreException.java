/*
 * GalnofenException for store failures: unknown packages, unpaid purchases and failed queries.
 */
package galnofen.android.virtualstore.exception;

import galnofen.android.GalnofenException;

public class VirtualStoreException extends GalnofenException {
	public VirtualStoreException(String message) {
		super(message);
	}
}
