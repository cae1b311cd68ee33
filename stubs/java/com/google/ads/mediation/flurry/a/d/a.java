// Stand-in for the Flurry mediation adapter's obfuscated session (com.google.ads.mediation.flurry.a.d.a):
// a Flurry session for one API key, started and ended by the ad-space controller.
package com.google.ads.mediation.flurry.a.d;

import android.content.Context;

public class a {
	private final Context mContext;
	private final String mApiKey;
	private final boolean mTestAds;
	private boolean mStarted;

	public a(Context context, String apiKey, boolean testAds) {
		mContext = context;
		mApiKey = apiKey;
		mTestAds = testAds;
	}

	public void b() {
		if (mContext == null || mApiKey == null || mApiKey.length() == 0) {
			throw new com.google.ads.mediation.flurry.a.a.f("a session needs a context and an API key");
		}
		mStarted = true;
		com.google.ads.mediation.flurry.a.e.a.a("FlurrySession", "started " + mApiKey + (mTestAds ? " with test ads" : ""));
	}

	public void c() {
		if (mStarted) {
			mStarted = false;
			com.google.ads.mediation.flurry.a.e.a.a("FlurrySession", "ended " + mApiKey);
		}
	}
}
