/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the rewarded-video listener. */
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
	void onRVInitSuccess(AdUnitsReady adUnitsReady);
	void onRVInitFail(String description);
	void onRVNoMoreOffers();
	void onRVAdCredited(int credits);
	void onRVAdClosed();
	void onRVGeneric(String name, String data);
}
