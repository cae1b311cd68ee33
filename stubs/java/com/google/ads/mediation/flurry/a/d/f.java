// Stand-in for the Flurry mediation adapter's obfuscated controller callback (com.google.ads.mediation.flurry.a.d.f).
package com.google.ads.mediation.flurry.a.d;

public interface f {
	// failed
	void a(b controller, com.google.ads.mediation.flurry.a.a.d error);
	// clicked
	void a(b controller);
	// received
	void b(b controller);
	// application exited
	void c(b controller);
	// screen opened
	void d(b controller);
	// screen closed
	void e(b controller);
}
