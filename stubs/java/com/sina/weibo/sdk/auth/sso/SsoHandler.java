/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: single sign-on through the Weibo
 * app. With no Weibo app installed (WeiboStandIn.appApiLevel 0, the default) it falls back to web
 * authorisation, like the SDK; with the stand-in Weibo app, it starts the app's sign-in for a result
 * and ends the listener from the answer that comes back through authorizeCallBack. */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WeiboStandIn;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	/** request code of the Weibo app's sign-in */
	public static final int REQUEST_CODE = 0x5701;

	private final Activity activity;
	private final WeiboAuth weiboAuth;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
		this.weiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		if (WeiboStandIn.appApiLevel == 0) {
			weiboAuth.anthorize(listener);
		} else {
			this.listener = listener;
			activity.startActivityForResult(new Intent(WeiboStandIn.APP_SIGN_IN).putExtra("appKey", weiboAuth.getAppKey()), REQUEST_CODE);
		}
	}

	/** Ends the kept listener from the Weibo app's answer to its sign-in; other results are not its own. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
		} else if (data.hasExtra("error")) {
			listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
		} else {
			listener.onComplete(data.getExtras());
		}
	}
}
