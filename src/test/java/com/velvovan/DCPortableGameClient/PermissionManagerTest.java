/*
 * Checks the permission path under Robolectric: one permission granted and one denied read back
 * through PermissionManager.isPermissionGranted, and a comma-separated request string reaches the
 * activity as a string array with request code 0. The activity's result callback is then passed to
 * native code with the names and grant codes as flat arrays.
 */
package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
	@Rule
	public GameRule game = new GameRule();

	@Test
	public void requestGoesToTheSystemAndItsResultToNativeAsFlatArrays() {
		shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(game.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		assertTrue(PermissionManager.isPermissionGranted(Manifest.permission.CAMERA));
		assertFalse(PermissionManager.isPermissionGranted(Manifest.permission.RECORD_AUDIO));

		PermissionManager.requestPermissions("android.permission.CAMERA,android.permission.RECORD_AUDIO");
		ShadowActivity.PermissionsRequest asked = shadowOf(game.activity).getLastRequestedPermission();
		assertEquals(0, asked.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);

		// awaitNative is given this mark, so the expected line is looked for only from this point
		// on.
		long mark = GameRule.nativeMark();
		game.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		// The codes appear as 0 and -1, the values of PERMISSION_GRANTED and PERMISSION_DENIED, in
		// the order the permissions were requested.
		GameRule.awaitNative(mark, "native PermissionManager.nativeOnRequestPermissionResult(0, "
				+ "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"], [0,-1])");
	}
}
