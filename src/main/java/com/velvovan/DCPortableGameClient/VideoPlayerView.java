/*
 * Plays one video in a SurfaceView inserted as the first child of main_layout and reports open,
 * play-end and failure events to native code. All state is static, so only one player exists at a
 * time: openVideoPlayer or openVideoPlayerFromResource stores the source and posts creation of the
 * view to the handler made in setActivityRef. surfaceCreated then builds the MediaPlayer and
 * prepares it asynchronously, and the prepared listener marks it ready. playVideo, pauseVideo,
 * stopVideo and seekVideo act only once preparation is recorded in mPlayerState. onPause saves the
 * position and closes everything, and onResume reopens the same source, which seeks back and
 * restarts if it was playing.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback  {
	
	private native void nativeOnVideoPlayerPlayFailed(String message);
	private native void nativeOnVideoPlayerPlayEnded();
	private native void nativeOnVideoPlayerOpenFailed(String message);
	private native void nativeOnVideoPlayerOpened();
	
	/**
	 * Prepared is set by the prepared listener, Started and Paused by the playback controls, and
	 * closeVideoPlayer resets to NotReady, which disables those controls.
	 */
	enum MediaPlayerState {
		MediaPlayer_NotReady, MediaPlayer_Prepared, MediaPlayer_Started,
		MediaPlayer_Paused
	};
	
	// Video
	private static WeakReference<Context> ctx = null;
	
	/**
	 * Created in setActivityRef on the calling thread's looper; every view change is posted to it,
	 * so setActivityRef must run before any open, close or layout call.
	 */
	private static Handler mHandler = null;
	private static VideoPlayerView mView = null;
	private static SurfaceHolder mHolder = null;
	private static MediaPlayer mPlayer = null;
	private static MediaPlayerState mPlayerState = MediaPlayerState.MediaPlayer_NotReady;
	/**
	 * Source settings written by the open methods and read again by surfaceCreated and onResume.
	 */
	private static boolean isReadFromAssets = false;
	private static Uri mediaUri = null;
	private static boolean shouldResumePlay = false;
	private static boolean isLooping = true;
	/**
	 * Position saved by onPause, where -1 means nothing to restore; onResume reopens only when it
	 * is 0 or more, and the prepared listener seeks to it and sets it back to -1.
	 */
	private static int milliSecondPlayed = -1;
	
	/**
	 * Last applied size and position, kept so _initVideoView can apply them again to a recreated
	 * view; zeros mean not set.
	 */
	private static int viewWidth = 0;
	private static int viewHeight = 0;
	private static int viewPosX = 0;
	private static int viewPosY = 0;
	
	public static void setActivityRef(Context context)
	{
		ctx = new WeakReference<Context>(context);
		mHandler = new Handler();
	}
	
	public static Handler getVideoHandler()
	{
		return mHandler;
	}
	
	public static VideoPlayerView getView() {
		return mView;
	}
	
	/**
	 * If another view is current, closeVideoPlayer runs before this one becomes mView;
	 * surfaceCreated does the rest once the surface exists.
	 */
	public VideoPlayerView(Context context) { 
	     super(context);
	     
	     if (mView != null) {
	    	 closeVideoPlayer();
	     } 
	     mView = this;
	     mHolder = getHolder();
	     mHolder.addCallback(this);
	     mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	 }	
	
	/**
	 * Does nothing without a player; the playing state is recorded before closeVideoPlayer resets
	 * it to NotReady.
	 */
	public static void onPause()
	{
		if (mPlayer != null) {
			milliSecondPlayed = mPlayer.getCurrentPosition();
			if (mPlayerState == MediaPlayerState.MediaPlayer_Started) {
				shouldResumePlay = true;
			}
			
			closeVideoPlayer();
		}
	}
	
	/**
	 * Reopens only if onPause saved a position; mediaUri and isLooping still hold the last open's
	 * values, so the same source is loaded again.
	 */
	public static void onResume()
	{
		if (milliSecondPlayed >= 0) {
			if (isReadFromAssets) {
				openVideoPlayerFromResource(mediaUri.toString(), isLooping);
			}
			else {
				openVideoPlayer(mediaUri.toString(), isLooping);
			}
		}
	}
	
	@Override
    public void surfaceCreated(SurfaceHolder holder) {
			// The player is built here, not in the open methods, so it only exists once the view
			// has a surface to draw on.
			mHolder = holder;
			try {
	            mPlayer = new MediaPlayer();
	            // read from the assets dir when requested; otherwise use the uri, treating one without a path as a plain file path
	            if (isReadFromAssets) { 
	            	// In the assets branch mediaUri's string is the asset name, e.g. "intro.mp4",
	            	// and the player reads it from its offset and length inside the package.
	            	AssetFileDescriptor afd = ctx.get().getAssets().openFd(mediaUri.toString());
	            	if (afd == null) {
	            		nativeOnVideoPlayerOpenFailed("File not found");
	                    return;
	            	}
	            	else {
	            		mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            		afd.close();
	            	}
	            }
	            else {
		            if (mediaUri.getPath() == null) {
		            	Uri tmpUri = Uri.parse("file://" + mediaUri);
		            	File tmpFile = new File(tmpUri.getPath());
		                if(!tmpFile.exists()){
		                	nativeOnVideoPlayerOpenFailed("File not found");
		                    return;
		                }
		                mPlayer.setDataSource(tmpUri.toString());
		            }
		            else {
		            	mPlayer.setDataSource(ctx.get(),  mediaUri);
		            }
	            }
	            

	            if (isLooping) {
	            	mPlayer.setLooping(true);
	            }
	            else {
	            	mPlayer.setLooping(false);
	            	// Looping players get no completion listener, so nativeOnVideoPlayerPlayEnded
	            	// fires only for non-looping playback.
	            	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            		public void onCompletion(MediaPlayer mp) {
	            			nativeOnVideoPlayerPlayEnded();
	            		}
	            	});
	            }
	            if (holder != null) {
	            	mPlayer.setDisplay(holder);
	            }
	            
	            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            	public void onPrepared(MediaPlayer mp) {
	            		VideoPlayerView.mPlayerState = MediaPlayerState.MediaPlayer_Prepared;
	            		// After a resume the saved position is restored instead of reporting
	            		// nativeOnVideoPlayerOpened, and playback restarts only if it was running
	            		// at pause time; a fresh open reports opened and waits for playVideo.
	            		if (milliSecondPlayed >= 0) {
	            			mPlayer.seekTo(milliSecondPlayed);
	            			milliSecondPlayed = -1;
	            			if (shouldResumePlay) {
	            				mPlayer.start();
	            				mPlayerState = MediaPlayerState.MediaPlayer_Started;
	            				shouldResumePlay = false;
	            			}
	            		}
	            		else {
	            			nativeOnVideoPlayerOpened();
	            		}
	            	}
	            });
	            
	            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	            	public boolean onError(MediaPlayer mp, int what, int extra) {
	            		// Returning true marks the error as handled, so the MediaPlayer does not
	            		// also call the completion listener.
	            		nativeOnVideoPlayerPlayFailed("Error code: " + what + " (" + extra + ")");
	            		return true;
	            	}
	            });
	            
	            mPlayer.prepareAsync();
			}
			catch(java.lang.IllegalStateException e) {
				e.printStackTrace();
				// Each setup exception releases the player and removes the view before reporting a
				// message chosen by the exception type.
				closeVideoPlayer();
				nativeOnVideoPlayerOpenFailed("Illegal State");
			}
			catch(java.io.IOException e) {
				e.printStackTrace();
				closeVideoPlayer();
				nativeOnVideoPlayerOpenFailed("Cannot open file");
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
				closeVideoPlayer();
				nativeOnVideoPlayerOpenFailed("Illegal argument");
			}
			catch(SecurityException e) {
				e.printStackTrace();
				closeVideoPlayer();
				nativeOnVideoPlayerOpenFailed("Security Problem");
			}
	    }
	        
	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	    }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder) {
	    }
	    
	    // Video methods
		private static void _initVideoView() {
			// The saved size and position are applied again to the new view; those calls post to
			// the handler, so they take effect after this method returns.
			mView = new VideoPlayerView(ctx.get());
			
			if ((viewWidth > 0) || (viewHeight > 0)) {
				setSize(viewWidth, viewHeight);
			}
			
			if ((viewPosX != 0) || (viewPosY != 0)) {
				setPosition(viewPosX, viewPosY);
			}
			
			RelativeLayout mainView = (RelativeLayout)((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
			((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("game_gl_surfaceview", "id", ctx.get().getPackageName()));
			
			// Only one view may hold the shared surface flag; if it is already set, the open fails
			// and the new view is never added to the layout.
			if (DCPortableGameClient.getIsSurfaceViewInUse()) {
				mView.nativeOnVideoPlayerOpenFailed("SurfaceView In Use");
				mView = null;
			}
			else {
				DCPortableGameClient.setIsSurfaceViewInUse(true);
				// index 0 puts the video view below the game's GL surface view
				mainView.addView(mView, 0);
			}		
		}		
		
		/**
		 * Closing runs at once, and the view removal it posts is queued ahead of the runnable
		 * posted here, so the old view is gone before the new one is built.
		 */
		public static void openVideoPlayer(final String uri, final boolean shouldLoopVideo) {
	    	if (mView != null) {
	   	    	closeVideoPlayer();
	   	    }	    	
	    	
	    	getVideoHandler().post(new Runnable() {
	    		public void run() {
	    			isReadFromAssets = false;
	    			mediaUri = Uri.parse(uri);
	    			isLooping = shouldLoopVideo;
	    			_initVideoView();
	    		}
	    	});
	    }
		
		/**
		 * Same flow as openVideoPlayer, but fileName names an asset that surfaceCreated reads
		 * through its assets branch.
		 */
		public static void openVideoPlayerFromResource(final String fileName, final boolean shouldLoopVideo){
			if (mView != null) {
	   	    	closeVideoPlayer();
	   	    }
			getVideoHandler().post(new Runnable() {
	    		public void run() {
	    			isReadFromAssets = true;
					mediaUri = Uri.parse(fileName);
					isLooping = shouldLoopVideo;
	    			_initVideoView();
	    		}
	    	});
	    }		
		
		/**
		 * The player is released at once on the calling thread, while removing the view and
		 * clearing the surface-in-use flag are posted to the handler.
		 */
		public static void closeVideoPlayer() {
	    	mPlayerState = MediaPlayerState.MediaPlayer_NotReady;
	    	
	    	if (mPlayer != null) {
	    		mPlayer.release();
	    		mPlayer = null;    		
	    	}
	    	
	    	if (mView != null) {
		    	getVideoHandler().post(new Runnable() {
		    		public void run() {
		    			mHolder = null;
		    			RelativeLayout mainView = (RelativeLayout)((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
		    			mainView.removeView(mView);
		    			DCPortableGameClient.setIsSurfaceViewInUse(false);
					
		    			mView = null;
		    		}
		    	});	    		
	    	}	
	    }
		
		public static void setSize(final int width, final int height) {
			if (mView != null) {
				getVideoHandler().post(new Runnable() {
		    		public void run() {
		    			// Reuses the view's RelativeLayout params or creates match-parent ones,
		    			// and stores the size only after applying it, so _initVideoView can
		    			// restore it.
		    			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mView.getLayoutParams();
		    			
		    			if (params == null) {
		    				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    			}
		    			params.width = width;
				        params.height = height;						
		    			
						mView.setLayoutParams(params);
						viewWidth = width;
						viewHeight = height;
		    		}
		    	});
			}
		}
		
		public static void setPosition(final int x, final int y) {
			if (mView != null) {
				getVideoHandler().post(new Runnable() {
		    		public void run() {
		    			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mView.getLayoutParams();
		    			
		    			if (params == null) {
		    				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		    			}
		    			
		    			// Position is measured from the bottom left: e.g. (20, 40) sets a left
		    			// margin of 20 and a bottom margin of 40 against the parent's bottom edge.
		    			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    			params.leftMargin = x;
		    			params.bottomMargin = y;
		    			
						mView.setLayoutParams(params);
						
						viewPosX = x;
						viewPosY = y;
		    		}
		    	});
			}
		}
		
		public static void setShouldLoopVideo(final boolean shouldLoopVideo)
		{
			// Acts only on a change, and updates a live player at once, swapping its completion
			// listener to match the new mode.
			if (isLooping != shouldLoopVideo) {
				isLooping = shouldLoopVideo;
				
				if (mPlayer != null) {
					if (isLooping) {
						mPlayer.setLooping(true);
						mPlayer.setOnCompletionListener(null);
					}
					else {
						mPlayer.setLooping(false);
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		            		public void onCompletion(MediaPlayer mp) {
		            			mView.nativeOnVideoPlayerPlayEnded();
		            		}
		            	});
					}
				}				
			}
		}
		
		public static boolean getShouldLoopVideo()
		{
			return isLooping;
		}
		
		public static void playVideo() {
			// Allowed in Prepared, Started or Paused; before preparation the call does nothing and
			// reports nothing.
			if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
				try {
					mPlayer.start();
					mPlayerState = MediaPlayerState.MediaPlayer_Started;
				}
				catch(IllegalStateException ex) {
					ex.printStackTrace();
					mView.nativeOnVideoPlayerPlayFailed("Illegal State");
				}
			}
		}
		
		public static void pauseVideo() {
			// Pausing needs an earlier start; a pause while the player is only prepared is
			// ignored.
			if (mPlayerState == MediaPlayerState.MediaPlayer_Started || mPlayerState == MediaPlayerState.MediaPlayer_Paused) {
				try {			
					mPlayer.pause();
					mPlayerState = MediaPlayerState.MediaPlayer_Paused;
				}
				catch(IllegalStateException ex) {
					ex.printStackTrace();
					mView.nativeOnVideoPlayerPlayFailed("Illegal State");
				}
			}			
		}
		
		public static void stopVideo() {
			if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
				try {
					// Stopping is a pause plus a seek to 100 ms, which leaves the player Paused so
					// playVideo can resume it.
					mPlayer.pause();
	  				mPlayer.seekTo(100);
	  				mPlayerState = MediaPlayerState.MediaPlayer_Paused;
	  			}
	  			catch(IllegalStateException ex) {
	  				ex.printStackTrace();
	  				mView.nativeOnVideoPlayerPlayFailed("Illegal State");
	  			}
			}
		}
		
		public static void seekVideo(final int milliSec)
		{
			if (mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
				try {
	  				// The seek is skipped when the duration is not positive, e.g. when getDuration
	  				// reports -1 because the length is unknown.
	  				if (getVideoDuration() > 0) {
						mPlayer.seekTo(milliSec);
	  				}
	  			}
	  			catch(IllegalStateException ex) {
	  				ex.printStackTrace();
	  				mView.nativeOnVideoPlayerPlayFailed("Illegal State");
	  			}
			}	
			
		}

		/**
		 * Returns 0 when no player exists.
		 */
		public static int getVideoPosition() {
			int position = 0;
			
			if (mPlayer != null) {
				position = mPlayer.getCurrentPosition();
			}				
			return position;
		}
		
		/**
		 * -1 means there is no prepared player; seekVideo uses this to skip seeking.
		 */
		public static int getVideoDuration() {
			int duration = -1;
			
			if (mPlayer != null && mPlayerState != MediaPlayerState.MediaPlayer_NotReady) {
				duration = mPlayer.getDuration();
			}
			
			return duration;
		}	
}
