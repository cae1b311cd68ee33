/*
 * Shares a video file through the Android chooser and reports the outcome to native code through
 * nativeOnShareCompleted or nativeOnShareFailed. setActivityRef must run first: it stores the
 * activity that shareVideo later uses for the package manager and to start the chooser, and it may
 * move mediaDir to a folder named after the app label. shareVideo checks the file and external
 * storage, copies files that are not on external storage into mediaDir/temp, builds one targeted
 * intent per allowed app and starts the chooser with SOCIALSHARE_VIDEO_REQUEST_CODE. The host
 * activity must forward its results to onActivityResult, which turns this request's result into
 * the final native callback.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import galnofen.android.Galnofen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareNativeController  {
	
	private native void nativeOnShareCompleted();
	private native void nativeOnShareFailed(String message);
	/**
	 * Request code passed to startActivityForResult; onActivityResult ignores results that carry
	 * any other code.
	 */
	public static final int SOCIALSHARE_VIDEO_REQUEST_CODE = 24715;
	
	/**
	 * Created lazily; the static methods use it only as the receiver for the native callbacks.
	 */
	private static SocialShareNativeController instance = null;
	
	/**
	 * Held weakly so the activity can still be collected; shareVideo dereferences it with get()
	 * and expects setActivityRef to have run.
	 */
	private static WeakReference<Activity> s_activity = null;
	
	/**
	 * Folder on external storage that holds the temporary copy; it stays "Share" until
	 * setActivityRef replaces it.
	 */
	protected static File mediaDir = new File(Environment.getExternalStorageDirectory(), "Share");	
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SocialShareNativeController getInstance() {
		if (instance == null) {
			instance = new SocialShareNativeController();
		}
		return instance;
	}
	
	public static void setActivityRef(Activity activity) {
		s_activity = new WeakReference<Activity>(activity);
		
		// The label from labelRes names the media folder, e.g. a label "MyGame" gives MyGame under
		// the external storage root; an empty label keeps the current mediaDir.
		String appName = activity.getString(activity.getApplicationInfo().labelRes);		
		if ((appName.length() > 0)) {
			mediaDir = new File(Environment.getExternalStorageDirectory(), appName);
		}
		
	}
	
	
	/**
	 * uri is a filesystem path rather than a URI string: it is wrapped in a File and checked for
	 * existence first, so a missing file fails with "File not found" before the storage state is
	 * looked at.
	 */
	public static void shareVideo(String uri) {
		File inputFile = new File(uri);
		
		if (!inputFile.exists()) {
			SocialShareNativeController.getInstance().nativeOnShareFailed("File not found");
			return;
		}
		
		// Starts out pointing at the original file and is replaced by the temp copy's URI when a
		// copy is made.
		Uri videoUri = Uri.fromFile(inputFile);
		
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			SocialShareNativeController.getInstance().nativeOnShareFailed("Device Not Found(SD Card)");
			return;
		} else if (uri.contains(Environment.getExternalStorageDirectory().getPath())) {
			;
		} else {
			// the file is not on external storage, so copy it to a temporary
			// share.mp4 under mediaDir/temp
			if (!mediaDir.exists()) {
				if (!mediaDir.mkdirs()) {
					SocialShareNativeController.getInstance().nativeOnShareFailed("Cannot Create Directory");
					return;
				}
			}

			// Every share from outside external storage reuses mediaDir/temp/share.mp4, so each
			// copy overwrites the previous one.
			File tempDir = new File(mediaDir, "temp");
			if (!tempDir.exists()) {
				if (!tempDir.mkdirs()) {
					SocialShareNativeController.getInstance().nativeOnShareFailed("Cannot Create Directory");
					return ;
				}
			}
			
			try {
                // create a new file, specifying the path, and the filename
                // which we want to save the file as.                                    
                File tempFile = new File(tempDir, "share.mp4");

                // create the new empty file
                tempFile.createNewFile();
                
                FileInputStream iStream = new FileInputStream(inputFile);
		        FileChannel iChannel = iStream.getChannel();
		        FileOutputStream oStream = new FileOutputStream(tempFile);
		        FileChannel oChannel = oStream.getChannel();
		        // Copies in chunks of at most 50 MB, advancing by what each transferTo moved, until
		        // it returns 0 at end of file.
		        final long maxCount = 50 * 1024 * 1024;
		        // For a 120 MB file blockSize is 50 MB, so if each call moves its full count the
		        // transfers move 50, 50 and 20 MB and the fourth returns 0; a 10 MB file uses a 10
		        // MB block.
		        final long blockSize = Math.min(maxCount, iChannel.size());
		        long position = 0;
		        long moved;
		        while ((moved = iChannel.transferTo(position, blockSize, oChannel)) > 0) {
	                position += moved;
		        }		        
		       
		        if (iStream != null) {
		        	iStream.close();
		        }
		        if (oStream != null) {
		        	oStream.close();
		        }

		        // Points the share at the copy so the chooser receives a file under external
		        // storage.
		        videoUri = Uri.fromFile(tempFile);
	
			} catch (IOException e) {
					e.printStackTrace();
					// An IOException anywhere in creating or copying the file ends the share with
					// a native failure and no chooser.
					SocialShareNativeController.getInstance().nativeOnShareFailed("Cannot create temp file");
					return;
			}			
		}
		
		
		// Package names listed under disableSocialSharingNative.video in the Galnofen cargo are
		// dropped from the chooser. A malformed cargo is logged and treated as an empty list.
		ArrayList<String> videoVendors = new ArrayList<String>();
		
		try {
			final JSONObject cargo = Galnofen.getCargo();
			
			if (cargo != null && cargo.has("disableSocialSharingNative")) {
				JSONObject disabled = cargo.getJSONObject("disableSocialSharingNative");
				if (disabled != null  && disabled.has("video")) {
					JSONArray videoVendorsJson = disabled.getJSONArray("video");
					if (videoVendorsJson != null) {
						for (int i = 0 ; i < videoVendorsJson.length(); i++) {
							videoVendors.add(videoVendorsJson.getString(i));
						}
					}
				}
			}
		} catch (JSONException ex) {
			Log.d("SocialShareNative", "cannot parse Galnofen cargo, ignoring it");
		}
		
		// The read-permission flag and the stream extra set here carry over into each per-app copy
		// made below.
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("video/mp4");
		sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, videoUri);
		
		final PackageManager pm = s_activity.get().getPackageManager();
		// Each matching activity is compared with videoVendors by package name only, so listing a
		// package removes all of its share activities.
		final List<ResolveInfo> resInfo = pm.queryIntentActivities(sharingIntent, 0);
		final List<Intent> intentList = new ArrayList<Intent>();
		for (int i = 0; i < resInfo.size(); i++) {
			final ResolveInfo info = resInfo.get(i);
			final String packageName = info.activityInfo.packageName;
            // remove package name if included in the videoVendor ArrayList
			if (videoVendors != null && videoVendors.contains(packageName)) {
	            Log.d("SocialShareController", "excluded option: " + packageName);
	            continue;
			}
			else {
				Log.d("SocialShareController", "added option: " + packageName);
			}
			// Pinning each copy to one activity with a ComponentName limits the chooser to the
			// apps kept in intentList.
			final Intent tmpIntent = new Intent(sharingIntent);
			tmpIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
			intentList.add(tmpIntent);
		}		
		// The first allowed target becomes the chooser's base intent and the rest are passed as
		// EXTRA_INITIAL_INTENTS. If no app matches, or all are excluded, the share fails.
		if (intentList.isEmpty()) {
			SocialShareNativeController.getInstance().nativeOnShareFailed("No Sharing App");
			return;
		}
		// remove(0) takes the base intent out of the list so it is not repeated among the extra
		// targets; the chooser gets no title.
		final Intent filteredSharingIntent = Intent.createChooser(intentList.remove(0), null);
		filteredSharingIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) intentList.toArray(new Intent[intentList.size()]));		
		
		
		s_activity.get().startActivityForResult(filteredSharingIntent, SOCIALSHARE_VIDEO_REQUEST_CODE);
	}
	
	/**
	 * RESULT_OK and RESULT_CANCELED both report completion, so native code cannot tell a finished
	 * share from a cancelled one; any other result code reports "Unknown error occured". Results
	 * with other request codes are ignored, so the host can forward all of its results here.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == SOCIALSHARE_VIDEO_REQUEST_CODE) {
			// success        	   
			if (resultCode == Activity.RESULT_OK) {
				SocialShareNativeController.getInstance().nativeOnShareCompleted();
			}
			// cancel
			else if (resultCode == Activity.RESULT_CANCELED) {
				SocialShareNativeController.getInstance().nativeOnShareCompleted();
			}
			else {
				SocialShareNativeController.getInstance().nativeOnShareFailed("Unknown error occured");
			}
		}
	}
}
