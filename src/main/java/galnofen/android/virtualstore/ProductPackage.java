/*
 * Read-only view of a package JSON object; the string getters return null for absent keys, and
 * getProductPackageBundles parses "products" again on every call into new ProductPackageBundle
 * objects.
 */
package galnofen.android.virtualstore;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * What the store sells: {"packageId", "name", "description", "image", "section", "order",
 * "visible", "price", "flags", "cargo", "appStoreInfo", "products": [bundles]}.
 */
public class ProductPackage {
	private final JSONObject json;

	public ProductPackage(JSONObject json) {
		this.json = json;
	}

	public ArrayList<ProductPackageBundle> getProductPackageBundles() {
		return ProductPackageBundle.parse(json);
	}

	public String getPackageId() {
		return json.optString("packageId", null);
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

	public String getSection() {
		return json.optString("section", null);
	}

	public Object getPrice() {
		return json.opt("price");
	}

	public Object getFlags() {
		return json.opt("flags");
	}

	public Object getCargo() {
		return json.opt("cargo");
	}

	/**
	 * An absent "visible" counts as true, so packages are visible unless the catalogue says
	 * otherwise.
	 */
	public boolean isVisible() {
		return json.optBoolean("visible", true);
	}

	/**
	 * An absent or non-numeric "order" reads as 0.
	 */
	public int getOrder() {
		return json.optInt("order");
	}

	/** The store's listing of the package, when it has one. */
	public AppStoreInfo getAppStoreInfo() {
		// A key that is present but not an object, e.g. "appStoreInfo": null, still yields an
		// AppStoreInfo over an empty object, whose localPriceWithCurrency reads null; only an
		// absent key gives null here.
		return json.has("appStoreInfo") ? new AppStoreInfo(json.optJSONObject("appStoreInfo")) : null;
	}

	public static class AppStoreInfo {
		private final JSONObject json;

		AppStoreInfo(JSONObject json) {
			this.json = json == null ? new JSONObject() : json;
		}

		public String getLocalPriceWithCurrency() {
			return json.optString("localPriceWithCurrency", null);
		}
	}
}
