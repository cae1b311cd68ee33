/* Stand-in for the Supersonic Ads SDK (com.supersonicads.sdk), an ad service that cannot be had: the offerwall listener. */
package com.supersonicads.sdk.listeners;

public interface OnOfferWallListener {
	void onOWShowSuccess();
	void onOWShowFail(String description);
	boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	void onGetOWCreditsFailed(String description);
	void onOWAdClosed();
	void onOWGeneric(String name, String data);
}
