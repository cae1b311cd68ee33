/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (1.x shape): the activity
 * the game's main activity extends. It sets no content view; the engine itself is libmain.
 */
package org.cocos2dx.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The real engine class extends Activity, not FragmentActivity.
 */
public class Cocos2dxActivity extends FragmentActivity {
	private static String sPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxFileUtils.setContext(this);
	}

	protected void setPackageName(String packageName) {
		sPackageName = packageName;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Called by the game before onCreate: touches nothing created there.
		super.onWindowFocusChanged(hasFocus);
	}
}
