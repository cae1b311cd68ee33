/*
 * Connects the game's native code to Sina Weibo for login, status posts and image uploads, and
 * reports each result back through the native callback methods at the end. Each post takes one of
 * two paths. When the installed Weibo app supports the share API, a request goes through the SDK,
 * and its transaction id is stored with its request type in the shared request table so that
 * sinaWeiboOnResponse can map the app's answer to the right notification. Otherwise the post goes
 * straight to the Weibo web API on a background task, and the last HTTP status decides success.
 * setActivityRef must run before any method that uses the activity or the share API.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.velvovan.DCPortableGameClient.utility.SysUtils;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;

import galnofen.android.Galnofen;
import galnofen.android.sinaweibo.SinaWeibo;
import galnofen.android.sinaweibo.SinaWeiboSessionCallback;
import galnofen.android.sinaweibo.exception.SinaWeiboSessionException;

import org.json.JSONObject;

/**
 * All state is static. The instance exists only as the target of the native notification calls and
 * is obtained through getSinaWeiboWrapperwrapper.
 */
public class SinaWeiboWrapper {

	/**
	 * Required item variables
	 */
	private static Handler s_handler;

	/**
	 * Held weakly so the wrapper does not keep a finished activity alive; it stays null until
	 * setActivityRef runs.
	 */
	private static WeakReference<Activity> s_activityref = null;
	/**
	 * Built lazily by getWeiboShareAPI and then reused; postSinaWeiboStatus and
	 * uploadSinaWeiboImage read this field directly after calling that getter.
	 */
	private static IWeiboShareAPI mWeiboShareAPI = null;
	private static SinaWeiboWrapper s_wrapper = null;

	
	/**
	 * An empty string marks "not loaded yet" for this and the next two values, so their getters
	 * reread the config until they find a non-empty value.
	 */
	private static String s_appKey = "";
	private static String s_appSecret = "";
	private static String s_appRedirectLink = "";

	/**
	 * Maps a request's transaction string to its request type name. The entry is written when a
	 * request is sent and removed when sinaWeiboOnResponse handles the answer.
	 */
	private static Hashtable mRequestDict = null;
	
	/**
	 * Creates the instance on first use and returns the same one afterwards; the null check has no
	 * synchronization.
	 */
	public static SinaWeiboWrapper getSinaWeiboWrapperwrapper()
	{
		if ( s_wrapper == null )
		{
			s_wrapper = new SinaWeiboWrapper();
		}
		return s_wrapper;
	}
	
	/**
	 * Hashtable methods are synchronized, so each single put, get or remove is atomic across
	 * threads.
	 */
	public static Hashtable getRequestDict()
	{
		if ( mRequestDict == null )
		{
			mRequestDict = new Hashtable();
		}
		return mRequestDict;
	}
	
	/**
	 * Requires setActivityRef first, because the API is built from the activity it holds, with the
	 * key from getWeiboAppKey. Once built, the same object is returned even if a later
	 * setActivityRef names another activity.
	 */
	public static IWeiboShareAPI getWeiboShareAPI()
	{
		if (mWeiboShareAPI == null )
		{
			String key = getWeiboAppKey();
			mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(s_activityref.get(), key);
		}
		return mWeiboShareAPI;
	}
	
	/**
	 * Reads appKey from the "sinaweibo" section of Galnofen.getEnvars() on first use. If the
	 * section or the key is missing, the value stays empty and the config is read again on the
	 * next call.
	 */
	public static String getWeiboAppKey()
	{
		if ( s_appKey.compareTo("") == 0 )
    	{
    		JSONObject info = Galnofen.getEnvars().optJSONObject("sinaweibo");
    		if (info != null)
    		{
    			s_appKey = info.optString("appKey","");
    			Log.e("SinaWeiboWrapper","sina ...java... getWeiboRedirectUri....." + s_appKey );
    		}	    		
    	}
		
		return s_appKey;
	}
	
	/**
	 * Uses the same lazy lookup as getWeiboAppKey, for the appSecret field.
	 */
	public static String getWeiboAppSecret()
	{
		if ( s_appSecret.compareTo("") == 0 )
    	{
    		JSONObject info = Galnofen.getEnvars().optJSONObject("sinaweibo");
    		if (info != null)
    		{
    			s_appSecret = info.optString("appSecret","");
    			Log.e("SinaWeiboWrapper","sina ...java... getWeiboRedirectUri.....");
    		}	    		
    	}
		
		return s_appSecret;
	}
	
