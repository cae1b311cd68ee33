/*
 * Game-facing store API. A catalogue query registers a QueryApiHandler and sends
 * "virtualStoreQuery" with {"query": "packages"} or {"query": "products"}; the reply becomes a
 * list of ProductPackage or Product, and packages are also stored in the static packages map.
 * purchase, restore and checkSubscriptions look package ids up in that map, so only packages seen
 * in an earlier package query are bought or reported. Every public method first checks
 * Galnofen.isReady and otherwise does nothing beyond, for queries and purchases, a warning.
 */
package galnofen.android.virtualstore;

import android.app.Activity;

import com.android.vending.billing.InAppBilling;

import galnofen.android.Galnofen;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.exception.VirtualStoreException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store. The catalogue (product packages and products) comes from the SDK's server
 * ("virtualStoreQuery"); purchases, restores and subscription checks go to the store's billing
 * (In-app Billing) for the packages of the catalogue last queried.
 */
public class VirtualStore {
	private static final Logger log = new Logger(VirtualStore.class);
	/** The packages of the last catalogue query, by id. */
	private static final Map<String, ProductPackage> packages = new ConcurrentHashMap<String, ProductPackage>();

	/** VirtualStoreCallback.onProductPackagesQuery hears the packages. */
	public static void queryProductPackages() {
		query("packages");
	}

	/** VirtualStoreCallback.onProductsQuery hears the products. */
	public static void queryProducts() {
		query("products");
	}

	/** Buys the package; PurchaseStatusCallback.onProductPackagePurchase hears the outcome. */
	public static void purchase(String packageId, Activity activity) {
		if (!Galnofen.isReady()) {
			log.w("Galnofen is not ready: purchase of %s dropped", packageId);
			return;
		}
		// The map is filled by answer; before any package query, every id is unknown here.
		ProductPackage productPackage = packages.get(packageId);
		PurchaseStatusCallback callback = callbacks().getCallback(PurchaseStatusCallback.class);
		// An unknown id is reported as a failure with a null package and never reaches billing.
		if (productPackage == null) {
			callback.onProductPackagePurchase(null, new VirtualStoreException("No product package " + packageId));
		} else if (InAppBilling.purchase(activity, packageId)) {
			callback.onProductPackagePurchase(productPackage, null);
		} else {
			callback.onProductPackagePurchase(productPackage, new VirtualStoreException("Purchase of " + packageId + " not paid"));
		}
	}

	/** PurchaseStatusCallback.onProductPackagesRestore hears the packages the player owns. */
	public static void restore() {
		if (Galnofen.isReady()) {
			// The restore callback always gets a null exception; packages owned but absent from
			// the map are dropped by owned.
			callbacks().getCallback(PurchaseStatusCallback.class).onProductPackagesRestore(owned(false), null);
		}
	}

	/** SubscriptionStatusCallback hears the owned packages that hold a product of type "subscription". */
	public static void checkSubscriptions() {
		if (Galnofen.isReady()) {
			callbacks().getCallback(SubscriptionStatusCallback.class).onSubscriptionsCheck(owned(true), null);
		}
	}

	/**
	 * Maps the ids from InAppBilling.getPurchases to catalogue packages; with subscriptionsOnly a
	 * package is kept only if one of its bundles holds a "subscription" product. E.g. purchases
	 * gems10 and vip, where only vip holds one: owned(false) gives both, owned(true) gives vip,
	 * and an id missing from the map is dropped either way.
	 */
	private static List<ProductPackage> owned(boolean subscriptionsOnly) {
		List<ProductPackage> owned = new ArrayList<ProductPackage>();
		for (String packageId : InAppBilling.getPurchases()) {
			ProductPackage productPackage = packages.get(packageId);
			boolean subscription = false;
			// An unknown id loops over an empty list, leaving subscription false.
			for (ProductPackageBundle bundle : productPackage == null ? new ArrayList<ProductPackageBundle>()
					: productPackage.getProductPackageBundles()) {
				// equals is called on the literal, so a null or non-string type never matches.
				subscription |= "subscription".equals(bundle.getProduct().getType());
			}
			if (productPackage != null && (subscription || !subscriptionsOnly)) {
				owned.add(productPackage);
			}
		}
		return owned;
	}

	private static CallbackCenter callbacks() {
		return Galnofen.getInstance().getGalnofenServices().getCallbackCenter();
	}

	private static void query(String what) {
		if (!Galnofen.isReady()) {
			log.w("Galnofen is not ready: %s query dropped", what);
			return;
		}
		try {
			// A new handler is registered on every query, before the request is executed.
			Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new QueryApiHandler());
			Galnofen.getInstance().getGalnofenServices().getApiManager().execute("virtualStoreQuery", new JSONObject().put("query", what));
		} catch (Exception e) {
			// Any exception while registering or executing takes the same path as a reply, with no
			// list and the exception's text as the error.
			new QueryApiHandler().answer(what, null, new VirtualStoreException(e.toString()));
		}
	}

	/** The replies to virtualStoreQuery: {"packages": [...]} or {"products": [...]}. */
	private static class QueryApiHandler extends BaseApiHandler {
		@Override
		public String getApiMethod() {
			return "virtualStoreQuery";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			// The reply is read under the key equal to the query sent, e.g. query "packages" reads
			// the reply's "packages" array.
			answer(what(api), apiPayload.getApiParams().getParams(), null);
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			// Only the first of the call's exceptions supplies the message.
			answer(what(api), null, new VirtualStoreException(api.getExceptions().get(0).getMessage()));
		}

		private static String what(Api api) {
			// The query kind comes back from the request's own params; the handler keeps no state
			// of its own.
			return api.getApiRequest().getApiPayload().getApiParams().getParams().optString("query");
		}

		void answer(String what, JSONObject reply, VirtualStoreException e) {
			// Without a reply, or without an array under that key, list stays null and the
			// callback gets an empty list.
			JSONArray list = reply == null ? null : reply.optJSONArray(what);
			// Any query other than "packages" is handled as a products query.
			if (what.equals("packages")) {
				List<ProductPackage> found = new ArrayList<ProductPackage>();
				for (int i = 0; list != null && i < list.length(); i++) {
					ProductPackage productPackage = new ProductPackage(list.optJSONObject(i));
					// Packages are added or replaced by id and never removed, so entries from
					// earlier queries remain in the map.
					packages.put(productPackage.getPackageId(), productPackage);
					found.add(productPackage);
				}
				// On failure found is empty and e is set; on success e is null.
				callbacks().getCallback(VirtualStoreCallback.class).onProductPackagesQuery(found, e);
			} else {
				List<Product> found = new ArrayList<Product>();
				for (int i = 0; list != null && i < list.length(); i++) {
					found.add(new Product(list.optJSONObject(i)));
				}
				callbacks().getCallback(VirtualStoreCallback.class).onProductsQuery(found, e);
			}
		}
	}
}
