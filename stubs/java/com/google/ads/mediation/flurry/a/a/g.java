// Stand-in for the Flurry mediation adapter's obfuscated listener-registration failure (com.google.ads.mediation.flurry.a.a.g).
package com.google.ads.mediation.flurry.a.a;

public class g extends Exception {
	public g(String message) {
		super(message);
	}
}
