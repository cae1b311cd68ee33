package com.velvovan.DCPortableGameClient;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The fallback for a System.loadLibrary that fails because the installer did not unpack a native
 * library: copies it out of the installed package (lib/<abi>/lib<name>.so) into the app's data and
 * loads it from there.
 */
public class LibraryLoaderHelper {
	private static final String WORKAROUND_DIR = "lib_workaround";

	public static boolean tryLoadLibraryUsingWorkaround(Context context, String library) {
		// For example, "main" maps to libmain.so.
		String fileName = System.mapLibraryName(library);
		File copy = new File(context.getDir(WORKAROUND_DIR, Context.MODE_PRIVATE), fileName);
		try {
			ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir);
			try {
				// Tries the primary ABI first and then the secondary one; the first match wins.
				ZipEntry entry = apk.getEntry("lib/" + Build.CPU_ABI + "/" + fileName);
				if (entry == null) {
					entry = apk.getEntry("lib/" + Build.CPU_ABI2 + "/" + fileName);
				}
				if (entry == null) {
					Log.e("LibraryLoaderHelper", fileName + " is not in " + apk.getName());
					return false;
				}
				InputStream in = apk.getInputStream(entry);
				// Overwrites any copy left by an earlier call.
				OutputStream out = new FileOutputStream(copy);
				try {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					// Both streams are closed even if the copy fails midway; a partly written file
					// is not loaded and stays until the folder is cleared.
					out.close();
					in.close();
				}
			} finally {
				apk.close();
			}
			// Loaded only after the package is closed. An UnsatisfiedLinkError from the copy
			// returns false, just like an I/O failure.
			System.load(copy.getAbsolutePath());
			return true;
		} catch (IOException e) {
			Log.e("LibraryLoaderHelper", "Failed to copy " + fileName, e);
		} catch (UnsatisfiedLinkError e) {
			Log.e("LibraryLoaderHelper", "Failed to load " + copy, e);
		}
		return false;
	}

	/** Removes the copies off the calling thread; a loaded library stays loaded. */
	public static void deleteWorkaroundLibrariesAsynchronously(Context context) {
		final File dir = context.getDir(WORKAROUND_DIR, Context.MODE_PRIVATE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles gives null if the folder cannot be read, and then nothing is deleted.
				// Failed deletes are ignored.
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}
			}
		}).start();
	}
}
