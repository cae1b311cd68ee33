// Stand-in for Facebook Audience Network's InterstitialAd: loading readies a text ad for its
// placement; show() opens it as a full-screen dialog, and closing the dialog dismisses the ad.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd implements Ad {
	private final Context mContext;
	private final String mPlacementId;
	private InterstitialAdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context, String placementId) {
		mContext = context;
		mPlacementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mListener != null) {
					mListener.onAdLoaded(InterstitialAd.this);
				}
			}
		});
	}

	public boolean show() {
		if (!mLoaded) {
			return false;
		}
		mLoaded = false;
		TextView content = new TextView(mContext);
		content.setText(AdSettings.label(mPlacementId));
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAdClicked(InterstitialAd.this);
				}
			}
		});
		Dialog dialog = new Dialog(mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (mListener != null) {
					mListener.onInterstitialDismissed(InterstitialAd.this);
				}
			}
		});
		dialog.show();
		if (mListener != null) {
			mListener.onInterstitialDisplayed(InterstitialAd.this);
		}
		return true;
	}

	/** Ends the ad: it no longer shows or reports to its listener. */
	public void destroy() {
		mLoaded = false;
		mListener = null;
	}
}
