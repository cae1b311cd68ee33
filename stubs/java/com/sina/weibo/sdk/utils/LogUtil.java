/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the SDK's log switch. */
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

	private static boolean enabled = false;

	public static void enableLog() {
		enabled = true;
	}

	public static void disableLog() {
		enabled = false;
	}

	public static void d(String tag, String msg) {
		if (enabled) {
			Log.d(tag, msg);
		}
	}
}
