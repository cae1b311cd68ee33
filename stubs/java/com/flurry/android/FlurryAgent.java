/* Stand-in for the Flurry Analytics agent (com.flurry.android.FlurryAgent), a library not served:
 * it keeps the user id the app sets; nothing starts a Flurry session, so nothing is sent. */
package com.flurry.android;

public class FlurryAgent {

	private static String userId;

	public static void setUserId(String id) {
		userId = id;
	}
}
