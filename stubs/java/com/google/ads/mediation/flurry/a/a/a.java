// Stand-in for the Flurry mediation adapter's obfuscated ad manager (com.google.ads.mediation.flurry.a.a.a):
// keeps one listener per ad space, fills a holder's ad view from its ad space name, and shows and
// hides it in the holder's container, reporting each step to the ad space's listener.
package com.google.ads.mediation.flurry.a.a;

import java.util.HashMap;
import java.util.Map;

public class a {
	private static final a sInstance = new a();
	private final Map<String, e> mListeners = new HashMap<String, e>();

	public static a a() {
		return sInstance;
	}

	public synchronized void a(String adSpace, e listener) throws g {
		if (adSpace == null || adSpace.length() == 0 || mListeners.containsKey(adSpace)) {
			throw new g("ad space unnamed or already has a listener: " + adSpace);
		}
		mListeners.put(adSpace, listener);
	}

	public synchronized void b(String adSpace, e listener) {
		if (mListeners.get(adSpace) == listener) {
			mListeners.remove(adSpace);
		}
	}

	private synchronized e listener(l holder) {
		return mListeners.get(holder.mAdSpace.a());
	}

	// fetch
	public void a(l holder) {
		String space = holder.mAdSpace.a();
		holder.mAdView.setText((holder.mAdSpace.h() ? "Test ad: " : "Ad: ") + space);
		e listener = listener(holder);
		if (listener != null) {
			listener.b(space);
		}
	}

	// remove
	public void b(l holder) {
		holder.mContainer.removeView(holder.mAdView);
	}

	// show
	public void c(l holder) {
		if (holder.mAdView.getParent() == null) {
			holder.mContainer.addView(holder.mAdView);
		}
		e listener = listener(holder);
		if (listener != null) {
			listener.d(holder.mAdSpace.a());
		}
	}

	// hide
	public void d(l holder) {
		holder.mContainer.removeView(holder.mAdView);
		e listener = listener(holder);
		if (listener != null) {
			listener.e(holder.mAdSpace.a());
		}
	}
}
