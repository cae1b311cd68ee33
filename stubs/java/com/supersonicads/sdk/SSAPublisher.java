/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the publisher. It answers each
 * call at once, on the calling thread, through the listener it was given, as if the user watched
 * each ad to its end and closed it:
 * - init needs an app key; rewarded-video init reports the units the ad server holds (videoUnits);
 *   each video shown uses one and credits videoReward; when none are left it reports no more offers;
 * - an offerwall shows, then closes; credits pending for the user (pendingCredits) are reported
 *   through onOWAdCredited on close or on getOfferWallCredits, and stay pending until the listener
 *   accepts them (returns true);
 * - an interstitial loads once interstitials are initialised, then shows and closes.
 * Tests set videoUnits and pendingCredits; videoReward keeps its default. */
package com.supersonicads.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnInterstitialListener;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.Map;

public class SSAPublisher {

	/** rewarded-video units the next initRewardedVideo reports; default 2 */
	public static int videoUnits = 2;
	/** credits one watched video grants */
	public static int videoReward = 10;
	/** offerwall credits earned and not yet reported; default 0 */
	public static int pendingCredits = 0;

	private int totalCredits = 0;
	private int remainingVideos = 0;
	private OnInterstitialListener interstitialListener;
	private OnRewardedVideoListener videoListener;

	SSAPublisher() {
	}

	public void initInterstitial(String appKey, String userId, Map<String, String> params, OnInterstitialListener listener) {
		interstitialListener = null;
		if (TextUtils.isEmpty(appKey)) {
			listener.onISInitFail("Missing application key");
			return;
		}
		interstitialListener = listener;
		listener.onISInitSuccess();
	}

	public void loadInterstitial() {
		if (interstitialListener != null) {
			interstitialListener.onISLoaded();
		}
	}

	public void showInterstitial() {
		if (interstitialListener != null) {
			interstitialListener.onISAdClosed();
		}
	}

	public void initRewardedVideo(String appKey, String userId, Map<String, String> params, OnRewardedVideoListener listener) {
		videoListener = null;
		if (TextUtils.isEmpty(appKey)) {
			listener.onRVInitFail("Missing application key");
			return;
		}
		videoListener = listener;
		remainingVideos = videoUnits;
		listener.onRVInitSuccess(new AdUnitsReady(Integer.toString(remainingVideos)));
		if (remainingVideos <= 0) {
			listener.onRVNoMoreOffers();
		}
	}

	public void showRewardedVideo() {
		if (videoListener == null) {
			return;
		}
		if (remainingVideos > 0) {
			remainingVideos--;
			videoListener.onRVAdCredited(videoReward);
			videoListener.onRVAdClosed();
		}
		if (remainingVideos <= 0) {
			videoListener.onRVNoMoreOffers();
		}
	}

	public void showOfferWall(String appKey, String userId, Map<String, String> params, OnOfferWallListener listener) {
		if (TextUtils.isEmpty(appKey)) {
			listener.onOWShowFail("Missing application key");
			return;
		}
		listener.onOWShowSuccess();
		reportCredits(listener);
		listener.onOWAdClosed();
	}

	public void getOfferWallCredits(String appKey, String userId, OnOfferWallListener listener) {
		if (TextUtils.isEmpty(appKey)) {
			listener.onGetOWCreditsFailed("Missing application key");
			return;
		}
		reportCredits(listener);
	}

	private void reportCredits(OnOfferWallListener listener) {
		int credits = pendingCredits;
		if (credits > 0 && listener.onOWAdCredited(credits, totalCredits + credits, false)) {
			totalCredits += credits;
			pendingCredits -= credits;
		}
	}

	/** The stand-in shows nothing on the activity, so these have nothing to do. */
	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void release(Activity activity) {
	}
}
