/*
 * Listener for VirtualStore catalogue queries; each method gets a list, empty on failure, and a
 * VirtualStoreException that is null on success.
 */
package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import java.util.List;

public interface VirtualStoreCallback extends GalnofenCallback {
	void onProductPackagesQuery(List<ProductPackage> productPackages, VirtualStoreException exception);

	void onProductsQuery(List<Product> products, VirtualStoreException exception);
}
