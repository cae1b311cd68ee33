/*
 * Part of the galnofen SDK's server stand-in (see GalnofenServer): the methods behind the SDK's
 * feature packages. GeoIP in the init reply (settings "geoip"), app events completed by the
 * settings for them ("appEvents"), banner content per placement (settings "bannerAds"; none is no
 * fill), app-state backups per owner with the device that made them, the store's catalogue
 * (settings "virtualstore": products, and packages naming {productId, quantity}), and a Graph
 * store per path for Facebook calls.
 */
package galnofen.server;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FeatureMethods {
	private final GalnofenServer server;
	/** owner → {data, deviceName, lastModified} */
	private final Map<String, JSONObject> appStates = new ConcurrentHashMap<String, JSONObject>();
	/** Graph path → object */
	private final Map<String, JSONObject> graph = new ConcurrentHashMap<String, JSONObject>();

	private FeatureMethods(GalnofenServer server) {
		this.server = server;
	}

	static void register(GalnofenServer server) {
		FeatureMethods m = new FeatureMethods(server);
		GalnofenServer.Method init = server.methods.get("init");
		server.methods.put("init", call -> init.call(call).put("geoip", server.settings.optJSONObject("geoip")));
		server.methods.put("appEvent", m::appEvent);
		server.methods.put("bannerAd", m::bannerAd);
		server.methods.put("appStateBackup", m::appStateBackup);
		server.methods.put("appStateRestore", m::appStateRestore);
		server.methods.put("virtualStoreQuery", m::virtualStoreQuery);
		server.methods.put("facebookGraph", m::facebookGraph);
	}

	private JSONObject appEvent(GalnofenServer.Call call) throws JSONException {
		String event = call.params.optString("event");
		JSONObject params = call.params.optJSONObject("params") == null ? new JSONObject() : call.params.getJSONObject("params");
		merge(params, server.settings.optJSONObject("appEvents") == null ? null : server.settings.getJSONObject("appEvents").optJSONObject(event));
		return new JSONObject().put("event", event).put("params", params);
	}

	/** The placement's content {"text"} from settings "bannerAds"; a placement not there has no fill. */
	private JSONObject bannerAd(GalnofenServer.Call call) throws Exception {
		String placement = call.params.optString("placement");
		JSONObject banners = server.settings.optJSONObject("bannerAds");
		if (banners == null || banners.optJSONObject(placement) == null) {
			throw new GalnofenServer.Fail("NO_FILL", "No banner for " + placement);
		}
		return new JSONObject(banners.getJSONObject(placement).toString());
	}

	private JSONObject appStateBackup(GalnofenServer.Call call) throws JSONException {
		appStates.put(call.params.optString("owner"), new JSONObject().put("data", call.params.optJSONObject("data"))
				.put("deviceName", call.params.optString("deviceName")).put("lastModified", System.currentTimeMillis()));
		return new JSONObject();
	}

	private JSONObject appStateRestore(GalnofenServer.Call call) throws Exception {
		JSONObject copy = appStates.get(call.params.optString("owner"));
		if (copy == null) {
			throw new GalnofenServer.Fail("NOT_FOUND", "No backup of " + call.params.optString("owner"));
		}
		return new JSONObject(copy.toString());
	}

	/** {"packages"} with each bundle's product filled in from the products, or {"products"}. */
	private JSONObject virtualStoreQuery(GalnofenServer.Call call) throws Exception {
		JSONObject store = server.settings.optJSONObject("virtualstore");
		String query = call.params.optString("query");
		if (store == null || !(query.equals("packages") || query.equals("products"))) {
			throw new GalnofenServer.Fail("NOT_FOUND", "No catalogue of " + query);
		}
		JSONArray products = store.optJSONArray("products") == null ? new JSONArray() : store.getJSONArray("products");
		if (query.equals("products")) {
			return new JSONObject().put("products", products);
		}
		JSONArray packages = new JSONArray(store.optJSONArray("packages") == null ? "[]" : store.getJSONArray("packages").toString());
		for (int i = 0; i < packages.length(); i++) {
			JSONArray bundles = packages.getJSONObject(i).optJSONArray("products");
			for (int j = 0; bundles != null && j < bundles.length(); j++) {
				JSONObject bundle = bundles.getJSONObject(j);
				for (int k = 0; k < products.length(); k++) {
					if (products.getJSONObject(k).optString("productId").equals(bundle.optString("productId"))) {
						bundle.put("product", products.getJSONObject(k));
					}
				}
			}
		}
		return new JSONObject().put("packages", packages);
	}

	/** GET answers the object at the path, POST merges the params into it, DELETE removes it. */
	private JSONObject facebookGraph(GalnofenServer.Call call) throws Exception {
		String path = call.params.optString("path");
		if (call.params.optString("accessToken").length() == 0) {
			throw new GalnofenServer.Fail("OAuthException", "An access token is required");
		}
		switch (call.params.optString("method")) {
		case "POST":
			JSONObject object = graph.computeIfAbsent(path, p -> new JSONObject());
			merge(object, call.params.optJSONObject("params"));
			return new JSONObject().put("id", path);
		case "DELETE":
			return new JSONObject().put("success", graph.remove(path) != null);
		default:
			if (!graph.containsKey(path)) {
				throw new GalnofenServer.Fail("NOT_FOUND", "No object at " + path);
			}
			return new JSONObject(graph.get(path).toString());
		}
	}

	private static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (Iterator<String> keys = from == null ? new JSONObject().keys() : from.keys(); keys.hasNext();) {
			String key = keys.next();
			into.put(key, from.get(key));
		}
	}
}
