// Stand-in for the Flurry mediation adapter's obfuscated logger (com.google.ads.mediation.flurry.a.e.a).
package com.google.ads.mediation.flurry.a.e;

import android.util.Log;

public final class a {

	public static void a(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void a(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}
}
