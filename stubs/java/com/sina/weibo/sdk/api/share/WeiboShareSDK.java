/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the share API, talking to
 * the stand-in Weibo app that WeiboStandIn describes. With no app installed (the default) it
 * answers as the SDK does then: no supported API level (-1), and registering, sending or handling
 * a response does nothing and returns false. With one, sendRequest hands the request to the app,
 * which keeps it and, once the user is done, brings the game's activity back with an intent
 * holding the request's transaction and the app's errCode; handleWeiboResponse gives the handler
 * that answer from such an intent. */
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.WeiboStandIn;

public class WeiboShareSDK {

	private static final String EXTRA_TRANSACTION = "com.sina.weibo.sdk.standin.transaction";
	private static final String EXTRA_ERR_CODE = "com.sina.weibo.sdk.standin.errCode";

	public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean isWeiboAppSupportAPI() {
				return WeiboStandIn.appApiLevel > 0;
			}

			public int getWeiboAppSupportAPI() {
				return isWeiboAppSupportAPI() ? WeiboStandIn.appApiLevel : -1;
			}

			public boolean registerApp() {
				return isWeiboAppSupportAPI();
			}

			public boolean sendRequest(BaseRequest request) {
				if (!isWeiboAppSupportAPI()) {
					return false;
				}
				WeiboStandIn.appRequests.add(request);
				context.startActivity(new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra(EXTRA_TRANSACTION, request.transaction).putExtra(EXTRA_ERR_CODE, WeiboStandIn.appErrCode));
				return true;
			}

			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (intent == null || !intent.hasExtra(EXTRA_TRANSACTION)) {
					return false;
				}
				BaseResponse response = new BaseResponse();
				response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
				handler.onResponse(response);
				return true;
			}
		};
	}
}
