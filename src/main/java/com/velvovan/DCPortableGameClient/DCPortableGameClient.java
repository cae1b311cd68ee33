/*
 * Hosts a Cocos2d-x game inside an Android activity. It loads the native libraries once per
 * process, builds the full-screen GL view from a layout found by name, and keeps the system bars
 * hidden and the screen orientation in line with the auto-rotate setting. Lifecycle, result and
 * permission callbacks go to Galnofen, to Google services when meta-data enables them, and to a
 * MediaSpike wrapper that is reached only through reflection. When APK expansion files are missing
 * it starts the downloader service, relays its state to native code, and serves entries from the
 * main and patch obb zips by path. It also places banner ads, a plus-one button and replaceable
 * dialogs over the game.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.velvovan.DCPortableGameClient.utility.AlertDialogFragment;
import com.velvovan.DCPortableGameClient.utility.AlertDialogFragmentHost;
import com.velvovan.DCPortableGameClient.utility.LoadingDialogFragment;
import com.velvovan.DCPortableGameClient.utility.LoadingDialogFragmentHost;
import com.velvovan.DCPortableGameClient.utility.SysUtils;
import com.velvovan.NativeAds.NativeAdsManager;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import galnofen.android.Galnofen;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.cppwrapper.IGalnofenWrapperHost;
import galnofen.android.cppwrapper.GalnofenCallbacks;
import galnofen.android.cppwrapper.GalnofenWrapper;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the host object that the dialog fragments, the expansion downloader stub, the Galnofen
 * wrapper and the permission request call back into. Each of them is handed this instance during
 * onCreate.
 */
