/*
 * Stand-in for Google's APK expansion downloader library (not served): a download's progress as
 * reported to the client.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;
	public float mCurrentSpeed;
}
