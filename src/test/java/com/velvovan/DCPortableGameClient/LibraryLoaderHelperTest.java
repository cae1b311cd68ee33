package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderHelperTest {

	@Test
	public void loadsALibraryCopiedFromThePackageAndDeletesTheCopies() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// the installed package holds lib/<abi>/libndkcrashreporter.so (the stand-in built for the tests)
		File apk = File.createTempFile("app", ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("lib/" + Build.CPU_ABI + "/libndkcrashreporter.so"));
			zip.write(Files.readAllBytes(Paths.get("target/native/libndkcrashreporter.so")));
		}
		ctx.getApplicationInfo().sourceDir = apk.getPath();

		assertTrue(LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(ctx, "ndkcrashreporter"));
		assertFalse(LibraryLoaderHelper.tryLoadLibraryUsingWorkaround(ctx, "absent"));
		File dir = ctx.getDir("lib_workaround", Context.MODE_PRIVATE);
		assertEquals(1, dir.list().length);

		LibraryLoaderHelper.deleteWorkaroundLibrariesAsynchronously(ctx);
		for (int i = 0; i < 100 && dir.list().length > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, dir.list().length);
	}
}
