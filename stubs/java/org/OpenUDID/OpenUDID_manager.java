/* Stand-in for the OpenUDID library (org.OpenUDID.OpenUDID_manager), not served: sync makes one
 * random id for the install the first time and keeps it in the app's SharedPreferences. */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID;

	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			id = sb.toString();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		// Ready at once, unlike the real library's asynchronous sync.
		openUDID = id;
	}

	public static synchronized boolean isInitialized() {
		return openUDID != null;
	}

	public static synchronized String getOpenUDID() {
		return openUDID;
	}
}
