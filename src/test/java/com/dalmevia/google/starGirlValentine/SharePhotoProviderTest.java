package com.dalmevia.google.starGirlValentine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoProviderTest {

	private static ContentResolver resolver(Context ctx) {
		Robolectric.setupContentProvider(SharePhotoProvider.class, ctx.getPackageName() + ".share");
		return ctx.getContentResolver();
	}

	@Test
	public void servesACachedPhotoByItsContentUri() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// as SysUtils.shareDataIntent writes and names it
		File photo = File.createTempFile("sharephoto42", ".jpeg", ctx.getCacheDir());
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		Files.write(photo.toPath(), jpeg);
		Uri uri = Uri.parse("content://" + ctx.getPackageName() + ".share/photo/" + photo.getName());
		ContentResolver resolver = resolver(ctx);
		assertEquals("image/jpeg", resolver.getType(uri));
		try (InputStream in = resolver.openInputStream(uri)) {
			assertArrayEquals(jpeg, in.readAllBytes());
		}
	}

	@Test
	public void servesNothingOutsideTheCacheFolder() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Files.write(new File(ctx.getFilesDir(), "secret").toPath(), new byte[] { 1 });
		ContentResolver resolver = resolver(ctx);
		for (String path : new String[] { "photo/missing.jpeg", "photo/..%2Ffiles%2Fsecret", "other/secret" }) {
			try {
				resolver.openInputStream(Uri.parse("content://" + ctx.getPackageName() + ".share/" + path)).close();
				fail(path);
			} catch (FileNotFoundException expected) {
			}
		}
	}
}
