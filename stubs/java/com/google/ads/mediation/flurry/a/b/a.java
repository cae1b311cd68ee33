// Stand-in for the Flurry mediation adapter's obfuscated schedule listener (com.google.ads.mediation.flurry.a.b.a).
package com.google.ads.mediation.flurry.a.b;

public interface a {
	// ad space scheduled
	void a();
	// ad space unscheduled
	void b();
}
