/*
 * Runs OAuth sign-in and signed HTTP calls for named services through the scribe library, and
 * reports every outcome to native code through JNI callbacks. getService builds one connector per
 * service name from the Galnofen cargo and caches it in instantMap. setActivity must run first,
 * because callback URLs, browser launches and SharedPreferences all go through the stored
 * activity. Sign-in takes two steps: authenticate fetches a request token and opens the
 * authorization URL in a browser, then exchangeAccessToken trades the verifier for an access token
 * and saves it in memory and in preferences. get, post and postMultipart sign requests with that
 * token on an AsyncTask and report status and body, or a failure message, tagged with the caller's
 * session id.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galnofen.android.Galnofen;

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TumblrApi;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class OAuthConnector {
	/**
	 * Key for instantMap, part of the preference file name, and the first argument of every native
	 * callback.
	 */
	private String mServiceName;
	private OAuthService mService;
	/**
	 * Set by authenticate's onPostExecute and read by exchangeAccessToken, so the exchange needs
	 * an earlier successful authenticate on the same instance.
	 */
	private Token mRequestToken = null;
	/**
	 * Null until an exchange, setOAuthToken or a cache load fills it; get tries the cache when it
	 * is null, while post and postMultipart sign with whatever it holds.
	 */
	private Token mAccessToken = null;
	/**
	 * Prefixed to each request path by plain concatenation, with no separator added: endpoint
	 * "base/" and path "info" give "base/info".
	 */
	private String mEndPoint;

	/**
	 * Held weakly so the connector does not keep the activity alive; every use calls get()
	 * directly, so the activity must still exist while these methods run.
	 */
	private static WeakReference<Activity> sActivityRef;
	/**
	 * Filled by getService; finalize removes a connector's own entry.
	 */
	public static HashMap<String, OAuthConnector> instantMap = new HashMap<String, OAuthConnector>();

	public static void setActivity(Activity activity) {
		sActivityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Builds the scribe OAuthService for the given provider class, using the consumer key, the
	 * consumer secret and the callback URL.
	 */
	private OAuthConnector(String serviceName, Class apiclass, String consumerKey, String consumerSecret, String callback) {
		apiclass.getPackage().getName();
		mServiceName = serviceName;
		mService = new ServiceBuilder()
		.provider(apiclass)
		.apiKey(consumerKey)
		.apiSecret(consumerSecret)
		.callback(callback).build();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeOnDestroyInstance(mServiceName);
		instantMap.remove(mServiceName);
		super.finalize();
	}
	

	/**
	 * Returns the cached connector if one exists, else builds one from the "oauth" section of the
	 * Galnofen cargo. Returns null when cargo, config, key or secret is missing or the service is
	 * disabled; a JSON key that is absent throws JSONException, which is also turned into null.
	 */
	public static OAuthConnector getService(String service) throws UnknownServiceException {
		OAuthConnector result = instantMap.get(service);
		if (result == null) {
			
			try {
				// Do request oauth configuration from galnofen
				JSONObject cargo = Galnofen.getCargo();
				if (cargo == null) {
					Log.w("OAuthConnector","Fail to new OAuthConnector! cargo null");
					return null;
				}
				JSONObject oauthconf = cargo.getJSONObject("oauth");
				if (oauthconf == null) {
					Log.w("OAuthConnector","Fail to new OAuthConnector! oauthconf null");
					return null;
				}
				JSONObject serviceconf = oauthconf.getJSONObject(service);
				// A missing "enabled" flag counts as true, so only an explicit false disables the
				// service.
				if (serviceconf == null || serviceconf.optBoolean("enabled", true) == false) {
					Log.w("OAuthConnector","Fail to new OAuthConnector! serviceconf null");
					return null;
				}
				String consumer_key = serviceconf.getString("consumer_key");
				String consumer_secret = serviceconf.getString("consumer_secret");
				
				if (consumer_key == null || consumer_secret == null) {
					Log.w("OAuthConnector","Fail to new OAuthConnector! key/secret null");
					return null;
				}
				
				// The scheme is "oauth-" followed by the lowercased package name, and the host is
				// the service name, so the browser returns to a URI that identifies the service.
				String callbackurl = "oauth-" + sActivityRef.get().getPackageName().toLowerCase() + "://" + service;
				
				Class apiClass;
				// Only "tumblr" and "twitter" map to scribe API classes. Any other name throws
				// UnknownServiceException, which escapes because only JSONException is caught.
				// That happens only after the config lookups succeed; a name with no config entry
				// gives null instead.
				if (service.equals("tumblr")) {
					apiClass = TumblrApi.class;
				} else if (service.equals("twitter")) {
					apiClass = TwitterApi.class;
				} else {
					throw new UnknownServiceException();
				}
	
				OAuthConnector myConnector = new OAuthConnector(service, apiClass, consumer_key, consumer_secret, callbackurl);
				// Cached before returning, so later calls for this service share the instance and
				// its tokens.
				instantMap.put(service, myConnector);
				Log.i("OAuthConnector","Create new OAuthConnector instant success");
				result = myConnector;				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return result;
	}
	
	public void authenticate() {
		// getRequestToken runs on a worker thread, and the browser opens in onPostExecute on the
		// main thread.
		new AsyncTask<Void, Void, Token>()
		{
			@Override
			protected Token doInBackground(Void... params) {
				Token requestToken = null;
				try {
					requestToken = mService.getRequestToken();
				} catch (Exception e) {
					e.printStackTrace();
					// Reports the failure from the worker thread; the null return then makes
					// onPostExecute do nothing, so no browser opens.
					nativeOnAuthenticationFailed(mServiceName, e.getMessage());
				}
				return requestToken;
			}
			
			protected void onPostExecute(Token result) {
				if (result != null) {
					try {
						// Stored before the browser opens, so exchangeAccessToken can pair it with
						// the verifier that arrives later.
						mRequestToken = result;
						String authUrl = mService.getAuthorizationUrl(result);
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
						sActivityRef.get().startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
						nativeOnAuthenticationFailed(mServiceName, e.getMessage());
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Second sign-in step: turns the verifier string from the callback into an access token, using
	 * the request token stored by authenticate.
	 */
	public void exchangeAccessToken(String verifier) {
		new AsyncTask<Verifier, Void, Token> () {
			@Override
			protected Token doInBackground(Verifier... params) {
				Token accessToken = null;
				try {
					// params[0] is the Verifier built from the string passed to execute below.
					accessToken = mService.getAccessToken(mRequestToken, params[0]);
				} catch (Exception e) {
					nativeOnAuthenticationFailed(mServiceName, e.getMessage());
				}
				return accessToken;
			}
			
			protected void onPostExecute(Token result) {
				if (result != null) {
					mAccessToken = result;
					// Saves the values under "token" and "secret" in the private preference file
					// "<service>_oauth", which the getters read back after a restart.
					sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).edit().putString("token", result.getToken()).putString("secret", result.getSecret()).commit();
					nativeOnAuthenticationSuccess(mServiceName, result.getToken(), result.getSecret());
				}
			}
		}.execute(new Verifier(verifier));
	}
	
	/**
	 * Returns the in-memory token if there is one. Otherwise it loads the cached pair through
	 * setOAuthToken, which also writes the pair back. It returns "" when nothing is cached, or
	 * when only one of the two keys is stored.
	 */
	public String getOAuthAccessToken() {
		String token = "";
		if (this.mAccessToken != null) {
			token = mAccessToken.getToken();
		} else {
			String cachedToken = sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).getString("token", null);
			String cachedSecret = sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).getString("secret", null);
			if (cachedToken != null && cachedSecret != null) {
				this.setOAuthToken(cachedToken, cachedSecret);
				token = mAccessToken.getToken();
			}
		}
		return token;
	}
	
	/**
	 * Mirrors getOAuthAccessToken but returns the secret; either getter loads the pair for both.
	 */
	public String getOAuthSecret() {
		String secret = "";
		if (this.mAccessToken != null) {
			secret = mAccessToken.getSecret();
		} else { //check if any cached tokens were stored in shared preferences
			String cachedToken = sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).getString("token", null);
			String cachedSecret = sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).getString("secret", null);
			if (cachedToken != null && cachedSecret != null) {
				this.setOAuthToken(cachedToken, cachedSecret);
				secret = mAccessToken.getSecret();
			}
		}
		return secret;
	}
	
	/**
	 * Replaces the in-memory token and writes both values, each in its own commit.
	 */
	public void setOAuthToken(String token, String secret) {
		this.mAccessToken = new Token(token,secret);
		sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).edit().putString("token", token).commit();
		sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).edit().putString("secret", secret).commit();

	}
	
	/**
	 * clear() empties the whole "<service>_oauth" file, so both getters return "" until a new
	 * sign-in or a setOAuthToken call.
	 */
	public void clearOAuthToken() {
		Log.i("OAuthConnector", "Calling clearOAuthToken()");
		this.mAccessToken = null;
		sActivityRef.get().getSharedPreferences(mServiceName +"_oauth",0).edit().clear().commit();		
	}
	
	public void setEndpoint(final String endpoint) {
		mEndPoint = endpoint;
	}
	
	/**
	 * params is a JSON object string whose entries become query parameters; an empty string adds
	 * none. With no token in memory or cache, the method returns without any native callback.
	 */
	public void get(final int session, final String path, final String params) {
		if (this.mAccessToken == null) {
			this.getOAuthAccessToken();
			if (this.mAccessToken == null) return;
		}
		String url = mEndPoint + path;		
		new AsyncTask<String, Void, Response> () {
			@Override
			protected Response doInBackground(String... rparams) {
				final OAuthRequest request = new OAuthRequest(Verb.GET, rparams[0]);				
				// If params fails to parse, the error is only logged; the request still goes out
				// with any parameters added before the error.
				if (rparams[1].length() > 0) try {
					final JSONObject qparams = new JSONObject(rparams[1]);
					Iterator<?> keyitr = qparams.keys();
					while (keyitr.hasNext()) {
						String key = (String)keyitr.next();
						String val = qparams.getString(key);
						request.addQuerystringParameter(key, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Response response = null;
				try {					
					mService.signRequest(mAccessToken, request);
					response = request.send();
					// Reading code and body here fetches the response off the main thread, so
					// onPostExecute reads values that are already loaded.
					response.getCode();
					response.getBody();
				} catch (Exception e) {
					e.printStackTrace();
					nativeOnRequestFailed(session, mServiceName, e.getMessage());
				}
				return response;
			}
			// Runs on the main thread; a null result means the failure callback has already fired.
			protected void onPostExecute(Response result) {
				if (result != null) {
					int code = result.getCode();
					String body = result.getBody();
					nativeOnRequestComplete(session, mServiceName, code, body);
				}
			}
		}.execute(url, params);
	}
	
	/**
	 * Same flow as get, except that the entries become form body parameters and no cache load
	 * happens first; the request is signed with mAccessToken as it stands.
	 */
	public void post(final int session, final String path, final String params) {
		String url = mEndPoint + path;
		Log.i("OAuthConnector", path);
		Log.i("OAuthConnector", params);
		new AsyncTask<String, Void, Response> () {
			@Override
			protected Response doInBackground(String... params) {
				final OAuthRequest request = new OAuthRequest(Verb.POST, params[0]);
				if (params[1].length() > 0) try {
					final JSONObject qparams = new JSONObject(params[1]);
					Iterator<?> keyitr = qparams.keys();
					while (keyitr.hasNext()) {
						String key = (String)keyitr.next();
						String val = qparams.getString(key);
						request.addBodyParameter(key, val);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Response response = null;
				try {
					mService.signRequest(mAccessToken, request);
					response = request.send();
					response.getCode();
					response.getBody();
				} catch (Exception e) {
					e.printStackTrace();
					nativeOnRequestFailed(session, mServiceName, e.getMessage());
				}
				return response;
			}
			protected void onPostExecute(Response result) {
				if (result != null) {
					int code = result.getCode();
					String body = result.getBody();
					nativeOnRequestComplete(session, mServiceName, code, body);
				}
			}
		}.execute(url, params);
	}

	/**
	 * Builds a multipart/form-data body by hand. scribe signs a separate request that carries only
	 * the text fields as query parameters, and that request's Authorization header is copied to
	 * the request holding the body. postfirst signs before the fields are added, so the signature
	 * covers none of them, or after, so it covers all of them.
	 */
	void postMultipart(final int session, final String path, final String params, final byte[] payload, final boolean postfirst)  {
	  String url = mEndPoint + path;
	  new AsyncTask<String, Void, Response> () {
	    @Override
	    protected Response doInBackground(String... params)  {
	      final OAuthRequest request = new OAuthRequest(Verb.POST, params[0]);
	      final OAuthRequest multipart_request = new OAuthRequest(Verb.POST, params[0]);

	      // The hex form of the nanosecond clock gives a boundary that differs from call to call.
	      String boundary = Long.toHexString(System.nanoTime());

	      // parts keeps byte chunks in send order, and bodylen sums their lengths so that one
	      // buffer of exact size can be filled.
	      ArrayList<byte[]> parts = new ArrayList<byte[]>();
	      HashMap<Integer, String[]> binaries = new HashMap<Integer, String[]>();

				if (postfirst==true) try {
					mService.signRequest(mAccessToken, request);
				} catch (Exception e) {
					e.printStackTrace();
					nativeOnRequestFailed(session, mServiceName, e.getMessage());
					return null;
				}

	      try {
          Log.i("OAuthConnector",params[1]);
  	      final JSONObject qparams = new JSONObject(params[1].length() > 0 ? params[1] : "{}");
	        Iterator<?> keyitr = qparams.keys();

	        StringBuilder message = new StringBuilder();
	  			int bodylen = 0;
	        // This header line is written into the body itself, ahead of the first boundary; the
	        // real Content-Type header is set on the request further down.
	        message.append("Content-Type: multipart/form-data; boundary=").append(boundary).append("\r\n\r\n");
	        while (keyitr.hasNext()) {
	          String key = (String)keyitr.next();
	          String val = qparams.getString(key);

	          // keys of the form "@<n>{name}" mark binary parts, sent in order of n
	          if (key.startsWith("@")) {
	            // "@1{media}" with value "photo.png" becomes a part named media with filename
	            // photo.png. @-keys that do not match the pattern are dropped. "@{x}" makes
	            // parseInt throw, which fails the whole request.
	            Pattern p = Pattern.compile("@([0-9]*)\\{(.*)\\}");      
	            Matcher m = p.matcher(key);
	            if (m.matches()) {
	              int nkey = Integer.parseInt(m.group(1));
	              key = m.group(2);
	              binaries.put(nkey, new String[]{key,val});
	            }
	          }
	          else {
	            message.append("--").append(boundary).append("\r\n");
	            message.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n");        
	            message.append(val).append("\r\n");
	            // Also added to the signing request, so when postfirst is false the text fields
	            // are part of the signature.
	            request.addQuerystringParameter(key, val);
	          }
	        }

					if (postfirst==false) {
					  mService.signRequest(mAccessToken, request);
					}

					// getBytes encodes with the platform default charset.
					byte[] arr = message.toString().getBytes();
	        bodylen += arr.length;
	        parts.add(arr);

	        StringBuilder message2 = new StringBuilder();
	        // Binary parts are read from n = 1 upward and stop at the first missing number, so
	        // with @1 and @3 only the first is sent. Every binary part carries the same payload
	        // bytes, with the parameter value as its filename.
	        int itr = 1;
	        String[] keypair;
	        while ((keypair = binaries.get(itr)) != null) {
	          message2.append("--").append(boundary).append("\r\n");
	          message2.append("Content-Disposition: form-data; name=\"").append(keypair[0]).append("\"; filename=\"").append(keypair[1]).append("\"\r\n");
	          // The first bytes of payload choose the content type: the eight-byte signature
	          // checked here gives image/png, the two-byte prefix below gives image/jpeg, and
	          // anything else gives application/octet-stream. An empty payload throws here and is
	          // reported as a request failure.
	          if (payload[0] == (byte)0x89 && payload[1] == 0x50 && payload[2] == 0x4e && payload[3] == 0x47 && payload[4] == 0x0d && payload[5] == 0x0a && payload[6] == 0x1a && payload[7] == 0x0a) {
	            message2.append("Content-Type: image/png\r\n\r\n");                  
	          }
	          else if (payload[0] == (byte)0xff && payload[1] == (byte)0xd8) {
	            message2.append("Content-Type: image/jpeg\r\n\r\n");
	          }
	          else {
	            message2.append("Content-Type: application/octet-stream\r\n\r\n");
	          }

	          byte[] arr2 = message2.toString().getBytes();
	          bodylen += arr2.length;
	          bodylen += payload.length;
	          parts.add(arr2);
	          parts.add(payload);

	          // Each later part, and the closing delimiter, begins with the CRLF that ends the
	          // previous payload.
	          message2 = new StringBuilder();
	          message2.append("\r\n");

	          ++itr;
	        }

	        message2.append("--").append(boundary).append("--\r\n");
	        byte[] arr3 = message2.toString().getBytes();
	  			bodylen += arr3.length;
	        parts.add(arr3);

	        // For a 100-byte text section, a 90-byte part header, a 1000-byte payload and a
	        // 24-byte trailer, bodylen is 1214, and the puts fill the buffer exactly.
	        ByteBuffer finalbodybuffer = ByteBuffer.wrap(new byte[bodylen]);
	        for (byte[] buf : parts) {
	          finalbodybuffer.put(buf);
	        }
	        // Reuses the signature made on the small request; the multipart body itself takes no
	        // part in signing.
	        multipart_request.addHeader("Authorization", request.getHeaders().get("Authorization"));
	        multipart_request.addHeader("Content-Type", new StringBuilder().append("multipart/form-data; boundary=").append(boundary).toString());
	        multipart_request.addHeader("Content-Length", Integer.toString(bodylen));
	        multipart_request.addPayload(finalbodybuffer.array());

	      } catch (Exception e) {
	        e.printStackTrace();
	        nativeOnRequestFailed(session, mServiceName, e.getMessage());
	        return null;
	      }
				
	      Response response = null;
	      try {
	        response = multipart_request.send();
	        response.getCode();
	        response.getBody();
	      } catch (Exception e) {
	        e.printStackTrace();
	        nativeOnRequestFailed(session, mServiceName, e.getMessage());
	      }
	      return response;
	    }

	    protected void onPostExecute(Response result) {
	      if (result != null) {
	        int code = result.getCode();
	        String body = result.getBody();
	        nativeOnRequestComplete(session, mServiceName, code, body);
	      }
	    }
	  }.execute(url, params);
	}
	
	

	/**
	 * JNI callbacks implemented in native code; each one receives the service name, so native code
	 * can tell connectors apart.
	 */
	private native void nativeOnDestroyInstance(String serviceName);
	private native void nativeOnAuthenticationSuccess(String serviceName, String accessToken, String accessSecret);
	private native void nativeOnAuthenticationFailed(String serviceName, String msg);
	private native void nativeOnRequestComplete(int session, String serviceName, int status, String body);
	private native void nativeOnRequestFailed(int session, String serviceName, String msg);
}
