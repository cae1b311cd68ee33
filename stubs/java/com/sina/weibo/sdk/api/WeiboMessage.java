/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: a single-media message. */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
	public BaseMediaObject mediaObject;
}
