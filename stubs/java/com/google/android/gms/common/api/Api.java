// Stand-in for Google Play services' Api: names one API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
	final String mName;

	public Api(String name) {
		mName = name;
	}
}
