// Stand-in for Google Play services' ConnectionResult: a connection outcome, with the screen that
// resolves it when there is one.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final Intent mResolution;

	public ConnectionResult(Intent resolution) {
		mResolution = resolution;
	}

	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (mResolution == null) {
			throw new IntentSender.SendIntentException("no resolution");
		}
		// The real one starts a PendingIntent instead.
		activity.startActivityForResult(mResolution, requestCode);
	}
}
