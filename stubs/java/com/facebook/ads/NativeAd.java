// Stand-in for Facebook Audience Network's NativeAd. A load fills, on the main thread, an ad made
// from the placement id: title, body, social context, call to action, a rating, and an icon and a
// cover image served as PNG over HTTP under the base URL in the system property
// "nativeads.imageBaseUrl" (<base>/<placement id>/icon.png and cover.png). Without that setting, or
// without a placement id, the load reports no fill. Impressions and clicks arrive as the local
// broadcasts com.facebook.ads.native.impression:<id> and com.facebook.ads.native.click:<id>.
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NativeAd implements Ad {

	public static class Rating {
		private final double mValue;
		private final double mScale;

		Rating(double value, double scale) {
			mValue = value;
			mScale = scale;
		}

		public double getValue() {
			return mValue;
		}

		public double getScale() {
			return mScale;
		}
	}

	public static class Image {
		private final String mUrl;
		private final int mWidth;
		private final int mHeight;

		Image(String url, int width, int height) {
			mUrl = url;
			mWidth = width;
			mHeight = height;
		}

		public String getUrl() {
			return mUrl;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}
	}

	private final Context mContext;
	private final String mPlacementId;
	private final String mId = UUID.randomUUID().toString();
	private AdListener mListener;
	private String mTitle, mBody, mSocialContext, mCallToAction;
	private Rating mRating;
	private Image mIcon, mCover;
	private int mImpressions;
	private final List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();

	public NativeAd(Context context, String placementId) {
		mContext = context;
		mPlacementId = placementId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd() {
		final String base = System.getProperty("nativeads.imageBaseUrl");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (base == null || mPlacementId == null || mPlacementId.length() == 0) {
					if (mListener != null) {
						mListener.onError(NativeAd.this, new AdError("No fill"));
					}
					return;
				}
				fill(base);
				if (mListener != null) {
					mListener.onAdLoaded(NativeAd.this);
				}
			}
		});
	}

	private void fill(String base) {
		int h = mPlacementId.hashCode() & 0x7fffffff;
		String images = base + "/" + Uri.encode(mPlacementId) + "/";
		mTitle = "Ad " + mPlacementId;
		mBody = "Sponsored content for " + mPlacementId;
		mSocialContext = (100 + h % 900) + " people use " + mPlacementId;
		mCallToAction = "Install Now";
		mRating = new Rating(3.0 + (h % 21) / 10.0, 5.0);
		mIcon = new Image(images + "icon.png", 128, 128);
		mCover = new Image(images + "cover.png", 1200, 627);

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(mContext);
		mReceivers.add(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mImpressions++;
				Log.i("NativeAd", "impression " + mImpressions + " of " + mPlacementId);
			}
		});
		broadcasts.registerReceiver(mReceivers.get(0), new IntentFilter("com.facebook.ads.native.impression:" + mId));
		mReceivers.add(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mListener != null) {
					mListener.onAdClicked(NativeAd.this);
				}
			}
		});
		broadcasts.registerReceiver(mReceivers.get(1), new IntentFilter("com.facebook.ads.native.click:" + mId));
	}

	/** Ends the ad: its impressions and clicks are no longer received. */
	public void destroy() {
		for (BroadcastReceiver receiver : mReceivers) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
		}
		mReceivers.clear();
		mListener = null;
	}

	public String getAdTitle() {
		return mTitle;
	}

	public String getAdBody() {
		return mBody;
	}

	public String getAdSocialContext() {
		return mSocialContext;
	}

	public String getAdCallToAction() {
		return mCallToAction;
	}

	public Rating getAdStarRating() {
		return mRating;
	}

	public Image getAdIcon() {
		return mIcon;
	}

	public Image getAdCoverImage() {
		return mCover;
	}

	public String getId() {
		return mId;
	}
}
