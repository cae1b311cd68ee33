/*
 * Connects Facebook native ads to native code, keyed by placement ID. A load request is posted to
 * NativeAdsManager's handler, which checks and marks a per-placement cache entry, creates a
 * NativeAd and starts loading it. The listener then downloads the icon and cover images on an
 * AsyncTask, re-encodes them as PNG and passes the ad's text, rating and image bytes to
 * nativeOnPlacementLoaded, or reports a failure. Impression and click calls look up the cached
 * NativeAd and send local broadcasts keyed by its ID. Cache entries are read and changed under
 * FacebookDictLock, and an AdLoading entry blocks a new load for 60 seconds after its last update.
 */
package com.velvovan.NativeAds;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.velvovan.DCPortableGameClient.utility.SysUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class FacebookNativeAdsWrapper {
	/**
	 * Implemented in native code; the listener and the download task call it to report each
	 * outcome for a placement.
	 */
	private native void nativeOnPlacementLoadFailed(final String placementID, final String message);
	/**
	 * Receives the ad text, the star value and scale (both 0 when the ad has no rating), the
	 * call-to-action, and the icon and cover bytes, each tagged with an image type id; the call
	 * site passes PNG's id for both.
	 */
	private native void nativeOnPlacementLoaded(final String placementID, final String title, final String body, final String socialContext, final double star, final double starScale, final String callToAction, 
			final byte[] iconImageData, final int iconImageType, final byte[] coverImageData, final int coverImageType);
	private native void nativeOnPlacementClicked(final String placementID);

	/**
	 * Stage stored per placement; AdLoading is the only state treated specially, blocking a new
	 * load or cleanup while it is fresh.
	 */
	public enum FacebookAdState {
		AdFailed,
		AdLoading,
		AdLoaded,
		AdLogged,
		AdClicked,
	}
	
	private static FacebookNativeAdsWrapper instance = null;
	/**
	 * Created on first use; it only serves as the receiver for the instance native methods.
	 */
	private static FacebookNativeAdsWrapper getInstance() {
		if (instance == null) {
			instance = new FacebookNativeAdsWrapper();
		}
		
		return instance;
	}
	
	/**
	 * One cache entry: the stage, the NativeAd (null while loading or after a failure that
	 * happened before any ad was stored), and the time of the last change, from which the
	 * 60-second loading window is measured.
	 */
	private static class FacebookNativeAdsCache {
		public FacebookNativeAdsCache(FacebookAdState state, NativeAd instance) {
			_state = state;
			_instance = instance; 
			_lastUpdateTime = System.currentTimeMillis();
		}
		
		public FacebookAdState _state;
		public NativeAd _instance;
		public long _lastUpdateTime;
	};
	
	private static Object FacebookDictLock = new Object();
	
	/**
	 * Keyed by placement ID, so each placement has at most one entry.
	 */
	private static HashMap<String, FacebookNativeAdsCache> FacebookAdDict = new HashMap<String, FacebookNativeAdsCache>();
	
	/**
	 * Records a new state for a placement and returns 0, or -1 when the change is refused. With a
	 * non-null ad, any existing ad is first destroyed through cleanAdObject, and then the new
	 * entry replaces it. With a null ad, the previous NativeAd is kept and only the state and
	 * timestamp change. A missing entry is simply created.
	 */
	private static int setAdObject(String placementID, NativeAd ad, FacebookAdState state) {
		synchronized (FacebookDictLock) {
			if (FacebookAdDict.containsKey(placementID)) {
				FacebookNativeAdsCache oldCache = FacebookAdDict.get(placementID);
				
				if (ad != null) {
					if (oldCache._instance != null) {
						// cleanAdObject refuses while the old entry is AdLoading and under 60 s
						// old; the -1 is passed back and the old entry stays in place.
						int retCode = cleanAdObject(placementID);
						if (retCode != 0) {
							return retCode;
						}
					}
					
					FacebookNativeAdsCache newCache = new FacebookNativeAdsCache(state, ad);
					FacebookAdDict.put(placementID, newCache);
				} else {
					// A second AdLoading is refused while the first is fresh: with AdLoading set
					// at t=0, a request at t=30000 ms returns -1, while one at t=61000 ms
					// succeeds.
					if ((oldCache._state == FacebookAdState.AdLoading) && (state == FacebookAdState.AdLoading)) {
						if (System.currentTimeMillis() - oldCache._lastUpdateTime <= 60000) {
							// Still loading
							return -1;
						}
					}
					
					// Keeps the old NativeAd; the new entry gets a fresh timestamp, which restarts
					// any 60-second loading window.
					FacebookNativeAdsCache newCache = new FacebookNativeAdsCache(state, oldCache._instance);
					FacebookAdDict.put(placementID, newCache);
				}
			} else {
				// First entry for this placement; the ad may be null here.
				FacebookAdDict.put(placementID, new FacebookNativeAdsCache(state, ad));
			}
		}
		
		return 0;
	}
	
	/**
	 * Destroys and removes a placement's entry so the placement can be loaded again. It returns -1
	 * with no change if the entry is AdLoading and was updated within the last 60000 ms; otherwise
	 * it returns 0, also when there is no entry. Called from inside setAdObject's synchronized
	 * block; Java monitors are reentrant, so taking FacebookDictLock again there does not block.
	 */
	private static int cleanAdObject(String placementID) {
		synchronized (FacebookDictLock) {
			if (FacebookAdDict.containsKey(placementID)) {
				FacebookNativeAdsCache oldCache = FacebookAdDict.get(placementID);
				
				if (oldCache != null) {
					// Any other state, or an AdLoading entry older than 60 s, falls through to
					// destroy and removal.
					switch (oldCache._state) {
						case AdLoading: {
							if (System.currentTimeMillis() - oldCache._lastUpdateTime <= 60000) {
								return -1;
							}
						}
						break;
						
						default: {
						}
						break;
					}
					
					if (oldCache._instance != null) {
						oldCache._instance.destroy();
					}
					FacebookAdDict.remove(placementID);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns at once, and the work runs on NativeAdsManager's handler. A placement that has been
	 * loading for under 60 s is skipped. Otherwise the old entry is destroyed, the placement is
	 * marked AdLoading with no ad, and a new NativeAd starts loading; results arrive through the
	 * listener.
	 */
	public static void loadNativeAdsWithPlacementID(final String placementID) {
        Log.d("FacebookNativeAdWrapper", "loadNativeAdsWithPlacementID: " + placementID);

        NativeAdsManager.getHandler().post(new Runnable() {
			@Override
			public void run() {
				int retCode = cleanAdObject(placementID);
				if (retCode != 0) {
					Log.d("FacebookNativeAdWrapper", "NativeAd(" + placementID + ") is already loading");
					return;
				}
				
				// cleanAdObject has just removed the entry, so this normally creates a fresh
				// AdLoading entry with no ad.
				retCode = setAdObject(placementID, null, FacebookAdState.AdLoading);
				if (retCode != 0) {
					Log.d("FacebookNativeAdWrapper", "NativeAd(" + placementID + ") is already loading");
					return;
				}
				
		        // Uses the activity held weakly by NativeAdsManager as the context.
		        NativeAd nativeAd = new NativeAd(NativeAdsManager.getWeakRefActivity().get(), placementID);
		        nativeAd.setAdListener(new AdListener() {
		            @Override
		            public void onError(Ad ad, AdError error) {
		                // Native ad failed to load
		                Log.i("FacebookNativeAdWrapper", "onError: " + placementID);
		                // Leaving AdLoading lets the placement be requested again at once, without
		                // waiting out the 60 s window.
		                setAdObject(placementID, null, FacebookAdState.AdFailed);

		                if (error != null) {
		                    Log.i("FacebookNativeAdWrapper", "Error: " + error.getErrorMessage());
		                    getInstance().nativeOnPlacementLoadFailed(placementID, error.getErrorMessage());
		                } else {
		                    Log.i("FacebookNativeAdWrapper", "Error: Unknown Error");
		                    getInstance().nativeOnPlacementLoadFailed(placementID, "Unknown Error");
		                }
		            }

		            @Override
		            public void onAdLoaded(final Ad ad) {
		                // Native ad is loaded and ready to be displayed
		                Log.d("FacebookNativeAdWrapper", "onAdLoaded");
		                
		                // Download image in the background
	                    final String adTitle = ((NativeAd) ad).getAdTitle();
	                    final String adBody = ((NativeAd) ad).getAdBody();
	                    final String adSocial = ((NativeAd) ad).getAdSocialContext();
	                    
	                    // Rating stays 0/0 when the ad provides none.
	                    double tempAdRatingScale = 0;
	                    double tempAdRatingValue = 0;
	                    NativeAd.Rating adStarRating = ((NativeAd) ad).getAdStarRating();
	                    if (adStarRating != null) {
	                    	tempAdRatingScale = adStarRating.getScale();
	                    	tempAdRatingValue = adStarRating.getValue();
	                    }
	                    final double adRatingScale = tempAdRatingScale;
	                    final double adRatingValue = tempAdRatingValue;
	                    
	                    final String adCallToAction = ((NativeAd) ad).getAdCallToAction();
	                    
	                    NativeAd.Image adIcon = ((NativeAd) ad).getAdIcon();
	                    final String iconImageUrl = adIcon.getUrl();
	                    @SuppressWarnings("unused")
	                    final int iconImageWidth = adIcon.getWidth();
	                    @SuppressWarnings("unused")
	                    final int iconImageHeight = adIcon.getHeight();
	                    
	                    NativeAd.Image adCover = ((NativeAd) ad).getAdCoverImage();
	                    final String coverImageUrl = adCover.getUrl();
	                    @SuppressWarnings("unused")
	                    final int coverImageWidth = adCover.getWidth();
	                    @SuppressWarnings("unused")
	                    final int coverImageHeight = adCover.getHeight();
	                    // Fetches both images off the calling thread; onPostExecute then decodes
	                    // them, re-encodes them and reports the result.
	                    AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {
	                        private byte[] iconImageData = null;
	                        private byte[] coverImageData = null;
	                        
	                        @Override
	                        protected Void doInBackground(final Void... params) {
	                            // load/download image in background thread
	                        	Log.i("FacebookNativeAdWrapper", "Downloading Facebook ads image");
	                        	try {
		                            if (iconImageData == null)
		                            	iconImageData = SysUtils.getURL(0, iconImageUrl, "GET", "{}", null, null);
		                            
		                            if (coverImageData == null)
		                            	coverImageData = SysUtils.getURL(1, coverImageUrl, "GET", "{}", null, null);
	                        	}catch(Exception ex) {
	                        		Log.e("FacebookNativeAdWrapper", "Download Image error: " + ex.getMessage());
	                        		// Failure is reported right here on the background thread;
	                        		// cancel(true) makes AsyncTask call onCancelled instead of
	                        		// onPostExecute, so the failure is not reported a second time.
	                        		cancel(true);
	                        		setAdObject(placementID, null, FacebookAdState.AdFailed);
	                        		getInstance().nativeOnPlacementLoadFailed(placementID, "Download Image Error");
	                        	}

	                            return null;
	                        }

	                        @Override
	                        protected void onPostExecute(final Void result) {
	                            super.onPostExecute(result);
	                        	Log.i("FacebookNativeAdWrapper", "Finished downloading Facebook ads image");
	                            
	                            // When either download returns null, the load is reported failed
	                            // and the entry leaves AdLoading, so it may be loaded again.
	                            if ((iconImageData != null) && (coverImageData != null))
	                            {
	                            	Log.i("FacebookNativeAdWrapper", "Icon image bytes: " + iconImageData.length);
	                            	Log.i("FacebookNativeAdWrapper", "Cover image bytes: " + coverImageData.length);
	                            	
	                            	// decodeByteArray returns null for bytes it cannot decode; in
	                            	// that case the downloaded bytes for that image are sent as
	                            	// they are.
	                            	Bitmap iconImageBitmap = BitmapFactory.decodeByteArray(iconImageData, 0, iconImageData.length);
	                            	Bitmap coverImageBitmap = BitmapFactory.decodeByteArray(coverImageData, 0, coverImageData.length);
	                            	
	                                ByteArrayOutputStream outputStream = null;
	                                try {
	                                	if (iconImageBitmap != null) {
		                                    outputStream = new ByteArrayOutputStream();
		                                    // Quality 100 has no effect for PNG, which is
		                                    // lossless; the PNG output replaces the downloaded
		                                    // bytes.
		                                    iconImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		                                    iconImageData = outputStream.toByteArray();
		                                    outputStream.close();
	                                	}
	                                	
	                                	if (coverImageBitmap != null) {
		                                    outputStream = new ByteArrayOutputStream();
		                                    coverImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		                                    coverImageData = outputStream.toByteArray();
		                                    outputStream.close();
	                                	}
	                                	
	                                } catch (IOException e) {
	                                    e.printStackTrace();
	                                } finally {
	                                    // Closes the last stream again in case an exception
	                                    // skipped its close; closing a ByteArrayOutputStream has
	                                    // no effect.
	                                    if (outputStream != null) {
	                                        try {
	                                        	outputStream.close();
	                                        } catch (IOException e) {
	                                            e.printStackTrace();
	                                        }
	                                    }
	                                }
	                                
		                            // Set Cache
		            				setAdObject(placementID, (NativeAd)ad, FacebookAdState.AdLoaded);
		            				
		                            // The entry still has no ad from the AdLoading step, so
		                            // setAdObject destroys nothing before it stores this ad.
		                            getInstance().nativeOnPlacementLoaded(placementID, adTitle, adBody, adSocial, adRatingValue, adRatingScale, adCallToAction, 
		                            		iconImageData, NativeAdsManager.ImageType.PNG.getId(), coverImageData, NativeAdsManager.ImageType.PNG.getId());
	                            } else {
	                            	setAdObject(placementID, null, FacebookAdState.AdFailed);
	                            	getInstance().nativeOnPlacementLoadFailed(placementID, "Download Image Error");
	                            }
	                        }
	                    };
	                    downloadTask.execute();
		            }

		            @Override
		            public void onAdClicked(final Ad ad) {
		                // Native ad clicked
		            	Log.i("FacebookNativeAdWrapper", "onAdClicked");
		            	
		            	// Report ads click
		            	setAdObject(placementID, null, FacebookAdState.AdClicked);
		            	// The state change above keeps the cached NativeAd, so later impression
		            	// and click calls still find it.
		            	getInstance().nativeOnPlacementClicked(placementID);
		            }
		        });
		        
		        nativeAd.loadAd();
			}
        });    
	}
	
	/**
	 * Impressions are reported by sending a local broadcast keyed by the ad ID, not by calling the
	 * NativeAd directly. The cache entry is read under FacebookDictLock.
	 */
	public static void logImpressionWithPlacementID(String placementID) {
        // Reads the entry's NativeAd under the lock and sends the broadcast outside it; a
        // placement with no entry or no stored ad returns without sending anything.
        Log.d("FacebookNativeAdWrapper", "logImpressionWithPlacementID: " + placementID);
        
        if (FacebookAdDict == null)
        {
        	Log.e("FacebookNativeAdWrapper", "NativeAds Cache not initialized");
        	return;
        }
        
        NativeAd nativeAd;
        synchronized (FacebookDictLock) {
	        if (!FacebookAdDict.containsKey(placementID))
	        {
	        	Log.e("FacebookNativeAdWrapper", "PlacementID not found");
	        	return;
	        }
        
	        nativeAd = FacebookAdDict.get(placementID)._instance;
        }
        if (nativeAd == null){
        	Log.e("FacebookNativeAdWrapper", "Fail to get nativeAd details in cache");
        	return;
        }
        
        // The action is a fixed prefix followed by the ad's ID.
        Intent intent = new Intent("com.facebook.ads.native.impression:" + nativeAd.getId());
        LocalBroadcastManager.getInstance(NativeAdsManager.getWeakRefActivity().get()).sendBroadcast(intent);
        
    	// Set Cache
    	setAdObject(placementID, null, FacebookAdState.AdLogged);
	}
	
	/**
	 * Same lookup as the impression path, but it broadcasts a click action and leaves the cache
	 * state unchanged; AdClicked is set by the listener's onAdClicked.
	 */
	public static void clickWithPlacementID(String placementID) {
        Log.d("FacebookNativeAdWrapper", "clickWithPlacementID: " + placementID);
        
        if (FacebookAdDict == null)
        {
        	Log.e("FacebookNativeAdWrapper", "NativeAds Cache not initialized");
        	return;
        }
        
        NativeAd nativeAd;
        synchronized (FacebookDictLock) {
	        if (!FacebookAdDict.containsKey(placementID))
	        {
	        	Log.e("FacebookNativeAdWrapper", "PlacementID not found");
	        	return;
	        }
        
	        nativeAd = FacebookAdDict.get(placementID)._instance;
        }
        if (nativeAd == null){
        	Log.e("FacebookNativeAdWrapper", "Fail to get nativeAd details in cache");
        	return;
        }
        
        Intent intent = new Intent("com.facebook.ads.native.click:" + nativeAd.getId());
        LocalBroadcastManager.getInstance(NativeAdsManager.getWeakRefActivity().get()).sendBroadcast(intent);
	}
}
