// Stand-in for the Flurry mediation adapter's obfuscated ad error codes (com.google.ads.mediation.flurry.a.a.d).
package com.google.ads.mediation.flurry.a.a;

public enum d {
	INVALID_REQUEST,
	INTERNAL_ERROR
}
