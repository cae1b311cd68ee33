// Stand-in for the Flurry mediation adapter's obfuscated session failure (com.google.ads.mediation.flurry.a.a.f).
package com.google.ads.mediation.flurry.a.a;

public class f extends RuntimeException {
	public f(String message) {
		super(message);
	}
}