public class DCPortableGameClient extends Cocos2dxActivity implements AlertDialogFragmentHost, LoadingDialogFragmentHost, IDownloaderClient, IGalnofenWrapperHost, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * These fragment tags let the show methods find the dialog already on screen. An alert with
	 * DIALOG_TAG is removed in the same transaction that adds the new one, and a loading dialog
	 * with LOADING_TAG is dismissed first.
	 */
	private static final String DIALOG_TAG = "DIALOG";
	private static final String LOADING_TAG = "LOADING";
	/**
	 * Holds the visibility the game last asked for. It is kept even while no ad view exists, so
	 * onBannerAdLoad can show or hide a newly arrived ad to match it, without animation.
	 */
	private boolean mBannerVisible = false;
	/**
	 * Holds the main layout when its class passes the RelativeLayout check in onCreate, and null
	 * otherwise. initGooglePlusOneButton adds the button to it.
	 */
	private RelativeLayout mMainView;
	/**
	 * Holds the banner view now placed in the main layout. Null means no ad: isBannerAdsLoaded
	 * reports it, and the show, hide, clear and layout methods then do nothing.
	 */
	private View mAdView;
	/**
	 * Set by onGooglePlusOneButtonLoad. Show and hide skip silently while it is null.
	 */
	private PlusOneButton mPlusOneButton;
	private String mPlusOneButtonURL;
	/**
	 * Created in onCreate on the main thread, so runOnMainThread posts its runnables there. It is
	 * null before onCreate.
	 */
	private Handler mHandler;
	private Cocos2dxGLSurfaceView mGLView;

	/**
	 * Static, so the native libraries are loaded once per process and not again when the activity
	 * is recreated.
	 */
	private static boolean m_isLibLoaded = false;
	/**
	 * True only between an onResume that found the screen on and the next onPause, so the GL view
	 * is paused once for each real resume. onCreate forces it false.
	 */
	private boolean m_bIsActive;

	/**
	 * Process-wide flag; within this class only the static accessors below touch it.
	 */
	private static boolean isSurfaceViewInUse = false;

	// APK Expansion file
	protected IDownloaderService mRemoteService;
	/**
	 * Non-null only when onCreate found a download required. onResume connects it, onStop
	 * disconnects it, and onServiceConnected hands its messenger to the service.
	 */
	protected IStub mDownloaderClientStub;
	/**
	 * Opened lazily by getExpansionFileDescriptor or getExpansionFileInfo, then reused for every
	 * later lookup.
	 */
	protected ZipResourceFile mMainExpansionFile;
	protected ZipResourceFile mPatchExpansionFile;

	// Banner Ad
	private BannerSize mBannerSize;
	/**
	 * The position last passed to showBannerAdView. layoutBannerAdView treats TOP as the top edge
	 * and every other value, null included, as the bottom.
	 */
	private BANNER_POSITION mBannerPosition;
	
	// Galnofen
	private GalnofenCallbacks callbacks = new GalnofenCallbacks();

	// MediaSpike wrapper, loaded by reflection
	private Class mediaspikeClass = null;

	private Intent backupIntent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// If System.loadLibrary fails for any library, every library is tried again through the
		// LibraryLoaderHelper workaround in the same order. The first one that also fails rethrows
		// the original error, so launch still stops when neither route loads it.
		if (!m_isLibLoaded) {
			try {
				for (String library : NativeLibraries.LIBRARIES) {
					System.loadLibrary(library);
				}
				m_isLibLoaded = true;
				Log.i("LoadNativeLib", "lib load successful");
			} catch (UnsatisfiedLinkError e) {
				for (String library : NativeLibraries.LIBRARIES) {
					if (LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(this, library)) {
						// This runs after each successful workaround load, not once at the end.
						LibraryLoaderHelper.deleteWorkaroundLibrariesAsynchronously(this);
						m_isLibLoaded = true;
						Log.i("LoadNativeLib", "lib load successful too using workaround!");
					} else {
						throw e;
					}
				}
			}
		}
		
		// Disable orientation change when rotation disabled
		currentScreenOrientation = getRequestedOrientation();
		// The orientation read just above is the one the observer restores when auto-rotate is on.
		// It is taken before the observer can change it.
		ContentResolver contentResolver = this.getContentResolver();
		if (contentResolver != null) {
			Uri setting = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
			accelerometerObserver = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					// With auto-rotate off, a sensorLandscape request is pinned to plain LANDSCAPE
					// and sensorPortrait to PORTRAIT, so the screen no longer flips between the
					// two sides. Any other captured orientation gets no call at all.
					super.onChange(selfChange);
					// Not all devices contain this setting, so default to 0
					if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
						// Re-enabled orientation changes
						Log.d("DCPortableGameClient", "Enabled Orientation changes");
						DCPortableGameClient.this.setRequestedOrientation(currentScreenOrientation);
					}
					else {
						Log.d("DCPortableGameClient", "Disabled Orientation changes");
						// Disabled orientation changes
						switch (currentScreenOrientation) {
							case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
								DCPortableGameClient.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
								DCPortableGameClient.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								break;
						}
					}
				}
			};
			// Called once by hand, so the current setting applies at launch and not only after the
			// user next toggles it.
			accelerometerObserver.onChange(true);
			// notifyForDescendants is false, so only this exact setting URI triggers the observer.
			// onDestroy unregisters the same observer.
			contentResolver.registerContentObserver(setting, false, accelerometerObserver);
		}
		
		OpenUDID_manager.sync(this);
		// Force start in not active mode.
		m_bIsActive = false;
		// Tells native code the window has no focus yet. At this point mAdView is still null and
		// hasFocus is false, so the call does no layout and no view lookup.
		onWindowFocusChanged(false);

		mHandler = new Handler();

		try {
			// Reads an optional boolean meta-data entry. When it is present and true, every
			// requested permission not yet granted is asked for before the UI is set up. The value
			// is cast straight to boolean, so the manifest must declare it as a boolean.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			Object obj = bundle.get("dcgt.grantAllDangerousPermissionsOnLaunch.enabled");
			boolean grantAllDangerousPermissionsOnLaunchEnabled = false;
			if (obj != null) {
				Log.d("DCPortableGameClient", "dcgt.grantAllDangerousPermissionsOnLaunch.enabled settings found");
				grantAllDangerousPermissionsOnLaunchEnabled = (boolean) obj;
			}
			if (grantAllDangerousPermissionsOnLaunchEnabled) {
				Log.d("DCPortableGameClient", "grant all dangerous permissions enabled");
				grantAllDangerousPermissions();
			}
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		DCAudioEngineBridge.setContext(this);

		// Init Services and helpers
		SysUtils.setHostActivity(this);

		// The helper classes receive the activity here, after super.onCreate and before the game
		// can use any of them.
		AlertDialogFragment.setHost(this);
		LoadingDialogFragment.setHost(this);
		
		InstagramService.setActivity(this);
		SocialShareConnector.setActivity(this);
		
		OAuthConnector.setActivity(this);
		SinaWeiboWrapper.setActivityRef(this);
		NativeAdsManager.setActivityRef(this);
		MediaPicker.setActivityRef(this);
		CameraBaseView.setActivityRef(this);
		VideoPlayerView.setActivityRef(this);
		SocialShareNativeController.setActivityRef(this);
		PermissionManager.setActivityRef(this);
		// While this activity is in front, the hardware volume keys change the music stream
		// instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		String packageName = getApplication().getPackageName();
		super.setPackageName(packageName);

		// Must run before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Init Galnofen
		GalnofenConfig.setContext(this);
        // GalnofenConfig, GalnofenWrapper and GalnofenCallbacks get their references before
        // Galnofen.onCreate runs. Galnofen itself is set up before the MediaSpike block, which
        // reads its cargo and device id.
        GalnofenWrapper.setActivityRef(this);
        GalnofenCallbacks.setActivityHost(this);
		Galnofen.onCreate(this, savedInstanceState);
		
		// Check APK expansion
		if (!expansionFilesDelivered()) {
			Intent notifierIntent = new Intent(this, getClass());
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				// The service class is found by name inside the app package: for package a.b it is
				// a.b.ExpansionDownloaderService. If the class is absent, the exception is only
				// printed and no download starts.
				Class downloaderServiceClass = Class.forName(this.getApplication().getPackageName() + ".ExpansionDownloaderService");
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, downloaderServiceClass);
				// The client stub exists only when a download is actually needed. Native code
				// hears onAPKExpansionDownloadStart at the same moment.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, downloaderServiceClass);
					onAPKExpansionDownloadStart();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}	
		}
		
		// Layout and view ids are looked up by name at runtime, so game_demo, main_layout,
		// game_gl_surfaceview and textField must exist in the app package.
		setContentView(getResources().getIdentifier("game_demo", "layout", getPackageName()));

		// Immersive Mode stuff
		View main_view = findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		controlSystemUIFlag(main_view);
		final View view = main_view;
		// On API 11 and up, the flags are applied again whenever the system reveals the bars. Any
		// event where visibility is 0, or where either the low-profile or the fullscreen bit is
		// cleared, counts as revealed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			main_view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility) 
				{
					if (visibility == 0 || (visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0 
							|| (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						controlSystemUIFlag(view);
					}
				}
			});
		
		// plus one button
		if (main_view.getClass().isAssignableFrom(RelativeLayout.class)) {
			// The field stays null otherwise, and initGooglePlusOneButton then has no layout to
			// add the button to.
			this.mMainView = (RelativeLayout) main_view;
		} else {
			this.mMainView = null;
		}
		

		// Init MediaSpike
		try {
			// MediaSpike runs only when the Galnofen cargo has a "mediaspike" object. Its "app_id"
			// is required, since getString throws JSONException if it is absent, and "enabled"
			// defaults to true. Every wrapper method is static and is invoked with a null
			// receiver.
			JSONObject cargo = Galnofen.getCargo();
			if (cargo.has("mediaspike")) {
				JSONObject msconfig = cargo.getJSONObject("mediaspike");
				String mediaspikeAppId = msconfig.getString("app_id");
				String installId = Galnofen.getInstance().getGalnofenContext().getDeviceId().getInstallId();
				if (msconfig.optBoolean("enabled", true)) {
					this.mediaspikeClass = Class.forName("com.velvovan.DCPortableGameClient.MediaSpikeWrapper");
					Method mediaspikeSetID = this.mediaspikeClass.getMethod("setMediaSpikeAppId", String.class);
					mediaspikeSetID.invoke(null, mediaspikeAppId);
					Method mediaspikeSetActivityRef = this.mediaspikeClass.getMethod("setActivityRef", Activity.class);
					mediaspikeSetActivityRef.invoke(null, this);
					Method mediaspikeOnCreate = this.mediaspikeClass.getMethod("onCreate", String.class, String.class, String.class);
					Log.i("MediaSpike", "onCreate: " + mediaspikeAppId + " "+ installId);
					// Debuggable builds pass an options JSON that turns on integration
					// verification mode. Other builds pass an empty string.
					if (SysUtils.getDebuggableFlag()) {
						mediaspikeOnCreate.invoke(null, mediaspikeAppId, installId, "{\"mediaspikeIntegrationVerificationMode\":\"1\"}");
					} else {
						mediaspikeOnCreate.invoke(null, mediaspikeAppId, installId, "");
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			// no Mediaspike class
			this.mediaspikeClass = null;
		} catch (Exception e) {
			// Any other reflection failure is only printed. mediaspikeClass keeps whatever was
			// assigned before the failure, so later lifecycle calls may still use it.
			e.printStackTrace();
		}

		// init google play services
		try {
			// Google services start if the games APP_ID meta-data exists at all, or if
			// dcgt.gplus.enabled is an integer equal to 1. A missing entry counts as disabled, and
			// the cast needs an integer value.
			Bundle bundle = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object ggames_enabled = bundle.get("com.google.android.gms.games.APP_ID");
			Object gplus_enabled = bundle.get("dcgt.gplus.enabled");
			
			Integer gplus_enabled_int = null;
			if (gplus_enabled != null) {
				gplus_enabled_int = (Integer)gplus_enabled;
			}
			if ((ggames_enabled != null) || (gplus_enabled_int != null && gplus_enabled_int == 1)) {
				GoogleServicesWrapper.init(this);
			}

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Set up the GL surface view and its text field
		mGLView = (Cocos2dxGLSurfaceView) findViewById(getResources().getIdentifier("game_gl_surfaceview", "id", getPackageName()));
		// The text field takes keyboard input for the GL view. Media-overlay z-order puts the GL
		// surface above other surface views while it stays behind the window's regular views, such
		// as banners and the plus-one button.
		mGLView.setTextField((Cocos2dxEditText) findViewById(getResources().getIdentifier("textField", "id", getPackageName())));
		mGLView.setZOrderMediaOverlay(true);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Forwarded to Galnofen after the framework call.
		Galnofen.onRestart(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		try {
			// Each MediaSpike lifecycle forward looks its method up by name on every call. On any
			// failure the class reference is cleared, so none of the later forwards try again.
			if (this.mediaspikeClass != null) {
				Method mediaspikeOnStart = this.mediaspikeClass.getMethod("onStart");
				mediaspikeOnStart.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}

		Galnofen.onStart(this);
		if (GoogleServicesWrapper.instance() != null)
			GoogleServicesWrapper.instance().onStart();
				
	}

	/**
	 * The downloader stub disconnects first, so the service stops sending updates to a stopped
	 * activity. Galnofen stops before super.onStop, and Google services stop after it.
	 */
	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		
		try {
			if (this.mediaspikeClass != null) {
				Method mediaspikeOnStop = this.mediaspikeClass.getMethod("onStop");
				mediaspikeOnStop.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}
		
		Galnofen.onStop(this);
		super.onStop();
		if (GoogleServicesWrapper.instance() != null)
			GoogleServicesWrapper.instance().onStop();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			if (this.mediaspikeClass != null) {
				Method mediaspikeOnPause = this.mediaspikeClass.getMethod("onPause");
				mediaspikeOnPause.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}

		// Paired with m_bIsActive, so a pause after a resume with the screen off does not pause a
		// GL view that was never resumed.
		if (m_bIsActive) {
			m_bIsActive = false;
			mGLView.onPause();
		}
		
		Galnofen.onPause(this);
		CameraBaseView.onPause();
		VideoPlayerView.onPause();
	}
	
	protected void checkOAuth() {
		if (this.getIntent() != null) { 
			Uri uri = this.getIntent().getData();
			if (uri != null) {
				Log.i("OAUTH", "data is not null");
				String scheme = uri.getScheme();
				if (scheme != null) {
					Log.i("OAUTH", "scheme is " + scheme);
					// oauth-packagename (tumblr & twitter using this)
					String oauth_scheme = "oauth-" + this.getPackageName().toLowerCase();
					if (scheme.equals(oauth_scheme)) {
						String service = uri.getHost();
						// TODO: should check for oauth_token matches nonce/token
						uri.getQueryParameter("oauth_token");
						String verifier = uri.getQueryParameter("oauth_verifier");
						
						if (verifier != null) {
							if (service.equals("twitter")) {
								OAuthConnector.instantMap.get("twitter").exchangeAccessToken(verifier);
							} else if (service.equals("tumblr")) {
								OAuthConnector.instantMap.get("tumblr").exchangeAccessToken(verifier);
							}
							
						}
					}
				}
			}
		}
	}

	/**
	 * Only stores the intent. onResume reads it for the launcher check and checkOAuth, then clears
	 * it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
	}

	@Override
	protected void onResume() {
		// clear active takeover when launched from the launcher
		Intent current_intent = this.getIntent();
		// An intent with ACTION_MAIN and CATEGORY_LAUNCHER means a launch from the home screen,
		// and only then is the native active takeover cleared. This runs before super.onResume.
		if (current_intent != null) {
			if (current_intent.getAction() != null && current_intent.getAction().equals(Intent.ACTION_MAIN)) {
				if (current_intent.getCategories() != null && current_intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
					nativeClearActiveTakeover();
				}
			}
		}
		
		super.onResume();
		checkOAuth();
		
		try {
			if (this.mediaspikeClass != null) {
				Method mediaspikeOnResume = this.mediaspikeClass.getMethod("onResume");
				mediaspikeOnResume.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}
		
		// Reconnects the downloader client while in front, matching the disconnect in onStop.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
		
		// The system UI flags are applied again on every resume, because the bars may have been
		// shown while the activity was away.
		final View main_view = findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
		controlSystemUIFlag(main_view);
		// To disable the autopopup keyboard feature, we need to move the focus away from editText.
		main_view.requestFocus();
		// To check whether the application is running in background or not
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE); 
		boolean isScreenOn = pm.isScreenOn(); 
		
		// When the screen is off, the activity stays inactive: the GL view, Galnofen, native ads,
		// camera and video are not resumed, and the intent is kept. The next resume with the
		// screen on does that work.
		if(isScreenOn){
			m_bIsActive = true;
			mGLView.onResume();
			
			Galnofen.onResume(this);

			GalnofenCallbacks.getCurrentInstance().onResume(this);
			
			layoutBannerAdView();

			GalnofenWrapper.requestForAdvertisingId();

			NativeAdsManager.onResume();
			CameraBaseView.onResume();
			VideoPlayerView.onResume();

			// Clearing the intent stops the same OAuth redirect or launcher intent from being
			// handled again on a later resume.
			this.setIntent(null);
		}
	}
	
	/**
	 * Native code is told first, then the banner is laid out again. The bars are hidden again only
	 * when focus is gained.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {	
		nativeOnWindowFocusChanged(hasFocus);
		layoutBannerAdView();
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			View main_view = findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
			controlSystemUIFlag(main_view);
		}
	}

	/**
	 * Galnofen is torn down before the observer is removed and before MediaSpike's onDestroy.
	 * super.onDestroy runs last.
	 */
	@Override
	protected void onDestroy() {
		Galnofen.onDestroy(this);
		ContentResolver contentResolver = this.getContentResolver();
		if (contentResolver != null && accelerometerObserver != null) {
			contentResolver.unregisterContentObserver(accelerometerObserver);
		}
		try {
			if (this.mediaspikeClass != null) {
				
				Method mediaspikeOnDestroy = this.mediaspikeClass.getMethod("onDestroy");
				mediaspikeOnDestroy.invoke(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The result goes to Galnofen first, then the framework, then Google services when
	 * initialised, then the media picker and native share with the same codes. InstagramService is
	 * only notified, without the codes or data.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		Galnofen.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		if (GoogleServicesWrapper.instance() != null) {
			Log.i("DCGSW", "GMS On ActivityResult");
			GoogleServicesWrapper.instance().onActivityResult(requestCode, resultCode, data);
		}
		InstagramService.onActivityResult();
		MediaPicker.onActivityResult(requestCode, resultCode, data);
		SocialShareNativeController.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * After any configuration change, a fixed orientation declared in the manifest (landscape,
	 * portrait or either reverse) is requested again. Sensor or unspecified values are left alone,
	 * and lookup errors are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("main", newConfig.toString());
		try {
			ComponentName cname = getComponentName();
			ActivityInfo ai = getPackageManager().getActivityInfo(cname, 0);
			Log.i("main", "preferred orientation:" + ai.screenOrientation);
			if (ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					|| ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					|| ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					|| ai.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				this.setRequestedOrientation(ai.screenOrientation);
			}
		}
		catch (Exception e) {
	        // DO NOTHING
	    }
	}
	
	// Save/Restore mediaspike views
	@Override
	public void onSaveInstanceState (Bundle outstate) {
		// The MediaSpike state is written into the same bundle after the framework saves its own.
		super.onSaveInstanceState(outstate);
		// save mediaspike 
		try {
			if (this.mediaspikeClass != null) {
				Method mediaspikeOnSaveInstanceState = this.mediaspikeClass.getMethod("onSaveInstanceState", Bundle.class);
				mediaspikeOnSaveInstanceState.invoke(null, outstate);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}
	}
	
	@Override
	public void onRestoreInstanceState (Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		try {
			if (this.mediaspikeClass != null) {
				// The wrapper receives the main layout so it can restore its views into it.
				ViewGroup main_view = (ViewGroup)findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
				Method mediaspikeOnRestoreInstanceState = this.mediaspikeClass.getMethod("onRestoreInstanceState", Bundle.class, ViewGroup.class);
				mediaspikeOnRestoreInstanceState.invoke(null, savedState, main_view);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.mediaspikeClass = null;
		}
		
	}
	
	/**
	 * Static accessors for the process-wide surface view flag. There is no locking, so a reader
	 * sees whatever was last set.
	 */
	public static boolean getIsSurfaceViewInUse() {
		return isSurfaceViewInUse;
	}
	
	public static void setIsSurfaceViewInUse(boolean isInUse) {
		isSurfaceViewInUse = isInUse;
	}

	
	/**
	 * Implemented in native code; onResume calls it for launcher starts.
	 */
	private native void nativeClearActiveTakeover();
	/**
	 * Static native focus hook, called from onWindowFocusChanged, including the forced false call
	 * in onCreate.
	 */
	private static native void nativeOnWindowFocusChanged(boolean hasFocus);

	
	// Orientation lock when auto-rotation is disabled
	private ContentObserver accelerometerObserver = null;
	/**
	 * Starts at -1, which is SCREEN_ORIENTATION_UNSPECIFIED, until onCreate records the requested
	 * orientation.
	 */
	private int currentScreenOrientation = -1;
	// the restore last posted, so a newer request can cancel it
	private Runnable mDelayRestoreImmersiveCallbacks = null;
	
	/**
	 * From API 19 it applies sticky immersive mode: bars hidden, layout stable and drawn under
	 * them. On API 19 exactly, the same flags without sticky are set first. API 11 to 18 can only
	 * dim the bars: flags are reset to visible (0), then set to low profile. Below API 11 nothing
	 * happens.
	 */
	private void controlSystemUIFlag(View targetView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			final int fixes = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				targetView.setSystemUiVisibility(fixes | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
			targetView.setSystemUiVisibility(fixes | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			targetView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			targetView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			targetView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			targetView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
	
	/**
	 * Hides the bars now and again after 3000 ms. The previous pending runnable is removed before
	 * the new one is posted, so quick repeated calls leave just one delayed restore. main_layout
	 * must be attached to a window, since its Handler is used.
	 */
	public void restoreImmersiveModeDelayed() {
		final View main_view = findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
        Runnable delayRestoreImmersiveCallbacks = new Runnable(){
			@Override
			public void run() {
				controlSystemUIFlag(main_view);
			}
        };
        controlSystemUIFlag(main_view);
        main_view.getHandler().removeCallbacks(mDelayRestoreImmersiveCallbacks);
        mDelayRestoreImmersiveCallbacks = delayRestoreImmersiveCallbacks;
        
        main_view.getHandler().postDelayed(delayRestoreImmersiveCallbacks, 3000);
	}

	
	/**
	 * On API 19 exactly, the back and volume keys can bring the bars back, so a delayed restore is
	 * scheduled. Every key then goes to the GL view, and its result is returned.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent msg) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && (keyCode == KeyEvent.KEYCODE_BACK 
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			restoreImmersiveModeDelayed();
		}
		
        return mGLView.onKeyDown(keyCode, msg);
	}
	
	/* ############################### GOOGLE PLUS APP BUTTON ########################################### */
	@Override
	public void onGooglePlusOneButtonLoad(PlusOneButton plusOneButton) {
		// The button is added once to the main layout, hidden, at the top left with no margins.
		// Show and hide later only move it and toggle it.
		mPlusOneButton = plusOneButton;
		initGooglePlusOneButton("tl", 0, 0, 0, 0);
	}
	
	/**
	 * Runs on the UI thread. align takes "tl", "tr", "bl" or "br"; any other string adds no rules,
	 * so RelativeLayout puts the button at the top left. Margins are in pixels. Example: ("br", 0,
	 * 0, 16, 16) puts the button in the bottom right corner, 16 px in from the right and bottom
	 * edges.
	 */
	public void showAppPlusOneButton(final String align, final int pad_l, final int pad_t, final int pad_r, final int pad_b) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (mPlusOneButton != null) {
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if (align.equals("tl")) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					else if (align.equals("tr")) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					}
					else if (align.equals("bl")) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					else if (align.equals("br")) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					lp.setMargins(pad_l, pad_t, pad_r, pad_b);
					mPlusOneButton.setLayoutParams(lp);
					mPlusOneButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Uses INVISIBLE, so the button keeps its place in the layout.
	 */
	public void hideAppPlusOneButton() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (mPlusOneButton != null) {
					mPlusOneButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/**
	 * Needs mMainView set and a button with no parent yet, because addView throws if the button is
	 * already attached. The align codes are the same as for showAppPlusOneButton.
	 */
	public void initGooglePlusOneButton(String align, int pad_l, int pad_t, int pad_r, int pad_b) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (align.equals("tl")) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if (align.equals("tr")) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}
		else if (align.equals("bl")) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		else if (align.equals("br")) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		lp.setMargins(pad_l, pad_t, pad_r, pad_b);
		mPlusOneButton.setLayoutParams(lp);
		this.mMainView.addView(mPlusOneButton);
		mPlusOneButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Queues the runnable on the main-thread Handler made in onCreate. It runs later, even when
	 * called from the main thread.
	 */
	public void runOnMainThread(Runnable runnable) {
		mHandler.post(runnable);
	}
	
	/**
	 * Goes through the GL surface holder, so the screen is kept on only while that surface is
	 * shown.
	 */
	public void setKeepScreenOn(boolean f) {
		mGLView.getHolder().setKeepScreenOn(f);
	}
	
	/* ##############################################UTILITY DIALOG HELPERS###################################### */
	// show alert dialog
	public void showAlertDialog(AlertDialogFragment alert) {
		// The old dialog is removed and the new one shown in one transaction, which show()
		// commits. addToBackStack lets Back undo the whole step.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		alert.show(ft, DIALOG_TAG);
	}
	
	// loading dialog
	public void showLoadingDialog(LoadingDialogFragment dialog) {
		// Unlike the alert, the previous loading dialog is dismissed on its own, and the new one
		// is not put on the back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		LoadingDialogFragment prev = (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
		if (prev != null) {
			prev.dismiss();
		}
		dialog.show(ft, LOADING_TAG);
	}
	
	/**
	 * Does nothing when no loading dialog is showing.
	 */
	public void dismissLoadingDialog() {
		getSupportFragmentManager().beginTransaction();
		LoadingDialogFragment dlg = (LoadingDialogFragment)getSupportFragmentManager().findFragmentByTag(LOADING_TAG);
		if (dlg != null) {
			dlg.dismiss();
		}
	}
	
	// APK Expansion ################################
	
	@Override
	public void onServiceConnected(Messenger m) {
		// Called once the downloader service binds to the stub. Registering the stub's messenger
		// lets the service send state and progress back. It relies on mDownloaderClientStub, which
		// onCreate set before the service could bind.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Passes native code both the numeric state and a readable string taken from the downloader's
	 * resources.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		onAPKExpansionDownloadStateChanged(newState, getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState)));
	}
	
	/**
	 * Forwards the overall bytes in total and done, the time remaining and the current speed, as
	 * the downloader reports them.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		this.onAPKExpansionDownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);
	}
	
	/**
	 * Native query for the store type; nothing in this class calls it.
	 */
	public static native int nativeGetAppStoreType();
	
	// eventHandler
	private static native void onAPKExpansionDownloadStart();
	/**
	 * Receives the values from onDownloadProgress in the same order.
	 */
	private static native void onAPKExpansionDownloadProgress(long totalBytes, long progress, long timeRemain, float currentSpeed); 
	private static native void onAPKExpansionDownloadStateChanged(int newState, String stateName);
	
	/**
	 * The service is paused and resumed right after the flags change, so the running download
	 * restarts under the new cellular rule. Does nothing before onServiceConnected.
	 */
	public void setAllowCellularDownload(boolean allow) {
		if (mRemoteService != null) {
			if (allow) {
				mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			} else {
				mRemoteService.setDownloadFlags(0);
			}
			mRemoteService.requestPauseDownload();
			mRemoteService.requestContinueDownload();
		}
	}
	
	public void pauseExpansionDownload() {
		if (mRemoteService != null) {
			mRemoteService.requestPauseDownload();
		}
	}
	
	public void resumeExpansionDownload() {
		if (mRemoteService != null) {
			mRemoteService.requestContinueDownload();
		}
	}

	/**
	 * An entry counts as present unless its offset and length are both 0, which is the pair
	 * getExpansionFileInfo returns when nothing is found.
	 */
	public boolean getExpansionContainsFile(String filepath) {
		long[] result = getExpansionFileInfo(filepath); 
		return !(result[0] == 0 && result[1] == 0);
	}
	
	/**
	 * Does not use the cached mMainExpansionFile or mPatchExpansionFile. It asks
	 * APKExpansionSupport for a zip on each call, using both versions from meta-data, and copies
	 * the whole entry into memory in 1 KB reads. Any exception returns null.
	 */
	public byte[] getExpansionFileData(String filepath) {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
		
			
			int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
			int obp_vc = (Integer)bundle.get("apk.expansion.patch.version");
		
			ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(this, obb_vc, obp_vc);
		
			if (expansionFile != null) {
				InputStream is = expansionFile.getInputStream(filepath);
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = 0;
					while ((read = is.read(buffer, 0, buffer.length)) != -1) {
						baos.write(buffer, 0, read);
					}
					baos.flush();
					return baos.toByteArray();
				} finally {
					is.close();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks in the patch zip before the main zip, so a patch entry hides a main entry with the
	 * same path. files[0] and files[1] are whatever getExpansionFileNames listed first and second.
	 * An empty or null name list, or any other exception, ends in null.
	 */
	public AssetFileDescriptor getExpansionFileDescriptor(String filepath) {
		try {
			String[] files = getExpansionFileNames();
			if (mMainExpansionFile == null) {
				mMainExpansionFile = new ZipResourceFile(files[0]);
			}
			if (files.length > 1 && mPatchExpansionFile == null) {
				mPatchExpansionFile = new ZipResourceFile(files[1]);
			}
			if (mPatchExpansionFile != null) {
				AssetFileDescriptor afd = mPatchExpansionFile.getAssetFileDescriptor(filepath);
				if (afd != null) {
					return afd;
				}
			}
			if (mMainExpansionFile != null) {
				AssetFileDescriptor afd = mMainExpansionFile.getAssetFileDescriptor(filepath);
				if (afd != null) {
					return afd;
				}
			}
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * Returns {startOffset, length, source}, with source 1 for the patch file and 0 for main. It
	 * uses the same lookup order and cache as getExpansionFileDescriptor. Example: a patch entry
	 * at offset 4096 with length 100 gives {4096, 100, 1}. When nothing is found, or on any
	 * exception, the array is {0, 0}, with only two elements.
	 */
	public long[] getExpansionFileInfo(String filepath) {
		try {
			String[] files = getExpansionFileNames();
			if (mMainExpansionFile == null) {
				mMainExpansionFile = new ZipResourceFile(files[0]);
			}
			if (files.length > 1 && mPatchExpansionFile == null) {
				mPatchExpansionFile = new ZipResourceFile(files[1]);
			}
			if (mPatchExpansionFile != null) {
				AssetFileDescriptor afd = mPatchExpansionFile.getAssetFileDescriptor(filepath);
				if (afd != null) {
					long[] ret = {afd.getStartOffset(), afd.getLength(), 1};
					return ret;
				}
			}
			if (mMainExpansionFile != null) {
				AssetFileDescriptor afd = mMainExpansionFile.getAssetFileDescriptor(filepath);
				if (afd != null) {
					long[] ret = {afd.getStartOffset(), afd.getLength(), 0};
					return ret;
				}
			}
		} catch (Exception e) {}
		long[] error = {0, 0};
		return error;
	}
	
	/**
	 * Builds the obb paths under external storage from the meta-data versions, main first and then
	 * patch, skipping any version of 0. Example: package a.b with main version 5 gives root +
	 * "/Android/obb/a.b//main.5.a.b.obb", since expPath already ends in a slash. Storage not
	 * mounted, or both versions 0, gives an empty array. Any exception, such as missing meta-data,
	 * gives null.
	 */
	public String[] getExpansionFileNames() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
		
			int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
			int obp_vc = (Integer)bundle.get("apk.expansion.patch.version");
			String packageName = this.getPackageName();
		
			String strBaseFileName = "";
			String strPatchFileName = "";
		
			Vector<String> ret = new Vector<String>();
		
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File root = Environment.getExternalStorageDirectory();
				String expPath = root.toString() + "/" + "Android/obb/" + packageName + "/";
	
				if (obb_vc > 0) {
					strBaseFileName =  "main." + obb_vc + "." + packageName + ".obb";
					String strMainPath = expPath + File.separator + strBaseFileName;
					ret.add(strMainPath);
				}
	
				if (obp_vc> 0) {
					strPatchFileName = "patch." + obp_vc + "." + packageName + ".obb";
					String strPatchPath = expPath + File.separator + strPatchFileName;
					ret.add(strPatchPath);
				}
			}
		
			String[] ss = new String[ret.size()];
			ret.toArray(ss);
		
			return ss;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * With no apk.expansion.main.size meta-data there is no expansion, and the files count as
	 * delivered. Otherwise all four size and version integers must be present, and each file with
	 * a positive size must exist with that size. The patch is checked only when the main size is
	 * positive. Any exception returns false, which makes onCreate try to start a download.
	 */
	public boolean expansionFilesDelivered() {
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if (bundle.get("apk.expansion.main.size") == null) {
				return true;
			}
			int main_size =  (Integer)bundle.get("apk.expansion.main.size");
			int patch_size =  (Integer)bundle.get("apk.expansion.patch.size");
			
			int obb_vc = (Integer)bundle.get("apk.expansion.main.version");
			int obp_vc = (Integer)bundle.get("apk.expansion.patch.version");
			
			if (main_size > 0) {
				String mainfile = Helpers.getExpansionAPKFileName(this, true, obb_vc);
				Log.i("APKExpansion", mainfile);
				if (!Helpers.doesFileExist(this, mainfile, main_size, false)) {
					return false;
				}
				if (patch_size > 0) {
					String patchfile = Helpers.getExpansionAPKFileName(this, false, obp_vc);
					if (!Helpers.doesFileExist(this, patchfile, patch_size, false)) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * True from the first onBannerAdLoad until the posted clear in clearBannerAdView runs.
	 */
	public boolean isBannerAdsLoaded() {
		return null != mAdView;
	}
	
	/**
	 * The visible flag and position are stored even with no ad, so onBannerAdLoad can apply them
	 * later. When animated, the ad slides in from 150 px beyond its edge over 500 ms: for TOP it
	 * starts at y = -150 and ends at 0.
	 */
	public void showBannerAdView(BANNER_POSITION position, final boolean animated) {
		mBannerVisible = true;
		mBannerPosition = position;
		if (mAdView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					layoutBannerAdView();
					float deltaY = (mBannerPosition == BANNER_POSITION.TOP) ? -150.0f : 150.0f;
					if (animated) {
						TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f, deltaY, 0.0f);
						a.setDuration(500);
						mAdView.startAnimation(a);
					}
					mAdView.setVisibility(View.VISIBLE);
					mAdView.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * When animated, the ad slides 150 px toward its edge over 500 ms and becomes INVISIBLE at the
	 * end; only the unanimated path also calls setEnabled(false). Any running animation is cleared
	 * first.
	 */
	public void hideBannerAdView(final boolean animated) {
		mBannerVisible = false;
		if (mAdView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mAdView.clearAnimation();
					if (animated) {
						float deltaY = (mBannerPosition == BANNER_POSITION.TOP) ? -150.0f : 150.0f;
						TranslateAnimation a = new TranslateAnimation(0.0f, 0.0f, 0.0f, deltaY);
						a.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								mAdView.setVisibility(View.INVISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationStart(Animation animation) {}
						});
						a.setDuration(500);
						mAdView.startAnimation(a);
					} else {
						mAdView.setVisibility(View.INVISIBLE);
						mAdView.setEnabled(false);
					}
				}
			});
		}
	}
	
	/**
	 * mAdView is set to null inside the posted runnable, so isBannerAdsLoaded stays true until the
	 * UI thread runs it. The view is hidden and disabled but not removed from its parent.
	 */
	public void clearBannerAdView() {
		if (mAdView != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					mAdView.clearAnimation();
					mAdView.setVisibility(View.INVISIBLE);
					mAdView.setEnabled(false);
					mAdView = null;
				}
			});
		}
	}
	
	/**
	 * Moves the ad view to be the last child of main_layout, sizes it as the banner size in dp
	 * times the density, and centres it at the top or bottom. Example: Size728x90 at density 1.5
	 * gives 1092 by 135 px, and an unknown or null size falls back to 320 by 50. It is called on
	 * every resume and focus change, so repeated calls must leave the same result.
	 */
	protected void layoutBannerAdView() {
		if (mAdView != null) {
			RelativeLayout main_view = (RelativeLayout)findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
			if (mAdView.getParent() != null) {
				((ViewGroup)mAdView.getParent()).removeView(mAdView);
			}
			main_view.addView(mAdView);
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int viewx = 320;
			int viewy = 50;
			if (mBannerSize == BannerSize.Size160x600) {
				viewx = 160;
				viewy = 600;
			} else if (mBannerSize == BannerSize.Size300x250) {
				viewx = 300;
				viewy = 250;
			} else if (mBannerSize == BannerSize.Size320x50) {
				viewx = 320;
				viewy = 50;
			} else if (mBannerSize == BannerSize.Size640x100) {
				viewx = 640;
				viewy = 100;
			} else if (mBannerSize == BannerSize.Size728x90) {
				viewx = 728;
				viewy = 90;
			} else if (mBannerSize == BannerSize.Size768x90) {
				viewx = 768;
				viewy = 90;
			}
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)(viewx * metrics.density), (int)(viewy * metrics.density));
			if (mBannerPosition == BANNER_POSITION.TOP) {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			mAdView.setLayoutParams(lp);
			fixBlackScreen(mAdView);
		}
	}
	
	/**
	 * From API 11, gives the view and every descendant a software layer, children first and the
	 * root last. Below API 11 it does nothing.
	 */
	protected void fixBlackScreen(View v){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if(v instanceof ViewGroup) {
				// fix black screen (android 3.x/4.x linear layout)
	            int childcount = ((ViewGroup)v).getChildCount();
	                for (int i=0 ; i < childcount ; i++){
	                	View sv = ((ViewGroup)v).getChildAt(i);
	                    fixBlackScreen(sv);
	                }
			}
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Returns without asking when the manifest lists no permissions. Otherwise it asks at once for
	 * every manifest permission that checkSelfPermission does not report as granted, with request
	 * code 0. The answers reach PermissionManager through onRequestPermissionsResult, and failures
	 * such as the package lookup are only printed.
	 */
	public void grantAllDangerousPermissions() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] manifestPermissions = info.requestedPermissions;
			ArrayList<String> permissionToRequest = new ArrayList<String>();
			if (manifestPermissions == null || manifestPermissions.length <= 0) {
				return;
			}

			for (int i = 0; i < manifestPermissions.length; i++) {
				String permission = manifestPermissions[i];
				// request permission when it is not granted
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					Log.d("DCPortableGameClient", "The permission is: " + permission);
					permissionToRequest.add(permission);
				}
			}

			// You can specify any value for requestCode.
			ActivityCompat.requestPermissions(this, permissionToRequest.toArray(new String[permissionToRequest.size()]), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * PermissionManager gets every result, whatever the request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Replaces any current ad with the new view and lays it out, then applies the stored
	 * visibility again without animation. If main_layout is missing, only an error is logged,
	 * though mBannerSize has already changed.
	 */
	public void onBannerAdLoad(BannerAdEvent event, BannerAdResponse response) {
		View adview = response.getBannerAdView();
		mBannerSize = event.getBannerSize();
    	RelativeLayout main_view = (RelativeLayout)findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
    	if (main_view == null) {
    		Log.e("DCPortableGameClient", "[Error] Could not find main view. Check game_demo.xml");
    	} else {
	    	if (mAdView == null) {
	    		mAdView = adview;
	    		layoutBannerAdView();
	    	} else {
	    		main_view.removeView(mAdView);
	    		mAdView = adview;
	        	layoutBannerAdView();
	    	}
	    	if (mBannerVisible) {
	    		showBannerAdView(mBannerPosition, false);
	    	} else {
	    		hideBannerAdView(false);
	    	}
    	}	
	}
	
	/**
	 * Does the same replacement as onBannerAdLoad, but the size comes as an argument instead of
	 * from an event.
	 */
	public void onFBBannerAdLoad(BannerSize bannerSize, BannerAdResponse response) {
		View adview = response.getBannerAdView();
		mBannerSize = bannerSize;
    	RelativeLayout main_view = (RelativeLayout)findViewById(getResources().getIdentifier("main_layout","id",getPackageName()));
    	if (main_view == null) {
    		Log.e("DCPortableGameClient", "[Error] Could not find main view. Check game_demo.xml");
    	} else {
	    	if (mAdView == null) {
	    		mAdView = adview;
	    		layoutBannerAdView();
	    	} else {
	    		main_view.removeView(mAdView);
	    		mAdView = adview;
	        	layoutBannerAdView();
	    	}
	    	if (mBannerVisible) {
	    		showBannerAdView(mBannerPosition, false);
	    	} else {
	    		hideBannerAdView(false);
	    	}
    	}
	}

	/**
	 * Returns false without looking at the event or the response.
	 */
	@Override
	public boolean onTakeoverLoad(TakeoverEvent evt, TakeoverResponse resp) {
		return false;
    }
}
