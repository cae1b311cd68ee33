/*
 * Stand-in for Google's APK expansion downloader library (not served): the requests a client
 * sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void setDownloadFlags(int flags);

	void requestPauseDownload();

	void requestContinueDownload();

	void onClientUpdated(Messenger clientMessenger);
}
