/*
 * Robolectric tests of the Supersonic plugin, driven through SSAPublisher's static videoUnits and
 * pendingCredits. start boots, installs a dynamic proxy that implements the takeover and
 * product-message callbacks and records each call into seen, then creates the activity so the
 * plugins preload from the server's envars. report sends an app event and waits for its takeover
 * request to end, so tests can check the order of callback names.
 */
package galnofen.android.plugins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.supersonicads.sdk.SSAPublisher;

import galnofen.android.Galnofen;
import galnofen.android.StandInServer;
import galnofen.android.appevent.AppEvents;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.Takeovers;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.ProductPackageBundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupersonicPluginTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	/** Every takeover and product-message callback call as [method name, args...]. */
	final List<Object[]> seen = new CopyOnWriteArrayList<>();

	@After
	public void resetStandIn() {
		// These counts are static, so they are restored to 2 and 0 after every test for the next
		// one.
		SSAPublisher.videoUnits = 2;
		SSAPublisher.pendingCredits = 0;
	}

	/**
	 * Boots Galnofen with a recording callback that lets a loaded takeover show its own view, then
	 * creates the activity, which preloads the plugins (the envars of the server's settings).
	 */
	void start() {
		standIn.boot();
		Galnofen.setCallback((GalnofenCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TakeoverCallback.class, ProductMessageCallback.class }, (proxy, m, args) -> {
					// Object methods such as equals, hashCode and toString go to the seen list, so
					// the proxy behaves as an ordinary object.
					if (m.getDeclaringClass() == Object.class) {
						return m.invoke(seen, args);
					}
					if (m.getName().equals("onTakeoverLoad")) {
						((TakeoverResponse) args[1]).showBuiltInView();
					}
					seen.add(new Object[] { m.getName(), args[0], args.length > 1 ? args[1] : null });
					return null;
				}));
		Galnofen.onCreate(Robolectric.buildActivity(Activity.class).get(), null);
	}

	List<Object> names() {
		return seen.stream().map(c -> c[0]).collect(Collectors.toList());
	}

	/** Reports the app event and waits for its takeover request to end. */
	void report(String event, HashMap<String, String> params) {
		// Cleared so names() lists only this event's calls.
		seen.clear();
		AppEvents.report(event, params, null);
		StandInServer.await(() -> names().contains("onTakeoverRequestEnd"));
	}

	@Test
	public void anOfferwallTakeoverRunsFromStartThroughLoadToEnd() throws Exception {
		start();
		report("shop_open", new HashMap<>(Map.of("level", "3")));
		assertEquals(Arrays.asList("onTakeoverRequestStart", "onTakeoverLoad", "onTakeoverDismiss", "onTakeoverRequestEnd"),
				names());
		// For onTakeoverLoad the first argument, kept at index 1, is the TakeoverEvent carrying
		// the event name and its params as cargo.
		TakeoverEvent event = (TakeoverEvent) seen.get(1)[1];
		assertEquals("shop_open", event.getEvent());
		assertEquals("3", event.getCargo().getString("level"));
	}

	@Test
	public void offerwallCreditsArriveAsAProductMessageOfTheDefaultProduct() {
		// Credits pending before start are delivered during startup as the first recorded call.
		SSAPublisher.pendingCredits = 25;
		start();
		ProductMessage message = (ProductMessage) seen.get(0)[1];
		ProductPackageBundle bundle = message.getProductPackageBundles().iterator().next();
		assertEquals("gem", bundle.getProduct().getProductId());
		assertEquals(25, bundle.getQuantity());
		// For example, 25 pending credits arrive as quantity 25 of the default product "gem" from
		// source "supersonic".
		assertEquals("supersonic", message.getSource());
	}

	@Test
	public void videoAvailabilityFollowsTheUnitsUntilNoMoreOffersAndThenAVideoFails() throws Exception {
		SSAPublisher.videoUnits = 1;
		// Maps the bonus_video event to the "video" takeover in the server's settings.
		standIn.server.settings.getJSONObject("appEvents").put("bonus_video", new JSONObject().put("takeover", "video"));
		start();
		assertEquals(1, Takeovers.checkAvailability("video").getAvailableCount());
		report("bonus_video", new HashMap<>());
		// Showing the only video uses up the unit; the next request then ends in onTakeoverFail,
		// whose second argument is the exception.
		assertEquals(0, Takeovers.checkAvailability("video").getAvailableCount());
		report("bonus_video", new HashMap<>());
		assertEquals(Arrays.asList("onTakeoverRequestStart", "onTakeoverLoad", "onTakeoverFail", "onTakeoverRequestEnd"),
				names());
		assertEquals("No Video Ads Available", ((Exception) seen.get(2)[2]).getMessage());
	}
}