	/**
	 * Unlike the other two getters, a missing "sinaweibo" section stores the built-in default
	 * page. A section without redirectUri leaves the value empty, so it is looked up again next
	 * time.
	 */
	public static String getWeiboRedirectUri()
	{		
		
		if ( s_appRedirectLink.compareTo("") == 0 )
		{
			JSONObject info = Galnofen.getEnvars().optJSONObject("sinaweibo");
    		if (info != null)
    		{
    			s_appRedirectLink = info.optString("redirectUri","");
    			Log.e("SinaWeiboWrapper","sina ...java... getWeiboRedirectUri....." + s_appRedirectLink );
    		}
    		else
    		{
    			// no config available, fall back to the default redirect page
    			s_appRedirectLink = "https://api.weibo.com/oauth2/default.html";
    		}
    	}
		
		return s_appRedirectLink;
	}	
	
	/**
	 * Does nothing until setActivityRef has run.
	 */
	public static void wrapperHandleWeiboResponse()
	{
		if (s_activityref != null)
		{
			// Hands the current activity intent to the share API, which gives the Weibo app's
			// answer in it to sinaWeiboOnResponse.
			getWeiboShareAPI().handleWeiboResponse(s_activityref.get().getIntent(), SinaWeiboWrapper::sinaWeiboOnResponse);
		}		
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one, normally the UI thread. Calling it again replaces the activity reference.
	 */
	public static void setActivityRef( Activity ref )
	{
		s_activityref = new WeakReference<Activity>(ref);
		s_handler = new Handler();
	}
	
	/**
	 * Returns false without asking for the login state when no activity has been set.
	 */
	public static boolean isSinaWeiboLoggedIn()
	{
		Log.e("SinaWeiboWrapper","sina ...java... isSinaWeiboLoggedIn.....");
		if ( s_activityref == null )
		{
			Log.e("SinaWeiboWrapper", "Activity Reference not set.");
			return false;
		}
		Log.e("SinaWeiboWrapper","sina ...java... isSinaWeiboLoggedIn....." + SinaWeibo.isLoggedIn());	
		return SinaWeibo.isLoggedIn();
	}
	
	/**
	 * When the app supports the share API, login starts on the calling thread; otherwise it is
	 * posted to the activity's UI thread. Both paths need setActivityRef first.
	 */
	public static void loginSinaWeibo()
	{
		if (getWeiboShareAPI().isWeiboAppSupportAPI())
		{
			
    		SinaWeibo.login(s_activityref.get());
		}
		else
		{
			s_activityref.get().runOnUiThread(new Runnable() {
				public void run() {
					SinaWeibo.login(s_activityref.get());
				}				
			});
		}	
	}
		
	/**
	 * Builds a new callback on each call. A null exception in onSinaWeiboLogin means success, and
	 * any exception reports a login failure to native code; logout events are ignored.
	 */
	public static SinaWeiboSessionCallback getSinaWeiboSessionCallback()
	{
		 return new SinaWeiboSessionCallback() {
			
			@Override
			public void onSinaWeiboLogout(SinaWeiboSessionException exception) { /* no op */ }
			
			@Override
			public void onSinaWeiboLogin(SinaWeiboSessionException exception) {
				if (exception == null) {
					Log.e("SinaWeiboWrapper", "sina ...nativeSinaWeiboLogicSuccessNotification.....");
					getSinaWeiboWrapperwrapper().nativeSinaWeiboLogicSuccessNotification();
					
				} else {
					Log.e("SinaWeiboWrapper", "sina ...nativeSinaWeiboLoginFailNotification.....");
					getSinaWeiboWrapperwrapper().nativeSinaWeiboLoginFailNotification();
				}				
							
			}
		};
	}
	
	public static void logoutSinaWeibo()
	{
		Log.e("SinaWeiboWrapper","sina ...java... logoutSinaWeibo.....");	
		SinaWeibo.logout();		
	}
	
	/**
	 * True exactly when the post methods take their SDK path.
	 */
	public static boolean haveApp()
	{
		return getWeiboShareAPI().isWeiboAppSupportAPI();
	}
	
	public static void postSinaWeiboStatus(String text)
	{
		Log.e("SinaWeiboWrapper","sina ...java... postSinaWeiboStatus.....");	
		
		// On the app path, registerApp runs before each send, and the app's support level picks
		// the message form: at 10351 or above, a WeiboMultiMessage with a text object; below it, a
		// single-media WeiboMessage. The result arrives later through sinaWeiboOnResponse.
		if (getWeiboShareAPI().isWeiboAppSupportAPI())
		{
			getWeiboShareAPI().registerApp();
			if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351)
			{
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				weiboMessage.textObject = getTextObj(text);				
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				// The transaction is the current time in milliseconds and is the key for the
				// stored request type. Two requests made in the same millisecond share one entry,
				// and the later type replaces the earlier one.
				request.transaction = String.valueOf(System.currentTimeMillis());
				// Stores the enum's name, which sinaWeiboOnResponse turns back into the enum with
				// Enum.valueOf.
				getRequestDict().put(request.transaction, String.valueOf(WEIBO_REQUESTYPE.POST_STATUS_REQUEST) );
				request.multiMessage = weiboMessage;
				getWeiboShareAPI().sendRequest(request);			
			}
			else
			{
				WeiboMessage weiboMessage = new WeiboMessage();
				weiboMessage.mediaObject = getTextObj(text);
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				getRequestDict().put(request.transaction, String.valueOf(WEIBO_REQUESTYPE.POST_STATUS_REQUEST) );
				request.message = weiboMessage;
				getWeiboShareAPI().sendRequest(request);	
				
			}		
		}
		else
		{
			// On the web path, the code builds a form-encoded body from the URL-encoded text and
			// the stored OAuth token. An exception while building it ends the call with no
			// notification.
			try
			{
				String param = "status=" + URLEncoder.encode(text,"UTF-8") + "&access_token=" + SinaWeibo.getOauth2AccessToken().getToken();
				
				Log.e("SinaWeiboWrapper", "sina ...java... going to post.....");
				/*do request here with the url and the text*/
				class DoUploadWeiboStatus extends AsyncTask<String, Void, Void> {

			        private Exception exception;
			         
			        /*** post the encoded status parameters */
			        protected Void doInBackground(String... str) {
			            try 
			            {
			            	// Runs off the UI thread. The body is sent as UTF-8 bytes with no
			            	// extra headers, and an exception is kept in the field rather than
			            	// reported.
			            	byte[] data = str[0].getBytes("utf-8");
			            	String urlStr = "https://api.weibo.com/2/statuses/update.json";	
			            	SysUtils.getURL(0, urlStr, "POST", null, data, null);
			            }
			            catch (Exception e) {
			                this.exception = e;
			            }
			            return null;
			        }

			        /**
			         * Runs on the UI thread after the request. The outcome is read from
			         * SysUtils.getLastHTTPStatus, and only HTTP_OK counts as success.
			         */
			        protected void onPostExecute(Void result) {
			        	
			        	Log.e("SinaWeiboWrapper","sina ...java... getLastHTTPStatus....." + SysUtils.getLastHTTPStatus() );
			        	
						if ( SysUtils.getLastHTTPStatus() == HttpURLConnection.HTTP_OK )
						{
							getSinaWeiboWrapperwrapper().sinaWeiboPostSuccessNotification(WEIBO_REQUESTYPE.POST_STATUS_REQUEST);							
						}
						else
						{
							getSinaWeiboWrapperwrapper().sinaWeiboPostFailNotification(WEIBO_REQUESTYPE.POST_STATUS_REQUEST);
						}
			        }
				}				
				// The parameter string arrives in doInBackground as str[0].
				new DoUploadWeiboStatus().execute(param);		
			
			}
			catch (Exception e)
			{
				
			}
		}		
		
	}
	
