/*
 * Builds the JSON of a "product" message granting one product, in the shape ProductMessage and
 * ProductPackageBundle.parse read.
 */
package galnofen.android.virtualstore.impl.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductMessageFactory {

	/** A product message granting qty of the product, as MessageRouter takes it. */
	public static JSONObject createProductMessageJson(String productId, int qty, String text, String source) {
		try {
			// Gives
			// {"type":"product","source","text","products":[{"product":{"productId"},"quantity":qty}]};
			// JSONObject.put with a null value removes the key, so a null source or text leaves
			// that key out.
			return new JSONObject().put("type", "product").put("source", source).put("text", text).put("products",
					new JSONArray().put(new JSONObject().put("product", new JSONObject().put("productId", productId)).put("quantity", qty)));
		} catch (JSONException e) {
			// The checked JSONException from put is rethrown unchecked, so callers need no try
			// block.
			throw new IllegalStateException(e);
		}
	}
}
