/*
 * VirtualStoreException subtype that adds nothing beyond its type and message.
 */
package galnofen.android.virtualstore.exception;

public class VirtualStorePurchaseCancelledException extends VirtualStoreException {
	public VirtualStorePurchaseCancelledException(String message) {
		super(message);
	}
}
