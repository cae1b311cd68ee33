/*
 * Tells whether this process runs in the foreground by finding its own pid among the running app
 * processes and checking that entry's importance.
 */
package galnofen.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class ProcessUtil {

	public static boolean isCurrentProcessInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.pid == Process.myPid()) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// A null process list, or no entry with this pid, counts as not in the foreground.
		return false;
	}
}
