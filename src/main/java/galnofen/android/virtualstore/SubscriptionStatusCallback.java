/*
 * Listener that VirtualStore.checkSubscriptions calls with the owned catalogue packages that hold
 * a product of type "subscription".
 */
package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import java.util.List;

public interface SubscriptionStatusCallback extends GalnofenCallback {
	void onSubscriptionsCheck(List<ProductPackage> productPackages, VirtualStoreException exception);
}
