/*
 * Stand-in for Google's APK expansion zip-file library (not served): reads a zip's central
 * directory and gives each entry's stream and, for an entry stored uncompressed, an
 * AssetFileDescriptor over the zip with the entry's offset and length. Entries of a file added
 * later take the place of earlier ones of the same name.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

public class ZipResourceFile {
	private static final int EOCD_SIGNATURE = 0x06054b50;
	private static final int CENTRAL_SIGNATURE = 0x02014b50;
	private static final int EOCD_SIZE = 22;
	private static final int CENTRAL_HEADER_SIZE = 46;
	private static final int LOCAL_HEADER_SIZE = 30;

	private static final class Entry {
		File file;
		int method;
		long dataOffset;
		long compressedLength;
		long uncompressedLength;
	}

	private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

	public ZipResourceFile(String zipFileName) throws IOException {
		addPatchFile(zipFileName);
	}

	void addPatchFile(String zipFileName) throws IOException {
		File file = new File(zipFileName);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			// the end record is the last 22 bytes, followed by a comment of at most 64 KB
			int tailLength = (int) Math.min(raf.length(), EOCD_SIZE + 0xffff);
			ByteBuffer tail = read(raf, raf.length() - tailLength, tailLength);
			int eocd = tailLength - EOCD_SIZE;
			while (eocd >= 0 && tail.getInt(eocd) != EOCD_SIGNATURE) {
				eocd--;
			}
			if (eocd < 0) {
				throw new IOException("Not a zip file: " + zipFileName);
			}
			int count = tail.getShort(eocd + 10) & 0xffff;
			ByteBuffer cd = read(raf, tail.getInt(eocd + 16) & 0xffffffffL, tail.getInt(eocd + 12));
			for (int i = 0, p = 0; i < count; i++) {
				if (cd.getInt(p) != CENTRAL_SIGNATURE) {
					throw new IOException("Bad central directory in " + zipFileName);
				}
				int nameLength = cd.getShort(p + 28) & 0xffff;
				Entry entry = new Entry();
				entry.file = file;
				entry.method = cd.getShort(p + 10) & 0xffff;
				entry.compressedLength = cd.getInt(p + 20) & 0xffffffffL;
				entry.uncompressedLength = cd.getInt(p + 24) & 0xffffffffL;
				// the data follows the local header, whose name and extra field lengths may differ
				long localOffset = cd.getInt(p + 42) & 0xffffffffL;
				ByteBuffer local = read(raf, localOffset, LOCAL_HEADER_SIZE);
				entry.dataOffset = localOffset + LOCAL_HEADER_SIZE + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
				mEntries.put(new String(cd.array(), p + CENTRAL_HEADER_SIZE, nameLength, "UTF-8"), entry);
				p += CENTRAL_HEADER_SIZE + nameLength + (cd.getShort(p + 30) & 0xffff) + (cd.getShort(p + 32) & 0xffff);
			}
		} finally {
			raf.close();
		}
	}

	private static ByteBuffer read(RandomAccessFile raf, long offset, int length) throws IOException {
		byte[] buffer = new byte[length];
		raf.seek(offset);
		raf.readFully(buffer);
		return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** The entry's contents, or null when there is no such entry. */
	public InputStream getInputStream(String assetPath) throws IOException {
		Entry entry = mEntries.get(assetPath);
		if (entry == null) {
			return null;
		}
		RandomAccessFile raf = new RandomAccessFile(entry.file, "r");
		try {
			// Reads the whole entry into memory; the library streams it from the file instead.
			InputStream in = new ByteArrayInputStream(read(raf, entry.dataOffset, (int) entry.compressedLength).array());
			return entry.method == ZipEntry.STORED ? in : new InflaterInputStream(in, new Inflater(true));
		} finally {
			raf.close();
		}
	}

	/** Null when there is no such entry or it is compressed. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		Entry entry = mEntries.get(assetPath);
		if (entry == null || entry.method != ZipEntry.STORED) {
			return null;
		}
		try {
			return new AssetFileDescriptor(ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.MODE_READ_ONLY), entry.dataOffset, entry.uncompressedLength);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
