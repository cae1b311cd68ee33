package com.android.vending.expansion.zipfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APKExpansionSupportTest {

	/** Places <external storage>/Android/obb/<pkg>/<kind>.1.<pkg>.obb holding stored entries name, content, name, content... */
	public static File placeObb(Context ctx, String kind, String... entries) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
		dir.mkdirs();
		File obb = new File(dir, kind + ".1." + ctx.getPackageName() + ".obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes("UTF-8");
				ZipEntry entry = new ZipEntry(entries[i]);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
		return obb;
	}

	@Test
	public void readsMainAndPrefersThePatchWithTheStoredEntrysOffsetAndLength() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		placeObb(ctx, "main", "music/theme.m4a", "main theme", "sfx/pop.ogg", "pop");
		File patch = placeObb(ctx, "patch", "music/theme.m4a", "patched theme");

		ZipResourceFile zip = APKExpansionSupport.getAPKExpansionZipFile(ctx, 1, 1);
		assertArrayEquals("pop".getBytes("UTF-8"), zip.getInputStream("sfx/pop.ogg").readAllBytes());
		assertArrayEquals("patched theme".getBytes("UTF-8"), zip.getInputStream("music/theme.m4a").readAllBytes());
		assertNull(zip.getInputStream("missing"));

		AssetFileDescriptor afd = zip.getAssetFileDescriptor("music/theme.m4a");
		assertEquals("patched theme".length(), afd.getLength());
		byte[] atOffset = new byte[(int) afd.getLength()];
		try (FileInputStream in = new FileInputStream(patch)) {
			in.skip(afd.getStartOffset());
			in.read(atOffset);
		}
		assertArrayEquals("patched theme".getBytes("UTF-8"), atOffset);

		// patch version 0: the main file only
		assertArrayEquals("main theme".getBytes("UTF-8"), APKExpansionSupport.getAPKExpansionZipFile(ctx, 1, 0).getInputStream("music/theme.m4a").readAllBytes());
	}

	@Test
	public void anExpansionFileIsThereOnlyWithItsExactSize() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File main = placeObb(ctx, "main", "a", "b");
		String name = Helpers.getExpansionAPKFileName(ctx, true, 1);
		assertEquals(main.getName(), name);
		assertTrue(Helpers.doesFileExist(ctx, name, main.length(), true));
		assertFalse(Helpers.doesFileExist(ctx, name, main.length() + 1, false));
		assertTrue(main.exists());
		assertFalse(Helpers.doesFileExist(ctx, name, main.length() + 1, true));
		assertFalse(main.exists());
	}
}
