/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the supertype of shared media. */
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
}
