/*
 * Robolectric test that the crash reporter plugin, at startup, uploads pending native crash dumps
 * to the test server's crash endpoint, each with only its own metadata, and then deletes the dump
 * files. The first dump gets its metadata by invoking the reporter's private caughtException, as
 * the native handler would; the second is written by hand with a .metadata JSON file beside it.
 * Booting and creating the activity then starts the uploads, awaited until both files are gone and
 * the server holds two uploads.
 */
package galnofen.android.plugins;

import static galnofen.android.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.dalmevia.ndkcrashreporter.NDKCrashReporter;

import galnofen.android.Galnofen;
import galnofen.android.StandInServer;
import galnofen.server.CrashUploads;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NdkcrashreporterPluginTest {
	@Rule
	public StandInServer standIn = new StandInServer();

	@Test
	public void aPendingDumpIsUploadedWithItsMetadataAndDeleted() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File dump = new File(app.getDir("crashdump", Context.MODE_PRIVATE), "1.dmp");
		// Pending dumps live in the app's private "crashdump" directory as <n>.dmp files.
		Files.write(dump.toPath(), "MDMP".getBytes());
		NDKCrashReporter.clearMetadata();
		NDKCrashReporter.setMetadata("level", "3");
		NDKCrashReporter.setMetadata("scene", "shop");
		// Checks that set and delete work before the crash: only level is left.
		NDKCrashReporter.deleteMetadata("scene");
		assertEquals("3", NDKCrashReporter.getMetadata("level"));
		assertNull(NDKCrashReporter.getMetadata("scene"));
		// what the native handler does once it has written a dump
		Method caught = NDKCrashReporter.class.getDeclaredMethod("caughtException", String.class);
		caught.setAccessible(true);
		// The current metadata has to be captured for this dump here, because it is cleared right
		// after and the upload still carries level=3.
		caught.invoke(null, dump.getPath());
		NDKCrashReporter.clearMetadata();
		assertNull(NDKCrashReporter.getMetadata("level"));
		// a second pending dump from another crash, with metadata of its own
		File dump2 = new File(dump.getParentFile(), "2.dmp");
		Files.write(dump2.toPath(), "MDMP2".getBytes());
		// The metadata file shares the dump's name, with .metadata in place of .dmp.
		Files.write(new File(dump.getParentFile(), "2.metadata").toPath(), "{\"scene\":\"menu\"}".getBytes());

		// Points the plugin's endpoint at the server's /crash path instead of /api.
		standIn.server.settings.getJSONObject("envars").getJSONObject("ndkcrashreporter").put("endpoint",
				standIn.server.getEndpoint().replace("/api", "/crash"));
		NDKCrashReporter.setOnlineStatus(true); // the reporter is one per process; an earlier test may have gone offline
		standIn.boot();
		Galnofen.onCreate(Robolectric.buildActivity(Activity.class).get(), null);
		await(() -> !dump.exists() && !dump2.exists() && standIn.server.crashUploads.uploads.size() == 2);

		CrashUploads.Upload upload = upload("1.dmp"), upload2 = upload("2.dmp");
		assertEquals("3", upload.fields.get("level"));
		assertFalse(upload.fields.containsKey("scene"));
		assertEquals("and:ndk", upload.fields.get("plfm"));
		assertEquals(app.getPackageName(), upload.fields.get("prod"));
		assertEquals("1.dmp", upload.fileName);
		// The dump is sent zipped: one entry named like the dump, holding its raw bytes.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file));
		assertEquals("1.dmp", zip.getNextEntry().getName());
		assertEquals("MDMP", new String(zip.readAllBytes()));
		// each dump is sent with its own metadata only
		assertEquals("menu", upload2.fields.get("scene"));
		assertFalse(upload2.fields.containsKey("level"));
		assertEquals("and:ndk", upload2.fields.get("plfm"));
	}

	private CrashUploads.Upload upload(String fileName) {
		return standIn.server.crashUploads.uploads.stream().filter(u -> fileName.equals(u.fileName)).findFirst().get();
	}
}
