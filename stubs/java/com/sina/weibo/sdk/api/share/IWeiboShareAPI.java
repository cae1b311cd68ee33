/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: sharing through the Weibo app. */
package com.sina.weibo.sdk.api.share;

import android.content.Intent;

public interface IWeiboShareAPI {
	boolean isWeiboAppSupportAPI();
	int getWeiboAppSupportAPI();
	boolean registerApp();
	boolean sendRequest(BaseRequest request);
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
