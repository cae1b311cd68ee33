/*
 * Static bridge that lets native game code reach Android services through one host activity held
 * weakly: package and install queries, save-data and asset lookups, URL launching, sharing, mail,
 * local notifications, storage paths, hashing and HTTP transfers. setHostActivity must run before
 * nearly every other method, since most of them dereference the stored activity reference
 * directly. getURL is the network core: it sends a request, records the status and response
 * headers in static fields read back by getLastHTTPStatus and getLastResponseHeaders, and reports
 * transfer progress through the native progress_callback. The three hmacSha1Init, hmacSha1Update
 * and hmacSha1Finalize methods share one Mac instance and must be called in that order.
 */
package com.velvovan.DCPortableGameClient.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.velvovan.DCPortableGameClient.BANNER_POSITION;
import com.velvovan.DCPortableGameClient.DCPortableGameClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class SysUtils {
	/**
	 * Incremental HMAC state shared by hmacSha1Init, hmacSha1Update and hmacSha1Finalize; null
	 * means no digest is in progress, so Update does nothing and Finalize returns "".
	 */
	private static Mac mac_inst;
	/**
	 * Status of the most recent getURL call, or 0 when that call failed without a usable HTTP
	 * status; the error path in getURL may rewrite the raw code.
	 */
	private static int mHTTPStatus = 0;
	/**
	 * Response headers of the most recent getURL call that got a response, as a JSON object keyed
	 * by header name; stays null until the first such response.
	 */
	private static JSONObject mResponseHeaders = null;

    /**
     * Weak so this static class does not keep a finished activity alive; get() can yield null once
     * the activity is collected, and most methods below call get() with no check.
     */
    private static WeakReference<Activity> _activityRef = null;
    
    /**
     * Each expansion and banner helper casts the host to DCPortableGameClient and forwards the
     * call, so the activity given to setHostActivity must be that class or the cast throws
     * ClassCastException.
     */
    static public void setAllowCellularDownload(boolean status) {
    	((DCPortableGameClient)_activityRef.get()).setAllowCellularDownload(status);
    }
    
    static public void pauseExpansionDownload() {
    	((DCPortableGameClient)_activityRef.get()).pauseExpansionDownload();
    }
    
    static public void resumeExpansionDownload() {
    	((DCPortableGameClient)_activityRef.get()).resumeExpansionDownload();
    }
    
    static public byte[] getExpansionFileData(String filepath) {
    	return ((DCPortableGameClient)_activityRef.get()).getExpansionFileData(filepath);
    }
    static public boolean getExpansionContainsFile(String filepath) {
    	return ((DCPortableGameClient)_activityRef.get()).getExpansionContainsFile(filepath);
    }
    static public String[] getExpansionFileNames() {
    	return ((DCPortableGameClient)_activityRef.get()).getExpansionFileNames();
    }
    static public long[] getExpansionFileInfo(String filepath) {
    	return ((DCPortableGameClient)_activityRef.get()).getExpansionFileInfo(filepath);
    }
	static public AssetFileDescriptor getExpansionFileDescriptor(String filepath) {
    	return ((DCPortableGameClient)_activityRef.get()).getExpansionFileDescriptor(filepath);
    }
    /**
     * Hashes the encoded bytes of the package's first signing certificate into a 40-character
     * lowercase hex SHA-1 string. Any failure, including an unknown package, is printed and gives
     * "".
     */
    static public String getAPKSignature(String packageName) {
    	String result = "";
		try {
			Signature sig = _activityRef.get().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0];
			byte[] cert = sig.toByteArray();
			result = Sha1(cert);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
    }
    
    /**
     * The app's own package always reports false. Otherwise a package counts as installed only if
     * at least one of its activities matches MAIN with category LAUNCHER, so an installed package
     * without a launcher entry also gives false.
     */
    static public boolean checkAppInstalled(String packageName) {
		boolean result = false;
		if (packageName.equals(_activityRef.get().getPackageName())) {
			result = false;
		}
		else {

			Intent i = new Intent();
	        i.setAction("android.intent.action.MAIN");
	        i.addCategory("android.intent.category.LAUNCHER");
	        i.setPackage(packageName);
	        PackageManager pm = _activityRef.get().getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
	        if (activities != null) {
	        	result = activities.size() > 0 ? true : false;
	        }
		}
		return result;
	}
    
    /**
     * Returns null for the app's own package, "" when the package has no launcher activity or its
     * PackageInfo lookup throws, and otherwise its versionName, which may itself be null if the
     * package declares none.
     */
    static public String checkAppVersionInstalled(String packageName) {
    	String result = null;
		if (packageName.equals(_activityRef.get().getPackageName())) {
			result = null;
		}
		else {

			Intent i = new Intent();
	        i.setAction("android.intent.action.MAIN");
	        i.addCategory("android.intent.category.LAUNCHER");
	        i.setPackage(packageName);
	        PackageManager pm = _activityRef.get().getPackageManager();
	        List<ResolveInfo> activities = pm.queryIntentActivities(i, 0);
	        if (activities == null) {
	        	result = "";
	        }
	        else {
		        if (activities.size() > 0) 
		        {
		        	try {
		        		PackageInfo pinfo = pm.getPackageInfo(packageName, 0);
		        		result = pinfo.versionName;
		        	}
		        	catch (Exception e) {
		        		e.printStackTrace();
		        		result = "";
		        	}
		        }
		        else {
		        	result = "";
		        }
	        }
		}
		return result;
	}
    
    /**
     * Support is detected only by a content provider registered under the authority packageName
     * plus ".savegame", the same authority readSaveData queries; the app's own package always
     * gives false.
     */
    static public boolean checkSaveTransferSupported(String packageName) {
		boolean result = false;
		if (packageName.equals(_activityRef.get().getPackageName())) {
			result = false;
		}
		else {
			
			PackageManager pm = _activityRef.get().getPackageManager();
			ProviderInfo pi = pm.resolveContentProvider(packageName + ".savegame", 0);
			if (pi != null)
				result = true;
			else
				result = false;
		}
		return result;
	}
    
    static public String readSaveData(String packageName) {
		// Queries the profile path of the other package's savegame provider with no projection or
		// selection, so the row layout is whatever that provider returns.
		Uri u = Uri.parse("content://"+packageName+".savegame/profile");
		Cursor c = _activityRef.get().getContentResolver().query( u, null, null,
																  null, null );
		String result = "";
		// An empty or missing cursor gives "{}" so callers always receive parseable JSON; only the
		// first column of the first row is read.
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();
			result = c.getString(0);
		}
		else
		{
			result = "{}";
		}
		if (c != null)
			c.close();
		return result;
	}
        
    /**
     * One of the few methods that tolerate a missing host: with no reference set, the call is
     * dropped silently.
     */
    static public void setKeepScreenOn(boolean flag) {
    	if (_activityRef != null) {
    		((DCPortableGameClient)_activityRef.get()).setKeepScreenOn(flag);
    	}
    }
    
    /**
     * Only one exact manufacturer and model pair is reported as lacking mipmap support; every
     * other device returns true.
     */
    static public boolean isMipMapSupported() {
        if (android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL.equals("Kindle Fire"))
            return false;
        else
            return true;
    }
    
    /**
     * Passing null clears the reference; afterwards the methods that test _activityRef for null
     * return their defaults, while the rest throw NullPointerException.
     */
    static public void setHostActivity(Activity activity) {
		if (activity == null)
			_activityRef = null;
		else
			_activityRef = new WeakReference<Activity>(activity);
        
        if (getDebuggableFlag())
        {
            
        }
	}
    
    /**
     * Uses the application context so the toast does not hold the activity; the flag picks
     * LENGTH_LONG over LENGTH_SHORT.
     */
    static public void showToastMessage(String message, boolean longDuration) {
		if (longDuration)
			Toast.makeText(_activityRef.get().getApplicationContext(), message, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(_activityRef.get().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Reports whether any installed activity resolves an ACTION_VIEW intent for the parsed URI; a
     * scheme no app handles gives false.
     */
    static public boolean canLaunchURL(String urlstr) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse(urlstr));

		PackageManager packageManager = _activityRef.get().getPackageManager();
		List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
		
		return activities.size()>0;
	}
    
    /**
     * Runs the same resolution as canLaunchURL first and starts the activity only when something
     * matches, so an unhandled URI does nothing instead of throwing ActivityNotFoundException.
     */
    static public void launchURL(String urlstr) {
		Intent i = new Intent(Intent.ACTION_VIEW);

		i.setData(Uri.parse(urlstr));

		List<ResolveInfo> activities = _activityRef.get().getPackageManager().queryIntentActivities(i, 0);
		
		if (activities.size()>0)
			_activityRef.get().startActivity(i);
    }
    
    /**
     * Opens the URL inside WebViewActivity, passing it under the ACTION_WEB_SEARCH constant used
     * as an extra key; that activity must read the same key.
     */
    static public void launchURLWithInAppBrowser(String urlstr){
    			Intent i = new Intent(_activityRef.get(), WebViewActivity.class);
				i.putExtra(Intent.ACTION_WEB_SEARCH, urlstr);
				_activityRef.get().startActivity(i);
	}
    
    /**
     * Same as the one-argument version plus an "enable_auto_url_detection" boolean extra for
     * WebViewActivity.
     */
    static public void launchURLWithInAppBrowser(String urlstr, boolean enableAutoURLDetection ){
			Intent i = new Intent(_activityRef.get(), WebViewActivity.class);	
			i.putExtra(Intent.ACTION_WEB_SEARCH,urlstr);
			i.putExtra("enable_auto_url_detection", enableAutoURLDetection);
			_activityRef.get().startActivity(i);
	}
    
    /**
     * Uses the package's launch intent; when the package has none, the thrown
     * NameNotFoundException is caught like any other failure, printed, and nothing starts.
     */
    static public void launchApp(String packageId) {
    	PackageManager pm = _activityRef.get().getPackageManager();
    	try {
		    Intent i; 
		    i = pm.getLaunchIntentForPackage(packageId);
		    if (i == null)
		        throw new PackageManager.NameNotFoundException();
		    i.addCategory(Intent.CATEGORY_LAUNCHER);
		    _activityRef.get().startActivity(i);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps. Subject and body are
     * added only when non-empty, and the attachment only when the path names an existing readable
     * file, passed as a file URI; otherwise the mail is offered without it.
     */
    static public void sendMail(String subject, String body, String attachment) {
    	Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
    	i.setType("text/plain");
        i.setData(Uri.parse("mailto:"));
    	
    	if (subject != null && !subject.equals("")) {
    		i.putExtra(Intent.EXTRA_SUBJECT, subject);
    	}
    	if (body != null && !body.equals("")) {
    		i.putExtra(Intent.EXTRA_TEXT   , body);
    	}
    	if (attachment != null && !attachment.equals("")) {
    		File file = new File(attachment);
    		if (file.exists() && file.canRead()) {
    			Uri uri = Uri.fromFile(file);
    			i.putExtra(Intent.EXTRA_STREAM, uri);	
    		}
    	}
    	_activityRef.get().startActivity(Intent.createChooser(i, "Send Email..."));
    }
    
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF avoids sign
     * extension, so byte -1 gives v=255 and "ff", while 0x0A gives "0a". An empty array gives "".
     */
    static public String bytesToHex(byte[] bytes) {
    	final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	    char[] hexChars = new char[bytes.length * 2];
	    int v;
	    for ( int j = 0; j < bytes.length; j++ ) {
	        v = bytes[j] & 0xFF;
	        hexChars[j*2] = hexArray[v>>>4];
	        hexChars[j*2+1] = hexArray[v&0x0F];
	    }
	    return new String(hexChars);
    }
    
    /**
     * Starts an incremental HMAC-SHA1, replacing any digest already in progress; on failure only
     * an error is logged.
     */
    static public void hmacSha1Init(byte[] key) {
    	try {
    		SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
    		mac_inst = Mac.getInstance("HmacSHA1");
    		mac_inst.init(signingKey);
    	}
    	catch (Exception e) {
    		Log.e("SysUtils", "hmacSha1 Init Error.");
    	}
    }
    
    /**
     * Feeds one more chunk into the digest started by hmacSha1Init; chunks are concatenated, so
     * updating with "ab" then "c" equals one update with "abc". Ignored when no digest is in
     * progress.
     */
    static public void hmacSha1Update(byte[] data) {
    	if (mac_inst != null) {
    		try {
    		mac_inst.update(data);
    		}
    		catch (Exception e) {
        		Log.e("SysUtils", "hmacSha1 Update Error.");
        	}
    	}
    }
    
    /**
     * Returns the lowercase hex digest, 40 characters for SHA-1, and clears mac_inst so the next
     * digest needs a fresh hmacSha1Init; returns "" when none was started.
     */
    static public String hmacSha1Finalize() {
    	String result = "";
    	if (mac_inst != null) {
    		try {
	    		byte[] rawDigest = mac_inst.doFinal();
	    		mac_inst = null;
	    		result = bytesToHex(rawDigest);
    		}
    		catch (Exception e) {
        		Log.e("SysUtil", "hmacSha1 Finalize Error.");
        	}
    	}
    	return result;
    }
    
    /**
     * One-shot form of the Init, Update, Finalize sequence using its own Mac, so it neither reads
     * nor disturbs mac_inst; errors give "".
     */
    static public String hmacSha1(byte[] key, byte[] data) {
    	String result = "";
    	try {
    		SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
    		Mac mac = Mac.getInstance("HmacSHA1");
    		mac.init(signingKey);
    		byte[] rawDigest = mac.doFinal(data);
    		result = bytesToHex(rawDigest);
    	}
    	catch (Exception e) {
    		Log.e("SysUtils", "hmacSha1 Error.");
    	}
    	return result;
    }
    
    /**
     * Hex SHA-1 of the whole array, 40 characters, or "" if the digest cannot be created.
     */
    static public String Sha1(byte[] data) {
    	String result = "";
    	try {
    		MessageDigest md = MessageDigest.getInstance("SHA-1");
    		md.update(data);
    		byte[] digest = md.digest();
    		md.reset();
    		result = bytesToHex(digest);
    	}
    	catch (Exception e) {
    		Log.e("SysUtil", "Sha1 Digest Error.");
    	}
    	return result;
    }
    
    /**
     * Hex MD5 of the whole array, 32 characters, or "" on failure.
     */
    static public String Md5(byte[] data) {
    	String result = "";
    	try {
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(data);
    		byte[] digest = md.digest();
    		md.reset();
    		result = bytesToHex(digest);
    	}
    	catch (Exception e) {
    		Log.e("SysUtil", "Sha1 Digest Error.");
    	}
    	return result;
    }
    
    /**
     * Compresses the dump into a single zip entry named filename, wraps it as a
     * multipart/form-data body with the fields prod, ver, plfm and upload_file_minidump, and POSTs
     * it through getURL. The response body is discarded, though getLastHTTPStatus still reflects
     * it. A zip failure returns before any request is made.
     */
    static public void uploadMinidump(String urlstr, String product, String version, String filename, byte[] filedata) {
    	byte[] bs = null;
    	try {
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	ZipOutputStream zos = new ZipOutputStream( baos );
	    	ZipEntry entry = new ZipEntry( filename );
	    	zos.putNextEntry( entry );
	    	zos.write( filedata );
	    	zos.flush();
	    	zos.closeEntry();
	    	// Closing the zip stream writes the archive's central directory; taking the bytes
	    	// before this would give an incomplete archive.
	    	zos.close();
	    	bs = baos.toByteArray();
    	} catch (IOException iex) {
    		iex.printStackTrace();
    		return;
    	}

    	// The boundary must match the one declared in the Content-Type header passed to getURL
    	// below, and must not occur inside the zipped data for the parts to split correctly.
    	String BOUNDARY = "AX4f02d";
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer); 
        
        String twoHyphens = "--";
        String lineEnd = "\r\n";
        byte[] request_buffer = null;
        try {
        	dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(twoHyphens + BOUNDARY + lineEnd);
            dataOut.writeBytes("Content-Disposition: form-data; name=\"prod\"" + lineEnd);
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(product);
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(twoHyphens + BOUNDARY + lineEnd);
            dataOut.writeBytes("Content-Disposition: form-data; name=\"ver\"" + lineEnd);
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(version);
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(twoHyphens + BOUNDARY + lineEnd);
            dataOut.writeBytes("Content-Disposition: form-data; name=\"plfm\"" + lineEnd);
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes("and:ndk");
            dataOut.writeBytes(lineEnd);
            dataOut.writeBytes(twoHyphens + BOUNDARY + lineEnd);
            dataOut.writeBytes("Content-Disposition: form-data; name=\"upload_file_minidump\"; filename=\"" + filename + "\"" + lineEnd);
            dataOut.writeBytes("Content-Type: application/octet-stream\r\n");
            dataOut.writeBytes("Content-Transfer-Encoding: binary" + lineEnd + lineEnd);
            // The zip bytes are written straight to the underlying buffer; since DataOutputStream
            // keeps no buffer of its own, they land in order between the part headers and the
            // closing boundary.
            buffer.write(bs);
            dataOut.writeBytes(lineEnd);
            // The closing delimiter is the boundary followed by two hyphens, ending the multipart
            // body.
            dataOut.writeBytes(twoHyphens + BOUNDARY + twoHyphens + lineEnd);
            request_buffer = buffer.toByteArray();
        } 
        catch (IOException e) {
			e.printStackTrace();
		}
        finally {
        	if (buffer != null) {
        		try {
					buffer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        // If building the body failed, request_buffer is null and getURL sends the POST without a
        // body.
        SysUtils.getURL(0, urlstr, "POST"
        		,"{\"Content-Type\":\"multipart/form-data; boundary=" + BOUNDARY + "\"}", request_buffer, null);
    }
	// ----------------------------------------------------------
	static public byte[] getURL(int session, String urlstr, String method, String headerjson, byte[] postdata, String save_path) {
		// Performs one HTTP request. With save_path null, the body or error body is returned as
		// bytes; with save_path set, a 200, 201 or 206 body is streamed into save_path plus
		// ".part" then renamed to save_path, and the method returns save_path's bytes whatever the
		// outcome, so callers must check getLastHTTPStatus. Returns null only when the connection
		// cannot be opened. session is passed unchanged to progress_callback.
		int buffer_size = 1024;
		// Each read fills at most these 1024 bytes, and progress_callback fires once per read.
		byte[] byte_buffer = new byte[buffer_size];
		byte[] ret_bytes = null;
		int total_bytes = 0;
		HttpURLConnection conn;
		try {
			URL url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			// Connect timeout 10 s and read timeout 20 s; a timeout surfaces as an exception
			// handled by the catch further below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
		} catch (IOException e) {
			e.printStackTrace();
			if (getDebuggableFlag()) {
				Log.e("DCSysUtils", "Error opening HttpURLConnection to " + urlstr);
			}
			return null;
		}
		try {
			// set the method (GET, PUT, POST, DELETE)
			conn.setRequestMethod(method);
			boolean append_file = false;
			// Each key and value of the JSON object becomes a request header, for example
			// {"Content-Type":"text/plain"}. Malformed JSON is logged in debug builds and the
			// request proceeds; headers set before the failure stay.
			if (headerjson != null) {
				try {
					JSONObject jsonobj = new JSONObject(headerjson);
					for (Iterator<String> iter = jsonobj.keys(); iter.hasNext();) {
						String header_key = iter.next();
						String header_value = jsonobj.getString(header_key);
						conn.setRequestProperty(header_key, header_value);
					}
				} catch (Exception e) {
					if (getDebuggableFlag()) {
						Log.e("DCSysUtils", "ERROR: Supplied header json is not valid.");
					}
				}
			}

			// Resume support: if save_path plus ".part" exists, a Range header asks for the bytes
			// after it, so a 5000-byte partial file sends "Range: bytes=5000-".
			if (save_path != null) {
				Log.i("DCSysUtils", "Testing file " + save_path + ".part");
				File testfile = new File(save_path + ".part");
				if (testfile.exists()) {
					append_file = true;
					if (getDebuggableFlag()) {
						Log.i("DCSysUtils", "Resuming from byte " + testfile.length());
					}
					conn.setRequestProperty("Range", "bytes=" + Long.toString(testfile.length()) + "-");
				}
			}

			// setup up the post data if any
			if (postdata != null) {
				// Fixed-length streaming sends the body without the connection buffering it all,
				// and fixes the length to postdata.length.
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(postdata.length);
				conn.setRequestProperty("Content-Length", Integer.toString(postdata.length));
				OutputStream out = new BufferedOutputStream(conn.getOutputStream());
				out.write(postdata, 0, postdata.length);
				out.flush();
				out.close();
			}
			// read the response
			mHTTPStatus = conn.getResponseCode();
			if (getDebuggableFlag()) {
				Log.i("DCSysUtils", "Response:" + mHTTPStatus);
			}
			// Headers are collected until the first missing value; the status line (index 0 on
			// this connection) has a null key and is skipped.
			mResponseHeaders = new JSONObject();
			int k = 0;
			for(;;) {
				String hkey = conn.getHeaderFieldKey(k);
				String hval = conn.getHeaderField(k);
				if(hval == null) {
					break;
				}
				if(hkey != null) {
					mResponseHeaders.put(hkey, hval);
				}
				k++;
			}
			InputStream in =  new BufferedInputStream(conn.getInputStream());
			// Only these success statuses go to the file; any other status, or a null save_path,
			// reads the body into memory instead.
			if (save_path != null && (mHTTPStatus == HttpURLConnection.HTTP_OK || mHTTPStatus == HttpURLConnection.HTTP_CREATED || mHTTPStatus == HttpURLConnection.HTTP_PARTIAL))
			{
				// write the contents into the save location
				OutputStream ofstream = null;
				try {
					String temp_path = save_path + ".part";
					File outfile = new File(temp_path);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
						outfile.setWritable(true);
					// base_bytes is the size kept from an earlier partial download and offsets
					// progress, since getContentLength covers only this response.
					long base_bytes = 0;
					
					// Without a resume request, or when the server ignored it and sent the whole
					// body (not 206), an existing partial file is discarded and recreated, so stale
					// bytes are not prefixed to a fresh full response.
					if (outfile.exists()) {
						if (append_file == false || mHTTPStatus != HttpURLConnection.HTTP_PARTIAL) {
							outfile.delete();
							outfile.createNewFile();
						}
						else {
							base_bytes = outfile.length();
						}
					}
					else {
						outfile.createNewFile();
					}
					// Append mode is on whenever a Range was requested, but when the file was just
					// recreated it is empty, so appending and overwriting agree.
					ofstream = new BufferedOutputStream(new FileOutputStream(outfile, append_file));
					
					int bytes_read;
					while ((bytes_read = in.read(byte_buffer)) > 0) {
						total_bytes += bytes_read;
						// With a 5000-byte partial file and a 206 carrying 3000 bytes, progress
						// runs up to 8000 of 8000.
						progress_callback(session, total_bytes + base_bytes, conn.getContentLength() + base_bytes);
						ofstream.write(byte_buffer, 0, bytes_read);
					}
					if (ofstream != null) {
						ofstream.close();
						ofstream = null;
					}
					File savefile = new File(save_path);
					// Only after the whole body is written does the .part file take the final
					// name, so save_path never holds a partial download.
					outfile.renameTo(savefile);
				} catch (Exception e) {
					e.printStackTrace();
					// On a write failure the status becomes 0 and the .part file is left in place,
					// so a later call with the same save_path sends a Range from its length.
					mHTTPStatus = 0;
					if (ofstream != null) {
						ofstream.close();
						ofstream = null;
					}
				}
				in.close();
			}
			else {
				// write the response into a buffer
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				int bytes_read;
				while ((bytes_read = in.read(byte_buffer)) > 0) {
					total_bytes += bytes_read;
					// getContentLength is -1 when the server gives no length, and that value is
					// then passed as the total.
					progress_callback(session, total_bytes, conn.getContentLength());
					os.write(byte_buffer, 0, bytes_read);
				}
				in.close();
				ret_bytes = os.toByteArray();
			}
		} catch (Exception e) {
			// The error path re-reads the status: a FileNotFoundException, which HttpURLConnection
			// throws from getInputStream for some error statuses, is reported as 404 when the code
			// was 200, 201 or 404 and stays 401 when it was 401; every other case becomes 0.
			e.printStackTrace();
			try {
				mHTTPStatus = conn.getResponseCode();
				if (e instanceof FileNotFoundException && (mHTTPStatus == HttpURLConnection.HTTP_OK || mHTTPStatus == HttpURLConnection.HTTP_CREATED || mHTTPStatus == HttpURLConnection.HTTP_NOT_FOUND)) {
					// this could be a strange non-HTTP conforming server
					mHTTPStatus = HttpURLConnection.HTTP_NOT_FOUND;
				}
				else if (e instanceof FileNotFoundException && mHTTPStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// this is likely a login failed
					mHTTPStatus = HttpURLConnection.HTTP_UNAUTHORIZED; 
				}
				else {
					mHTTPStatus = 0;
				}
				// The error body, if any, becomes the returned bytes, so callers can read a
				// server's error message; if getErrorStream yields nothing (no body) the bytes are
				// empty and the status stays.
				InputStream ein =  new BufferedInputStream(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0]));
				ByteArrayOutputStream eout = new ByteArrayOutputStream();
				int bytes_read;
				total_bytes = 0;
				while ((bytes_read = ein.read(byte_buffer)) > 0) {
					total_bytes += bytes_read;
					eout.write(byte_buffer, 0, bytes_read);
				}
				ein.close();
				ret_bytes = eout.toByteArray();
				eout.close();
			}
			catch (Exception e1) {
				e1.printStackTrace();
				Log.e("DCSysUtils", "Unknown Error.");
				mHTTPStatus = 0;
			}
		} finally {
			// Disconnect runs on every path once the connection was opened, including both catch
			// branches.
			conn.disconnect();
		}
		return (save_path != null) ? save_path.getBytes() : ret_bytes;
	}

	// ----------------------------------------------------------
	static public int getLastHTTPStatus() {
		return mHTTPStatus;
	}

	// ----------------------------------------------------------
	static public String getLastResponseHeaders() {
		// Serialised as a JSON object string such as {"Content-Type":"text/html"}; null before any
		// getURL call has received a response.
		return (mResponseHeaders != null) ? mResponseHeaders.toString() : null;
	}

	// ----------------------------------------------------------
	static public boolean isWifiConnected() {
		// Checks the Wi-Fi network specifically, independent of which network is currently active.
		ConnectivityManager man = (ConnectivityManager) _activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = man.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnected();
	}

	// ----------------------------------------------------------
	static public boolean isOnline() {
		// True only when there is an active network and it reports connected; no active network
		// gives false.
		ConnectivityManager connection_mgr = (ConnectivityManager)_activityRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connection_mgr.getActiveNetworkInfo();
		return (net != null && net.isConnected());
	}

	// ----------------------------------------------------------
	static public boolean isExternalStorageAvailable() {
		// Only the fully mounted state counts; read-only media gives false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// ----------------------------------------------------------
	static public String getInternalStoragePath()
	{
		File f = _activityRef.get().getFilesDir();
		return f.getPath();
	}

	// ----------------------------------------------------------
	static public String getExternalStoragePath() {
		// Returns the app-specific external files directory, creating it if needed, or "" when the
		// system reports none. Before API level 8 the same path is built by hand under the
		// external storage root as Android/data/<package>/files/.
		String path = "";
		
		if (_activityRef == null)
		{
			Log.e("DCSysUtils", "activityref is null");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			File f = _activityRef.get().getExternalFilesDir(null);
			if (f != null) {
				f.mkdirs();
				path = f.getPath();
			}
			else {
				Log.e("DCSysUtils", "External Path is null");
			}
		}
		else {
			String basedir = Environment.getExternalStorageDirectory().getPath();
			basedir += "/Android/data/";
			basedir += _activityRef.get().getPackageName();
			basedir += "/files/";
			File f = new File(basedir);
			f.mkdirs();
			path = f.getPath();
		}
		return path;
	}

	// ----------------------------------------------------------
	static public String getApplicationDisplayName() {
		// Resolves the string resource named app_name in the app's own package at run time; if
		// none exists, getIdentifier returns 0 and getText throws Resources.NotFoundException.
		Resources app_resources = _activityRef.get().getResources();
		return (String)app_resources.getText(app_resources.getIdentifier("app_name", "string", _activityRef.get().getPackageName()));
	}
    
    // ----------------------------------------------------------
    static public void cancelLocalNotification(int notification_id)
    {
        // remove remaining scheduled notifications
        NotificationManager notification_mgr = (NotificationManager)_activityRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes a notification already shown with this id; the alarm cancel below covers one
        // that is still scheduled.
        notification_mgr.cancel(notification_id);
        
        // remove a pending intent alarm in case there is one
        Intent i = new Intent(_activityRef.get(), NotificationBroadcastReceiver.class);
        // Rebuilt with the same receiver class and request code as in postLocalNotification so it
        // matches that PendingIntent; extras take no part in the match.
        PendingIntent sender = PendingIntent.getBroadcast(_activityRef.get(), notification_id, i, 0);
        AlarmManager am = (AlarmManager)_activityRef.get().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }
	
	// ----------------------------------------------------------
	static public void postLocalNotification(int notification_id, String content_title, String content_text, long when, String ticker_text, String userData, int event_count, boolean useVibrate, boolean useSound, boolean useLights) 
	{
        // A future time schedules an RTC_WAKEUP alarm that wakes the device and hands every
        // argument as an extra to NotificationBroadcastReceiver; a time now or in the past posts
        // the notification at once.
        if (when > System.currentTimeMillis()) {
        	// schedule the reminder
        	Intent scheduled_intent = new Intent(_activityRef.get(), NotificationBroadcastReceiver.class);
        	scheduled_intent.putExtra("notification_id",notification_id);
        	scheduled_intent.putExtra("content_title", content_title);
        	scheduled_intent.putExtra("content_text", content_text);
        	scheduled_intent.putExtra("event_count", event_count);
        	scheduled_intent.putExtra("when", when);
        	scheduled_intent.putExtra("ticker_text", ticker_text);
        	scheduled_intent.putExtra("userData", userData);
        	scheduled_intent.putExtra("useVibrate", useVibrate);
        	scheduled_intent.putExtra("useSound", useSound);
        	scheduled_intent.putExtra("useLights", useLights);
        	// The notification id doubles as the request code, which lets cancelLocalNotification
        	// match this alarm.
        	PendingIntent sender = PendingIntent.getBroadcast(_activityRef.get(), notification_id, scheduled_intent, 0);
        	AlarmManager am = (AlarmManager)_activityRef.get().getSystemService(Context.ALARM_SERVICE);
        	am.set(AlarmManager.RTC_WAKEUP, when, sender);
        } else {
        	NotificationManager notification_mgr = (NotificationManager)_activityRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
        	// send the notification to the notification bar 
        	Intent notification_intent = new Intent(_activityRef.get(), _activityRef.get().getClass());
			// A drawable named by the application meta-data key below wins; if that key is missing
			// or names no drawable, the app's own icon is used. A failure in the lookup leaves 0.
			int icon = 0;
			try {
				PackageManager pm = _activityRef.get().getPackageManager();
				Bundle bundle = pm.getApplicationInfo(_activityRef.get().getPackageName(), PackageManager.GET_META_DATA).metaData;
				String key = "galnofen.android.cppwrapper.notification.icon";
				if (bundle != null && bundle.containsKey(key)) {
					String iconName = bundle.getString(key);
					icon = _activityRef.get().getApplication().getResources().getIdentifier(iconName, "drawable", _activityRef.get().getPackageName());
				}
				if (icon == 0)
					icon = _activityRef.get().getApplication().getApplicationInfo().icon;
			}
			catch (Exception e) {
				Log.d("SysUtils", "Get icon failed: " + e.getMessage());
				e.printStackTrace();
			}
            
        	NotificationCompat.Builder builder = new NotificationCompat.Builder(_activityRef.get());
        	builder.setAutoCancel(true);
        	builder.setContentTitle(content_title);
        	builder.setContentText(content_text);
        	builder.setSmallIcon(icon);
        	builder.setWhen(when);
        	if (ticker_text != null && ticker_text.length() > 0)
        		builder.setTicker(ticker_text);
        	if (userData != null && userData.length() > 0) {
        		notification_intent.putExtra("NotifyUserData", userData);
        	}
        	// A count of 0 shows no number on the notification.
        	if (event_count != 0) {
        		builder.setNumber(event_count);
        	}
            // Flags combine, so vibrate plus sound gives DEFAULT_VIBRATE | DEFAULT_SOUND; with all
            // three false, setDefaults is not called and the builder keeps its own defaults.
            int settings = 0;
            if (useVibrate)
                settings |= Notification.DEFAULT_VIBRATE;
            if (useSound)
                settings |= Notification.DEFAULT_SOUND;
            if (useLights)
                settings |= Notification.DEFAULT_LIGHTS;
            if (settings != 0)
                builder.setDefaults(settings);
                
        	// attach the activity to the intent
        	PendingIntent content_intent = PendingIntent.getActivity(_activityRef.get(), 0, notification_intent, 0);
        	builder.setContentIntent(content_intent);
        	notification_mgr.notify(notification_id, builder.build());
        }
	}

	// ----------------------------------------------------------
	static public boolean doesAssetExist(String path) {
		// Checks the APK assets first and falls back to the expansion file, so a path counts if
		// either holds it; without a host activity it returns false.
		if (_activityRef==null)
		{
			return false;
		}
		else		
		{
			boolean result = false;
			try {
				InputStream is = _activityRef.get().getAssets().open(path);
				is.close();
				result = true;
			} catch (IOException ex) {
				result = false;
			}
			if (!result)
			{
				result = SysUtils.getExpansionContainsFile(path);
			}
			
			return result;
		}
    }
	
	/**
	 * Plain filesystem existence, except that it returns false whenever no host activity is set,
	 * even for an existing file.
	 */
	static public boolean doesFileExist(String path) {
		if (_activityRef == null) {
			return false;
		}
		try {
			File f = new File(path);
			return f.exists();
		}
		catch (Exception e) {
			return false;
		}
	}

	// ----------------------------------------------------------
	static public int getPackageVersionCode() {
		// Gives 0 without a host or if the package lookup fails.
		if (_activityRef == null) {
			return 0;
		}
		else {
			try {
				PackageInfo info = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
				return info.versionCode;
			}
			catch (Exception e){
				return 0;
			}
		}
	}
	
	static public String getPackageVersionName() {
		// Gives null without a host and "" if the package lookup fails.
		if (_activityRef == null) {
			return null;
		}
		else {
			try {
				PackageInfo info = _activityRef.get().getPackageManager().getPackageInfo(_activityRef.get().getPackageName(), 0);
				return info.versionName;
			}
			catch (Exception e) {
				return "";
			}
		}
	}
	
	// ----------------------------------------------------------
	static public boolean getDebuggableFlag() {
		// Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo. Any failure, including a
		// missing host, returns true, which switches on the debug logging in getURL.
		try {
			PackageManager pm = _activityRef.get().getPackageManager();
			ApplicationInfo app_info = pm.getApplicationInfo(_activityRef.get().getPackageName(), 0);
			return (app_info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DCSysUtils", "Package Name Not Found. Shouldn't be here.");
			return true;
		}
	}
	
	static public void logMemoryAvailable() {
		final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// Logs the system-wide available memory in bytes as reported by ActivityManager, not this
		// process's own usage.
		ActivityManager activityManager = (ActivityManager)_activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		Log.i("MEMORY AVAILABLE", mi.availMem + "");
	}
	
	/**
	 * A null subject or text is left out of the ACTION_SEND intent; the chooser opens either way.
	 */
	static public void sharePlainTextIntent(String intentTitle, String extraSubject, String extraText) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		if (extraSubject != null)
		{
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, extraSubject);
		}
		if (extraText != null)
		{
			shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
		}
		_activityRef.get().startActivity(Intent.createChooser(shareIntent, intentTitle));
	}
	
	static public void shareDataIntent(String intentTitle, byte[] photo) {
		// save the photo into a tmp file 
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		
		if (photo != null) {
			try {
				Random rnd = new Random();
				File f = File.createTempFile("sharephoto" + Integer.toString(rnd.nextInt()), ".jpeg", _activityRef.get().getCacheDir());
				Log.i("SharePhotoProvider", "Creating:" + f.getPath());
				FileOutputStream fos = new FileOutputStream(f);
				fos.write(photo);
				fos.flush();
				fos.close();

				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + _activityRef.get().getPackageName() + ".share/photo/" + f.getName()));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		_activityRef.get().startActivity(Intent.createChooser(shareIntent, intentTitle));
	}
	
	/**
	 * Returns the device's API level.
	 */
	static public int getOSVersion(){
		return Build.VERSION.SDK_INT ;
	}
    // ----------------------------------------------------------
    // COLLECTION BY CALLBACK
    // ----------------------------------------------------------
    native static void progress_callback(int session, double bytesDone, double bytesTotal);
    
    native public static String dumpSaveGames(String saveRedirectLocation);
    
    static public boolean isBannerAdLoaded() {
    	return ((DCPortableGameClient)_activityRef.get()).isBannerAdsLoaded();
    }
    /**
     * 0 places the banner at the top; every other value places it at the bottom.
     */
    static public void showBannerAdView(int position, boolean animated) {
		if (position == 0) {
			((DCPortableGameClient)_activityRef.get()).showBannerAdView(BANNER_POSITION.TOP, animated);
		}
		else {
			((DCPortableGameClient)_activityRef.get()).showBannerAdView(BANNER_POSITION.BOTTOM, animated);
		}
	}
	static public void hideBannerAdView(boolean animated) {
		((DCPortableGameClient)_activityRef.get()).hideBannerAdView(animated);
	}
	static public void clearBannerAdView() {
		((DCPortableGameClient)_activityRef.get()).clearBannerAdView();
	}
}
