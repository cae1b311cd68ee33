// Stand-in for Facebook Audience Network's AdSettings: once a test device is added, banners and
// interstitials say they are test ads.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {
	private static final Set<String> sTestDevices = new HashSet<String>();

	public static synchronized void addTestDevice(String deviceHash) {
		sTestDevices.add(deviceHash);
	}

	static synchronized String label(String placementId) {
		return (sTestDevices.isEmpty() ? "Ad: " : "Test ad: ") + placementId;
	}
}
