/*
 * Listener that receives a ProductMessage, the "product" message listing granted bundles.
 */
package galnofen.android.virtualstore;

import galnofen.android.core.callback.GalnofenCallback;

public interface ProductMessageCallback extends GalnofenCallback {
	void onProductMessageReceive(ProductMessage message);
}
