/*
 * Passes Android runtime permission checks and requests through a static activity that
 * setActivityRef must set before any other call. onRequestPermissionsResult turns the system's
 * result arrays into JSON array strings for native code.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

import org.json.JSONArray;

public class PermissionManager {
    private static Activity mActivity = null;
    private static PermissionManager s_instance = null;
	
	public static void setActivityRef(Activity activity){
		mActivity = activity;
	}
	
	public static boolean isPermissionGranted(String permission) {
		int ret = ActivityCompat.checkSelfPermission(mActivity, permission);
		if (ret == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}
	
	/**
	 * Takes a comma-separated list: "a,b" gives two entries, and a string without commas is sent
	 * as one entry. Entries are not trimmed, and the request code is always 0.
	 */
	public static void requestPermissions(String permissions) {
		String[] permissionsArr = null;
		int pos = permissions.indexOf(",");
		if (pos != -1) {
			permissionsArr = permissions.split(",");
		} else {
			permissionsArr = new String[1];
			permissionsArr[0] = permissions;
		}
		ActivityCompat.requestPermissions(mActivity, permissionsArr, 0);
	}
	
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Permissions ["CAMERA"] with grants [0] reach native code as the strings ["CAMERA"] and
    	// [0].
    	JSONArray permissionArr = new JSONArray(Arrays.asList(permissions));
    	JSONArray grantResultArr = new JSONArray();
    	for (int result : grantResults) grantResultArr.put(result);
    	nativeOnRequestPermissionResult(requestCode, permissionArr.toString(), grantResultArr.toString());
    }
	
	public static native void nativeOnRequestPermissionResult(int requestCode, String permissionArr, String grantResultArr);
}
