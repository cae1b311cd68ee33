/*
 * Manages a Weibo OAuth2 session through the Weibo SDK. It restores a stored token at init, logs
 * in in one of three modes chosen by the "loginMode" envar, and logs out through the SDK's logout
 * API. After login, the token's uid, value and expiry are saved as strings under three keys;
 * logout removes them. Results go to SinaWeiboSessionCallback, with a null exception meaning
 * success. The "debug" envar turns SDK logging on or off. For SSO login, the host must route
 * onActivityResult here so the stored SsoHandler can finish.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.LogoutAPI;
import com.sina.weibo.sdk.utils.LogUtil;

import java.util.concurrent.TimeUnit;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.sinaweibo.SinaWeiboSessionCallback;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionCancelledException;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version = "1.1")
public class SinaweiboPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin,
EnvarsLifecycleCallback, ActivityLifecycleCallback {

	/**
	 * Storage keys for the three token parts. init restores a session only when all three are
	 * present.
	 */
	private static final String KEY_TOKEN_UID = "uId";
	private static final String KEY_TOKEN_EXPIRES_TIME = "exp";
	private static final String KEY_TOKEN_TOKEN = "token";
	private static Logger logger = new Logger(SinaweiboPlugin.class);
	/**
	 * Null when logged out. A non-null token can still expire later, which is why isLoggedIn also
	 * checks validity.
	 */
	private Oauth2AccessToken accessToken;
	/**
	 * Set only by an sso login and kept so onActivityResult can pass the activity result to it.
	 */
	private SsoHandler ssoHandler;


	@Override
	public void init() {
		try {
			String uId = (String) get(KEY_TOKEN_UID);
			String token = (String) get(KEY_TOKEN_TOKEN);
			String expiresTime = (String) get(KEY_TOKEN_EXPIRES_TIME);
			// If any part is missing, the plugin stays logged out.
			if(uId==null || token==null || expiresTime==null){
				return;
			}
			
			Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken();
			
			oauth2AccessToken.setUid(uId);
			// The expiry is stored in milliseconds by Long.toString in onLoginSuccess and read
			// back here.
			oauth2AccessToken.setExpiresTime(Long.parseLong(expiresTime));
			oauth2AccessToken.setToken(token);
			
			// An expired token is dropped, but its stored keys stay until the next login or
			// logout.
			if(oauth2AccessToken.isSessionValid()){
				accessToken = oauth2AccessToken;
			}

		} catch (GalnofenException e) {
			logger.d(e);
		}
	}

	@Override
	public void onEnvarsUpdate() {
		if(getEnvars().optBoolean("debug", false)){
			LogUtil.enableLog();
		}else{
			LogUtil.disableLog();
		}
	}

	@Override
	public void onEnvarsLoad() {
		onEnvarsUpdate();	
	}

	public void login(Activity activity) {

		// When already logged in, success is reported at once without contacting Weibo.
		if (!isLoggedIn()) {

			final String appKey = getEnvars().optString("appKey", null);
			final String redirectUri = getEnvars().optString("redirectUri", null);
			final String scope = getEnvars().optString("scope", null);

			// With no "loginMode" envar, the mode defaults to sso.
			final String loginMode = getEnvars().optString("loginMode", "sso");

			// With a missing appKey, redirectUri or scope, the method returns without calling any
			// callback.
			if (appKey == null || redirectUri == null || scope == null)
				return;
			
			final WeiboAuth weiboAuth = new WeiboAuth(getGalnofenContext().getContext(), appKey, redirectUri, scope);

			WeiboAuthListener listener = new WeiboAuthListener(){

				@Override
				public void onComplete(Bundle bundle) {

					Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
					
					if(token!=null && token.isSessionValid()){
						
						JSONObject json = new JSONObject();
						
						// Every bundle entry is copied into the userInfo JSON. An entry that put
						// rejects is logged and skipped.
						for(String key: bundle.keySet()){
							try {
								json.put(key, bundle.get(key));
							} catch (JSONException e) {
								logger.d(e);
							}
						}
						
						onLoginSuccess(token, json);
					}else{
						onLoginFail(new SinaWeiboSessionException("invalid token"));
					}
				}
				
				@Override
				public void onWeiboException(WeiboException e) {
					onLoginFail(new SinaWeiboSessionException(e));
				}
				
				@Override
				public void onCancel() {
					onLoginFail(new SinaWeiboSessionCancelledException("Login cancelled"));
				}
			};
			
			// Web mode needs no activity. Sso mode needs the activity and keeps the handler for
			// onActivityResult.
			if ("web".equals(loginMode)) { // web
				weiboAuth.anthorize(listener);
			} else if("sso".equals(loginMode)){ // sso
				ssoHandler = new SsoHandler(activity, weiboAuth);
				ssoHandler.authorize(listener);
			} else if("code".equals(loginMode)){ // code
				// Code mode takes an authorization code from the auth flow and trades it in an
				// async POST for a token. The token is parsed from the response text. optString
				// without a default yields an empty string when appSecret is absent.
				final String appSecret = getEnvars().optString("appSecret");
				weiboAuth.authorize(new WeiboAuthListener() {
					
					@Override
					public void onWeiboException(WeiboException exception) {
						onLoginFail(new SinaWeiboSessionException(exception));
					}
					
					@Override
					public void onComplete(Bundle values) {
						
						// A null bundle ends here with no callback at all.
						if(values!=null){
							String code = values.getString("code");
							if(!TextUtils.isEmpty(code)){
								WeiboParameters requestParams = new WeiboParameters();
								requestParams.put("client_id", appKey);
								requestParams.put("client_secret", appSecret);
								requestParams.put("grant_type", "authorization_code");
								requestParams.put("code", code);
								requestParams.put("redirect_uri", redirectUri);
								AsyncWeiboRunner.requestAsync("https://open.weibo.cn/oauth2/access_token", requestParams, "POST", new RequestListener(){

									@Override
									public void onComplete(String response) {
										Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(response);
										
										if(token!=null && token.isSessionValid()){
											try {
												// If the response is not a JSON object, login still
												// succeeds with an empty userInfo.
												onLoginSuccess(token, new JSONObject(response));
											} catch (JSONException e) {
												logger.d(e);
												onLoginSuccess(token, new JSONObject());
											}
										}else{
											onLoginFail(new SinaWeiboSessionException("invalid token"));
										}
										
									}

									@Override
									public void onWeiboException(
											WeiboException e) {
										onLoginFail(new SinaWeiboSessionException(e));
									}
									
								});
								
							}else{
								// An empty or missing code counts as an error response.
								onLoginFail(new SinaWeiboSessionException("response has error code"));
							}
						}
						
						
					}
					
					@Override
					public void onCancel() {
						onLoginFail(new SinaWeiboSessionCancelledException("Login cancelled"));
					}
				}, 0);
			} else {
				// An unknown mode, for example "sms", is reported as a login failure.
				onLoginFail(new SinaWeiboSessionException("invalid login mode:" + loginMode));
			}

		} else {
			getGalnofenServices().getCallbackCenter().getCallback(SinaWeiboSessionCallback.class).onSinaWeiboLogin(null);
		}
	}

	private void onLoginFail(SinaWeiboSessionException e) {
		getGalnofenServices().getCallbackCenter().getCallback(SinaWeiboSessionCallback.class).onSinaWeiboLogin(e);
	}

	/**
	 * Saves the token, sends it to the API, then reports success. The API gets the expiry in
	 * seconds: 90,000 ms becomes 90. An API failure is only logged, and the success callback still
	 * fires.
	 */
	private void onLoginSuccess(Oauth2AccessToken token, JSONObject userInfo) {
		accessToken = token;
		if (accessToken != null) {
			save(KEY_TOKEN_UID, accessToken.getUid());
			save(KEY_TOKEN_TOKEN, accessToken.getToken());
			save(KEY_TOKEN_EXPIRES_TIME, Long.toString(accessToken.getExpiresTime()));
			
			JSONObject params = new JSONObject();
			try {
				params.put("userId", accessToken.getUid());
				params.put("accessToken", accessToken.getToken());
				params.put("expiresTime", TimeUnit.MILLISECONDS.toSeconds(accessToken.getExpiresTime()));
				params.put("refreshToken", accessToken.getRefreshToken());
				params.put("userInfo", userInfo);
				
				getGalnofenServices().getApiManager().execute("setSinaWeibo", params);
			} catch (Exception e) {
				logger.d(e);
			}

			getGalnofenServices().getCallbackCenter().getCallback(SinaWeiboSessionCallback.class).onSinaWeiboLogin(null);
			
		} else {
			onLoginFail(new SinaWeiboSessionException("invalid token"));
		}
	}

	public void logout() {
		// Only a valid token is revoked remotely. A missing or expired one is cleared locally, and
		// success is reported at once.
		if(accessToken!=null && accessToken.isSessionValid()){
			LogoutAPI logoutAPI = new LogoutAPI(accessToken);
			logoutAPI.logout(new RequestListener(){

				@Override
				public void onComplete(String response) {
					if(!TextUtils.isEmpty(response)){
						try {
							JSONObject json = new JSONObject(response);
							String result = json.optString("result");
							// Success needs a "result" of "true". Any other value, such as
							// "false", produces no callback.
							if("true".equals(result)){
								onLogoutSuccess();
							}
						} catch (JSONException e) {
							onLogoutFail(new SinaWeiboSessionException(e));
						}
					}else{
						onLogoutFail(new SinaWeiboSessionException("no response"));
					}
				}

				@Override
				public void onWeiboException(WeiboException e) {
					onLogoutFail(new SinaWeiboSessionException(e));
				}
			} );
		}else{
			onLogoutSuccess();
		}
	}

	private void onLogoutFail(SinaWeiboSessionException e) {
		getGalnofenServices().getCallbackCenter().getCallback(SinaWeiboSessionCallback.class).onSinaWeiboLogout(e);
	}

	/**
	 * Memory and storage are cleared before the callback, so the callback sees a logged-out
	 * plugin.
	 */
	private void onLogoutSuccess() {
		accessToken = null;
		remove(KEY_TOKEN_UID);
		remove(KEY_TOKEN_EXPIRES_TIME);
		remove(KEY_TOKEN_TOKEN);
		getGalnofenServices().getCallbackCenter().getCallback(SinaWeiboSessionCallback.class).onSinaWeiboLogout(null);
	}

	public boolean isLoggedIn() {
		return accessToken != null && accessToken.isSessionValid();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Without an earlier sso login there is no handler, and the result is ignored.
		if(ssoHandler!=null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * May be null. It may also hold a token that has expired since it was set, so callers should
	 * check validity or use isLoggedIn.
	 */
	public Oauth2AccessToken getOauth2AccessToken(){
		return accessToken;
	}
}
