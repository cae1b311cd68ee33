/*
 * Exposes the game's save data to other apps through a read-only content provider. query asks
 * SysUtils.dumpSaveGames for the save games in the app's files directory and returns the result as
 * a one-column cursor, while insert, update and delete change nothing. The static block loads the
 * jansson and main libraries when the class is first loaded, before any query reaches SysUtils.
 */
package com.dalmevia.google.starGirlValentine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvovan.DCPortableGameClient.utility.SysUtils;

public class SaveDataProvider extends ContentProvider { 
	
	private static String package_name = "com.dalmevia.google.starGirlValentine";
	private UriMatcher mUriMatcher = null;
	
	static {
		System.loadLibrary("jansson");
		System.loadLibrary("main");
	}
	
	public static String getPackageName() {
		return package_name;
	}
	
	@Override
	public boolean onCreate() {
		// Match <package>.savegame/profile with code 1.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// The authority is the runtime package name plus ".savegame", so renaming the package
		// changes the URI clients must use.
		mUriMatcher.addURI(getContext().getPackageName() + ".savegame", "profile", 1);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		mUriMatcher.match(uri);
		String files_dir = getContext().getFilesDir().getPath();
		String save_json = SysUtils.dumpSaveGames( files_dir );
		
		// A null dump still yields a cursor with the savedump column but no rows, so callers get
		// an empty result instead of null.
		if (save_json != null) {
			String[] columns = {"savedump"};
			MatrixCursor mc = new MatrixCursor (columns);
			String[] row = {save_json};
			mc.addRow(row);
			return mc;
		} else {
			String[] columns = {"savedump"};
			MatrixCursor mc = new MatrixCursor (columns);
			return mc;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;		
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		// Reports a single-item MIME type, matching the one row that query returns.
		return "vnd.android.cursor.item/vnd." + getContext().getPackageName() + ".savegame";
	}
	
	private class TransferLoggerTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... urls) {
			SysUtils.getURL(0, urls[0], "GET", "{}", null, null);
			return null;
		}
	}
}
