/*
 * Records video from the front camera through the legacy android.hardware.Camera and MediaRecorder
 * APIs for devices below Lollipop. Once the view is attached, surfaceCreated opens the first
 * front-facing camera and binds its preview to the surface. _startCamera then starts the preview,
 * keeps its rotation matched to the display and signals native code that the camera is ready.
 * _captureCamera unlocks the camera and hands it to a MediaRecorder; _saveCamera or _stopCamera
 * end the recording and report fileName or an error, and _destroyCameraView releases the camera.
 * Each outcome reaches native code through one of the JNI callbacks declared here.
 */
package com.velvovan.DCPortableGameClient;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraView extends CameraBaseView implements SurfaceHolder.Callback {
	/**
	 * A separate context reference from the base class's ctx, set by each constructor and used by
	 * the orientation listener.
	 */
	private static WeakReference<Context> ctx = null;	
	private SurfaceHolder mHolder = null;
	/**
	 * Stays -1 until surfaceCreated finds a front-facing camera; the capture profile is looked up
	 * by this id.
	 */
	private int mCameraId = -1;
	private Camera mCamera = null;
	private MediaRecorder mRecorder = null;
	/**
	 * True only between a successful recorder start and a stop, error or save; it guards against
	 * starting a second recording.
	 */
	private boolean isRecording = false;
	/**
	 * At most one listener exists; _startCamera disables the old one before making a new one.
	 */
	private OrientationEventListener orientationEventListener = null;
	
	public CameraView(Context context) {
		super(context);
		ctx = new WeakReference<Context>(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Below Honeycomb the surface must be set to push buffers for camera preview to display.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//only for 2.x devices, no longer required for 3.0 or above
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	/**
	 * Return the native function that let main loop know camera is ready.
	 */
	private native void nativeOnCameraLayerLoaded();
	
	/**
	 * Public, unlike the other callbacks, because CameraBaseView calls it when the shared surface
	 * is already taken.
	 */
	public native void nativeOnCameraLayerLoadFailed(String errorMsg);
	
	private native void nativeOnCameraLayerCaptured(String filepath);
	
	private native void nativeOnCameraLayerCapturing();
	
	private native void nativeOnCameraLayerCaptureFailed(String errorMsg);

	
	protected void _onPause(){
		
	}
	
	protected void _setupCameraView(){

	}

	protected void _destroyCameraView(){

		// Stopping first ends any recording and reports it before the camera is released.
		_stopCamera();

		
		if(mCamera!=null){
			//no preview callback
			mCamera.setPreviewCallback(null);
			//release the camera immediately on pause event
			mCamera.release();
			mCamera = null;
		}
	}
	/**
	 * Does nothing until surfaceCreated has opened the camera.
	 */
	protected void _startCamera(){
		if(mCamera!=null){
			// Re-applies the size and position saved from earlier calls so a rebuilt view matches
			// its predecessor.
			if(viewWidth > 0 || viewHeight > 0){
				setSize(viewWidth, viewHeight);				
			}
			
			if(viewPosX != 0 || viewPosY != 0){
				setPosition(viewPosX, viewPosY);
			}
			mCamera.startPreview();

			if(orientationEventListener != null){
				orientationEventListener.disable();
			}
			// Each time the sensor reports a change, the preview is rotated to match the current
			// display rotation.
			orientationEventListener = new OrientationEventListener(ctx.get()) {
				// Starts at 0, so the first rotation at ROTATION_0 makes no call; only a different
				// rotation updates the preview.
				int _lastDegree = 0;
				@Override
				public void onOrientationChanged(int orientation) {
					WindowManager windowManager = ((WindowManager)ctx.get().getSystemService(Context.WINDOW_SERVICE));
					int rotation = windowManager.getDefaultDisplay().getRotation();
					int degrees = 0;
					switch (rotation) {
						case Surface.ROTATION_0:
							degrees = 0;
							break;
						case Surface.ROTATION_90:
							degrees = 90;
							break;
						case Surface.ROTATION_180:
							degrees = 180;
							break;
						case Surface.ROTATION_270:
							degrees = 270;
							break;
					}
					if(degrees!=_lastDegree){
						try {
							if(mCamera != null){				
								// Offsets the display angle by 90 degrees: ROTATION_0 gives 270,
								// ROTATION_90 gives 0, ROTATION_270 gives 180.
								mCamera.setDisplayOrientation((degrees-90+360)%360);
							}
							_lastDegree = degrees;
						} catch (RuntimeException e) {	
							e.printStackTrace();
						}
					}
				}
			};
			// On devices without an orientation sensor the listener is left disabled and the
			// preview keeps its current rotation.
			if(orientationEventListener.canDetectOrientation()){
				orientationEventListener.enable();
			}
			//link captured callback with jni here
			nativeOnCameraLayerLoaded();
		}
	}
	/**
	 * Ends any recording, reporting the saved file or an error, then stops the orientation
	 * listener and the preview.
	 */
	protected void _stopCamera(){
		if(mCamera!=null){
			String error = null;
			if(isRecording){
				//stop first
				try{
		           // The IllegalStateException catch must stay before the RuntimeException one, as
		           // it is a subclass; only the broader case is treated as a failed recording.
		           mRecorder.stop();
				}catch(IllegalStateException e){
					e.printStackTrace();
				}
				catch(RuntimeException e){
					// Only this branch marks the recording as failed, so native code gets the
					// failed callback instead of the file path.
					e.printStackTrace();
					error = "Recorder is force quitted";
				}
				//cleanup and release resources
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				isRecording = false;
				if(error == null){
					//perform callback on completing record
					nativeOnCameraLayerCaptured(fileName);
				}else{
					//perform call back for failed
					nativeOnCameraLayerCaptureFailed(error);
				}
			}
			if(orientationEventListener!=null){
				orientationEventListener.disable();
				orientationEventListener = null;
			}
			mCamera.stopPreview();
		}
	}
	/**
	 * Ignored while already recording or before the camera is open.
	 */
	protected void _captureCamera(){
		
		if(mCamera!=null && !isRecording){
			
			if(appDir == null){
				//error, unable to get directory				
				nativeOnCameraLayerCaptureFailed("Cannot get Directory");
				return;
			}
			// MediaRecorder cannot use the camera while this process holds its lock; every failure
			// path below locks it again.
			mCamera.unlock();
	        
	        //gets the state of the external storage - returns if we can read and write
	        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        	//set the file name to internal
	        	fileName = appDir.getPath()+File.separator+"tmp.mp4";
	        }else{
	        	//loading error
		        if ((!mediaDir.exists()) && (!mediaDir.mkdirs())){
		        	//set the file name to internal
		        	fileName = appDir.getPath()+File.separator+"tmp.mp4";
		        }else{
		        	//put the media file to sdcard
		        	fileName = mediaDir.getPath()+File.separator+"tmp.mp4";
		        }
	        }
			// Recording goes to the album folder when external storage is mounted and the folder
			// exists or can be created; otherwise it goes to internal storage. saveToAlbum later
			// reads from the same fileName.
			mRecorder = new MediaRecorder();
			
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// Uses the highest-quality camcorder profile of the camera chosen in surfaceCreated.
			mRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
			mRecorder.setOutputFile(fileName);
			// Runtime recorder errors take the same path as a failed start: release the recorder,
			// lock the camera again, clear isRecording and report the error codes.
			mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {				
				@Override
				public void onError(MediaRecorder mr, int what, int extra) {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					mCamera.lock();
					isRecording = false;
					nativeOnCameraLayerCaptureFailed("Recorder Error with code: "+what+" extra: "+extra);
				}
			});
			
			// Each failure path releases the recorder, locks the camera again and returns before
			// isRecording is set.
			try {
	            mRecorder.prepare();
	        } catch (IOException e) {
	            
	            e.printStackTrace();
	            //release the recorder and give the camera back
	            mRecorder.reset();
	            mRecorder.release();
	            mRecorder = null;
	            mCamera.lock();
	            nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
	            return;
	        }
			    
	        //start capturing; a busy camera or encoder fails as prepare does
	        try {
	            mRecorder.start();
	        } catch (RuntimeException e) {
	            e.printStackTrace();
	            mRecorder.reset();
	            mRecorder.release();
	            mRecorder = null;
	            mCamera.lock();
	            nativeOnCameraLayerCaptureFailed("Cannot Start Recorder");
	            return;
	        }
	        // Set only after start succeeds, so _saveCamera and _stopCamera act only on a running
	        // recorder.
	        isRecording = true;
	        //perform callback here
	        nativeOnCameraLayerCapturing();
		}
	}
	/**
	 * Finishes a recording and keeps the camera and preview open for another capture, unlike
	 * _stopCamera.
	 */
	protected void _saveCamera(){
		if(mCamera!=null && isRecording){
			try{
		           mRecorder.stop();
		           mRecorder.reset();
		           mRecorder.release();
		           mRecorder = null;
		           mCamera.lock();
		           isRecording = false;
		           //perform callback on completing record
		           nativeOnCameraLayerCaptured(fileName);
			}catch(IllegalStateException e){
				e.printStackTrace();
			}
			catch(RuntimeException e){
				// MediaRecorder's stop throws a RuntimeException when no valid data was recorded,
				// so the partial file is deleted and reported as too short.
				e.printStackTrace();
				mRecorder.reset();
		           mRecorder.release();
		           mRecorder = null;
		           mCamera.lock();
		           isRecording = false;
		           File tmpFile = new File(fileName);
		           if(tmpFile.exists()){
		        	   //delete empty file
		        	   tmpFile.delete();
		           }
		           //perform callback if recorder is no longer functioning
		           nativeOnCameraLayerCaptureFailed("Record session is too short");
			}
		}
	}

	/**
	 * Called once the view's surface exists after being attached; only from here can the camera be
	 * opened and bound to it.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		mHolder = holder;
		//find the front facing camera and open it
		try {
	        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	        // Takes the first front-facing camera found; a device with only back cameras leaves
	        // mCamera null.
	        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	            Camera.getCameraInfo(i, cameraInfo);
	            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	            	mCamera = Camera.open(i);
	            	mCameraId = i;
	            	break;
	            }
	        }
	        
	        // Reports the failure and leaves mCamera null, so the other camera methods do nothing.
	        if(mCamera==null){
	        	//error loading camera       
	        	nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
	        	return;
	        }
	    } catch (RuntimeException e) {

	    		e.printStackTrace();
	    		nativeOnCameraLayerLoadFailed("Device Not Found(Camera)");
	        return;
	    }
		//surface create set surface to preview
		try {
			// The preview must be bound to this holder before _startCamera calls startPreview.
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			e.printStackTrace();
			nativeOnCameraLayerLoadFailed("Cannot Connect Camera");
			return;
		}
		_startCamera();
	}

	/**
	 * Surface loss is not handled here; the camera is released only through _destroyCameraView.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	
}
