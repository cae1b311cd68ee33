/*
 * Read-only view of a product JSON object; a null object becomes an empty one, so each getter
 * returns null when its key is absent.
 */
package galnofen.android.virtualstore;

import org.json.JSONObject;

/** A product of the catalogue: {"productId", "name", "description", "image", "type", "cargo"}. */
public class Product {
	private final JSONObject json;

	public Product(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	public String getProductId() {
		return json.optString("productId", null);
	}

	public String getName() {
		return json.optString("name", null);
	}

	public String getDescription() {
		return json.optString("description", null);
	}

	public String getImage() {
		return json.optString("image", null);
	}

	/**
	 * Type and cargo come back as raw JSON values of any kind; VirtualStore compares the type with
	 * the string "subscription".
	 */
	public Object getType() {
		return json.opt("type");
	}

	public Object getCargo() {
		return json.opt("cargo");
	}
}
