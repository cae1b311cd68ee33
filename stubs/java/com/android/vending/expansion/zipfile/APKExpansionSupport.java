/*
 * Stand-in for Google's APK expansion zip-file library (not served): opens the package's main and
 * patch expansion files (<external storage>/Android/obb/<package>/{main,patch}.<version>.<package>.obb)
 * as one ZipResourceFile in which the patch's entries take the place of main's.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {
	/** Null when external storage is not mounted or neither file is there; a version of 0 means none. */
	public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		ZipResourceFile zip = null;
		int[] versions = { mainVersion, patchVersion };
		for (int i = 0; i < versions.length; i++) {
			File file = new File(Helpers.getSaveFilePath(ctx), Helpers.getExpansionAPKFileName(ctx, i == 0, versions[i]));
			if (versions[i] > 0 && file.isFile()) {
				if (zip == null) {
					zip = new ZipResourceFile(file.getPath());
				} else {
					zip.addPatchFile(file.getPath());
				}
			}
		}
		return zip;
	}
}
