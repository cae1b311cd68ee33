/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the interstitial listener. */
package com.supersonicads.sdk.listeners;

public interface OnInterstitialListener {
	void onISInitSuccess();
	void onISInitFail(String description);
	void onISLoaded();
	void onISLoadedFail(String description);
	void onISAdClosed();
	void onISGeneric(String name, String data);
}
