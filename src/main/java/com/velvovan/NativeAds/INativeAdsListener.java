/*
 * Package-private callback interface with a single onResume notification method.
 */
package com.velvovan.NativeAds;

interface INativeAdsListener {
	public void onResume();
}
