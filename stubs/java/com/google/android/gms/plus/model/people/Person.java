// Stand-in for Google+ Person: a signed-in person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
}
