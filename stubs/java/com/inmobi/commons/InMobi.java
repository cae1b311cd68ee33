// Stand-in for the InMobi 4.x SDK's InMobi: there is no InMobi service to start, so initializing
// only records the app id in the log.
package com.inmobi.commons;

import android.app.Activity;
import android.util.Log;

public final class InMobi {

	public static void initialize(Activity activity, String appId) {
		Log.i("InMobi", "initialized for " + appId);
	}
}
