/*
 * Checks the game's audio engine through DCAudioEngineBridge under Robolectric: background music
 * from an APK asset and from the main OBB, short effects played through the SoundPool, and long
 * effects played through a MediaPlayer per path. Each test reads the engine's own fields (the
 * background player, the path and stream maps, the pool) to see what the bridge calls changed. The
 * engine is shared, so it is ended before every test. Media is registered with hostMedia before
 * playback so the shadow players can prepare it.
 */
package com.velvovan.DCPortableGameClient.audio;

import static com.velvovan.DCPortableGameClient.MediaLayersTest.hostMedia;
import static com.velvovan.DCPortableGameClient.MediaLayersTest.placeObb;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Environment;

import com.velvovan.DCPortableGameClient.DCAudioEngineBridge;
import com.velvovan.DCPortableGameClient.GameRule;
import com.velvovan.DCPortableGameClient.utility.SysUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs on Robolectric, so MediaPlayer and SoundPool are shadows whose state and data source the
 * tests can read back.
 */
@RunWith(RobolectricTestRunner.class)
public class DCAudioEngineTest {
	@Rule
	public GameRule game = new GameRule();
	/**
	 * Fetched again before each test from the bridge, which hands back the shared instance.
	 */
	private DCAudioEngine engine;

	@Before
	public void freshEngine() {
		// Set before any engine call, so code that checks the storage state sees it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		engine = DCAudioEngineBridge.getAudioEngine();
		// Ending it before each test rather than after also covers a previous test that failed
		// halfway.
		engine.end(); // the engine is shared by every activity in the run
	}

	/**
	 * Reads the field at call time, so after stop it may no longer reach the player that was
	 * playing; see the saved reference below.
	 */
	private ShadowMediaPlayer music() {
		return shadowOf(engine.mBackgroundMediaPlayer);
	}

	@Test
	public void musicFromAnAssetPlaysPausesResumesFadesAndStops() throws Exception {
		// The asset opened is theme.m4a while the next line asks for theme.mp3; the data-source
		// check proves the engine picked the .m4a file.
		DataSource theme = hostMedia(game.activity.getAssets().openFd("music/theme.m4a"), 60000);
		// The true argument asks for looping, which the isLooping assertion confirms.
		DCAudioEngineBridge.playBackGroundMusic("music/theme.mp3", true);
		assertEquals(theme, music().getDataSource());
		assertTrue(DCAudioEngineBridge.isBackGroundMusicPlaying());
		assertTrue(engine.mBackgroundMediaPlayer.isLooping());
		DCAudioEngineBridge.pauseBackGroundMusic();
		assertEquals(State.PAUSED, music().getState());
		DCAudioEngineBridge.resumeBackGroundMusic();
		assertEquals(State.STARTED, music().getState());

		// The fade runs over time, so the test polls the left volume until it equals 0.25 instead
		// of checking right after the call.
		DCAudioEngineBridge.fadeBackGroundMusicToVolume(0.25f, 0.2f);
		GameRule.await(() -> music().getLeftVolume() == 0.25f);
		assertEquals(0.25f, DCAudioEngineBridge.getBackGroundMusicVolume(), 0f);

		// Kept before stopping so the END check below looks at the player that was playing; END is
		// the state release() leaves a MediaPlayer in.
		MediaPlayer player = engine.mBackgroundMediaPlayer;
		DCAudioEngineBridge.stopBackGroundMusic();
		assertEquals(State.END, shadowOf(player).getState());
		assertFalse(DCAudioEngineBridge.isBackGroundMusicPlaying());
	}

	@Test
	public void musicFromTheMainObbPlays() throws Exception {
		placeObb(game.activity, "main", "music/level.m4a", "level music");
		DataSource level = hostMedia(SysUtils.getExpansionFileDescriptor("music/level.m4a"), 60000);
		// Asked for without an extension and without looping; the engine still finds
		// music/level.m4a inside the main OBB.
		DCAudioEngineBridge.playBackGroundMusic("music/level", false);
		assertTrue(DCAudioEngineBridge.isBackGroundMusicPlaying());
		assertEquals(level, music().getDataSource());
	}

