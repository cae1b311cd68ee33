/*
 * Robolectric tests of Google push handling: registration results and incoming messages travel
 * from a broadcast to the receiver, to the service it starts, to onHandleIntent, and then either
 * to the game's callback or into a system notification. setUp resets the static registering flag
 * and stacked-message list, which outlive each test in the JVM, boots against the test server,
 * sets a Recorder and creates the activity, which sends the REGISTER request, then marks the app
 * as in the background. Whether the app process is in the foreground decides whether a message
 * reaches the game or is posted.
 */
package galnofen.android.cppwrapper;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import galnofen.android.Galnofen;
import galnofen.android.StandInServer;
import galnofen.android.pushnotification.PushMessage;
import galnofen.android.pushnotification.PushMessageCallback;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared with the inner Recorder, which is non-static so it can append here; entries are kept
	 * in arrival order.
	 */
	private final List<Object> seen = new ArrayList<>();

	/** Records what reaches the game: "register <id>", "register !<message>", or the push message. */
	class Recorder implements GooglePushNotificationCallback, PushMessageCallback {
		public void onGooglePushRegister(String id, GooglePushRegistrationException e) {
			seen.add(e == null ? "register " + id : "register !" + e.getMessage());
		}

		public void onGooglePushUnregister(String id, GooglePushRegistrationException e) {
			// The exception is ignored here; only the id is recorded.
			seen.add("unregister " + id);
		}

		public void onPushMessageReceive(PushMessage message) {
			seen.add(message);
		}
	}

	@Before
	public void setUp() throws Exception {
		// isRegistering is static, so a registration left in progress by an earlier test would
		// carry over; reflection sets it back to false.
		Field registering = GalnofenPushNotificationServices.class.getDeclaredField("isRegistering");
		registering.setAccessible(true);
		((AtomicBoolean) registering.get(null)).set(false);
		// The stack is static too; clearing it makes each test's notification count start at zero.
		GalnofenPushNotificationServices.removeAllStackedMessage();
		standIn.boot();
		Galnofen.setCallback(new Recorder());
		// Creating with an activity is what starts the REGISTER service request that
		// registrationReachesTheGame reads.
		Galnofen.onCreate(Robolectric.buildActivity(android.app.Activity.class).get(), null);
		// Background is the default, so pushes become notifications unless a test calls
		// inFront(true).
		inFront(false);
	}

	private void inFront(boolean front) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
				Process.myPid(), null);
		info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// The shadow ActivityManager then reports only this process, with the chosen importance,
		// as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	/** Sends a broadcast as Android would and runs the service the receiver starts. */
	private void deliver(Intent broadcast) {
		ShadowApplication shadowApp = shadowOf(app);
		// Drops earlier starts, such as setUp's REGISTER request, so getNextStartedService returns
		// the one the receiver makes.
		shadowApp.clearStartedServices();
		app.sendBroadcast(broadcast);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowApp.getNextStartedService();
		assertNotNull("receiver started no service", started);
		// Robolectric does not run the started service itself, so it is built and its
		// onHandleIntent is called directly with the same intent, synchronously.
		Robolectric.buildService(GalnofenPushNotificationServices.class, started).create().get().onHandleIntent(started);
	}

	/** What reaches the game after a REGISTRATION broadcast with this extra. */
	private Object registration(String extra, String value) {
		// The app's package name is added as the category, matching the category the push
		// broadcasts carry.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
				.putExtra(extra, value));
		await(() -> seen.size() == 1);
		return seen.get(0);
	}

	private void push(String notification) {
		// The message JSON sits under the "galnofen" extra, with a "notification" object holding
		// title, text and an optional link.
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("galnofen", "{\"notification\":" + notification + "}"));
	}

	private Notification posted() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// However many pushes arrive, exactly one notification must be posted, under the fixed
		// notificationId.
		assertEquals(1, shadowOf(nm).size());
		return shadowOf(nm).getNotification(GalnofenPushNotificationServices.notificationId);
	}

	@Test
	public void registrationReachesTheGame() throws Exception {
		// This is the request setUp's onCreate started.
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("100000000001", request.getStringExtra("sender"));
		assertEquals("register reg-1", registration("registration_id", "reg-1"));
	}

	@Test
	public void registrationErrorReachesTheGame() {
		// The error string from the broadcast becomes the exception message unchanged.
		assertEquals("register !PHONE_REGISTRATION_ERROR", registration("error", "PHONE_REGISTRATION_ERROR"));
	}

	@Test
	public void messageInBackgroundPostsNotificationOpeningTheGame() {
		push("{\"title\":\"Valentine\",\"text\":\"A gift waits\"}");
		Notification n = posted();
		assertEquals("Valentine", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A gift waits", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// With no link, tapping opens the package's launch activity, and nothing reaches the game
		// callback.
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), open.getComponent());
		assertTrue(seen.isEmpty());
	}

	@Test
	public void messagesStackAndDeleteClearsTheStack() throws Exception {
		push("{\"title\":\"T\",\"text\":\"first\"}");
		push("{\"title\":\"T\",\"text\":\"second\",\"link\":\"https://example.com/sale\"}");
		Notification n = posted();
		// Two pushes give number 2 and one inbox line each in arrival order; the newer message's
		// link becomes the tap target.
		assertEquals(2, n.number);
		CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals("first", lines[0].toString());
		assertEquals("second", lines[1].toString());
		assertEquals("https://example.com/sale", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
		assertEquals(GalnofenPushNotificationBroadcastReceiver.GALNOFEN_PUSH_NOTIFICATION_DELETE_ACTION, delete.getAction());
		// Delivering the delete intent through the same receiver and service, as a dismissal
		// would, must empty the static stack.
		deliver(delete);
		assertTrue(GalnofenPushNotificationServices.getStackedMessageList().isEmpty());
	}

	@Test
	public void messageInFrontReachesTheGameInstead() {
		inFront(true);
		push("{\"title\":\"T\",\"text\":\"now\"}");
		// In the foreground the message goes to onPushMessageReceive asynchronously, and no
		// notification is posted.
		await(() -> seen.size() == 1);
		assertTrue(seen.get(0).toString(), seen.get(0).toString().contains("\"text\":\"now\""));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}
}
