/*
 * Manages one camera preview view, drawn just above the game's GL surface, for video capture and
 * hands results to native code through JNI callbacks. setActivityRef must run first, since the
 * other static entry points post work to the Handler it creates and read the context and
 * directories it sets. Static calls either run straight on the current view or are queued on that
 * Handler, which builds, resizes, moves and tears down the view. A CameraView below Lollipop or a
 * Camera2View above it does the camera work through the abstract underscore methods. Recorded
 * video sits in the file named by fileName until saveToAlbum copies it to the public album folder
 * or clearCache deletes it.
 */
package com.velvovan.DCPortableGameClient;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.Date;

/* Abstract Class for CameraView and Camera2View */
public abstract class CameraBaseView extends SurfaceView{
		/**
		 * The single live camera view, or null when none is attached; every static method acts
		 * only on this instance.
		 */
		private static CameraBaseView mView = null;
		protected static WeakReference<Context> ctx = null;
		protected static Handler mHandler = null;
		protected static File appDir = null;
		/**
		 * Public album folder for saved videos, replaced by one named after the app label once
		 * setActivityRef runs.
		 */
		protected static File mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"Video");
		protected static String fileName = null;
		/**
		 * Set only by destroyCameraView(true); while set, onResume does not rebuild the view.
		 */
		protected static boolean forceDestroy = false;
		/**
		 * Set by onPause when a view existed, so the next onResume knows to rebuild it.
		 */
		protected static boolean shouldResumeCamera = false;
		protected static int viewWidth = 0;
		protected static int viewHeight = 0;
		protected static int viewPosX = 0;
		protected static int viewPosY = 0;
		/** JNI Method **/
		protected native void nativeOnCameraLayerSaved(String filepath);
		protected native void nativeOnCameraLayerSaveFailed(String errorMsg);
		/** JNI Method **/
		
		public CameraBaseView(Context context) {
			super(context);
			mView = this;
		}
		
		/**
		 * Must be called before any other static method, since those dereference mHandler, ctx and
		 * appDir.
		 */
		public static void setActivityRef(Context context){
			ctx = new WeakReference<Context>(context);
			// The Handler binds to the calling thread's Looper, so this must be called on the UI
			// thread for the view work posted to it to be legal.
			mHandler = new Handler();
			appDir = context.getFilesDir();
			// Default capture path in internal storage; _captureCamera may later point it at the
			// album folder instead.
			fileName = appDir.getPath()+File.separator+"tmp.mp4";
			//use the application label as the album folder name
			String appName = context.getString(context.getApplicationInfo().labelRes);
			// An empty label keeps the default Pictures/Video folder.
			if(appName.length()>0){
				mediaDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),appName);
			}
		}
		/** Common Function for Camera View **/
		public static CameraBaseView getView(){
			return mView;
		}
		/**
		 * Does nothing when no view exists, so resume is armed only if a camera was actually
		 * showing.
		 */
		public static void onPause(){
			if(mView != null){
				mView._onPause();
				shouldResumeCamera = true;
				destroyCameraView();
			}
		}
		
		/**
		 * Clears the flag either way, so one pause yields at most one rebuild.
		 */
		public static void onResume(){
			if(shouldResumeCamera){
				if(!forceDestroy){
					setupCameraView();
				}
				shouldResumeCamera = false;
			}
		}
		
		public static void setupCameraView(){
			// The teardown is posted before the setup below, and both go to the same Handler, so
			// the old view is always removed before a new one is built.
			if(mView != null){
				destroyCameraView();
			}
			forceDestroy = false;
			// Creation runs on the Handler's thread, so mView stays unchanged when this method
			// returns.
			mHandler.post(new Runnable() {				
				@Override
				public void run() {				
					//get the view
					RelativeLayout mainView = (RelativeLayout)((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
					View glView = ((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("game_gl_surfaceview", "id", ctx.get().getPackageName()));

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					// Below Lollipop (API 21) the legacy Camera API view is used; otherwise the
					// Camera2 view.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						mView = new CameraView(ctx.get());
						mView.setLayoutParams(lp);
						// The view is built first only so its instance native method can report
						// the failure; it is never attached and mView is cleared.
						if(DCPortableGameClient.getIsSurfaceViewInUse()){
							//surfaceView is used by other party, manually calling callback function to notify the result has failed.
							//not attaching the view to the glSurfaceView
							((CameraView)mView).nativeOnCameraLayerLoadFailed("SurfaceView In Use");
							mView = null;
							return;
						}
						//bring the view just above GLSurfaceView in the hierarchy of UI.
						mainView.addView(mView,mainView.indexOfChild(glView)+1);
						// Marks the shared surface slot as taken; destroyCameraView clears it
						// again.
						DCPortableGameClient.setIsSurfaceViewInUse(true);
					} else {
						mView = new Camera2View(ctx.get());
						mView.setLayoutParams(lp);
						if(DCPortableGameClient.getIsSurfaceViewInUse()){
							((Camera2View)mView).nativeOnCameraLayerLoadFailed("SurfaceView In Use");
							mView = null;
							return;
						}
						//bring the view just above GLSurfaceView in the hierarchy of UI.
						mainView.addView(mView,mainView.indexOfChild(glView)+1);
						DCPortableGameClient.setIsSurfaceViewInUse(true);
					}
					// For CameraView this does nothing; its camera opens later in surfaceCreated,
					// once the attached surface exists.
					mView._setupCameraView();				
				}
			});
		}
		
		/**
		 * Passing true makes the teardown permanent across pause and resume; false re-enables
		 * resuming.
		 */
		public static void destroyCameraView(boolean isForceDestroy){
			//permanent destroy, no resume would occur
			forceDestroy = isForceDestroy;
			destroyCameraView();
		}
		
		/**
		 * mView is read when the Runnable runs, not when it is posted, so it removes whichever
		 * view is current at that moment.
		 */
		public static void destroyCameraView(){
			mHandler.post(new Runnable() {
			
			@Override
				public void run() {
					if(mView != null){
						mView._destroyCameraView();
						//should remove mView from view attached to the activity.
						RelativeLayout mainView = (RelativeLayout)((Activity)ctx.get()).findViewById(ctx.get().getResources().getIdentifier("main_layout", "id", ctx.get().getPackageName()));
						mainView.removeView(mView);
						DCPortableGameClient.setIsSurfaceViewInUse(false);
						mView = null;
					}
				}
			});
		}
		
		
		/**
		 * Sizes are also saved in viewWidth and viewHeight, which _startCamera re-applies when the
		 * camera restarts.
		 */
		public static void setSize(final int width, final int height){
			mHandler.post(new Runnable() {			
				@Override
				public void run() {
					if(mView!=null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mView.getLayoutParams();
						if(params == null){
							params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						}
						params.width = width;
						params.height = height;
						mView.setLayoutParams(params);
						viewWidth = width;
						viewHeight = height;
					}
				}
			});
			
		}
		/**
		 * The offsets count from the parent's bottom left: x=20, y=40 puts the view 20 px from the
		 * left edge and 40 px above the bottom.
		 */
		public static void setPosition(final int x, final int y){
			mHandler.post(new Runnable() {			
				@Override
				public void run() {					
					if(mView != null){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mView.getLayoutParams();
						if(params == null){
							params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						}
						//anchor the view to the parent's bottom so the offsets count from the bottom left
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params.leftMargin = x;
						params.bottomMargin = y;
						mView.setLayoutParams(params);
						viewPosX = x;
						viewPosY = y;
					}
				}
			});
		}
		
		/**
		 * Capture calls run straight on the caller's thread, not through mHandler, and are ignored
		 * when no view exists.
		 */
		public static void startCamera(){
			if(mView!=null){
				mView._startCamera();
			}
		}
		
		public static void stopCamera(){
			if(mView!=null){
				mView._stopCamera();
			}
		}
		
		public static void captureCamera(){
			if(mView!=null){
				mView._captureCamera();
			}
		}
		
		public static void saveCamera(){
			if(mView!=null){
				mView._saveCamera();
			}
		}
		/**
		 * Copies the last recording at fileName into mediaDir under a new timestamped name and
		 * reports the result through a JNI callback.
		 */
		public static void saveToAlbum(){
			mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The native callbacks are instance methods, so a throwaway view of the right type
				// is built only to report results when none is attached.
				CameraBaseView dummyView;
				if(mView == null){
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						dummyView = new CameraView(ctx.get());
					}else{
						dummyView = new Camera2View(ctx.get());
					}
					mView = null;
				}else{
					dummyView = mView;
				}
				// Both are null until setActivityRef has run.
				if(appDir==null || fileName == null){
					dummyView.nativeOnCameraLayerSaveFailed("No cached found");
					return;
				}
				//check if any before video existing
				File inputFile = new File(fileName);
				// A recording is present only after a capture has finished and clearCache has not
				// removed it.
				if(!inputFile.exists()){
					//file not found
					dummyView.nativeOnCameraLayerSaveFailed("File not found");
					return;
				}					
				//gets the state of the external storage - returns if we can read and write
		        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		        	//not mounted Can read and write...
		        	dummyView.nativeOnCameraLayerSaveFailed("Device Not Found(SD Card)");
		            return;
		        }
		        //loading error
		        if ((!mediaDir.exists()) && (!mediaDir.mkdirs())){
		        	// Reached only when the folder is missing and mkdirs also fails.
		        	dummyView.nativeOnCameraLayerSaveFailed("Cannot Create Directory");
		            return;
		        }

		        Date dateNow = new Date();
		        //we use timestamp as filename
		        String outFile = mediaDir.getPath()+File.separator+dateNow.toString()+".mp4";
		        // The file name is the date's default toString form, so each save creates a
		        // separate file instead of overwriting an earlier one.
		        File outputFile = new File(outFile);    
		        FileInputStream fIn = null;
		        FileOutputStream fOut = null;
		        try{
		        	fIn = new FileInputStream(inputFile);
		        	FileChannel iChannel = fIn.getChannel();
		        	fOut = new FileOutputStream(outputFile);
		        	FileChannel oChannel = fOut.getChannel();
		        	final long fSize = 50*1024*1024;//50MB per loop
		        	long iSize = iChannel.size();
		        	long maxSize = Math.min(fSize, iSize);
		        	long fPos = 0;
		        	long moved;
		        	// Each pass advances fPos by the bytes actually transferred.
		        	while ((moved = iChannel.transferTo(fPos, maxSize, oChannel)) > 0) {
		        		// transferTo may move fewer bytes than asked, so the position advances by
		        		// the count returned. For a 120 MB file the passes move 50, 50 and 20 MB,
		        		// and the next call returns 0, which ends the loop.
		        		fPos += moved;
		        	}
		        	//copy fully and notify scanner for new file
		        	MediaScannerConnection.scanFile(ctx.get(), new String[] { outFile }, null, null);
		        	// Reported only after the copy finishes and the media scanner has been asked
		        	// to index the new file.
		        	dummyView.nativeOnCameraLayerSaved(outFile);			        	
		        } catch (FileNotFoundException e) {
		        	e.printStackTrace();
		        	dummyView.nativeOnCameraLayerSaveFailed("File not found");
					return;
				} catch (IOException e) {
					e.printStackTrace();
					dummyView.nativeOnCameraLayerSaveFailed("copy failed");
					return;
				} finally {
					// Both streams are closed on every path, including the early returns in the
					// catch blocks.
					try {
			        	if (fIn != null){
			                fIn.close();
			            }
			            if (fOut != null){
			                fOut.close();
			            }
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
			}
		});
		}
		
		/**
		 * Deletes whatever file fileName currently points to, which may be the album-folder
		 * tmp.mp4 chosen by _captureCamera.
		 */
		public static void clearCache(){
			mHandler.post(new Runnable() {
			
			@Override
				public void run() {
							if(appDir==null || fileName == null){
								return;
							}
							//check if any before video existing
							File inputFile = new File(fileName);
							if(inputFile.exists()){
								//delete the file
								inputFile.delete();
								return;
							}
				}
			});
		}	
		
	/** Abstract Method to allow multi-version of implementation for Camera **/
		protected abstract void _onPause();
		/**
		 * Each subclass supplies the camera work behind the static entry points; they run on
		 * whichever thread calls them.
		 */
		protected abstract void _setupCameraView();
		protected abstract void _destroyCameraView();
		protected abstract void _startCamera();
		protected abstract void _stopCamera();
		protected abstract void _captureCamera();
		protected abstract void _saveCamera();
}
