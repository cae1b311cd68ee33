/*
 * Plays game audio on Android: one background track through a single MediaPlayer, and effects
 * through a SoundPool or, for long effects, through one prepared MediaPlayer per path. Each path
 * first has its extension replaced by a configurable default when auto-fix is on. It is then
 * opened as a file-system path if it starts with '/', or else from an expansion-file descriptor
 * with the app's assets as fallback. SoundPool loads are asynchronous, so a play request for a
 * sound still loading is parked in mPlayWhenLoaded and run by the load listener. Background volume
 * fades run on a daemon Timer thread, and end() releases everything, then reinitialises so the
 * engine stays usable.
 */
package com.velvovan.DCPortableGameClient.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.velvovan.DCPortableGameClient.utility.SysUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DCAudioEngine
{
	// background music
	protected static final String DEFAULT_BACKGROUNDMUSIC_EXTENSION = "m4a";
	/**
	 * When true, each background path has its extension replaced by, or if it has none appended
	 * with, sDefaultBackGroundMusicExtension before use.
	 */
	protected boolean bAutoFixBackGroundMusicExtension = true;
	protected String sDefaultBackGroundMusicExtension = DEFAULT_BACKGROUNDMUSIC_EXTENSION;
	protected boolean bBGMEnable = true;
	/**
	 * Fade tick in seconds; 0.05 gives the fader a 50 ms timer period and sets the size of each
	 * volume step.
	 */
	protected float fBGMUpdateTime = 0.05f;
	/**
	 * Held apart from the player so a volume set while no track exists is applied when the next
	 * player is created or started.
	 */
	protected float mBGMLeftVolume;
	protected float mBGMRightVolume;
	protected MediaPlayer mBackgroundMediaPlayer;
	/**
	 * Set by pauseBackGroundMusic, or by a play request made while music is disabled; resume only
	 * restarts the player while this is true.
	 */
	protected boolean mIsPaused;
	protected BackGroundMusicFader backGroundMusicFader;
	/**
	 * Extension-fixed path of the loaded track; null after stopBackGroundMusic, so the next play
	 * reloads even the same path.
	 */
	protected String mBGCurrentPath;
	protected static final String TAG = "DCAudioEngine";

	// sound effects
	protected static final String DEFAULT_SOUNDEFFECT_EXTENSION = "ogg";
	protected boolean bAutoFixSoundEffectExtension = true;
	protected String sDefaultSoundEffectExtension = DEFAULT_SOUNDEFFECT_EXTENSION;
	protected static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 5;

	protected static final int SOUND_PRIORITY = 1;
	protected static final int SOUND_QUALITY = 5;
	protected static final float SOUND_RATE  = 1.0f;
	protected boolean bSoundEffectEnable = true;
	protected float mLeftVolume;
	protected float mRightVolume;
	/**
	 * Path to SoundPool sound ID, for effects loaded without a MediaPlayer.
	 */
	protected HashMap<String, Integer> mPathSoundIDMap;
	protected HashMap<String, MediaPlayer> mMediaPlayerMap;
	/**
	 * Random ID to path for MediaPlayer effects; mMediaPlayerIdMap holds the reverse mapping, and
	 * both are kept in step with mMediaPlayerMap.
	 */
	protected HashMap<Integer, String> mMediaPlayerPathMap;
	protected HashMap<String, Integer> mMediaPlayerIdMap;
	protected Random mRand = new Random();

	protected SoundPool mSoundPool;

	/**
	 * SoundPool sound ID to the stream ID of its latest play, or INVALID_STREAM_ID until first
	 * played; stop-all, pause/resume-all and volume changes walk this map.
	 */
	protected HashMap< Integer,Integer> mSoundIdStreamIdMap;
	/**
	 * Concurrent because the load-complete listener may run on a different thread from the callers
	 * that add entries.
	 */
	protected ConcurrentHashMap<Integer, Runnable> mPlayWhenLoaded;
	protected Context mContext;

	public DCAudioEngine(Context app) {
		mContext = app;
		initData();
	}

	/**
	 * Called from the constructor and from end(); rebuilds the SoundPool and every map and resets
	 * volumes (music 1.0, effects 0.5), but leaves bBGMEnable and bSoundEffectEnable as they were.
	 */
	protected void initData()
	{
		// BGM
		mBGMLeftVolume = 1.0f;
		mBGMRightVolume = 1.0f;

		mBackgroundMediaPlayer = null;
		mIsPaused = false;
		mBGCurrentPath = null;
		fBGMUpdateTime = 0.05f;// BGMFadeUpdateTime
		this.bAutoFixBackGroundMusicExtension = true;
		this.sDefaultBackGroundMusicExtension = DEFAULT_BACKGROUNDMUSIC_EXTENSION;

		// SFX
		this.bAutoFixSoundEffectExtension = true;
		this.sDefaultSoundEffectExtension = DEFAULT_SOUNDEFFECT_EXTENSION;

		mSoundIdStreamIdMap = new HashMap<Integer,Integer>();

		// SoundPool.Builder exists only from Lollipop on, so older devices use the deprecated
		// constructor with the music stream type.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		} else {
			SoundPool.Builder sBuilder = new SoundPool.Builder();
			sBuilder.setMaxStreams( MAX_SIMULTANEOUS_STREAMS_DEFAULT );
			sBuilder.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
					.setUsage(AudioAttributes.USAGE_GAME).build());
			mSoundPool = sBuilder.build();
		}
		// The pool loads asynchronously, so an effect played before its load completes is played
		// here once the pool reports it loaded.
		mPlayWhenLoaded = new ConcurrentHashMap<Integer, Runnable>();
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Removing before running means each deferred play runs at most once; a load that
				// reports a nonzero status drops the request without playing.
				Runnable play = mPlayWhenLoaded.remove(sampleId);
				if (play != null && status == 0) {
					play.run();
				}
			}
		});

		this.mPathSoundIDMap = new HashMap<String, Integer>();
		this.mMediaPlayerMap = new HashMap<String,MediaPlayer>();
		this.mMediaPlayerPathMap = new HashMap<Integer,String>();
		this.mMediaPlayerIdMap = new HashMap<String, Integer>();

		this.mLeftVolume = 0.5f;
		this.mRightVolume = 0.5f;
	}

	/**
	 * The fader is stopped before the player is released, because stopping a fader sets the volume
	 * on the current player.
	 */
	public void end()
	{
		BackGroundMusicFader fader = backGroundMusicFader;
		if (fader != null) {
			fader.stop();
		}
		try {
			if (mBackgroundMediaPlayer!=null) {
				mBackgroundMediaPlayer.release();
				mBackgroundMediaPlayer = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "end error: " + e.getMessage(), e);
		}

		mSoundPool.release();
		this.mPathSoundIDMap.clear();
		this.mSoundIdStreamIdMap.clear();
		for (MediaPlayer mplayer : this.mMediaPlayerMap.values()) {
			mplayer.release();
		}
		this.mMediaPlayerMap.clear();
		this.mMediaPlayerPathMap.clear();
		this.mMediaPlayerIdMap.clear();
		// Reinitialising after the release gives the engine a fresh SoundPool and empty maps, so
		// it can be used again without a new instance.
		this.initData();
	}

	public void setAutoFixBackGroundMusicExtension(boolean bAutoFix)
	{
		this.bAutoFixBackGroundMusicExtension = bAutoFix;
	}

	public boolean isAutoFixBackGroundMusicExtension()
	{
		return this.bAutoFixBackGroundMusicExtension;
	}
	
	public void setDefaultBackGroundMusicExtension(String sDefaultExt)
	{
		this.sDefaultBackGroundMusicExtension = sDefaultExt;
	}
	
	public String getDefaultBackGroundMusicExtension()
	{
		return this.sDefaultBackGroundMusicExtension;
	}

	/**
	 * Example with the default extension: "music/theme.mp3" becomes "music/theme.m4a", and "theme"
	 * becomes "theme.m4a".
	 */
	protected String updateBackGroundMusicExtension(String sFilename)
	{
		if( bAutoFixBackGroundMusicExtension )
		{
			int nDotLocation = sFilename.lastIndexOf(".");
			if( nDotLocation != -1 )
			{
				sFilename = sFilename.substring(0, nDotLocation + 1) + sDefaultBackGroundMusicExtension;
			}
			else
			{
				sFilename = sFilename+ "."+ sDefaultBackGroundMusicExtension;
			}	       
		}

		return sFilename;
	}

	public void setAutoFixSoundEffectExtension(boolean bAutoFix)
	{
		this.bAutoFixSoundEffectExtension = bAutoFix;
	}

	public boolean isAutoFixSoundEffectExtension()
	{
		return this.bAutoFixSoundEffectExtension;
	}
	
	public void setDefaultSoundEffectExtension(String sDefaultExt)
	{
		this.sDefaultSoundEffectExtension = sDefaultExt;
	}
	
	public String getDefaultSoundEffectExtension()
	{
		return this.sDefaultSoundEffectExtension;
	}

	/**
	 * Same rule with the effect extension: "sfx/hit.wav" becomes "sfx/hit.ogg", and "hit" becomes
	 * "hit.ogg".
	 */
	protected String updateSoundEffectExtension(String sFilename)
	{
		if( bAutoFixSoundEffectExtension )
		{
			int nDotLocation = sFilename.lastIndexOf(".");
			if( nDotLocation != -1 )
			{
				sFilename = sFilename.substring(0, nDotLocation + 1) + sDefaultSoundEffectExtension;
			}
			else
			{
				sFilename = sFilename+ "."+ sDefaultSoundEffectExtension;
			}	       
		}

		return sFilename;
	}

	/**
	 * Acts only on a change; enabling restarts the track only if it was paused, which includes a
	 * play requested while disabled.
	 */
	public void enableBackGroundMusic(boolean bEnable)
	{
		if (bBGMEnable != bEnable)
		{
			bBGMEnable = bEnable;
			if (bBGMEnable)
			{
				resumeBackGroundMusic();
			}
			else
			{
				pauseBackGroundMusic();
			}
		}
	}

	public boolean isBackGroundMusicEnable()
	{
		return bBGMEnable;
	}

	/**
	 * The player is replaced only for a new path. The path is recorded even when creation fails,
	 * so a later play of the same path finds a null player and logs an error instead of reloading.
	 */
	public void preloadBackGroundMusic(String path)
	{
		// The fix is applied again inside createMediaplayerFromAssets, which gives the same name
		// because the extension is already the default.
		path = updateBackGroundMusicExtension(path);
		if (mBGCurrentPath==null || !mBGCurrentPath.equals(path)) {
			try {
				if (mBackgroundMediaPlayer!=null) {
					mBackgroundMediaPlayer.release();
				}
				mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			} catch (Exception e) {
				Log.e(TAG, "preloadBackGroundMusic error: " + e.getMessage(), e);
			}

			mBGCurrentPath = path;
		}
	}

	public void playBackGroundMusic(String path)
	{
		playBackGroundMusic(path, true);
	}

	/**
	 * A first or different path builds a new player. The same path returns early if it is already
	 * playing; otherwise it falls through to restart from the start.
	 */
	public void playBackGroundMusic(String path, boolean isLoop)
	{
		path = updateBackGroundMusicExtension(path);
		
		if (mBGCurrentPath==null) {
			if (mBackgroundMediaPlayer!=null) {
				mBackgroundMediaPlayer.release();
			}
			try {
				mBackgroundMediaPlayer = createMediaplayerFromAssets(path);
			} catch (Exception e) {
				Log.e(TAG, "playBackGroundMusic error: " + e.getMessage(), e);
			}
			mBGCurrentPath = path;
		} else if (!mBGCurrentPath.equals(path)) {
			try {
				if (mBackgroundMediaPlayer!=null) {
					mBackgroundMediaPlayer.release();
				}
				mBackgroundMediaPlayer = createMediaplayerFromAssets(path);

			} catch (Exception e) {
				Log.e(TAG, "playBackGroundMusic error: " + e.getMessage(), e);
			}
			mBGCurrentPath = path;
		} else {
			try {
				if (mBackgroundMediaPlayer!=null && mBackgroundMediaPlayer.isPlaying()) {
					// No need to perform anything if the media player is running
					return;
				}
			} catch (Exception e) {
				Log.e(TAG, "playBackGroundMusic error: " + e.getMessage(), e);
				return;
			}
		}

		if (mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackGroundMusic: background media player is null");
		} else {
			try {
				if (bBGMEnable) {
					// A paused track is rewound, so play always starts from the beginning rather
					// than resuming.
					if (mIsPaused) {
						mBackgroundMediaPlayer.seekTo(0);
					} else {
						// A freshly prepared player is not playing, so this branch only rewinds a
						// player that is still running.
						if (mBackgroundMediaPlayer.isPlaying()) {
							mBackgroundMediaPlayer.pause();
							mBackgroundMediaPlayer.seekTo(0);
						}
					}
					mBackgroundMediaPlayer.start();
					// Looping and volume are applied on every play, so a later call can switch a
					// track between looping and one-shot.
					mBackgroundMediaPlayer.setLooping(isLoop);
					mBackgroundMediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
					mIsPaused = false;
				} else {
					// While music is disabled nothing starts, but the track is marked paused so
					// enableBackGroundMusic(true) starts it later.
					mIsPaused = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "playBackGroundMusic error: " + e.getMessage(), e);
			}

		}
	}

	/**
	 * Releases rather than stops the player, and clearing the path forces the next play to build a
	 * new one.
	 */
	public void stopBackGroundMusic()
	{
		if (mBackgroundMediaPlayer!=null ) {
			try {
				mBackgroundMediaPlayer.release();
				mBackgroundMediaPlayer = null;
				mBGCurrentPath = null;
				mIsPaused = false;
			} catch (Exception e) {
				Log.e(TAG, "stopBackGroundMusic error: " + e.getMessage(), e);
			}
		}
	}

	public void pauseBackGroundMusic()
	{
		if (mBackgroundMediaPlayer!=null) {
			try {
				// mIsPaused is set only if the track was actually playing, so resume will not
				// start a track that was never started.
				if (mBackgroundMediaPlayer.isPlaying()) {
					mBackgroundMediaPlayer.pause();
					mIsPaused = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "pauseBackGroundMusic error: " + e.getMessage(), e);
			}
		}
	}

	public void resumeBackGroundMusic()
	{
		if (bBGMEnable) {
			if (mBackgroundMediaPlayer!=null) {
				if (mIsPaused) {
					try {
						mBackgroundMediaPlayer.start();
						mBackgroundMediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
						mIsPaused = false;
					} catch (Exception e) {
						Log.e(TAG, "resumeBackGroundMusic error: " + e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Restarts from position 0 whether the track was playing, paused or finished, and clears the
	 * paused state.
	 */
	public void rewindBackGroundMusic()
	{
		if (bBGMEnable) {
			if (mBackgroundMediaPlayer!=null) {
				try {
					if (mBackgroundMediaPlayer.isPlaying()) {
						mBackgroundMediaPlayer.pause();
					}
					mBackgroundMediaPlayer.seekTo(0);
					mBackgroundMediaPlayer.start();
					mBackgroundMediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
					mIsPaused = false;
				} catch (Exception e) {
					Log.e(TAG, "rewindBackGroundMusic error: " + e.getMessage(), e);
				}
			}
		}
	}

	public boolean isBackGroundMusicPlaying()
	{
		boolean ret;
		if (!bBGMEnable || mBackgroundMediaPlayer==null) {
			ret = false;
		} else {
			try {
				ret = mBackgroundMediaPlayer.isPlaying();
			} catch (Exception e) {
				ret = false;
				Log.e(TAG, "isBackGroundMusicPlaying error: " + e.getMessage(), e);
			}
        }
		return ret;
	}

	public float getBackGroundMusicVolume()
	{
		// Average of both channels; for example, 0.4 and 0.6 give 0.5.
		return (mBGMLeftVolume + mBGMRightVolume) / 2f;
	}

	/**
	 * Not clamped, unlike the effects volume. The value reaches the player only while it is
	 * playing; otherwise it is stored and applied at the next start or resume.
	 */
	public void setBackGroundMusicVolume(float volume)
	{
		mBGMRightVolume = mBGMLeftVolume = volume;
		if (mBackgroundMediaPlayer!=null) {
			try {
				if (mBackgroundMediaPlayer.isPlaying()) {
					mBackgroundMediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
				}
			} catch (Exception e) {
				Log.e(TAG, "setBackGroundMusicVolume error: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Stopping the previous fader jumps the volume to that fader's target, so the new fade's step
	 * is computed from that target. Synchronized with onBackGroundMusicFaderStopped so the field
	 * is swapped and cleared under the same lock.
	 */
	public synchronized void fadeBackGroundMusicToVolume(float volume, float duration)
	{
		if (bBGMEnable) {
			if (backGroundMusicFader!=null) {
				backGroundMusicFader.stop();
			}
			backGroundMusicFader = new BackGroundMusicFader(this, volume, duration);
		}
	}

	/**
	 * Clears the running fade only if it is the one that stopped; a fade ending on the timer
	 * thread cannot drop one just started.
	 */
	protected synchronized void onBackGroundMusicFaderStopped(BackGroundMusicFader fader)
	{
		if (backGroundMusicFader == fader) {
			backGroundMusicFader = null;
		}
	}

	/**
	 * Each tick moves the music volume one fixed step toward the target; the task stops itself
	 * once the target is reached.
	 */
	protected class BackGroundMusicFader extends TimerTask
	{
		protected DCAudioEngine engine;
		protected float fTargetBGMVolume;
		protected float fDeltaBGMVolume;
		protected Timer timer;

		public BackGroundMusicFader(DCAudioEngine engine, float targetBGMVolume, float fadeDuration )
		{
			this.engine = engine;
			fTargetBGMVolume = targetBGMVolume;
			// Step per tick; from 1.0 to 0.0 over 1 second it is (0 - 1) * 0.05 / 1 = -0.05, so
			// the fade takes 20 ticks.
			fDeltaBGMVolume = (fTargetBGMVolume - engine.getBackGroundMusicVolume()) * fBGMUpdateTime / fadeDuration;
			timer = new Timer("fadeBackGroundMusicToVolumeTimer", true);
			// Daemon thread, first tick at once, then every 1000 * 0.05 = 50 ms at a fixed rate.
			timer.scheduleAtFixedRate(this, 0, (long)(1000f * fBGMUpdateTime));
		}

		@Override
		public void run() {
			// Within one step of the target the volume is set to the target itself, so float drift
			// cannot overshoot. The equality check below then holds exactly, because averaging two
			// equal channels gives back the same float.
			if (Math.abs(engine.getBackGroundMusicVolume() - fTargetBGMVolume) <= Math.abs(fDeltaBGMVolume) )
			{
				engine.setBackGroundMusicVolume(fTargetBGMVolume);
			}
			else
			{
				engine.setBackGroundMusicVolume(engine.getBackGroundMusicVolume() + fDeltaBGMVolume);
			}

			if (engine.getBackGroundMusicVolume() == fTargetBGMVolume)
			{
				stop();
			}
		}

		/**
		 * Called from run on the timer thread, or from another thread via a new fade or end().
		 * Either way the volume ends at the target, even when a fade is cut short.
		 */
		public void stop()
		{
			timer.cancel();
			timer.purge();
			engine.setBackGroundMusicVolume(fTargetBGMVolume); 
			engine.onBackGroundMusicFaderStopped(this);
		}
	}

	/**
	 * Paths starting with '/' are handed to the player as file paths. Other paths use an expansion
	 * descriptor or, if that is null, an asset descriptor, which is closed once setDataSource has
	 * it. prepare() is synchronous, and any failure returns null.
	 */
	protected MediaPlayer createMediaplayerFromAssets( String fileName )
	{
		fileName = updateBackGroundMusicExtension(fileName);
		MediaPlayer mediaPlayer = null;
		try
		{
			mediaPlayer = new MediaPlayer();		
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			AssetFileDescriptor assetFileDescritor = SysUtils.getExpansionFileDescriptor(fileName);
            
			if(fileName.indexOf('/')==0){
				mediaPlayer.setDataSource(fileName);
			}else{
				if(assetFileDescritor==null){
					assetFileDescritor = mContext.getAssets().openFd(fileName);
				}
				mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				assetFileDescritor.close();
			}
            
			mediaPlayer.prepare();
			mediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
		} catch (Exception e) {
			Log.e(TAG, "createMediaplayerFromAssets error: " + e.getMessage(), e);
			mediaPlayer = null;
		}
		return mediaPlayer;
	}

	/**
	 * Same loading as for music, but with the effect extension. The music volume set here is
	 * replaced by the effect volume in preloadSoundEffect.
	 */
	protected MediaPlayer createSFXMediaPlayerFromAssets( String fileName )
	{
		fileName = updateSoundEffectExtension(fileName);
		MediaPlayer mediaPlayer = null;
		try{
			mediaPlayer = new MediaPlayer();
			AssetFileDescriptor assetFileDescritor = SysUtils.getExpansionFileDescriptor(fileName);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if(fileName.indexOf('/')==0){
				mediaPlayer.setDataSource(fileName);
			}else{
				if(assetFileDescritor==null){
					assetFileDescritor = mContext.getAssets().openFd(fileName);	
				}
				mediaPlayer.setDataSource(assetFileDescritor.getFileDescriptor(), assetFileDescritor.getStartOffset(), assetFileDescritor.getLength());
				assetFileDescritor.close();
			}
    
			mediaPlayer.prepare();
			mediaPlayer.setVolume(mBGMLeftVolume, mBGMRightVolume);
		} catch (Exception e) {
			Log.e(TAG, "createMediaplayerFromAssets error: " + e.getMessage(), e);
			mediaPlayer = null;
		}
		return mediaPlayer;

	}

	/**
	 * Only a change acts: disabling stops the tracked effects, and enabling resumes them.
	 */
	public void enableSoundEffect(boolean bEnable)
	{
		if (bSoundEffectEnable != bEnable)
		{
			bSoundEffectEnable = bEnable;
			if (bSoundEffectEnable)
			{
				resumeAllSoundEffects();
			}
			else
			{
				stopAllSoundEffects();
			}
		}
	}
	
	public boolean isSoundEffectEnable()
	{
		return bSoundEffectEnable;
	}

	public int preloadSoundEffect(String path)
	{
		return preloadSoundEffect(path, false);
	}

	/**
	 * Returns -1 if loading fails. A MediaPlayer effect gets a random int ID, which may be
	 * negative, and a second preload of the same path returns the ID already stored.
	 */
	public int preloadSoundEffect(String path, boolean bUseMediaPlayer)
	{
		path = updateSoundEffectExtension(path);
		int nSoundId = -1;
		if (bUseMediaPlayer) {
			if (!mMediaPlayerMap.containsKey(path)) {
				MediaPlayer mplayer = createSFXMediaPlayerFromAssets(path);
				if (mplayer != null) {
					mplayer.setVolume(mLeftVolume, mRightVolume);
					mMediaPlayerMap.put(path, mplayer);
					nSoundId = mRand.nextInt();
					mMediaPlayerPathMap.put(nSoundId, path);
					mMediaPlayerIdMap.put(path, nSoundId);
				}
			} else {
				nSoundId = mMediaPlayerIdMap.get(path);
			}
		} else {
			if (mPathSoundIDMap.get(path) != null ) {
				// already preloaded
				nSoundId = mPathSoundIDMap.get(path);
			} else {
				// SoundPool.load only queues the load; the ID is returned before the sound is
				// ready to play.
				nSoundId = createSoundIdFromAsset(path);
				if( nSoundId != -1 ) {
					// The placeholder stream makes stop and pause skip this sound until it has
					// actually been played.
					mSoundIdStreamIdMap.put(nSoundId,INVALID_STREAM_ID);
					mPathSoundIDMap.put(path,nSoundId);
				}
			}
		}

		return nSoundId;
	}

	/**
	 * A path may have both a SoundPool sound and a MediaPlayer, so both kinds are checked and
	 * removed.
	 */
	public void unloadSoundEffect(String path)
	{
		path = updateSoundEffectExtension(path);
		Integer nSoundId = mPathSoundIDMap.remove(path);                 

		if( nSoundId != null )
		{
			mSoundPool.unload(nSoundId);
			mSoundIdStreamIdMap.remove(nSoundId);          
		}
		
		MediaPlayer mplayer = mMediaPlayerMap.get(path);
		if( mplayer != null  )
		{
			mplayer.release();
			mMediaPlayerMap.remove(path);
			// The ID is looked up before mMediaPlayerIdMap loses the path; the reverse entry could
			// not be found after that.
			mMediaPlayerPathMap.remove(mMediaPlayerIdMap.get(path));
			mMediaPlayerIdMap.remove(path);
		}
	}

	/**
	 * Forces a MediaPlayer preload, so the play call below takes the MediaPlayer branch for this
	 * path.
	 */
	public int playLongSoundEffect(String path, boolean isLoop) {
		if (!bSoundEffectEnable) {
			return INVALID_STREAM_ID ;
		} else {
			preloadSoundEffect(path, true);
			return playSoundEffect(path, isLoop);
		}
	}

	/**
	 * Checks a MediaPlayer for the path first, then a loaded SoundPool sound, else starts a load
	 * and defers the play. The returned value is the sound ID, not the SoundPool stream ID.
	 */
	public int playSoundEffect(String path, boolean isLoop) {
		int nSoundId = INVALID_SOUND_ID;
		if( bSoundEffectEnable) {
			path = updateSoundEffectExtension(path);
			MediaPlayer mplayer;
			mplayer = mMediaPlayerMap.get(path);
			// use long sound playing
			if (mplayer != null) {
				// stopLongSoundEffect prepares the player again, so the start below replays from
				// the beginning.
				if (mplayer.isPlaying() ) {
					stopLongSoundEffect(mplayer);
				}
				mplayer.setLooping(isLoop);
				mplayer.start();
				nSoundId = mMediaPlayerIdMap.get(path);
			} else {
				Integer nID = mPathSoundIDMap.get(path);
				if (nID != null) {
					// Stopping the sound's previous stream first keeps at most one recorded stream
					// per sound ID.
					this.mSoundPool.stop(mSoundIdStreamIdMap.get(nID));
					nSoundId = this.mSoundPool.play(
							nID,
							this.mLeftVolume,
							this.mRightVolume,
							SOUND_PRIORITY,
							(isLoop ? -1 : 0),
							SOUND_RATE);

					// Only the newest stream is remembered, and the sound ID is what the caller
					// receives.
					this.mSoundIdStreamIdMap.put(nID, nSoundId);
					nSoundId = nID;
				} else {
					// The ID is returned at once, but the sound plays only when the load listener
					// runs the deferred call.
					nID = preloadSoundEffect(path);
					if (nID == INVALID_SOUND_ID) {
						return nSoundId;
					} else {
						// Once the load completes, the deferred call finds the ID in mPathSoundIDMap
						// and takes the play branch.
						final String loadedPath = path;
						mPlayWhenLoaded.put(nID, new Runnable() {
							@Override
							public void run() {
								playSoundEffect(loadedPath, isLoop);
							}
						});
					}
					nSoundId = nID;
				}
			}
		}

		return nSoundId;
	}

	/**
	 * Gain scales the effect volume and pitch is the SoundPool rate; for example, volume 0.5 and
	 * gain 0.5 give 0.25 per channel. The MediaPlayer branch ignores both.
	 */
	public int playSoundEffect(String path, boolean isLoop, float pitch, float gain) {
		int nSoundId = INVALID_SOUND_ID;
		if( bSoundEffectEnable) {
			path = updateSoundEffectExtension(path);
			Integer nID = mPathSoundIDMap.get(path);
			MediaPlayer mplayer;
			mplayer = mMediaPlayerMap.get(path);
			if (mplayer != null) {
				if (mplayer.isPlaying() ) {
					stopLongSoundEffect(mplayer);
				}
				mplayer.setLooping(isLoop);
				mplayer.start();
				nSoundId = mMediaPlayerIdMap.get(path);
			} else {
				if( nID != null ) {
					this.mSoundPool.stop(mSoundIdStreamIdMap.get(nID));
					nSoundId = this.mSoundPool.play(
							nID,
							this.mLeftVolume * gain,
							this.mRightVolume * gain,
							SOUND_PRIORITY,
							(isLoop ? -1 : 0),
							pitch);

					this.mSoundIdStreamIdMap.put(nID,nSoundId);
					nSoundId = nID;
				}
				else {
					nID = preloadSoundEffect(path);
					if( nID == INVALID_SOUND_ID )
					{
						return nSoundId;
					}
					else
					{
						final String loadedPath = path;
						mPlayWhenLoaded.put(nID, new Runnable() {
							@Override
							public void run() {
								playSoundEffect(loadedPath, isLoop, pitch, gain);
							}
						});
					}
				nSoundId = nID;
				}
			}


		}

		return nSoundId;
	}

	/**
	 * The SoundPool branch plays once (loop 0) at rate pitch. The MediaPlayer branch ignores pitch
	 * and keeps whatever looping the player last had.
	 */
	public int playSoundEffectWithPitch(String path, float pitch)
	{
		int nSoundId = INVALID_SOUND_ID;
		if( bSoundEffectEnable) {
			path = updateSoundEffectExtension(path);
			Integer nID = mPathSoundIDMap.get(path);
			MediaPlayer mplayer;
			mplayer = mMediaPlayerMap.get(path);
			if (mplayer != null) {
				if (mplayer.isPlaying() ) {
					stopLongSoundEffect(mplayer);
				}
				mplayer.start();
				nSoundId = mMediaPlayerIdMap.get(path);
			}  else {
				if (nID != null) {
					this.mSoundPool.stop(mSoundIdStreamIdMap.get(nID));
					nSoundId = this.mSoundPool.play(nID,
							this.mLeftVolume,
							this.mRightVolume,
							SOUND_PRIORITY,
							0,
							pitch);

					this.mSoundIdStreamIdMap.put(nID, nSoundId);
					nSoundId = nID;
				} else {
					nID = preloadSoundEffect(path);
					if (nID == INVALID_SOUND_ID) {
						return nSoundId;
					} else {
						final String loadedPath = path;
						mPlayWhenLoaded.put(nID, new Runnable() {
							@Override
							public void run() {
								playSoundEffectWithPitch(loadedPath, pitch);
							}
						});
					}
					nSoundId = nID;
				}
			}
		}
		return nSoundId;
	}

	/**
	 * The ID is checked as a MediaPlayer effect first; only otherwise is it treated as a SoundPool
	 * sound with a recorded stream.
	 */
	public void stopSoundEffect(int sound)
	{
		Integer nStreamID = mSoundIdStreamIdMap.get(sound);

		String mPath = mMediaPlayerPathMap.get(sound);
		if (mPath != null){
			stopLongSoundEffect(mMediaPlayerMap.get(mPath));
		} else {
			if( nStreamID != null && nStreamID != INVALID_STREAM_ID )
			{
				mSoundPool.stop(nStreamID);
				mPathSoundIDMap.remove(sound);
			}
		}
	}

	/**
	 * Stops a long effect's player and prepares it again, since a stopped MediaPlayer must be
	 * prepared before start() can replay it.
	 */
	protected void stopLongSoundEffect(MediaPlayer mplayer)
	{
		mplayer.stop();
		try {
			mplayer.prepare();
		} catch (IOException e) {
			Log.e(TAG, "stopLongSoundEffect error: " + e.getMessage(), e);
		}
	}

	/**
	 * Follows the same lookup order as stopSoundEffect: a MediaPlayer effect ID first, then a
	 * SoundPool stream.
	 */
	public void pauseSoundEffect(int sound)
	{
		Integer nStreamID = mSoundIdStreamIdMap.get(sound);
		String mPath = mMediaPlayerPathMap.get(sound);
		if (mPath != null){
			mMediaPlayerMap.get(mPath).pause();
		} else {
			if( nStreamID != null && nStreamID != INVALID_STREAM_ID )
			{
				mSoundPool.pause(nStreamID );
				mPathSoundIDMap.remove(sound);
			}
		}
}

	public void resumeSoundEffect(int sound)
	{
		// Does nothing while effects are disabled, so a paused effect stays paused until they are
		// enabled again.
		if (bSoundEffectEnable) {
			Integer nStreamID = mSoundIdStreamIdMap.get(sound);
			String mPath = mMediaPlayerPathMap.get(sound);
			if (mPath != null) {
				mMediaPlayerMap.get(mPath).start();
			} else {
				if (nStreamID != null && nStreamID != INVALID_STREAM_ID) {
					mSoundPool.resume(nStreamID);
					mPathSoundIDMap.remove(sound);
				}
			}
		}
	}
	
	public void pauseAllSoundEffects()
	{
		pauseOrResumeAllSoundEffects(true);
	}
	
	public void resumeAllSoundEffects()
	{
		// The enabled check sits here, while pausing all effects is allowed at any time.
		if (bSoundEffectEnable) {
			pauseOrResumeAllSoundEffects(false);
		}
	}
	
	/**
	 * Walks the keys of mSoundIdStreamIdMap, the SoundPool sound IDs, and stops each through
	 * stopSoundEffect.
	 */
	public void stopAllSoundEffects()
	{
		Iterator<?> iter = mSoundIdStreamIdMap.entrySet().iterator();
		while( iter.hasNext() )
		{
			Map.Entry<Integer, Integer> pairs = (Map.Entry<Integer, Integer>) iter.next();
			int nSoundID = pairs.getKey();
			stopSoundEffect(nSoundID);
		}        
	}
	
	public float getSoundEffectsVolume()
	{
		return (mLeftVolume + mRightVolume)/2f;
	}
	
	public void setSoundEffectsVolume(float volume)
	{
		// Clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, and then applied to each recorded
		// stream.
		if( volume < 0 )
			volume = 0;
		
		if( volume > 1 )
			volume = 1;
		
		mRightVolume = mLeftVolume = volume;
		
		Iterator<?> iter = mSoundIdStreamIdMap.entrySet().iterator();
		while( iter.hasNext() )
		{
			Map.Entry<Integer, Integer> pairs = (Map.Entry<Integer, Integer>) iter.next();
			int streamID = pairs.getValue();
			
			mSoundPool.setVolume(streamID, mLeftVolume, mRightVolume);		
		}

	}
	
	/**
	 * Returns INVALID_SOUND_ID (-1) if the descriptor cannot be opened or loading throws. The
	 * descriptor is closed right after load() is called.
	 */
	public int createSoundIdFromAsset(String path) {
		int soundId = INVALID_SOUND_ID;
		path = updateSoundEffectExtension(path);		
		try {
			AssetFileDescriptor afd = SysUtils.getExpansionFileDescriptor(path);
			if( afd == null ){
				afd = mContext.getAssets().openFd(path);
			}
			soundId = mSoundPool.load(afd, 0);
			afd.close();
		} catch (Exception e) {
			Log.e(TAG, "error: "+e.getMessage(), e);
		}
		
		return soundId;
	}
	
	/**
	 * The shared loop behind pauseAllSoundEffects and resumeAllSoundEffects; the pause or resume
	 * for each sound ID goes through the single-effect methods.
	 */
	protected void pauseOrResumeAllSoundEffects(boolean bPause)
	{
		Iterator<?> iter = mSoundIdStreamIdMap.entrySet().iterator();
		
		while( iter.hasNext() )
		{
			Map.Entry<Integer, Integer> pairs = (Map.Entry<Integer, Integer>) iter.next();
			int nSoundID = pairs.getKey();
			if( bPause )
				pauseSoundEffect(nSoundID);
			else
				resumeSoundEffect(nSoundID);
		}		
	}

	/**
	 * Returned when an effect cannot be loaded or effects are disabled, and INVALID_STREAM_ID also
	 * marks a sound that has not yet been played.
	 */
	protected final int INVALID_SOUND_ID = -1;
	protected final int INVALID_STREAM_ID = -1;
	protected final int MPLAYER_SOUND_ID = -2;

}