	public static void uploadSinaWeiboImage(String text , byte[] data)
	{
		Log.e("SinaWeiboWrapper","sina ...java... uploadSinaWeiboImage.....");	
		
		if (getWeiboShareAPI().isWeiboAppSupportAPI())
		{
			// On the app path, the text is first sent as its own status request, so the app
			// receives a status request followed by an image request, each with its own
			// transaction entry.
			postSinaWeiboStatus(text);
			Log.e("SinaWeiboWrapper","sina ...java... isWeiboAppSupportAPI.....");	
			getWeiboShareAPI().registerApp();
			// Uses the same support-level split as postSinaWeiboStatus; here the multi message
			// carries both the text and the image.
			if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351)
			{
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				weiboMessage.textObject = getTextObj(text);
				weiboMessage.imageObject = getImageObj(data);
				SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				getRequestDict().put(request.transaction, String.valueOf(WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST) );
				request.multiMessage = weiboMessage;
				Log.e("SinaWeiboWrapper","sina ...java... WeiboMultiMessage.....");	
				getWeiboShareAPI().sendRequest(request);
				Log.e("SinaWeiboWrapper","sina ...java... WeiboMultiMessage.....1");	
			}
			else
			{
				WeiboMessage weiboMessage = new WeiboMessage();
				weiboMessage.mediaObject = getTextObj(text);
				weiboMessage.mediaObject = getImageObj(data);
				SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
				request.transaction = String.valueOf(System.currentTimeMillis());
				getRequestDict().put(request.transaction, String.valueOf(WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST) );
				request.message = weiboMessage;
				Log.e("SinaWeiboWrapper","sina ...java... SendMessageToWeiboRequest.....");	
				getWeiboShareAPI().sendRequest(request);	
				Log.e("SinaWeiboWrapper","sina ...java... SendMessageToWeiboRequest.....1");	
			}			
		
		}
		else
		{
			Log.e("SinaWeiboWrapper","sina ...java... isWeiboAppSupportAPI.....no");	
			/*do request here with the url and the text*/
			try
			{
				// On the web path, the code builds a multipart/form-data body in memory with three
				// parts: access_token, status and pic. Each part opens with "--" plus the
				// boundary, then its headers and a blank line.
				String fileName = "@1.png";
		        
		        String urlStr = "https://upload.api.weibo.com/2/statuses/upload.json";
				
		        // Must match the boundary named in the Content-Type header passed to
		        // SysUtils.getURL below.
		        String BOUNDARY = "AX4f02d";			

				byte[] buffer = null;
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				
				try
				{
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					
					dos.writeBytes("--");
					dos.writeBytes(BOUNDARY);
					dos.writeBytes("\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"access_token\"");
					dos.writeBytes("\r\n");
					dos.writeBytes("\r\n");
					dos.writeBytes(SinaWeibo.getOauth2AccessToken().getToken());
					dos.writeBytes("\r\n");
					dos.writeBytes("--");
					dos.writeBytes(BOUNDARY);
					dos.writeBytes("\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"status\"");
					dos.writeBytes("\r\n");
					dos.writeBytes("\r\n");
					dos.writeBytes(URLEncoder.encode(text, "UTF-8"));
					dos.writeBytes("\r\n");
					dos.writeBytes("--");
					dos.writeBytes(BOUNDARY);
					dos.writeBytes("\r\n");
					dos.writeBytes("Content-Disposition: form-data; name=\"pic" + "\"; filename=\"" + fileName + "\"\r\n");
					dos.writeBytes("Content-Type: " + "image/png" + "\r\n");
					dos.writeBytes("Content-Transfer-Encoding: binary\r\n\r\n");
					
					// The image bytes go straight to the ByteArrayOutputStream; their order
					// relative to the text parts is kept because DataOutputStream writes through
					// to it without buffering.
					bos.write(data);
					
					// append the end boundary
					
					dos.writeBytes("\r\n");
					// The boundary followed by "--" closes the body.
					dos.writeBytes("--");
					dos.writeBytes(BOUNDARY);
					dos.writeBytes("--");
					
					buffer = bos.toByteArray();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
				finally{
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException ioe1) {
							ioe1.printStackTrace();
						}
					}
				}
				
				/*do request here with the url and the text*/
				final byte[] requestData = buffer;
				class DoUploadWeibo extends AsyncTask<String, Void, Void> {

			        private Exception exception;
			         
			        /*** post the multipart body to the given url */
			        protected Void doInBackground(String... str) {
			            try 
			            {
			            	// The request headers are passed as a JSON string that names the
			            	// multipart content type.
			            	SysUtils.getURL(0,str[0],"POST","{\"Content-Type\":\"multipart/form-data; boundary=AX4f02d\"}" , requestData, null);
			            }
			            catch (Exception e) {
			                this.exception = e;
			            }
			            return null;
			        }

			        /**
			         * Uses the same success rule as the status task: only HTTP_OK from
			         * SysUtils.getLastHTTPStatus reports success.
			         */
			        protected void onPostExecute(Void result) {
			        	
			        	Log.e("SinaWeiboWrapper","sina ...java... getLastHTTPStatus....." + SysUtils.getLastHTTPStatus() );
			        	
						if ( SysUtils.getLastHTTPStatus() == HttpURLConnection.HTTP_OK )
						{
							Log.e("SinaWeiboWrapper","sina ...java... postPhotoOK.....");
							getSinaWeiboWrapperwrapper().sinaWeiboPostSuccessNotification(WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST);							
						}
						else
						{
							Log.e("SinaWeiboWrapper","sina ...java... postPhotoNotOK.....");
							getSinaWeiboWrapperwrapper().sinaWeiboPostFailNotification(WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST);
						}
			        }
				}				
				new DoUploadWeibo().execute(urlStr);		
			
			}
			catch (Exception e)
			{
				
			}
		}
		
	}
	
	private static TextObject getTextObj( String param )
	{
		TextObject textObject = new TextObject();
        textObject.text = param;
        return textObject;
	}
	
	/**
	 * Decodes the raw image bytes into a Bitmap for the SDK image object; the BitmapDrawable
	 * wrapper hands back that same bitmap.
	 */
	private static ImageObject getImageObj( byte[] data )
	{
		ImageObject imageObject = new ImageObject();
        Bitmap temp_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
        BitmapDrawable bitmapDrawable = new BitmapDrawable(temp_bitmap);
        imageObject.setImageObject(bitmapDrawable.getBitmap());
        return imageObject;
	}
	
	/**
	 * Maps an SDK answer to a notification by looking up its transaction; an unknown transaction
	 * leaves POST_STATUS_NONE and sends nothing. For example, the entry "123" →
	 * "UPLOAD_IMAGE_REQUEST" with errCode 1 calls
	 * sinaWeiboPostFailNotification(UPLOAD_IMAGE_REQUEST), which reaches
	 * nativeSinaWeiboUploadImageFailNotification.
	 */
	public static void sinaWeiboOnResponse( BaseResponse param )
	{		
		WEIBO_REQUESTYPE rtype = WEIBO_REQUESTYPE.POST_STATUS_NONE;
		
		String sType = (String)getRequestDict().get(param.transaction );
		if (sType != null )
		{
			rtype = Enum.valueOf(WEIBO_REQUESTYPE.class, sType); 
		}
		
		
		if (rtype != WEIBO_REQUESTYPE.POST_STATUS_NONE)
		{
			// 0: ok, 1: cancelled, 2: failed
			switch (param.errCode) {
				case 0:
					getSinaWeiboWrapperwrapper().sinaWeiboPostSuccessNotification(rtype);				
					break;
				case 1:
					getSinaWeiboWrapperwrapper().sinaWeiboPostFailNotification(rtype);				
					break;
				case 2:
					getSinaWeiboWrapperwrapper().sinaWeiboPostFailNotification(rtype);				
					break;
				}
		}
		// The entry is removed in every case, including codes outside 0–2, which send no
		// notification, so each transaction is handled once.
		getRequestDict().remove(param.transaction);
		
	}
	
	/**
	 * Picks the native success callback by request type; any other type, such as POST_STATUS_NONE,
	 * produces only the log line.
	 */
	public void sinaWeiboPostSuccessNotification( WEIBO_REQUESTYPE rtype)
	{
		Log.e("SinaWeiboWrapper","sina ...java... sinaWeiboPostSuccessNotification....." + rtype );
		if (rtype == WEIBO_REQUESTYPE.POST_STATUS_REQUEST)
		{
			nativeSinaWeiboPostStatusSuccessNotification();
		}
		else if (rtype == WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST)
		{
			nativeSinaWeiboUploadImageSuccessNotification();
		}		
	}
	public void sinaWeiboPostFailNotification( WEIBO_REQUESTYPE rtype)
	{
		Log.e("SinaWeiboWrapper","sina ...java... sinaWeiboPostFailNotification....." + rtype );
		if (rtype == WEIBO_REQUESTYPE.POST_STATUS_REQUEST)
		{
			nativeSinaWeiboPostStatusFailNotification();
		}
		else if (rtype == WEIBO_REQUESTYPE.UPLOAD_IMAGE_REQUEST)
		{
			nativeSinaWeiboUploadImageFailNotification();
		}
	}
	
	/**
	 * These are implemented in native code through JNI. They are instance methods, so Java calls
	 * them on the singleton.
	 */
	private native void nativeSinaWeiboLogicSuccessNotification();
	private native void nativeSinaWeiboLoginFailNotification();
	private native void nativeSinaWeiboPostStatusSuccessNotification();
	private native void nativeSinaWeiboPostStatusFailNotification();
	private native void nativeSinaWeiboUploadImageSuccessNotification();
	private native void nativeSinaWeiboUploadImageFailNotification();
    
}
