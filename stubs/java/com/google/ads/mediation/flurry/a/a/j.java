// Stand-in for the Flurry mediation adapter's obfuscated ad space (com.google.ads.mediation.flurry.a.a.j):
// its name and whether it asks for test ads.
package com.google.ads.mediation.flurry.a.a;

public class j {
	private final String mName;
	private final boolean mTestAds;

	public j(String name, boolean testAds) {
		mName = name;
		mTestAds = testAds;
	}

	public String a() {
		return mName;
	}

	public boolean h() {
		return mTestAds;
	}
}
