/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat (absent from
 * support-v4 r7): hands on to the platform's permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		if (Build.VERSION.SDK_INT >= 23) {
			return context.checkSelfPermission(permission);
		}
		// Below API 23 permissions are granted at install.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
