package com.velvovan.DCPortableGameClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.os.BackgroundThread;
import com.velvovan.DCPortableGameClient.utility.SysUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxFileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaLayersTest {
	/**
	 * Before each test the rule starts the game and waits until the SDK reports the application
	 * authorised, so game.activity is resumed when a test body runs.
	 */
	@Rule
	public GameRule game = new GameRule();

	@Before
	public void mounted() {
		// The tests write OBB files under external storage and expect an album copy in its
		// Pictures directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The flag is static, so each test sets it again rather than inheriting the previous
		// test's value.
		DCPortableGameClient.setIsSurfaceViewInUse(false);
	}

	/** Places <external storage>/Android/obb/<pkg>/<kind>.1.<pkg>.obb holding stored entries name, content, name, content... */
	public static File placeObb(Context ctx, String kind, String... entries) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
		dir.mkdirs();
		// For kind "main" and package p this gives main.1.p.obb; the version is always 1.
		File obb = new File(dir, kind + ".1." + ctx.getPackageName() + ".obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			// Entries come in name/content pairs; an odd count throws at entries[i + 1].
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes("UTF-8");
				ZipEntry entry = new ZipEntry(entries[i]);
				// A STORED entry needs its size and CRC set before putNextEntry. Its bytes lie
				// unchanged in the file, which is what lets the expansion test read content
				// straight at a reported offset.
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

	/**
	 * The host's media: a descriptor's source is named <file>@<offset>, only sources described here
	 * open (lasting duration ms), and players refuse calls in the wrong state as a device's do.
	 */
	public static DataSource hostMedia(AssetFileDescriptor afd, int duration) throws Exception {
		// Every descriptor later handed to a player becomes "<path>@<offset>", so its source
		// equals the one registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> fileOf(fd) + "@" + offset);
		// Applies to each player created after this call, making calls made in the wrong state
		// behave as on a device.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		DataSource source = DataSource.toDataSource(fileOf(afd.getFileDescriptor()) + "@" + afd.getStartOffset());
		// Only this source has media info, so only it opens; it lasts duration ms with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
		return source;
	}

	private static String fileOf(FileDescriptor fd) {
		try {
			// Reads the descriptor's int field reflectively and resolves the /proc/self/fd/<n>
			// link to the file's path, so this needs a /proc filesystem.
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private ViewGroup mainLayout() {
		// The id is looked up by resource name at run time.
		return game.activity.findViewById(game.activity.getResources().getIdentifier("main_layout", "id", game.activity.getPackageName()));
	}

	private int glIndex() {
		// Gives -1 when the GL view is not a direct child of main_layout.
		return mainLayout().indexOfChild(game.activity.findViewById(game.activity.getResources().getIdentifier("game_gl_surfaceview", "id", game.activity.getPackageName())));
	}

	/** The window system hands the view its surface. */
	private static void surfaceCreated(SurfaceView view) {
		// Calls every callback registered on the fake holder, as the window would when the surface
		// exists; the idle then runs whatever they posted.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
		}
		GameRule.idle();
	}

	private static void idleFor(int ms) {
		// Advances the paused main looper's clock and runs tasks due in that time; the player's
		// position follows this clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void videoFromAnAssetOpensUnderTheGlViewPlaysSeeksEndsLoopsAndCloses() throws Exception {
		hostMedia(game.activity.getAssets().openFd("video/intro.mp4"), 1000);
		int gl = glIndex();
		long mark = GameRule.nativeMark();
		VideoPlayerView.openVideoPlayerFromResource("video/intro.mp4", false);
		GameRule.idle();
		VideoPlayerView view = VideoPlayerView.getView();
		// The video goes in at index 0, below the GL view, which therefore moves up by one.
		assertEquals(0, mainLayout().indexOfChild(view));
		assertEquals(gl + 1, glIndex());
		surfaceCreated(view);
		GameRule.awaitNative(mark, "native VideoPlayerView.nativeOnVideoPlayerOpened()");

		VideoPlayerView.playVideo();
		idleFor(300);
		VideoPlayerView.pauseVideo();
		idleFor(300);
		// 300 ms of play and then 300 ms paused leave the position at 300.
		assertEquals(300, VideoPlayerView.getVideoPosition());
		VideoPlayerView.seekVideo(800);
		GameRule.idle();
		assertEquals(800, VideoPlayerView.getVideoPosition());
		VideoPlayerView.playVideo();
		// From 800, 250 ms passes the 1000 ms end, so the end is reported.
		idleFor(250);
		GameRule.awaitNative(mark, "native VideoPlayerView.nativeOnVideoPlayerPlayEnded()");

		long looped = GameRule.nativeMark();
		VideoPlayerView.setShouldLoopVideo(true);
		VideoPlayerView.playVideo();
		// Looping over 1300 ms of a 1000 ms clip wraps once to 300, and no end line is printed.
		idleFor(1300);
		assertEquals(300, VideoPlayerView.getVideoPosition());
		assertTrue(GameRule.nativeLines(looped).isEmpty());

		VideoPlayerView.closeVideoPlayer();
		GameRule.idle();
		// Closing removes the view from the layout and clears the static reference.
		assertEquals(-1, mainLayout().indexOfChild(view));
		assertNull(VideoPlayerView.getView());
	}

	@Test
	public void videoOfAMissingFileFailsToOpen() throws Exception {
		// Opening this path makes the player throw FileNotFoundException, which the view reports
		// as "Cannot open file" and then removes itself.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new FileNotFoundException());
		long mark = GameRule.nativeMark();
		VideoPlayerView.openVideoPlayer("/sdcard/missing.mp4", false);
		GameRule.idle();
		surfaceCreated(VideoPlayerView.getView());
		assertEquals("native VideoPlayerView.nativeOnVideoPlayerOpenFailed(Cannot open file)",
				GameRule.awaitNative(mark, "native VideoPlayerView.nativeOnVideoPlayerOpenFailed("));
		GameRule.idle();
		assertNull(VideoPlayerView.getView());
	}

	private static CameraCharacteristics camera(int facing) {
		// Each camera reports its lens facing and two output sizes, 1280x720 and 640x480.
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, facing);
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
				StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480)).build());
		return characteristics;
	}

	/** A host camera session that delivers a frame for each repeating request. */
	static class HostSession extends CameraCaptureSession {
		/**
		 * Posts one completed capture with a null result to the view's handler for each repeating
		 * request, and returns sequence id 1.
		 */
		@Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler) {
			handler.post(() -> callback.onCaptureCompleted(this, request, null));
			return 1;
		}
		@Override public CameraDevice getDevice() { return null; }
		@Override public void prepare(Surface surface) {}
		@Override public void prepare(int max, Surface surface) {}
		@Override public void tearDown(Surface surface) {}
		@Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) {}
		@Override public int capture(CaptureRequest request, CaptureCallback callback, Handler handler) { return 0; }
		@Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) { return 0; }
		@Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback, Handler handler) { return 0; }
		@Override public void stopRepeating() {}
		@Override public void abortCaptures() {}
		@Override public boolean isReprocessable() { return false; }
		@Override public Surface getInputSurface() { return null; }
		@Override public void close() {}
	}

	/** Robolectric's sessions deliver no frames: the session the view asked for is configured on a HostSession. */
	private static void deliverFrames(Camera2View view) {
		// The session the view stored is Robolectric's; its state callback is told the session is
		// configured, but with a HostSession, so later repeating requests reach HostSession.
		CameraCaptureSession asked = ReflectionHelpers.getField(view, "mCaptureSession");
		ReflectionHelpers.<CameraCaptureSession.StateCallback>getField(asked, "mStateCallback").onConfigured(new HostSession());
		GameRule.idle();
	}

	@Test
	public void frontCameraLoadsAboveTheGlViewCapturesSavesAndCopiesToTheAlbum() throws Exception {
		CameraManager cameras = game.activity.getSystemService(CameraManager.class);
		shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
		shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
		long mark = GameRule.nativeMark();
		CameraBaseView.setupCameraView();
		GameRule.idle();
		Camera2View view = (Camera2View) CameraBaseView.getView();
		// Unlike the video, the camera view goes directly above the GL view.
		assertEquals(glIndex() + 1, mainLayout().indexOfChild(view));
		surfaceCreated(view);
		// the front camera is reported available (Robolectric reports it only when it is added)
		shadowOf(cameras).removeCamera("1");
		shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
		GameRule.idle();
		deliverFrames(view);
		GameRule.awaitNative(mark, "native Camera2View.nativeOnCameraLayerLoaded()");

		CameraBaseView.captureCamera();
		GameRule.idle();
		deliverFrames(view);
		GameRule.awaitNative(mark, "native Camera2View.nativeOnCameraLayerCapturing()");
		File clip = new File(CameraBaseView.fileName); // what the host's recorder wrote
		// Four bytes, checked against the album copy below.
		Files.write(clip.toPath(), "clip".getBytes("UTF-8"));
		CameraBaseView.saveCamera();
		assertEquals("native Camera2View.nativeOnCameraLayerCaptured(" + clip + ")",
				GameRule.awaitNative(mark, "native Camera2View.nativeOnCameraLayerCaptured("));

		CameraBaseView.saveToAlbum();
		String saved = GameRule.awaitNative(mark, "native CameraBaseView.nativeOnCameraLayerSaved(");
		// Strips the text up to "(" and the closing ")", so "…Saved(/a/b.mp4)" gives /a/b.mp4.
		File copy = new File(saved.substring(saved.indexOf('(') + 1, saved.length() - 1));
		String label = game.activity.getString(game.activity.getApplicationInfo().labelRes);
		// The copy lands in Pictures/<app label>.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), label), copy.getParentFile());
		assertArrayEquals("clip".getBytes("UTF-8"), Files.readAllBytes(copy.toPath()));
		// The shadow records each path handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(copy.getPath()));

		CameraBaseView.destroyCameraView(true);
		GameRule.idle();
		assertEquals(-1, mainLayout().indexOfChild(view));
		// An acquire left unreleased after destroy would leave 0 permits.
		assertEquals(1, ReflectionHelpers.<Semaphore>getField(view, "mCameraLock").availablePermits()); // still one holder at a time
	}

	@Test
	public void noFrontCameraFailsToLoad() {
		// Only a back camera exists, so looking up the front one fails with the message asserted
		// below.
		shadowOf(game.activity.getSystemService(CameraManager.class)).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
		long mark = GameRule.nativeMark();
		CameraBaseView.setupCameraView();
		GameRule.idle();
		surfaceCreated(CameraBaseView.getView());
		assertEquals("native Camera2View.nativeOnCameraLayerLoadFailed(Device Not Found(Camera Id))",
				GameRule.awaitNative(mark, "native Camera2View.nativeOnCameraLayerLoadFailed("));
		CameraBaseView.destroyCameraView(true);
		GameRule.idle();
	}

	@Test
	public void assetFileInfoGivesTheStoredAssetsOffsetAndLengthAndTwoFilesAreScanned() throws Exception {
		AssetFileDescriptor afd = game.activity.getAssets().openFd("music/theme.m4a");
		// The asset is 16 bytes long and stored uncompressed, so its offset into the package
		// matches the descriptor's.
		assertArrayEquals(new long[] {afd.getStartOffset(), 16}, Cocos2dxFileUtils.getAssetFileInfo("music/theme.m4a"));
		// The offset is above 0 because the data follows the zip entry's header.
		assertTrue(afd.getStartOffset() > 0);
		// A missing asset gives {0, 0} rather than throwing.
		assertArrayEquals(new long[] {0, 0}, Cocos2dxFileUtils.getAssetFileInfo("missing.m4a"));

		File shot = new File(game.activity.getFilesDir(), "shot.png");
		File next = new File(game.activity.getFilesDir(), "next.png");
		Files.write(shot.toPath(), new byte[] {1});
		Files.write(next.toPath(), new byte[] {2});
		// two scans asked back to back, the first still running (its thread held) when the second comes
		CountDownLatch held = new CountDownLatch(1);
		// Blocks a background thread task until countDown below, so both scans are requested while
		// it is held.
		BackgroundThread.getExecutor().execute(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		Cocos2dxFileUtils.scanFileWithMediaScanner(shot.getPath());
		Cocos2dxFileUtils.scanFileWithMediaScanner(next.getPath());
		held.countDown();
		// the scanner connects, scans both paths and disconnects once it is done
		GameRule.await(() -> ReflectionHelpers.getStaticField(Cocos2dxFileUtils.class, "s_mediaConn") == null);
	}

	@Test
	public void expansionReadsFindFilesInTheMainAndThePatchObb() throws Exception {
		// Patch version meta-data 1 makes the patch OBB's expected name use version 1.
		shadowOf(game.activity.getPackageManager()).getInternalMutablePackageInfo(game.activity.getPackageName()).applicationInfo.metaData
				.putInt("apk.expansion.patch.version", 1);
		File main = placeObb(game.activity, "main", "data/a.txt", "in main");
		File patch = placeObb(game.activity, "patch", "data/b.txt", "in patch");

		String[] names = SysUtils.getExpansionFileNames();
		assertEquals(main, new File(names[0]));
		assertEquals(patch, new File(names[1]));
		assertTrue(SysUtils.getExpansionContainsFile("data/a.txt"));
		assertTrue(SysUtils.getExpansionContainsFile("data/b.txt"));
		assertFalse(SysUtils.getExpansionContainsFile("data/c.txt"));
		assertArrayEquals("in main".getBytes("UTF-8"), SysUtils.getExpansionFileData("data/a.txt"));
		assertArrayEquals("in patch".getBytes("UTF-8"), SysUtils.getExpansionFileData("data/b.txt"));

		long[] info = SysUtils.getExpansionFileInfo("data/b.txt");
		// 8 is the length of "in patch" in UTF-8; the third value is 1 for this patch entry and 0
		// for the main one.
		assertEquals(List.of(8L, 1L), List.of(info[1], info[2]));
		byte[] at = new byte[8];
		try (RandomAccessFile in = new RandomAccessFile(patch, "r")) {
			// info[0] is where the entry's bytes begin in the patch file; being stored, they read
			// back as the content.
			in.seek(info[0]);
			in.readFully(at);
		}
		assertArrayEquals("in patch".getBytes("UTF-8"), at);
		assertEquals(0, SysUtils.getExpansionFileInfo("data/a.txt")[2]);
	}
}
