/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: revoking a token. The stand-in's
 * account revokes the token it issued and answers {"result":"true"} on the calling thread; a token
 * it never issued, or already revoked, is answered with a WeiboException (invalid_access_token). */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.WeiboStandIn;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class LogoutAPI {

	private final Oauth2AccessToken accessToken;

	public LogoutAPI(Oauth2AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public void logout(RequestListener listener) {
		if (WeiboStandIn.revokeToken(accessToken.getToken())) {
			listener.onComplete("{\"result\":\"true\"}");
		} else {
			listener.onWeiboException(new WeiboException("21332: invalid_access_token"));
		}
	}
}
