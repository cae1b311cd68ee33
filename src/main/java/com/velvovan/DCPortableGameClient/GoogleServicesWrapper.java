/*
 * Connects the game to Google Play services (Games, Plus and app state) through one
 * GoogleApiClient owned by a singleton, and exposes static entry points that log and return a
 * default when init has not run. The activity forwards its onStart, onStop and onActivityResult to
 * the instance, which reconnects automatically when the login flag saved as GMS_LOGIN_STATE in the
 * "G+State" preferences is true. Requests to show achievements or leaderboards while disconnected
 * are remembered and replayed from onConnected. Connection outcomes go back to native code through
 * three JNI callbacks.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Registers itself as both connection and failure listener on each client it builds, so connect
 * attempts end in onConnected, onConnectionSuspended or onConnectionFailed.
 */
public class GoogleServicesWrapper implements GoogleApiClient.ConnectionCallbacks,
											  GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * The activity given to init; used for preferences, for starting Play services screens for a
	 * result, and cast to DCPortableGameClient by the plus-one helpers.
	 */
	private Activity mActivity;
	private GoogleApiClient mGAPIClient;
	/**
	 * Non-null only while a resolution screen started from onConnectionFailed is pending; onStart
	 * checks it so it does not start another connect meanwhile.
	 */
	private ConnectionResult mConnectionResult;

	/**
	 * In-memory copy of the saved login flag: set true in onConnected and false on explicit
	 * sign-out or a cancelled resolution. It decides whether onStart connects by itself.
	 */
	private boolean mDefaultLoginState;
	
	/**
	 * One of the ACTION_ constants, or 0 when nothing is waiting; set by the show methods while
	 * disconnected and cleared after onConnected replays it.
	 */
	private int mPendingAction;
	private String mPendingLeaderboardId;
	/**
	 * Temp file written by _share; deleted when the share screen returns with REQUEST_SHARE.
	 */
	private File mPendingPhoto;
	
	private final static String 
		LOG_TAG = "DCGSW";
	
	
	private static GoogleServicesWrapper s_instance = null;
	
	/**
	 * Only the first call creates the instance; later calls with another activity are ignored, so
	 * the wrapper keeps the first activity.
	 */
	public static void init( Activity activity )
	{
		if( s_instance == null )
		{
			s_instance = new GoogleServicesWrapper( activity );
		}
	}

	/*Don't use it unless you are sure that the 'init' static function has been called before. */
	public static GoogleServicesWrapper instance()
	{
		return s_instance;
	}
	
	public static void showAppPlusOneButton(String align, int pad_l, int pad_t, int pad_r, int pad_b)
	{
		if(s_instance == null || s_instance.mActivity == null) return ;
		
		// The cast requires that init was given a DCPortableGameClient; any other activity type
		// makes this throw ClassCastException.
		DCPortableGameClient _activity = (DCPortableGameClient)s_instance.mActivity;
		_activity.showAppPlusOneButton(align, pad_l, pad_t, pad_r, pad_b);
	}
	
	public static void hideAppPlusOneButton()
	{
		if(s_instance == null || s_instance.mActivity == null) return ;
		
		DCPortableGameClient _activity = (DCPortableGameClient)s_instance.mActivity;
		_activity.hideAppPlusOneButton();
	}
	/*
	 * Static wrapper to check the availability of the instance
	 */
	public static boolean available()
	{
		if(s_instance == null || s_instance.mActivity == null) return false;
		// Only ConnectionResult.SUCCESS means Play services is installed and usable; any other
		// code makes this method return false.
		int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_instance.mActivity);
        Log.d( LOG_TAG, "Available:" + check );
		
		boolean _result = false;
		boolean isGooglePlusInstalled = true;
		
		Log.d( LOG_TAG, "Google+ installed?: " + isGooglePlusInstalled);
		
		if( check == ConnectionResult.SUCCESS )
       {
       	_result = true;
       }
       else
       {
       	_result = false;
       }
		
		
		return _result;
	}
	
	/*
	 *  Native wrapper for connect
	 */
	public static void connect()
	{
		if(s_instance != null)
		{
			Log.i(LOG_TAG,"Connect!");
			s_instance._connect();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	/*
	 *  Native wrapper for disconnect
	 */
	public static void disconnect()
	{
		if(s_instance != null)
		{
			Log.i(LOG_TAG,"Disconnect!");
			// Passing true signs out of Games and clears the saved login flag, rather than only
			// dropping the connection.
			s_instance._disconnect(true);
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	/*
	 *  Returns the current account name.
	 */
	public static String getCurrentAccountName()
	{
		String res;
		if(s_instance != null)
		{
			res = s_instance._getCurrentAccountName();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
			res = null;
		}
		
		return res;
	}
	
	/*
	 * Returns the person ID.
	 */
	public static String getProfileId()
	{
		String res = null;
		
		if(s_instance != null)
		{
			res = s_instance._getProfileId();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
		
		return res;
	}
	
	/*
	 *  Check if the user is connected
	 */
	public static boolean isConnected()
	{
		boolean result = false;
		
		if(s_instance != null)
		{
			result = s_instance._isConnected();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
		
		return result;
	}
	
	
	/*
	 *  Unlock achievement.
	 */
	public static void unlockAchievement(String achievement_id)
	{
		if(s_instance != null)
		{
			s_instance._unlockAchievement(achievement_id);
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	
	/*
	 *  Increment achievement.
	 */
	public static void incrementAchievement(String achievement_id, int numSteps)
	{
		if(s_instance != null)
		{
			s_instance._incrementAchievement(achievement_id, numSteps);
		}
		else
		{
			Log.i(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	
	/*
	 *  Show all achievements for the given player.
	 */
	public static void showAchievements()
	{
		if(s_instance != null)
		{
			s_instance._showAchievements();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	/*
	 *  Submit a new score for the given leaderboard.
	 */
	public static void submitScore(String leaderboard_id, long score)
	{
		if(s_instance != null)
		{
			s_instance._submitScore(leaderboard_id, score);
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	
	/*
	 *  Show leaderboard for the given leaderboard.
	 */
	public static void showLeaderboard(String leaderboard_id)
	{
		if(s_instance != null)
		{
			Log.i(LOG_TAG,"showLeaderboard");
			s_instance._showLeaderboard(leaderboard_id);
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	/*
	 *  Show all leaderboards
	 */
	public static void showAllLeaderboards()
	{
		if(s_instance != null)
		{
			Log.i(LOG_TAG,"showLeaderboard");
			s_instance._showAllLeaderboards();
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	public static void share(String mimeType, String text, String url, byte[] photo)
	{
		if(s_instance != null)
		{
			s_instance._share(mimeType, text, url, photo);
		}
		else
		{
			Log.e(LOG_TAG,"Static Instance Not Registered");
		}
	}
	
	/**
	 * Request codes given to startActivityForResult and startResolutionForResult; onActivityResult
	 * dispatches on them. REQUEST_CHECKAPP only goes to the error dialog and has no branch there.
	 */
	private static final int
		REQUEST_CODE_RESOLVE_ERR = 0x9000,
		REQUEST_ACHIEVEMENTS = 0x9001,
		REQUEST_LEADERBOARD  = 0x9002,
		REQUEST_SHARE = 0x9003,
		REQUEST_CHECKAPP = 0x9004; 
	
	/**
	 * Pending-action codes; all are non-zero, so 0 in mPendingAction means nothing is waiting.
	 */
	private static final int
		ACTION_SHOW_ACHIEVEMENTS = 0x8000,
		ACTION_SHOW_LEADERBOARD = 0x8001,
		ACTION_SHOW_ALLLEADERBOARD = 0x8002;
		
	private GoogleServicesWrapper( Activity activity )
	{
		mActivity 	= activity;

		// Get login state of the player in G+
		SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Activity.MODE_PRIVATE);
		// Defaults to false, so a fresh install does not sign in automatically until the player
		// has connected once.
		mDefaultLoginState = prefs.getBoolean("GMS_LOGIN_STATE", false);
		
		// A single client requests the Games, Plus and AppState APIs with their scopes, so one
		// sign-in resolution covers all three.
		mGAPIClient = new GoogleApiClient.Builder(activity, this, this)
				.addApi(Games.API).addApi(Plus.API).addApi(AppStateManager.API)
				.addScope(Games.SCOPE_GAMES).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(AppStateManager.SCOPE_APP_STATE)
				.build();
		
	}
 	
	public boolean _isConnected()
	{
		if(mGAPIClient == null)
		{
			return false;
		}
		
		return mGAPIClient.isConnected();
	}
	
	/**
	 * Called from the activity's onStart. A pending resolution means wait for onActivityResult; a
	 * saved login with no connect in flight starts one; otherwise it only logs.
	 */
	public void onStart()
	{
		Log.i(LOG_TAG,"On Start.");
		if(mConnectionResult != null)
		{
			Log.i(LOG_TAG,"Waiting for OnActivityResult, do nothing.");
		}
		else if(mDefaultLoginState == true && mIsConnecting == false)
		{
			Log.i(LOG_TAG,"Default Login");
			_connect();
		}
		else if(mDefaultLoginState == true)
		{
			Log.i(LOG_TAG,"Default Login State is true");
		}
		else
		{
			Log.i(LOG_TAG,"Default Login State is false");
		}
	}
	
	public void onStop()
	{
		Log.i(LOG_TAG,"On Stop");
		// A plain disconnect keeps the saved login flag, so the next onStart reconnects.
		_disconnect(false);

	}

	public void onActivityResult (int requestCode, int resultCode, final Intent intent)
	{
		Log.i(LOG_TAG,"onActivityResult RequestCode:" + Integer.toHexString(requestCode) + " resultCode:" + Integer.toHexString(resultCode));
		// On RESULT_OK the client connects again directly, and mIsConnecting stays true from the
		// earlier _connect. Any other result is treated as the player declining, so the flag is
		// cleared in memory and in preferences.
		if(requestCode == REQUEST_CODE_RESOLVE_ERR)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				mConnectionResult = null;
				Log.i(LOG_TAG,"onActivityResult Received. Continuing with GMS connection");
				mGAPIClient.connect();
			}
			else //RESULT_CANCEL is users do not want to login
			{
				mConnectionResult = null;
				mIsConnecting = false;
				mDefaultLoginState = false;
				
				SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Activity.MODE_PRIVATE);
				prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
				
				// Signs out only if the client is connected; the saved flag has already been
				// cleared above either way.
				_disconnect(true);
			}
		}
		else if(requestCode == REQUEST_SHARE)
		{
			// The share screen has returned, so the temp photo written by _share is removed.
			if(mPendingPhoto != null)
			{
				Log.i("SharePhotoProvider", "Deleting File: " + mPendingPhoto.getPath());
				mPendingPhoto.delete();
				mPendingPhoto = null;
			}
		}
		//if rquest are from achievement and leaderboard
		else if(requestCode == REQUEST_ACHIEVEMENTS || requestCode == REQUEST_LEADERBOARD)
		{
			// The Games screen reports that the player must reconnect. The old client is
			// disconnected and replaced by a fresh one with the same APIs and scopes, and
			// onConnectionSuspended(0) tells native code that the connection is gone.
			if(resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{	
				mConnectionResult = null;
				mIsConnecting = false;
				
				SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Activity.MODE_PRIVATE);
				// Only the saved flag is cleared here; mDefaultLoginState keeps its in-memory
				// value for this run.
				prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
				
				//create a new api client to remove google play service cache
				mGAPIClient.disconnect();
				mGAPIClient = new GoogleApiClient.Builder(mActivity, this, this)
								.addApi(Games.API).addApi(Plus.API).addApi(AppStateManager.API)
								.addScope(Games.SCOPE_GAMES).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(AppStateManager.SCOPE_APP_STATE)
								.build(); 
				//report the lost connection to native code
				onConnectionSuspended(0);
				
			}
		}
	}
	
	// Connect to GMS
	public void _connect()
	{
		// mIsConnecting blocks overlapping connect calls. It is reset in onConnected, on a failure
		// with no resolution, and on a cancelled or reconnect-required result.
		if(!mIsConnecting)
		{
			mIsConnecting = true;
			mGAPIClient.connect();
		}
	}
	
	// Disconnect to GMS
	public void _disconnect(boolean explicit)
	{	
		// false only drops the connection; true also signs out of Games and persists a false login
		// flag. When the client is not connected, neither branch runs and the saved flag is left
		// unchanged.
		if(explicit == false && mGAPIClient.isConnected())
		{
			mGAPIClient.disconnect();
		}
		else if(explicit == true && mGAPIClient.isConnected())
		{
			Games.signOut(mGAPIClient);
			mGAPIClient.disconnect();
			mDefaultLoginState = false;
			
			SharedPreferences prefs = mActivity.getSharedPreferences("G+State", Activity.MODE_PRIVATE);
			prefs.edit().putBoolean("GMS_LOGIN_STATE", false).commit();
		}
	}
	
	// Get current account name in Google Play Service
	public String _getCurrentAccountName()
	{
		String _name = null;
		
		try 
		{
			// Without the GET_ACCOUNTS permission this throws SecurityException, and the method
			// then returns null.
			_name = Games.getCurrentAccountName(mGAPIClient);
		}
		catch(SecurityException exception)
		{
			Log.e(LOG_TAG,"App does not have the GET_ACCOUNTS permission");
		}
		
		return _name;
	}
	
	// Get person id in Google Play Service
	public String _getProfileId()
	{
		// getCurrentPerson returns null when not connected or no profile is available.
		Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGAPIClient);
		
		return currentPerson == null ? null : currentPerson.getId();
	}
	
	public void _unlockAchievement(String achievement_id)
	{
		// When not connected the unlock is only logged and dropped; nothing is queued for later.
		if(mGAPIClient.isConnected())
    	{
    		Games.Achievements.unlock(mGAPIClient, achievement_id);  
    	}
		else
		{
			Log.w(LOG_TAG,"Login Google+ to unlock achievement");
		}
	}
	
	public void _incrementAchievement(String achievement_id, int numSteps)
	{
		if(mGAPIClient.isConnected())
    	{
    		Games.Achievements.increment(mGAPIClient, achievement_id, numSteps);  
    	}
		else
		{
			Log.w(LOG_TAG,"Login Google+ to increment achievement");
		}
	}
	
	public void _showAchievements()
	{
		// While disconnected, the request is remembered and a connect is started; onConnected
		// calls this method again, and that call takes the else branch.
		if(!mGAPIClient.isConnected())
    	{
			mPendingAction = ACTION_SHOW_ACHIEVEMENTS;
			_connect();
    	}
    	else
    	{
    		Intent achievements_intent = Games.Achievements.getAchievementsIntent(mGAPIClient);
    		mActivity.startActivityForResult(achievements_intent, REQUEST_ACHIEVEMENTS);
    	}
	}
	
	public void _submitScore(String leaderboard_id, long score)
	{
		// Scores submitted while disconnected are dropped without a log.
		if(mGAPIClient.isConnected())
		{
			Games.Leaderboards.submitScore(mGAPIClient, leaderboard_id, score);
		}
	}
	
	public void _showLeaderboard(String leaderboard_id)
	{
		if(!mGAPIClient.isConnected())
		{
			mPendingAction = ACTION_SHOW_LEADERBOARD;
			// The id is kept for the replay in onConnected. A later show request overwrites
			// mPendingAction, so only the last request made before connecting is replayed.
			mPendingLeaderboardId = leaderboard_id;
			_connect();
		}
		else
		{
			Intent leaderboard_intent = Games.Leaderboards.getLeaderboardIntent(mGAPIClient, leaderboard_id);
    		mActivity.startActivityForResult(leaderboard_intent, REQUEST_LEADERBOARD);
		}
	}
	
	public void _showAllLeaderboards()
	{
		if(!mGAPIClient.isConnected())
		{
			mPendingAction = ACTION_SHOW_ALLLEADERBOARD;

			_connect();
		}
		else
		{
			Intent leaderboard_intent = Games.Leaderboards.getAllLeaderboardsIntent(mGAPIClient);
    		mActivity.startActivityForResult(leaderboard_intent, REQUEST_LEADERBOARD);
		}
	}
	
	public Context getContext() {
		return mActivity;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(LOG_TAG,"Connected");
		// Order: clear the in-flight flag, persist the login, notify native code, then replay any
		// pending screen. Example: _showLeaderboard("lb1") while disconnected stores
		// ACTION_SHOW_LEADERBOARD and "lb1"; here the switch calls _showLeaderboard("lb1"), which
		// now finds the client connected and starts the leaderboard screen.
		mIsConnecting = false;

		Context context = getContext();
		SharedPreferences prefs = context.getSharedPreferences("G+State", Context.MODE_PRIVATE);
		mDefaultLoginState = true;
		prefs.edit().putBoolean("GMS_LOGIN_STATE", true).commit();
		
		nativeOnGMSConnected();
		
		switch(mPendingAction)
		{
		case ACTION_SHOW_ACHIEVEMENTS:
			_showAchievements();
			break;
		case ACTION_SHOW_LEADERBOARD:
			_showLeaderboard(mPendingLeaderboardId);
			break;
		case ACTION_SHOW_ALLLEADERBOARD:
			_showAllLeaderboards();
			break;
		default:
			break;
		}
		// Cleared after the replay so a later reconnect does not reopen the same screen.
		mPendingAction = 0;
	}

	private boolean mIsConnecting;
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(LOG_TAG,"Connection Suspended");
		nativeOnGMSSuspended();
	}
	

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// A resolvable failure, such as sign-in being required, opens the resolution screen. Its
		// outcome returns to onActivityResult with REQUEST_CODE_RESOLVE_ERR, and mIsConnecting
		// stays true meanwhile.
		if (result.hasResolution()) {
			mConnectionResult = result;
            try 
            {
            	result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
            } 
            catch (IntentSender.SendIntentException e) 
            {
                // There was an error with the resolution intent. Try again.
            	mConnectionResult = null;
            	mGAPIClient.connect();
            }
        } else {
        	// With no resolution, the flag is cleared so a later _connect can try again, and
        	// native code is told the attempt failed.
        	mIsConnecting = false;
        	nativeOnGMSConnectionFailed();
        }
	}
	
	public void _share(String mimeType, String text, String url, byte[] photo)
	{
		// check is read inside the Runnable below, so it must stay effectively final.
		int check = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

		if(check != ConnectionResult.SUCCESS)
		{
			// show popup dialog
			mActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Dialog d = GooglePlayServicesUtil.getErrorDialog(
							check, mActivity, REQUEST_CHECKAPP);
					d.show();
					
				}
			});
			
		}
		else
		{

			// Goes through the static canShare, which returns false unless some installed activity
			// resolves a share intent.
			if(canShare())
			{
				PlusShare.Builder builder = new PlusShare.Builder(mActivity);
				

				//required
				if(mimeType == null || mimeType.length() == 0){
					// A null or empty mime type throws to the caller instead of sharing.
					throw new RuntimeException("Mime type is required");
				}else{
					builder.setType(mimeType);
				}
				
				
				//optional
				if(text != null && text.length() > 0) builder.setText(text);

				if(url != null && url.length() > 0) builder.setContentUrl(Uri.parse(url));


				if(photo != null){
					try
					{
						Random rnd = new Random();
						// The random number only varies the prefix; createTempFile still picks a
						// unique name, and the null suffix gives ".tmp".
						File f = File.createTempFile("plusphoto" + Integer.toString(rnd.nextInt()), null, mActivity.getCacheDir());
						
						Log.i("SharePhotoProvider", "Creating:" + f.getPath());

						FileOutputStream fos = new FileOutputStream(f);
						fos.write(photo);
						fos.flush();
						fos.close();
						
						// Kept so onActivityResult can delete it. If writing fails, no stream is
						// attached and the share goes ahead with only the text and URL.
						mPendingPhoto = f;
						
						// The authority is the package name plus ".share", and the path carries
						// only the temp file's name, not its directory.
						builder.setStream(Uri.parse("content://" + mActivity.getPackageName() + ".share/photo/" + f.getName()));
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				
				
				Intent i = builder.getIntent();
				// Any exception from starting the share screen is printed and swallowed here.
				try
				{
					mActivity.startActivityForResult(i, REQUEST_SHARE);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	

	public boolean _canShare()
	{
		
		// dummy data so the builder produces a share intent that can be resolved
		PlusShare.Builder builder = new PlusShare.Builder(mActivity);
		builder.setText("xxx");
		builder.setType("text/plain");
		Intent i = builder.getIntent();
		
		// resolveActivity returns null when no installed app handles the intent; context only
		// carries that null check into the boolean result.
		Context context = mActivity.getPackageManager().resolveActivity(i, 0) == null? null:mActivity;
		
		if(context != null)
			{
				return true;
			}
			else
			{
				return false;
			}
	}
	
	public static boolean canShare()
	{
		// false when init has not run, so _canShare is never reached on a null instance.
		return (s_instance != null) && s_instance._canShare();
	}
	
	//Functions in Native that handle connect, suspension and connection errors 
	private native void nativeOnGMSConnected();
	/**
	 * Also called from onConnectionSuspended with cause 0 after a reconnect-required result from a
	 * Games screen.
	 */
	private native void nativeOnGMSSuspended();
	private native void nativeOnGMSConnectionFailed();
}
