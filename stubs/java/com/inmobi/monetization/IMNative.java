// Stand-in for the InMobi 4.x SDK's IMNative. A load answers on the main thread: without the
// system property "nativeads.imageBaseUrl" it is no fill; otherwise the content is JSON made from
// the placement id (title, description, rating, cta, icon.url, screenshots.url, landingURL), its
// images PNG files served over HTTP at <base>/<placement id>/icon.png and screenshot.png.
// Attaching to a view counts an impression.
package com.inmobi.monetization;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class IMNative {
	private final String mPlacementId;
	private final IMNativeListener mListener;
	private String mContent;
	private View mTracker;
	private int mImpressions, mClicks;

	public IMNative(String placementId, IMNativeListener listener) {
		mPlacementId = placementId;
		mListener = listener;
	}

	public void loadAd() {
		final String base = System.getProperty("nativeads.imageBaseUrl");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (base == null || mPlacementId == null || mPlacementId.length() == 0) {
					mListener.onNativeRequestFailed(IMErrorCode.NO_FILL);
				} else {
					try {
						mContent = content(base + "/" + Uri.encode(mPlacementId) + "/");
					} catch (JSONException e) {
						mListener.onNativeRequestFailed(IMErrorCode.INTERNAL_ERROR);
						return;
					}
					mListener.onNativeRequestSucceeded(IMNative.this);
				}
			}
		});
	}

	private String content(String base) throws JSONException {
		int h = mPlacementId.hashCode() & 0x7fffffff;
		return new JSONObject()
				.put("title", "InMobi ad " + mPlacementId)
				.put("description", "Promoted by placement " + mPlacementId)
				.put("rating", 1 + h % 5)
				.put("cta", "Get it")
				.put("icon", new JSONObject().put("url", base + "icon.png").put("width", 150).put("height", 150))
				.put("screenshots", new JSONObject().put("url", base + "screenshot.png").put("width", 1200).put("height", 627))
				.put("landingURL", base + "landing.html")
				.toString();
	}

	public String getContent() {
		return mContent;
	}

	public void attachToView(ViewGroup view) {
		detachFromView();
		mTracker = new View(view.getContext());
		mTracker.setVisibility(View.INVISIBLE);
		view.addView(mTracker, 1, 1);
		mImpressions++;
		Log.i("IMNative", "impression " + mImpressions + " of " + mPlacementId);
	}

	public void detachFromView() {
		if (mTracker != null && mTracker.getParent() != null) {
			((ViewGroup) mTracker.getParent()).removeView(mTracker);
		}
		mTracker = null;
	}

	public void handleClick(Map<String, String> params) {
		mClicks++;
		Log.i("IMNative", "click " + mClicks + " of " + mPlacementId + (params != null ? " " + params : ""));
	}
}
