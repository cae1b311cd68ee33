/*
 * Drives Galnofen features end to end against StandInServer: boot and GeoIP, app events, app state
 * backup, takeovers, the virtual store, Facebook and Google Plus, network changes and message
 * routing. A dynamic proxy implementing every callback interface records each call into seen as
 * its method name followed by its arguments. next(method) waits for the first matching record and
 * removes it, so repeated calls are consumed in order. Tests change server replies by editing
 * standIn.server.settings or methods before the call that reads them.
 */
package galnofen.android;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.vending.billing.InAppBilling;
import com.google.android.gms.plus.PlusOneButton;

import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appstate.AppState;
import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageRouter;
import galnofen.android.cppwrapper.TalkApiHandler;
import galnofen.android.facebook.Facebook;
import galnofen.android.facebook.FacebookSessionCallback;
import galnofen.android.googleplus.GooglePlus;
import galnofen.android.googleplus.GooglePlusOneButtonCallback;
import galnofen.android.message.Message;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;
import galnofen.android.message.UntypedMessageCallback;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.takeover.Takeovers;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.VirtualStore;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	/** Every callback call as [method name, args...]. */
	final List<Object[]> seen = new CopyOnWriteArrayList<>();

	/**
	 * Boots Galnofen with a callback that records into seen, registered before the init reply, and
	 * waits for that reply (initDone or a denial).
	 */
	void boot() {
		// The recording callback is set right after boot, so the init reply is recorded.
		Galnofen.boot(RuntimeEnvironment.getApplication());
		Galnofen.setCallback((GalnofenCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AppEventCallback.class, UnauthorizedAccessCallback.class, AppStateCallback.class,
						FacebookSessionCallback.class, GooglePlusOneButtonCallback.class, NetworkStatusChangeCallback.class,
						TextMessageCallback.class, UntypedMessageCallback.class, ProductMessageCallback.class,
						VirtualStoreCallback.class, PurchaseStatusCallback.class, SubscriptionStatusCallback.class },
				(proxy, m, args) -> {
					// Object methods such as equals, hashCode and toString are answered by the
					// list itself and are not recorded.
					if (m.getDeclaringClass() == Object.class) {
						return m.invoke(seen, args);
					}
					List<Object> call = new ArrayList<>(Arrays.asList(m.getName()));
					// A method with no parameters arrives with null args, recorded as just its
					// name.
					call.addAll(Arrays.asList(args == null ? new Object[0] : args));
					seen.add(call.toArray());
					return null;
				}));
		// Returns once anything is recorded, which is initDone or the access denial.
		await(() -> !seen.isEmpty());
	}

	/** The arguments of the first recorded call of the method (waiting for it), taken off the record. */
	Object[] next(String method) {
		await(() -> seen.stream().anyMatch(c -> c[0].equals(method)));
		Object[] call = seen.stream().filter(c -> c[0].equals(method)).findFirst().get();
		// remove(Object) matches arrays by identity, so only this record is taken off even if an
		// identical call is recorded.
		seen.remove(call);
		// Drops the method name and returns only the arguments.
		return Arrays.copyOfRange(call, 1, call.length);
	}

	@Test
	public void initDoneCarriesGeoIPAndReportedEventsComeBackWithTheServersSettings() {
		boot();
		assertEquals("galnofen:initDone", next("onEvent")[0]);
		assertEquals("Tokyo", Galnofen.getGeoIPLocation().getCity());
		assertEquals("JP", Galnofen.getGeoIPLocation().getCountry());

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// A mutable HashMap because report adds keys: {level=3} comes back with placement_id and
		// enabled from the server's settings.
		AppEvents.report("fb_interstitial", new HashMap<>(Map.of("level", "3")), activity);
		Object[] event = next("onEvent");
		assertEquals("fb_interstitial", event[0]);
		assertEquals(Map.of("level", "3", "placement_id", "local_interstitial", "enabled", "true"), event[1]);
		assertSame(activity, event[2]);
	}

	@Test
	public void aDeniedInitReachesUnauthorizedAccessCallback() throws Exception {
		// A different app secret makes the server deny the init call.
		standIn.server.settings.put("appSecret", "another");
		boot();
		next("onAccessDeny");
		assertFalse(Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized());
	}

	@Test
	public void appStateIsKeptPerOwnerBackedUpAndRestored() throws Exception {
		boot();
		AppState.set("p1", "level", "7");
		AppState.set("p1", "coins", "120");
		AppState.set("p2", "level", "1");
		// Setting and then unsetting leaves p2 without a level.
		AppState.unset("p2", "level");
		assertEquals("7", AppState.get("p1", "level"));
		assertTrue(AppState.containsName("p1", "coins"));
		assertFalse(AppState.containsName("p2", "level"));
		List<String> names = new ArrayList<>();
		AppState.getNames("p1").forEachRemaining(names::add);
		// Names come back in the order they were first set.
		assertEquals(Arrays.asList("level", "coins"), names);
		try {
			// Reading a missing name throws AppStateException instead of returning null.
			AppState.get("p2", "level");
			fail("missing key read");
		} catch (AppStateException expected) {
		}

		AppState.backup("p1");
		// A null second argument means the backup succeeded.
		assertArrayEquals(new Object[] { "p1", null }, next("onAppStateBackup"));
		AppState.unset("p1", "level");
		AppState.unset("p1", "coins");
		// Both values were cleared locally, so the coins value read below can only have come from
		// the backup.
		AppState.restore("p1");
		assertArrayEquals(new Object[] { "p1", null }, next("onAppStateRestore"));
		assertEquals("120", AppState.get("p1", "coins"));

		AppState.restore("p2");
		// p2 was never backed up, so its restore reports an error naming NOT_FOUND.
		Object[] failed = next("onAppStateRestore");
		assertEquals("p2", failed[0]);
		assertTrue(String.valueOf(failed[1]), String.valueOf(failed[1]).contains("NOT_FOUND"));
	}

	@Test
	public void takeoverAvailabilityComesFromTheTakeoverPlugins() throws Exception {
		// Boots through the rule without the recording callback, since this test reads only
		// availability.
		standIn.boot();
		// Before onCreate receives an activity, no takeover counts as available.
		assertEquals(0, Takeovers.checkAvailability("video").getAvailableCount());
		Galnofen.onCreate(Robolectric.buildActivity(Activity.class).get(), null);
		assertEquals(2, Takeovers.checkAvailability("video").getAvailableCount());
		// A null type counts 1 available takeover, while "video" counts 2.
		assertEquals(1, Takeovers.checkAvailability(null).getAvailableCount());
		// Disables supersonic in the server's settings and runs init again so the client picks it
		// up.
		standIn.server.settings.getJSONObject("envars").getJSONObject("supersonic").put("enabled", false);
		Galnofen.getInstance().getGalnofenServices().getApiManager().execute("init", null);
		// Waits until the refreshed envars carry the enabled key before checking the count.
		await(() -> Galnofen.getEnvars().optJSONObject("supersonic").has("enabled"));
		assertEquals(0, Takeovers.checkAvailability("video").getAvailableCount());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCatalogueComesFromTheServer() {
		boot();
		VirtualStore.queryProductPackages();
		// Packages arrive in the server's order: gems10 first, then the one holding vip.
		List<ProductPackage> packages = (List<ProductPackage>) next("onProductPackagesQuery")[0];
		assertEquals("gems10", packages.get(0).getPackageId());
		ProductPackageBundle bundle = packages.get(0).getProductPackageBundles().get(0);
		assertEquals("Gem", bundle.getProduct().getName());
		assertEquals(10, bundle.getQuantity());
		assertEquals("vip", packages.get(1).getProductPackageBundles().get(0).getProduct().getProductId());
		VirtualStore.queryProducts();
		List<Product> products = (List<Product>) next("onProductsQuery")[0];
		assertEquals(2, products.size());
		assertEquals("subscription", products.get(1).getType());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void restoreAndSubscriptionCheckFindWhatWasBought() {
		boot();
		VirtualStore.queryProductPackages();
		next("onProductPackagesQuery");
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The flag is static, so it is reset in finally to keep unpaid answers for the other
		// tests.
		InAppBilling.answerPaid = true; // this test's own purchases are paid; unpaid is the default
		try {
			VirtualStore.purchase("gems10", activity);
			VirtualStore.purchase("vip1m", activity);
		} finally {
			InAppBilling.answerPaid = false;
		}
		// Each purchase reports success with a null error.
		assertNull(next("onProductPackagePurchase")[1]);
		assertNull(next("onProductPackagePurchase")[1]);
		VirtualStore.restore();
		assertEquals(Arrays.asList("gems10", "vip1m"), ids((List<ProductPackage>) next("onProductPackagesRestore")[0]));
		VirtualStore.checkSubscriptions();
		// Of the two purchases only vip1m is a subscription, so only it is returned by the check.
		assertEquals(Arrays.asList("vip1m"), ids((List<ProductPackage>) next("onSubscriptionsCheck")[0]));
	}

	private static List<String> ids(List<ProductPackage> packages) {
		List<String> ids = new ArrayList<>();
		for (ProductPackage p : packages) {
			ids.add(p.getPackageId());
		}
		return ids;
	}

	@Test
	public void facebookLogoutEndsTheSession() {
		boot();
		// A mutable list of permissions for the read login.
		Facebook.loginForRead(Robolectric.buildActivity(Activity.class).get(), new ArrayList<>(Arrays.asList("email")));
		next("onFacebookLogin");
		Facebook.logout();
		// Logout reports success with a single null argument.
		assertArrayEquals(new Object[] { null }, next("onFacebookLogout"));
		assertFalse(Facebook.isLoggedIn());
	}

	@Test
	public void thePlusOneButtonReachesItsCallback() {
		boot();
		GooglePlus.loadPlusOneButton("https://example.com/game");
		PlusOneButton button = (PlusOneButton) next("onGooglePlusOneButtonLoad")[0];
		// Clicking the loaded button sends an intent whose data is the URL given when loading.
		button.performClick();
		assertEquals("https://example.com/game", ((Intent) next("onGooglePlusOneButtonClick")[0]).getDataString());
	}

	@Test
	public void aNetworkChangeReachesNetworkStatusChangeCallback() {
		boot();
		Context app = RuntimeEnvironment.getApplication();
		// No active network makes the connectivity broadcast report offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(((NetworkStatus) next("onNetworkStatusChange")[0]).isOnline());
	}

	@Test
	public void messagesAreRoutedByType() throws Exception {
		boot();
		// A product message built as JSON is routed through the same handler registry the running
		// client uses.
		MessageRouter.routeMessage(ProductMessageFactory.createProductMessageJson("gem", 5, "Thanks", "supersonic"),
				Galnofen.getInstance().getGalnofenServices().getMessageHandlerRegistry());
		ProductMessage product = (ProductMessage) next("onProductMessageReceive")[0];
		ProductPackageBundle bundle = product.getProductPackageBundles().iterator().next();
		assertEquals("gem", bundle.getProduct().getProductId());
		assertEquals(5, bundle.getQuantity());
		assertEquals("supersonic", product.getSource());
		assertEquals("Thanks", product.getText(""));

		// The talk method sends a text message and a message of an unknown type before its empty
		// reply.
		standIn.server.methods.put("talk", call -> {
			call.send("message", new JSONObject().put("type", "text").put("text", "Hello"));
			call.send("message", new JSONObject().put("type", "poll"));
			return new JSONObject();
		});
		// Registering TalkApiHandler lets execute("talk") reach the server method above.
		Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new TalkApiHandler());
		Galnofen.getInstance().getGalnofenServices().getApiManager().execute("talk", null);
		assertEquals("Hello", ((TextMessage) next("onTextMessageReceive")[0]).getText(""));
		// A message of an unknown type goes to the untyped callback, and its toString gives back
		// its JSON.
		assertEquals("{\"type\":\"poll\"}", ((Message) next("onUntypedMessageReceive")[0]).toString());
	}
}
