/*
 * Installs a native crash handler and uploads the minidump files it leaves behind. init configures
 * a lazily created singleton from the given params, or from the "ndkcrashreporter" section of
 * Galnofen.getCargo() when params is null. Only when enabled is true and an endpoint is set does
 * it load the native library, install the handler and, if online, start an UploadTask. Metadata
 * set through the static methods lives in one JSONObject, which caughtException writes beside a
 * dump as a .metadata file. The task zips each .dmp, posts it as multipart form data with product,
 * version, platform and metadata fields, and deletes it after a 2xx reply.
 */
package com.dalmevia.ndkcrashreporter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import galnofen.android.Galnofen;

import org.json.JSONException;
import org.json.JSONObject;

public class NDKCrashReporter {
	
	public static final String LOG_TAG = "ndkcrashreporter";
	
	/**
	 * Shared singleton, created on first use by getInstance and set to null by finalize.
	 */
	private static NDKCrashReporter s_instance = null;
	
	private boolean mEnableLog;
	private boolean mEnabled;
	private String mEndpoint;
	private WeakReference<Context> mContextRef;
	/**
	 * Read only inside _init, so setOnlineStatus must run before init to allow or skip the startup
	 * upload.
	 */
	private boolean mOnline = true;
	
	/**
	 * Name of the private app directory that holds the .dmp and .metadata files.
	 */
	private String CRASH_PREFIX = "crashdump";
	/**
	 * Form field names for platform, product and version, sent with every upload.
	 */
	private String PLATFORM_KEY = "plfm";
	private String PRODUCT_KEY = "prod";
	private String VERSION_KEY = "ver";
	
	/**
	 * Metadata gathered at run time and written beside each crash dump by caughtException.
	 */
	private JSONObject mMetadata;
	
	/**
	 * Can be called more than once; each call rereads the settings and, if enabled, loads the
	 * library, installs the handler and starts another upload.
	 */
	public static void init(Context ctx, JSONObject params) {
		getInstance()._init(ctx, params);
	}
	
	public static void setOnlineStatus(boolean online) {
		NDKCrashReporter self = getInstance();
		self.mOnline = online;
	}
	
