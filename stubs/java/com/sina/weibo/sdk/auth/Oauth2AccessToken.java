/* Stand-in for the Sina Weibo Android SDK 2.x (com.sina.weibo.sdk), which is not served: the access token, read from an
 * authorisation's Bundle or from the token endpoint's JSON (uid, access_token, expires_in in seconds,
 * refresh_token). The expiry is kept as a time in milliseconds. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private String refreshToken = "";
	private long expiresTime = 0;

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		Oauth2AccessToken t = new Oauth2AccessToken();
		t.set(bundle.getString("uid"), bundle.getString("access_token"), bundle.getString("expires_in"), bundle.getString("refresh_token"));
		return t;
	}

	public static Oauth2AccessToken parseAccessToken(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			Oauth2AccessToken t = new Oauth2AccessToken();
			t.set(o.optString("uid"), o.optString("access_token"), o.optString("expires_in"), o.optString("refresh_token"));
			return t;
		} catch (JSONException e) {
			return null;
		}
	}

	private void set(String uid, String token, String expiresIn, String refreshToken) {
		setUid(uid);
		setToken(token);
		this.refreshToken = refreshToken == null ? "" : refreshToken;
		if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
			setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
		}
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	public void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}

	public String getRefreshToken() {
		return refreshToken;
	}
}
