/*
 * Lets other apps read files in the cache folder by content URI. getPhoto checks the URI and maps
 * it to a file, openFile opens that file read-only, and getType guesses its MIME type from the
 * name. The query and write methods do nothing.
 */
package com.dalmevia.google.starGirlValentine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;

/**
 * Serves content://<package>.share/photo/<name> read-only from the cache folder: the photos
 * InstagramService, GoogleServicesWrapper and SysUtils write there to hand to other apps.
 */
public class SharePhotoProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		// Nothing to set up, because each request resolves its file afresh.
		return true;
	}

	/**
	 * Accepts only photo/<name>. So /photo/a.jpg maps to cache/a.jpg, while /photo/x/a.jpg has
	 * three segments and fails as not found, as does a name with no file behind it.
	 */
	private File getPhoto(Uri uri) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		if (segments.size() != 2 || !"photo".equals(segments.get(0))) {
			throw new FileNotFoundException(uri.toString());
		}
		// the name only: a photo is never outside the cache folder
		File photo = new File(getContext().getCacheDir(), new File(segments.get(1)).getName());
		if (!photo.isFile()) {
			throw new FileNotFoundException(uri.toString());
		}
		return photo;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored, so a write mode still gets a read-only descriptor.
		return ParcelFileDescriptor.open(getPhoto(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
		return type != null ? type : "image/*";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