	/**
	 * Values are stored as strings, and a repeated key replaces the old value; calls before init
	 * work because the constructor already created the object.
	 */
	public static void setMetadata(String key, String value) {
		try {
			if (getInstance().mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Set Metadata <" + key + ", " + value + ">");
			getInstance().mMetadata.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null both for a missing key and when reading the value fails.
	 */
	public static String getMetadata(String key) {
		try {
			if (getInstance().mMetadata.has(key)) {
				if (getInstance().mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Get Metadata <" + key + ">");
				return getInstance().mMetadata.getString(key);
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static void deleteMetadata(String key) {
		if (getInstance().mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Delete Metadata <" + key + ">");
		getInstance().mMetadata.remove(key);
	}
	
	public static void clearMetadata() {
		if (getInstance().mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Clear Metadata");
		// Replaces the object instead of emptying it; later setMetadata calls fill the new one.
		getInstance().mMetadata = new JSONObject();
	}
	
	/**
	 * Because the instance is created on demand, the public static methods never see null, unlike
	 * caughtException, which returns early when no instance exists.
	 */
	private static NDKCrashReporter getInstance() {
		if (s_instance == null) {
			s_instance = new NDKCrashReporter();
		}
		return s_instance;
	}
	
	private NDKCrashReporter() {
		mMetadata = new JSONObject();
		s_instance = this;
	}
	
	private String getEnvarsNamespace() {
		return LOG_TAG;
	}
	
	/**
	 * Resets the settings first, so keys missing from params fall back to enabled true, no
	 * endpoint and no logging.
	 */
	private void _init(Context ctx, JSONObject params) {
		mContextRef = new WeakReference<Context>(ctx);
		mEnabled = true;
		mEndpoint = null;
		mEnableLog = false;
		
		// With no params, reporting stays off unless the cargo section itself sets enabled true;
		// if the section is missing, params stays null and nothing is installed.
		if (params == null) {
			mEnabled = false;
			JSONObject envars = Galnofen.getCargo();
			if (envars.has(getEnvarsNamespace())) {
				try {
					params = envars.getJSONObject(getEnvarsNamespace());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
		if (params != null) {
			try {
				if (params.has("log")) {
					mEnableLog = params.getBoolean("log");
				}
				if (params.has("enabled")) {
					mEnabled = params.getBoolean("enabled");
				}
				if (params.has("endpoint")) {
					mEndpoint = params.getString("endpoint");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Example: {"enabled":true} with no endpoint returns here, so neither the native
			// library nor the handler is set up.
			if (!mEnabled || mEndpoint == null) return;
			if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "NDK Crash Reporter Enabled");
			
			// The library must be loaded before the native handler methods declared below can be
			// called.
			System.loadLibrary(NDKCrashReporter.LOG_TAG);
			enableBreakpadExceptionHandler();
			
			// Dumps left by earlier crashes are uploaded right away on a background thread.
			if (mOnline) backgroundUpload(mEndpoint);
		}
	}
	
	@Override
	public void finalize() {
		if (mEnabled) disableBreakpadExceptionHandler();
		s_instance = null;
	}
	
	/**
	 * This is the same private directory that backgroundUpload scans; Context.getDir creates it if
	 * it is missing.
	 */
	private String getCrashDumpPath() {
		return mContextRef.get().getDir(CRASH_PREFIX, Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	/**
	 * Receives the path of a new dump and writes a metadata file only when metadata exists, so
	 * dumps without one are uploaded with only the base fields.
	 */
	private static void caughtException(String path) {
		if (s_instance == null) return;
		if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Caught Exception:" + path);
		JSONObject metadata = getInstance().mMetadata;
		if (metadata.length() > 0) {
			try {
				if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata Found.");
				String metadata_str = metadata.toString();
				if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata:" + metadata_str);
				// Example: crashdump/abc.dmp becomes crashdump/abc.metadata, the name
				// buildRequestData looks for.
				String metadata_path = path.replace(".dmp", ".metadata");
				if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata Path:" + metadata_path);
				File metadata_file = new File(metadata_path);
				FileOutputStream fos = new FileOutputStream(metadata_file);
				try {
					fos.write(metadata_str.getBytes("UTF-8"));
					fos.flush();
				} finally {
					fos.close();
				}
				if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata Written");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Product is the package name and version is its versionName; if the package lookup fails,
	 * nothing is uploaded.
	 */
	private void backgroundUpload(String endpoint) {
		String product = mContextRef.get().getPackageName();
		String version;
		try {
			version = mContextRef.get().getPackageManager().getPackageInfo(product, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		if (endpoint != null) mEndpoint = endpoint;
		File crashdump_dir = mContextRef.get().getDir(CRASH_PREFIX, Context.MODE_PRIVATE);
		// Only .dmp files are queued; each dump's .metadata file is read while that dump is
		// uploaded.
		File[] crashes = crashdump_dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".dmp");
			}
		});
		// The base fields go in mParams, which doInBackground copies for each dump.
		UploadTask uploadTask = new UploadTask();
		uploadTask.mParams = new Bundle();
		uploadTask.mParams.putString(PRODUCT_KEY, product);
		uploadTask.mParams.putString(VERSION_KEY, version);
		uploadTask.mParams.putString(PLATFORM_KEY, "and:ndk");
		uploadTask.execute(crashes);
	}
	
	private class UploadTask extends AsyncTask<File[], Integer, Integer> {
		
		public Bundle mParams;
		
		/**
		 * Returns the full multipart body for one dump, or null on an I/O error so the caller
		 * skips that file.
		 */
		private byte[] buildRequestData(File f, Bundle params) {
			byte[] result = null;
			try {
				String filename = f.getName();
				String mfilename = f.getAbsolutePath().replace(".dmp", ".metadata");
				if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata Test Path:" + mfilename);
				File metafile = new File(mfilename);
				if (metafile.exists()) {
					if (s_instance.mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Metadata Exists");
					BufferedReader reader = new BufferedReader(new FileReader(metafile));
					StringBuilder sb = new StringBuilder();
					char[] buffer = new char[512];
					try {
						// Reads in 512-char chunks until read returns no more characters,
						// collecting the whole metadata file.
						int bytesRead = reader.read(buffer);
						while (bytesRead > 0) {
							sb.append(buffer, 0, bytesRead);
							bytesRead = reader.read(buffer);
						}
					} finally {
						reader.close();
					}
					JSONObject metadata;
					try {
						// Invalid JSON is ignored and the dump is still sent with the base fields;
						// a non-string value stops the copy of the keys after it.
						metadata = new JSONObject(sb.toString());
						Iterator<String> itr = metadata.keys();
						while (itr.hasNext()) {
							String key = itr.next();
							String value = metadata.getString(key);
							// Sidecar keys go into this dump's own copy of the base fields and
							// can override product, version or platform for this dump only.
							params.putString(key, value);
							if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Additional Param " + key + "=>" + value);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				FileInputStream infile = new FileInputStream(f);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The dump is compressed in memory as a single zip entry named after the file, so
				// the whole archive is held in memory.
				ZipOutputStream zos = new ZipOutputStream(baos);
				ZipEntry entry = new ZipEntry(filename);
				try {
					zos.putNextEntry(entry);
					byte[] buffer = new byte[512];
					int bytes_read = infile.read(buffer);
					while (bytes_read > 0) {
						zos.write(buffer, 0, bytes_read);
						bytes_read = infile.read(buffer);
					}
					zos.flush();
					zos.closeEntry();
					// Closing the zip stream writes the archive's end, so baos holds a complete
					// archive before it is copied into the body.
					zos.close();
				} finally {
					infile.close();
				}
				// Each part delimiter is "--" plus the header's boundary token AX4f02d, so the two
				// must change together; the closing delimiter adds a trailing "--".
				String BOUNDARY = "--AX4f02d";
				String CRLF = "\r\n";
				ByteArrayOutputStream osb = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(osb);
				dataOut.writeBytes(CRLF);
				dataOut.writeBytes(BOUNDARY);
				dataOut.writeBytes(CRLF);
				// Each Bundle key becomes a text form field followed by a delimiter, for example
				// prod, ver, plfm and any metadata keys.
				Iterator<String> keyitr = params.keySet().iterator();
				while (keyitr.hasNext()) {
					String key = keyitr.next();
					dataOut.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF);
					dataOut.writeBytes(params.getString(key) + CRLF + BOUNDARY + CRLF);					
				}
				dataOut.writeBytes("Content-Disposition: form-data; name=\"upload_file_minidump\"; filename=\"" + filename + "\"" + CRLF);
				dataOut.writeBytes("Content-Type: application/octet-stream" + CRLF);
				dataOut.writeBytes("Content-Transfer-Encoding: binary" + CRLF + CRLF);
				dataOut.write(baos.toByteArray());
				dataOut.writeBytes(CRLF + BOUNDARY + "--" + CRLF);
				result = osb.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Uploads the dumps one at a time to mEndpoint and returns how many were accepted.
		 */
		@Override
		protected Integer doInBackground(File[]... filelists) {
			int processed = 0;
			File[] filelist = filelists[0];
			if (filelist.length > 0 && mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Preparing to upload " + Integer.toString(filelist.length) + " crashes...");
			for (int i = 0; i < filelist.length; ++i) {
				if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "File " + filelist[i].getAbsolutePath());
				// A fresh copy of mParams for each file keeps one dump's metadata keys out of the
				// next dump's request.
				byte[] requestData = buildRequestData(filelist[i], new Bundle(mParams));
				if (requestData == null) continue;
				try {
					URL url = new URL(mEndpoint);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=AX4f02d");
					conn.setDoOutput(true);
					// Fixed-length streaming needs the exact body size up front, which is why the
					// whole request is built in memory first.
					conn.setFixedLengthStreamingMode(requestData.length);
					conn.setRequestProperty("Content-Length", Integer.toString(requestData.length));
					OutputStream os = new BufferedOutputStream(conn.getOutputStream());
					os.write(requestData, 0, requestData.length);
					os.flush();
					os.close();
					int responseCode = conn.getResponseCode(); 
					String responseMsg = conn.getResponseMessage();
					if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Response Code:" + Integer.toString(responseCode));
					if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Response Message:" + responseMsg);
					conn.disconnect();
					// Example: 201 / 100 is 2, so the dump counts as uploaded; 302 or 500 skips
					// the delete.
					if (responseCode / 100 != 2) continue;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					continue;
				}
				// Only a 2xx response counts as uploaded and deletes the dump; an error status or
				// an I/O failure keeps it for a later attempt.
				++processed;
				filelist[i].delete();
				// Reports the 1-based position in the list, not the number uploaded so far.
				publishProgress(i + 1);
			}
			return processed;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Uploaded " + progress[0].toString() + " dumps");
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (mEnableLog) Log.i(NDKCrashReporter.LOG_TAG, "Total Uploads:" + result.toString());
		}   
	}
	
	/**
	 * Implemented in the ndkcrashreporter native library, which _init loads before calling enable.
	 */
	private native void enableBreakpadExceptionHandler();
	private native void disableBreakpadExceptionHandler();
}
