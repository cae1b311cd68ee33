/*
 * Listener for VirtualStore purchase and restore outcomes; a purchase reports the package, null
 * when the id is unknown, and an exception that is null on success.
 */
package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import java.util.List;

public interface PurchaseStatusCallback extends GalnofenCallback {
	void onProductPackagePurchase(ProductPackage productPackage, VirtualStoreException exception);

	void onProductPackagesRestore(List<ProductPackage> productPackages, VirtualStoreException exception);
}
