/*
 * One product with its quantity, read from a bundle JSON object; parse turns a "products" array
 * into a list of them, shared by ProductPackage and ProductMessage.
 */
package galnofen.android.virtualstore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A quantity of one product: {"product": {...}, "quantity"}. */
public class ProductPackageBundle {
	private final Product product;
	private final int quantity;

	public ProductPackageBundle(JSONObject json) {
		product = new Product(json.optJSONObject("product"));
		// An absent quantity reads as 0, and an absent product becomes a Product over an empty
		// object.
		quantity = json.optInt("quantity");
	}

	public Product getProduct() {
		return product;
	}

	public int getQuantity() {
		return quantity;
	}

	/** The bundles listed under "products". */
	static ArrayList<ProductPackageBundle> parse(JSONObject json) {
		ArrayList<ProductPackageBundle> bundles = new ArrayList<ProductPackageBundle>();
		JSONArray list = json.optJSONArray("products");
		// A missing "products" array leaves the list empty.
		for (int i = 0; list != null && i < list.length(); i++) {
			bundles.add(new ProductPackageBundle(list.optJSONObject(i)));
		}
		return bundles;
	}
}
