package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import galnofen.android.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Test rule: the SDK's server stand-in on a free port (StandInServer), then the game started as the
 * README's start does it: the launcher activity resolved through the package manager, the
 * manifest's services hosted, driven to resumed with window focus. Also reads the native
 * stand-in's lines (NATIVE_STUB_LOG).
 */
public class GameRule extends StandInServer {
	public ActivityController<? extends Activity> controller;
	public DCPortableGameClient activity;
	/** Where the native stand-in's log stood before the game started. */
	public long startMark;
	/**
	 * Shared by every start and by Launcher; hosting again replaces each service's controller
	 * under its class name.
	 */
	static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	@Override
	protected void before() throws Exception {
		super.before();
		start();
	}

	/** Starts the game; run again, it is the app's next start (the SDK booted anew, the same server). */
	public void start() throws Exception {
		dropGalnofen();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
				app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
		// The mark is taken before anything starts, so every line the start prints lies after it.
		startMark = nativeMark();
		// Services are hosted before the activity is built, so binds made while it is created find
		// their binders.
		hostServices(app);
		controller = Robolectric.buildActivity(cls, launch).setup();
		controller.windowFocusChanged(true);
		activity = (DCPortableGameClient) controller.get();
		// Each check first delivers any startService queued since the last one, then asks whether
		// the application is authorised.
		await(() -> {
			deliverStartedServices(app);
			return galnofen.android.Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized();
		});
	}

	/**
	 * Robolectric neither binds nor starts services by itself: as the device would, create the
	 * manifest's services, bind those that bind, and deliver each startService to its service.
	 */
	@SuppressWarnings("unchecked")
	static void hostServices(Application app) throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo service : info.services) {
			Intent intent = new Intent().setClassName(app, service.name);
			ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) Class.forName(service.name), intent).create();
			services.put(service.name, controller);
			IBinder binder = controller.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service.name), binder);
			}
		}
	}

	static void deliverStartedServices(Application app) {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent() != null) { // others are for services outside the app (cloud messaging)
				// A component with no hosted controller gets null here and throws
				// NullPointerException; flags 0, start id 1.
				services.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, 1);
			}
		}
	}

	/**
	 * NATIVE_STUB_LOG must be set: with it missing, new File(null) throws NullPointerException
	 * when the class loads.
	 */
	private static final File NATIVE_LOG = new File(System.getenv("NATIVE_STUB_LOG"));

	/** Where the native stand-in's log ends now: pass it to nativeLines. */
	public static long nativeMark() {
		// A byte offset; 0 while the file does not exist.
		return NATIVE_LOG.length();
	}

	/** The native stand-in's lines printed since mark. */
	public static List<String> nativeLines(long mark) {
		List<String> lines = new ArrayList<>();
		try (RandomAccessFile in = new RandomAccessFile(NATIVE_LOG, "r")) {
			// Seeking to or past the end reads no lines.
			in.seek(mark);
			for (String line; (line = in.readLine()) != null;) {
				// readLine turns each byte into one char, so re-encode as ISO-8859-1 and decode as
				// UTF-8; "é" read as two chars (C3 A9) becomes one again.
				lines.add(new String(line.getBytes("ISO-8859-1"), "UTF-8"));
			}
		} catch (IOException e) {
			// A log that cannot be read fails the test.
			throw new AssertionError(e);
		}
		return lines;
	}

	/** Runs the main looper until a native line since mark starts with prefix; returns it. */
	public static String awaitNative(long mark, String prefix) {
		// A one-element array, because the lambda cannot assign a local.
		String[] found = new String[1];
		await(() -> {
			// Reads again from mark on every check and keeps the earliest matching line.
			for (String line : nativeLines(mark)) {
				if (line.startsWith(prefix)) {
					found[0] = line;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	public static void idle() {
		// Runs only the tasks already due; delayed tasks wait for the clock to advance.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
