// Stand-in for the Flurry mediation adapter's obfuscated ad-space scheduler (com.google.ads.mediation.flurry.a.a.h):
// scheduling an ad space runs it now, unscheduling stops it.
package com.google.ads.mediation.flurry.a.a;

import java.util.HashMap;
import java.util.Map;

public class h {
	private static final h sInstance = new h();
	private final Map<j, com.google.ads.mediation.flurry.a.b.a> mScheduled = new HashMap<j, com.google.ads.mediation.flurry.a.b.a>();

	public static h a() {
		return sInstance;
	}

	public void a(j adSpace, com.google.ads.mediation.flurry.a.b.a listener) {
		mScheduled.put(adSpace, listener);
		listener.a();
	}

	public void b(j adSpace, com.google.ads.mediation.flurry.a.b.a listener) {
		if (mScheduled.remove(adSpace) != null) {
			listener.b();
		}
	}
}
