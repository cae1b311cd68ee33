/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat: takes the place of
 * support-v4 r7's class of the same name, which lacks the runtime-permission calls. Hands on to
 * the platform's Activity.requestPermissions and Context.checkSelfPermission.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
			return;
		}
		// Below API 23 grants are made at install: answer at once.
		int[] grantResults = new int[permissions.length];
		for (int i = 0; i < permissions.length; i++) {
			grantResults[i] = checkSelfPermission(activity, permissions[i]);
		}
		// Called at once; the support library posts it to the main thread.
		if (activity instanceof OnRequestPermissionsResultCallback) {
			((OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
