package galnofen.android.virtualstore;

import galnofen.android.message.Message;

import org.json.JSONObject;

/** A message of type "product": products granted to the player, {"source", "text", "products"}. */
public class ProductMessage extends Message {
	public ProductMessage(JSONObject json) {
		super(json);
	}

	public Iterable<ProductPackageBundle> getProductPackageBundles() {
		// A new list is parsed on every call; a missing "products" gives an empty one.
		return ProductPackageBundle.parse(json);
	}

	public String getSource() {
		return json.optString("source", null);
	}
}