	@Test
	public void soundEffectIsPreloadedPlayedStoppedAndUnloaded() throws Exception {
		placeObb(game.activity, "main", "sfx/pop.ogg", "pop");
		DCAudioEngineBridge.preloadSoundEffect("sfx/pop.wav");
		// The effect is requested as .wav but recorded under the .ogg path placed in the OBB, so
		// the map key differs from the name passed in.
		Integer id = engine.mPathSoundIDMap.get("sfx/pop.ogg");
		assertEquals((int) id, DCAudioEngineBridge.playSoundEffect("sfx/pop.wav"));
		assertTrue(engine.mSoundIdStreamIdMap.get(id) > 0); // the stream SoundPool.play started

		// a stopped effect keeps its sample's record, so unloading still frees it
		DCAudioEngineBridge.stopSoundEffect(id);
		DCAudioEngineBridge.unloadSoundEffect("sfx/pop.wav");
		// Both maps end up empty, which shows unloading removed the path entry and the stream
		// entry for the same sound ID.
		assertTrue(engine.mPathSoundIDMap.isEmpty());
		assertTrue(engine.mSoundIdStreamIdMap.isEmpty());
	}

	/** A pool plays only loaded samples: an effect played before any preload starts once its load completes. */
	@Test
	public void soundEffectPlayedWithoutPreloadStartsOnceLoaded() throws Exception {
		placeObb(game.activity, "main", "sfx/pop.ogg", "pop");
		int id = DCAudioEngineBridge.playSoundEffect("sfx/pop.wav");
		// With no load finished yet, the engine records -1 as the stream for this sound ID instead
		// of a real stream.
		assertEquals(-1, (int) engine.mSoundIdStreamIdMap.get(id));
		// The load-complete listener is read from the shadow's private listener field and called
		// by hand with status 0, as SoundPool would report a successful load.
		SoundPool.OnLoadCompleteListener loaded = ReflectionHelpers.getField(shadowOf(engine.mSoundPool), "listener");
		loaded.onLoadComplete(engine.mSoundPool, id, 0);
		assertTrue(engine.mSoundIdStreamIdMap.get(id) > 0);
	}

	@Test
	public void longEffectPlaysTwiceAndStops() throws Exception {
		placeObb(game.activity, "main", "sfx/roar.ogg", "roar");
		// The roar file in the OBB is registered as playable media so its MediaPlayer can prepare
		// and start.
		hostMedia(SysUtils.getExpansionFileDescriptor("sfx/roar.ogg"), 60000);
		int id = DCAudioEngineBridge.playLongSoundEffect("sfx/roar");
		// Long effects get a MediaPlayer each, kept in mMediaPlayerMap under the resolved .ogg
		// path.
		ShadowMediaPlayer roar = shadowOf(engine.mMediaPlayerMap.get("sfx/roar.ogg"));
		assertEquals(State.STARTED, roar.getState());
		// Playing the same path again returns the same ID and leaves the existing player started.
		assertEquals(id, DCAudioEngineBridge.playLongSoundEffect("sfx/roar"));
		assertEquals(State.STARTED, roar.getState());
		assertFalse(engine.mMediaPlayerMap.get("sfx/roar.ogg").isLooping());
		// A looping play of the same path turns looping on for the player already in the map.
		engine.playLongSoundEffect("sfx/roar", true);
		assertTrue(engine.mMediaPlayerMap.get("sfx/roar.ogg").isLooping());
		DCAudioEngineBridge.stopSoundEffect(id);
		// Stopping leaves the player PREPARED rather than released, unlike stopped background
		// music.
		assertEquals(State.PREPARED, roar.getState());
	}
}
