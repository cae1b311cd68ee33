/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the Weibo app's answer to a share request. */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public String transaction;
	public int errCode;
}
