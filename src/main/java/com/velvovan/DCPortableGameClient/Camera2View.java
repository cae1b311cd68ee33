/*
 * Shows the front camera's preview on this surface through the camera2 API and records clips to an
 * MP4 file, reporting each stage to native code. surfaceCreated picks a front-facing camera and
 * sizes the surface, then opens the device once the camera manager reports it available. The
 * device is opened while holding a one-permit semaphore, which _destroyCameraView and _saveCamera
 * also take. _startCamera runs a repeating preview session, and its first completed frame reports
 * the layer as loaded. _captureCamera prepares a MediaRecorder and swaps in a session that feeds
 * both the preview and the recorder, while _saveCamera or _stopCamera stop it and report the file
 * path. Most capture failures release the recorder and call _startCamera to go back to preview.
 */
package com.velvovan.DCPortableGameClient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2View extends CameraBaseView implements SurfaceHolder.Callback {
	/**
	 * Replaced by the holder passed to surfaceCreated; both the preview and the record sessions
	 * target its surface.
	 */
	private SurfaceHolder mHolder = null;
	/**
	 * One permit, taken before openCamera and given back in onOpened, onDisconnected or onError,
	 * so a destroy or save waits while an open is still in progress.
	 */
	private Semaphore mCameraLock = new Semaphore(1);

	/**
	 * Id of the first front-facing camera found; stays null when there is none, and loading then
	 * fails.
	 */
	private String mCameraId = null;
	private CameraDevice mCameraDevice = null;
	/**
	 * Kept so it can be unregistered on the first matching availability event or on destroy.
	 */
	private CameraManager.AvailabilityCallback availabilityCallback = null;

	/**
	 * Rebuilt by each session setup: the preview template with the holder surface, or the record
	 * template with both the holder and recorder surfaces.
	 */
	private CaptureRequest.Builder mReqestBuilder = null;
	private CaptureRequest mRequest = null;
	private CameraCaptureSession mCaptureSession = null;

	/**
	 * Set by the first completed preview frame and cleared only by _stopCamera; since _saveCamera
	 * restarts preview without clearing it, the loaded callback fires once per load.
	 */
	private boolean isCameraReady = false;

	private MediaRecorder mRecorder = null;
	/**
	 * True from a successful recorder start until the recorder is stopped or fails.
	 */
	private boolean isRecording = false;

	public Camera2View(Context context) {
		super(context);
		// The context must be an Activity, as surfaceCreated casts it to one to post work on the
		// UI thread.
		ctx = new WeakReference<>(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Older SDK need this
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
	 * Returns the smallest-area size that is at least w by h, else choices[0], so choices must not
	 * be empty. Example: for 640x480, 1280x720 and 1920x1080 with a 1000x600 view, the last two
	 * fit and 1280x720 wins with 921600 pixels.
	 */
	private static Size chooseOptimalSize(Size[] choices, int w, int h) {
		List<Size> bigEnough = new ArrayList<Size>();
		for (Size option : choices) {
			if(option.getWidth() >= w && option.getHeight() >= h ) {
				bigEnough.add(option);
			}
		}
		return bigEnough.size() > 0 ? Collections.min(bigEnough, new CompareSizedByArea()) : choices[0];
	}

	/**
	 * Takes the first size whose width is 4/3 of its height, by integer math, and at most 1080
	 * wide; otherwise the last one. Example: 640x480 matches (480*4/3 = 640), while 1440x1080
	 * fails on width.
	 */
	private static Size chooseVideoSize(Size[] choices) {
		for (Size size : choices) {
			if (size.getWidth() == size.getHeight() * 4 / 3 && size.getWidth() <= 1080) {
				return size;
			}
		}
		return choices[choices.length - 1];
	}

	@Override
	protected void _onPause() {
	}

	/**
	 * Orders sizes by pixel count, giving -1, 0 or 1.
	 */
	private static class CompareSizedByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			// We cast here to ensure the multiplications won't overflow
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
		}
	}

	/**
	 * Calls into native code that report load failure, capture failure, the saved file path,
	 * recording start and preview ready.
	 */
	public native void nativeOnCameraLayerLoadFailed(String message);
	private native void nativeOnCameraLayerCaptureFailed(String message);
	private native void nativeOnCameraLayerCaptured(String message);
	private native void nativeOnCameraLayerCapturing();
	private native void nativeOnCameraLayerLoaded();

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;

		((Activity) ctx.get()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CameraManager cameraManager = (CameraManager) ctx.get().getSystemService(Context.CAMERA_SERVICE);
				try {
	    			String cam[] = cameraManager.getCameraIdList();
					for(String tmpId : cam) {
						CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(tmpId);
						// Back and external lenses are skipped, so only a front camera can be
						// chosen.
						int cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING);
						if(cameraDirection != CameraCharacteristics.LENS_FACING_FRONT ) continue;
						StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
						Camera2View tmpView = (Camera2View) getView();
						// The surface buffers are fixed to the supported size closest to this
						// view's current width and height.
						Size optimalSize = chooseOptimalSize(map.getOutputSizes(SurfaceHolder.class), tmpView.getWidth(), tmpView.getHeight());
						mHolder.setFixedSize(optimalSize.getWidth(), optimalSize.getHeight());
						mCameraId = tmpId;
						break;
					}

					if(mCameraId == null) {
						nativeOnCameraLayerLoadFailed("Device Not Found(Camera Id)");
						return;
					}

					// The camera is opened only when the manager reports this id as available; per
					// the camera2 API, registering delivers the current status of each known
					// camera at once.
					availabilityCallback = new CameraManager.AvailabilityCallback() {
						@Override
						public void onCameraAvailable(String cameraId) {
							super.onCameraAvailable(cameraId);
							if( mCameraId.equals(cameraId) ) {
								try {
									// we should unregister availability callback or it would be trigger again
									cameraManager.unregisterAvailabilityCallback(availabilityCallback);
									// Waits at most 3 seconds for the lock; on timeout it reports
									// failure and never opens the camera.
									if(!mCameraLock.tryAcquire(3000, TimeUnit.MILLISECONDS)) {
										nativeOnCameraLayerLoadFailed("Timeout Accquiring Camera");
									} else {
										// If destruction was forced while waiting, the permit goes
										// back and nothing is opened.
										if( forceDestroy )
										{
											mCameraLock.release();
											nativeOnCameraLayerLoadFailed("Camera is forced to destroy");
										} else {
											cameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
												@Override
												public void onOpened(CameraDevice cameraDevice) {
													// The device is stored before the permit is
													// released, so a waiting destroy or save sees it.
													mCameraDevice = cameraDevice;
													mCameraLock.release();
													_startCamera();
												}

												@Override
												public void onDisconnected(CameraDevice cameraDevice) {
													// The device is closed and the permit returned, but
													// nothing is reported to native code.
													if(mCameraDevice != null )
													{
														mCameraDevice.close();
														mCameraDevice = null;
													}
													mCameraLock.release();
												}

												@Override
												public void onClosed(CameraDevice cameraDevice) {
													// Whoever closed the device gives the lock back.
												}

												@Override
												public void onError(CameraDevice cameraDevice, int error) {
													if(mCameraDevice != null )
													{
														mCameraDevice.close();
														mCameraDevice = null;
													}
													mCameraLock.release();
													nativeOnCameraLayerLoadFailed("Captured failed with error code: " + error);
												}
											}, mHandler);
										}
									}
								} catch (InterruptedException ie) {
									ie.printStackTrace();
									nativeOnCameraLayerLoadFailed("Interrupted");
								} catch (CameraAccessException e) {
									e.printStackTrace();
									nativeOnCameraLayerLoadFailed("Device Not Found When Create(Camera)");
								}
							}
						}
					};

					// All camera callbacks run on mHandler.
					cameraManager.registerAvailabilityCallback(availabilityCallback, mHandler);
				} catch (CameraAccessException e) {
					e.printStackTrace();
					nativeOnCameraLayerLoadFailed("Device Not Found When Create(Camera)");
				}
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	protected void _setupCameraView() {

	}

	/**
	 * Unregistering first stops a late availability event from opening the camera again; acquiring
	 * the lock then waits for any open still in progress before stopping and closing.
	 */
	@Override
	protected void _destroyCameraView() {
		try {
			if(availabilityCallback != null) {
				((CameraManager) ctx.get().getSystemService(Context.CAMERA_SERVICE)).unregisterAvailabilityCallback(availabilityCallback);
			}
			mCameraLock.acquire();
			_stopCamera();
			if(mCameraDevice != null) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mCameraLock.release();
		}
	}

	/**
	 * Does nothing without an open device; any existing session, such as a recording one, is
	 * closed before a preview session is built.
	 */
	@Override
	protected void _startCamera() {
		if(mCameraDevice != null) {
			if(mCaptureSession != null)
			{
				mCaptureSession.close();
				mCaptureSession = null;
			}

			// Stored size and position are applied only when set, so a zero size or position
			// leaves the layout as it is.
			if( viewWidth > 0 || viewHeight > 0 )
			{
				setSize(viewWidth, viewHeight);
			}
			if( viewPosX != 0 || viewPosY != 0 )
			{
				setPosition(viewPosX, viewPosY);
			}

			try {
				mReqestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				mReqestBuilder.addTarget(mHolder.getSurface());
				List<Surface> surfaces = new ArrayList<Surface>();
				surfaces.add(mHolder.getSurface());
				mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
					@Override
					public void onConfigured(CameraCaptureSession cameraCaptureSession) {
						// Configuration finishes asynchronously; the session is kept only if the
						// device was not closed in the meantime.
						if( mCameraDevice != null)
						{
							mCaptureSession = cameraCaptureSession;
							try {
								mRequest = mReqestBuilder.build();

								mCaptureSession.setRepeatingRequest(mRequest, new CameraCaptureSession.CaptureCallback() {
											@Override
											public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

											}

											@Override
											public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
												// Only the first completed frame reports the layer
												// as loaded.
												if( !isCameraReady && mCameraDevice != null ) {
													isCameraReady = true;
													nativeOnCameraLayerLoaded();
												}
											}
										},mHandler);
							} catch (CameraAccessException e) {
								e.printStackTrace();
								nativeOnCameraLayerLoadFailed("Cannot Send Capture Request");
							}
						}

					}

					@Override
					public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
						nativeOnCameraLayerLoadFailed("Cannot Create Session");
					}
				}, mHandler);
			} catch (IllegalStateException ie) {
				ie.printStackTrace();
				nativeOnCameraLayerLoadFailed("Camera is not ready");
			} catch (CameraAccessException e) {
				e.printStackTrace();
				nativeOnCameraLayerLoadFailed("Device Not Found when start(Camera)");
			}
		}
	}

	/**
	 * Only acts once preview is ready. Clearing the flag makes the next preview start report
	 * loaded again, and a live recorder is stopped and its path reported.
	 */
	@Override
	protected void _stopCamera() {
		if(isCameraReady) {
			isCameraReady = false;

			if(mCaptureSession != null) {
				mCaptureSession.close();
				mCaptureSession = null;
			}

			if (mRecorder != null) {
				boolean isFailed = false;
				String errorMessage = null;
				try {
					mRecorder.stop();
				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				} catch (RuntimeException re) {
					re.printStackTrace();
					isFailed = true;
					errorMessage = "Recorder is force quitted";
				} finally {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					isRecording = false;
					if( !isFailed )
					{
						nativeOnCameraLayerCaptured(fileName);
					} else {
						nativeOnCameraLayerCaptureFailed(errorMessage);
					}
				}
			}
		}
	}

	@Override
	protected void _captureCamera() {
		// Only one recording at a time, and only once preview is ready; appDir and fileName must
		// both be set, though fileName is then overwritten.
		if( isCameraReady && !isRecording && mRecorder == null )
		{
			if( appDir != null && fileName != null )
			{
				Size videoSize;
				try {
					CameraManager cameraManager = (CameraManager) ctx.get().getSystemService(Context.CAMERA_SERVICE);
					CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mCameraId);
					StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					videoSize = chooseVideoSize(map.getOutputSizes(MediaRecorder.class));
				} catch (CameraAccessException e) {
					e.printStackTrace();
					nativeOnCameraLayerCaptureFailed("Device Not Found(Camera)");
					return;
				}

				boolean useInternal = false;

				// The clip goes to mediaDir/tmp.mp4 when external storage is mounted and the
				// directory exists or can be made, else to appDir/tmp.mp4, so each capture
				// overwrites the last file.
				if( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					useInternal = true;
				} else {
					if( !mediaDir.exists() && !mediaDir.mkdirs() ) {
						useInternal = true;
					}
					fileName = mediaDir.getPath() + File.separator + "tmp.mp4";
				}

				if( useInternal ) {
					fileName = appDir.getPath() + File.separator + "tmp.mp4";
				}

				mRecorder = new MediaRecorder();
				// MediaRecorder needs its sources set before the output format, and the format
				// before the output file and encoders; 10000000 bps is 10 Mbit/s at 30 fps.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				mRecorder.setOutputFile(fileName);
				mRecorder.setVideoEncodingBitRate(10000000);
				mRecorder.setVideoFrameRate(30);
				mRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				// Frees the recorder and reports failure, but leaves the session as it is without
				// going back to preview.
				mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(MediaRecorder mr, int what, int extra) {
						mRecorder.reset();
						mRecorder.release();
						mRecorder = null;
						isRecording = false;
						nativeOnCameraLayerCaptureFailed("Recorder Error with code: " + what + " extra: " + extra);
					}
				});

				try {
					// prepare must succeed before getSurface, which the record session uses below,
					// returns a usable surface.
					mRecorder.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					mRecorder.release();
					mRecorder = null;
					nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
					_startCamera();
					return;
				}

				if(mCaptureSession != null)
				{
					mCaptureSession.close();
					mCaptureSession = null;
				}

				try {
					// The record template targets both surfaces, so the preview stays live while
					// recording.
					mReqestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
					mReqestBuilder.addTarget(mHolder.getSurface());
					mReqestBuilder.addTarget(mRecorder.getSurface());
					List<Surface> surfaces = new ArrayList<Surface>();
					surfaces.add(mHolder.getSurface());
					surfaces.add(mRecorder.getSurface());

					mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession cameraCaptureSession) {
							if( mCameraDevice != null)
							{
								mCaptureSession = cameraCaptureSession;
								try {
									mRequest = mReqestBuilder.build();
									mCaptureSession.setRepeatingRequest(mRequest, new CameraCaptureSession.CaptureCallback() {
												@Override
												public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {

												}

												@Override
												public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
													// The recorder starts on the first completed frame
													// of the record session; the isRecording check keeps
													// later frames from starting it again.
													if(!isRecording && mRecorder != null)
													{
														try {
															mRecorder.start();
														} catch(IllegalStateException ie) {
															ie.printStackTrace();
															mRecorder.reset();
															mRecorder.release();
															mRecorder = null;
															nativeOnCameraLayerCaptureFailed("Recorder is not ready");
															_startCamera();
															return;
														}

														isRecording = true;
														nativeOnCameraLayerCapturing();
													}
												}
											},mHandler);
								} catch (CameraAccessException e) {
									e.printStackTrace();
									mRecorder.reset();
									mRecorder.release();
									mRecorder = null;
									// The partly written clip is deleted before reporting the
									// failure and going back to preview.
									File tmpFile = new File(fileName);
									if( tmpFile.exists() ) {
										tmpFile.delete();
									}
									nativeOnCameraLayerCaptureFailed("Cannot Send Capture Request");
									_startCamera();
								}
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
							mRecorder.reset();
							mRecorder.release();
							mRecorder = null;
							File tmpFile = new File(fileName);
							if( tmpFile.exists() ) {
								tmpFile.delete();
							}
							nativeOnCameraLayerCaptureFailed("Cannot Create Session");
							_startCamera();
						}
					}, mHandler);
				} catch (CameraAccessException e) {
					e.printStackTrace();
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
					File tmpFile = new File(fileName);
					if( tmpFile.exists() ) {
						tmpFile.delete();
					}
					nativeOnCameraLayerCaptureFailed("Cannot Create Recorder");
					_startCamera();
				}
			} else {
				nativeOnCameraLayerCaptureFailed("Cannot get Directory");
			}
		}
	}

	/**
	 * Runs under the camera lock so it cannot overlap a destroy. Repeating requests are stopped
	 * and in-flight captures aborted before the session closes, so no frames reach the recorder
	 * while it stops.
	 */
	@Override
	protected void _saveCamera() {
		if(isCameraReady && isRecording)
		{
			boolean isFailed = false;
			String errorMessage = null;
			try {
				mCameraLock.acquire();
				if(mCaptureSession != null)
				{
					try {
						mCaptureSession.stopRepeating();
						mCaptureSession.abortCaptures();
					} catch(CameraAccessException e) {
						e.printStackTrace();
					}

					mCaptureSession.close();
					mCaptureSession = null;
				}
				if( mRecorder!= null )
				{
					boolean shouldReturn = false;
					try {
						// MediaRecorder.stop throws a RuntimeException when too little was
						// recorded; that case deletes the file and reports failure.
						mRecorder.stop();
						mRecorder.reset();
						mRecorder.release();
						mRecorder = null;
						isRecording = false;
					} catch (IllegalStateException e) {
						// Stop Error Occur
						shouldReturn = true;
						e.printStackTrace();
					} catch (RuntimeException re) {
						// Stop Time is Too Short
						re.printStackTrace();
						isFailed = true;
						errorMessage = "Record session is too short";
						mRecorder.reset();
						mRecorder.release();
						mRecorder = null;
						isRecording = false;
						File tmpFile = new File(fileName);
						if( tmpFile.exists() ) {
							tmpFile.delete();
						}
					} finally {
						// After an IllegalStateException it releases the lock and returns: the
						// recorder is kept, isRecording stays true, preview is not restarted and
						// nothing is reported.
						if(shouldReturn) {
							mCameraLock.release();
							return;
						}
					}
				}

				// Preview is restarted before the lock is released, and the result is reported
				// only afterwards.
				_startCamera();
				mCameraLock.release();

				if(!isFailed) {
					nativeOnCameraLayerCaptured(fileName);
				} else {
					nativeOnCameraLayerCaptureFailed(errorMessage);
				}
			} catch (InterruptedException e) {
				// If the wait for the lock is interrupted, nothing is stopped or reported.
				e.printStackTrace();
			}
		}
	}
}
