package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Receives every activity result the main activity gets; it starts no picker of its own yet, so it
 * ignores them all.
 */
public class MediaPicker {
	/**
	 * Held weakly, so no finished activity is kept alive.
	 */
	private static WeakReference<Activity> sActivityRef;

	public static void setActivityRef(Activity activity) {
		// Each call replaces the previous activity.
		sActivityRef = new WeakReference<Activity>(activity);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
