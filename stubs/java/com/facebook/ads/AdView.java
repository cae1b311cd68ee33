// Stand-in for Facebook Audience Network's AdView: a banner View; loading fills it with a text ad
// for its placement on the main thread, and tapping it reports a click.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	private final String mPlacementId;
	private AdListener mListener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		mPlacementId = placementId;
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.mWidth * density));
		setMinimumHeight((int) (size.mHeight * density));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onAdClicked(AdView.this);
				}
			}
		});
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setText(AdSettings.label(mPlacementId));
				if (mListener != null) {
					mListener.onAdLoaded(AdView.this);
				}
			}
		});
	}
}
