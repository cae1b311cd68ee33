/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: authorisation of an app for the
 * stand-in's account (WeiboStandIn). Where the SDK shows Weibo's sign-in page, the stand-in ends at
 * once, on the calling thread, as WeiboStandIn.nextOutcome says: with a token (or an authorisation
 * code for type 0), cancelled, or with an error. */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

import com.sina.weibo.sdk.WeiboStandIn;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.UUID;

public class WeiboAuth {

	private static final int OBTAIN_AUTH_CODE = 0;

	private final String appKey;

	public WeiboAuth(Context context, String appKey, String redirectUri, String scope) {
		this.appKey = appKey;
	}

	public void anthorize(WeiboAuthListener listener) {
		authorize(listener, 1);
	}

	public void authorize(WeiboAuthListener listener, int type) {
		switch (WeiboStandIn.takeOutcome()) {
			case CANCEL:
				listener.onCancel();
				return;
			case ERROR:
				listener.onWeiboException(new WeiboException(WeiboStandIn.refusal(appKey)));
				return;
			default:
				Bundle values = new Bundle();
				if (type == OBTAIN_AUTH_CODE) {
					values.putString("code", UUID.randomUUID().toString().replace("-", ""));
				} else {
					values = WeiboStandIn.tokenValues();
				}
				listener.onComplete(values);
		}
	}

	public String getAppKey() {
		return appKey;
	}
}
