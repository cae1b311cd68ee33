package com.velvovan.DCPortableGameClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.cppwrapper.GalnofenCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start, run by the test runner: `mvn -q test -Dtest=Launcher` with the SDK's
 * server stand-in running (README). Robolectric creates the manifest's Application; the launcher
 * activity is resolved through the package manager and driven to resumed; the engine's callbacks
 * are registered as the engine does; the window's view tree is printed and a screenshot written to
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
		// With several launcher activities, the first resolved one is started.
		String name = found.get(0).activityInfo.name;
		System.out.println("launcher activity: " + name);
		// Hosted before the activity is built, so its binds during creation reach the services.
		GameRule.hostServices(app);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
		controller.windowFocusChanged(true);
		Activity activity = controller.get();
		// Forty passes of 50 ms give 2 s. There is no early exit, and the state is printed whether
		// or not the SDK answered.
		for (int i = 0; i < 40; i++) { // let the SDK's start-up call come back (about 2 s at most)
			GameRule.deliverStartedServices(app);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		GalnofenCallbacks.initCallbacks(); // as the engine does once it runs
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("galnofen: ready " + Galnofen.isReady() + ", authorised "
				+ Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized() + ", install id "
				+ Galnofen.getInstance().getGalnofenContext().getDeviceId().getInstallId() + ", cargo " + Galnofen.getCargo());
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// Before layout the size can be 0, and createBitmap rejects a zero dimension, so it is
		// clamped to at least 1x1.
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// Relative to the working directory; if target/ does not exist, opening the file throws
		// FileNotFoundException.
		File file = new File("target/screenshot.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}

	private static void print(View view, String indent) {
		// Views without an id (View.NO_ID is -1) or without resources print no name.
		String id = view.getId() > 0 && view.getResources() != null ? safeName(view) : "";
		System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/**
	 * Ids made at run time have no resource entry; the lookup throws, and the view prints unnamed.
	 */
	private static String safeName(View view) {
		try {
			return " #" + view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
