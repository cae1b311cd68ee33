package com.velvovan.DCPortableGameClient;

import android.content.Context;

/**
 * The app-side holder of Galnofen's settings: given the context just before Galnofen boots or its
 * activity is created.
 */
public class GalnofenConfig {
	private static Context sContext;

	public static void setContext(Context context) {
		// Keeps the application context, so this static field holds no activity alive.
		sContext = context.getApplicationContext();
	}
}
