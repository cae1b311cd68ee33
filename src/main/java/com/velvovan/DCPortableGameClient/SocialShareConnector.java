/*
 * Shows a list menu in a dialog on the UI thread and reports the user's choice to native code
 * through nativeOnKeyPress. setActivity must run first, since showMenu reads the activity both to
 * post the work and to build the dialog.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SocialShareConnector {
	private static WeakReference<Activity> mActivityRef;
	
	public static void setActivity(Activity ref) {
		mActivityRef = new WeakReference<Activity>(ref);
	}
	

	/**
	 * Receives the 0-based item index for a list choice, or DialogInterface.BUTTON_NEGATIVE for
	 * any kind of cancel.
	 */
	private static native void nativeOnKeyPress(int value);
	
	/**
	 * Can be called from any thread; the dialog is built and shown inside the runnable on the
	 * activity's UI thread.
	 */
	public static void showMenu(String[] listStr){
		Runnable r = new Runnable(){
			
			public void run()
			{
				final AlertDialog.Builder builderSingle;
				// On API 14 and up the builder gets the device-default dark theme; older versions use the
				// default theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builderSingle = new AlertDialog.Builder(mActivityRef.get(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				} else {
					builderSingle = new AlertDialog.Builder(mActivityRef.get());
				}
		        // Build the menu from the item listener and the cancel listener
		        
		        DialogInterface.OnClickListener ListClick = new DialogInterface.OnClickListener() { 
		            // which is the position in listStr of the tapped item.
		            public void onClick(DialogInterface dialog,int which){
		            	dialog.dismiss();
		            	Log.i ("SocialShareConnector", "You make it here!" );
		            	
		            	SocialShareConnector.nativeOnKeyPress(which);
		            }
		        };
		        DialogInterface.OnClickListener CancelClick = new DialogInterface.OnClickListener() { 
		            // For the negative button, which is DialogInterface.BUTTON_NEGATIVE, the same
		            // value that the cancel listener sends.
		            public void onClick(DialogInterface dialog,int which){
		            	dialog.dismiss();
		            	Log.i ("SocialShareConnector", "You make it there!" );
		            	
		            	SocialShareConnector.nativeOnKeyPress(which);
		            }
		        };
		        builderSingle.setItems(listStr, ListClick);
		        builderSingle.setNegativeButton("Cancel", CancelClick);
		        // Back or a tap outside the menu reports Cancel too.
		        builderSingle.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            public void onCancel(DialogInterface dialog) {
		            	SocialShareConnector.nativeOnKeyPress(DialogInterface.BUTTON_NEGATIVE);
		            }
		        });
		        AlertDialog dialog = builderSingle.create();
		        dialog.show();
			}
		};		
		mActivityRef.get().runOnUiThread(r);
	}
}
