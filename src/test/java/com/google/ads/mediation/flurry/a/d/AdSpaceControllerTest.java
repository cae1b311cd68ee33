/*
 * Robolectric test that drives b through a fixed call order with an f listener that records names,
 * checking the container's child count and the recorded list.
 */
package com.google.ads.mediation.flurry.a.d;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.ads.mediation.flurry.a.a.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceControllerTest {

	@Test
	public void startShowHideStopReachesReceivedAndScreenEvents() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout container = new FrameLayout(context);
		final List<String> events = new ArrayList<String>();
		// Each listener method appends a fixed name, and the failure method adds the error, so the
		// list shows both which notifications came and in what order.
		f callback = new f() {
			@Override public void a(b controller, com.google.ads.mediation.flurry.a.a.d error) { events.add("failed " + error); }
			@Override public void a(b controller) { events.add("clicked"); }
			@Override public void b(b controller) { events.add("received"); }
			@Override public void c(b controller) { events.add("exited"); }
			@Override public void d(b controller) { events.add("opened"); }
			@Override public void e(b controller) { events.add("closed"); }
		};
		b controller = new b(context, "FLURRY-KEY", new j("banner", false), container, callback);

		controller.b();
		controller.d();
		// One child after d() and none after e() are the checks taken as shown and then hidden.
		assertEquals(1, container.getChildCount());
		controller.e();
		assertEquals(0, container.getChildCount());
		controller.c();
		controller.d(); // stopped: nothing is shown
		// Exactly three entries: no failure, click or exit notification may arrive during the
		// sequence.
		assertEquals(Arrays.asList("received", "opened", "closed"), events);

		controller.b(); // stopping let go of the ad space, so it starts again
		// The second b() must add exactly one more "received", so the earlier three are compared
		// again as a prefix.
		assertEquals(Arrays.asList("received", "opened", "closed", "received"), events);
		controller.c();
	}
}
