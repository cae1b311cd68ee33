// Stand-in for the Flurry mediation adapter's obfuscated ad view holder (com.google.ads.mediation.flurry.a.a.l):
// the ad space and the container its ad view goes into.
package com.google.ads.mediation.flurry.a.a;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class l {
	final j mAdSpace;
	final ViewGroup mContainer;
	final TextView mAdView;

	public l(Context context, j adSpace, ViewGroup container) {
		mAdSpace = adSpace;
		mContainer = container;
		mAdView = new TextView(context);
	}

	public j b() {
		return mAdSpace;
	}
}
