// Stand-in for Google Play Games' GamesActivityResultCodes.
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
	/** A Games screen ended because the connection must be made again. */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
