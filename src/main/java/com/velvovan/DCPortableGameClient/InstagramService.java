/*
 * Shares a photo with the Instagram app. postPhoto writes the bytes to a temp file in the cache
 * directory, wraps it as a content URI and starts a send intent aimed at that package, or opens
 * the store page when the app is missing. setActivity must be called first, because every step
 * reads the activity through a weak reference. onActivityResult deletes the last temp file
 * afterwards.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.velvovan.DCPortableGameClient.utility.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Random;

public class InstagramService {
	
	/**
	 * Weak, so this static field does not keep the activity alive; get() returns null once the
	 * activity has been collected.
	 */
	private static WeakReference<Activity> mActivityRef = null;

	/**
	 * Only the most recent file is tracked; each successful write replaces it.
	 */
	private static File imagefile;
	
	public static void setActivity(Activity activity) {
		mActivityRef = new WeakReference<Activity>( activity );
	}
	
	
	public static void postPhoto(byte[] data) {
		if(isInstagramInstall())
		{
			String imagepath = getImgPathAndWriteFile(data);
			Intent shareIntent = setShareIntent(imagepath);
			mActivityRef.get().startActivity(shareIntent);
		}
		else
		{
			SysUtils.launchURL("https://play.google.com/store/apps/details?id=com.instagram.android");
		}
		
	}
	
	public static void onActivityResult() {
		if(imagefile != null)
		{
			boolean deleted = imagefile.delete();
			if(deleted){
				Log.i("InstagramService", "Yes, you have deleted");
			}else{
				Log.i("InstagramService", "No, you cant deleted");
			}
		}
	}
	
	private static boolean isInstagramInstall()
	{
		PackageManager packageManager = mActivityRef.get().getPackageManager();
		// A null launch intent means the package is not installed.
		Intent intent = packageManager.getLaunchIntentForPackage("com.instagram.android");  
		return intent != null;
	}
	
	private static String getImgPathAndWriteFile(byte[] data)
	{
		// On null data or a write error the method returns an empty string, which setShareIntent
		// still parses into a URI.
		if(data != null)
		{
			try
			{
				Random rnd = new Random();
				File f = File.createTempFile("instagramphoto" + Integer.toString(rnd.nextInt()), null, mActivityRef.get().getCacheDir());
				imagefile = f;
				
				Log.i("InstagramService", "Creating:" + f.getPath());

				FileOutputStream fos = new FileOutputStream(f);
				try {
					fos.write(data);
					fos.flush();
				} finally {
					fos.close();
				}
				
				// The authority is the package name plus ".share", and the path uses only the file
				// name.
				return "content://" + mActivityRef.get().getPackageName() + ".share/photo/" + f.getName();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	private static Intent setShareIntent(String imagePath)
	{
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// setPackage restricts the send to that single app instead of offering a chooser.
		shareIntent.setPackage("com.instagram.android");
		
		Uri uri = Uri.parse(imagePath);

		shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
		shareIntent.setType("image/*");
		return shareIntent;
	}
	
	private static Intent setDownloadInstagramIntent()
	{
		Intent downloadinstagram = new Intent(Intent.ACTION_VIEW);
		downloadinstagram.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		downloadinstagram.setData(Uri.parse("market://details?id=com.instagram.android"));
		return downloadinstagram;
	}
	
	
}
