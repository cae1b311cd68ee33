// Stand-in for the Flurry mediation adapter's obfuscated ad-space listener (com.google.ads.mediation.flurry.a.a.e).
package com.google.ads.mediation.flurry.a.a;

public interface e {
	// clicked
	void a(String adSpace);
	// content failed
	void a(String adSpace, d error);
	// content received
	void b(String adSpace);
	// application exited
	void c(String adSpace);
	// screen opened
	void d(String adSpace);
	// screen closed
	void e(String adSpace);
}
