/*
 * Stand-in for Google's APK expansion downloader library (not served) and its licence check
 * (LVL): the download service. Which files to fetch comes from Google Play's licensing service,
 * which can't be reached: the licence check always refuses, so the service reports
 * STATE_FAILED_UNLICENSED to its client and shows the state's text in its notification.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
	private static final int NOTIFICATION_ID = "DownloadNotification".hashCode();

	private int mState = IDownloaderClient.STATE_IDLE;
	private Messenger mClientMessenger;
	private PendingIntent mNotificationClient;

	private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
				checkLicence();
				break;
			case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
				mClientMessenger = msg.replyTo;
				reportState();
				break;
			default:
				// pause, download flags: no download is running
				break;
			}
		}
	});

	/**
	 * These three are never called here; the library uses them for its licence check and retry
	 * alarm.
	 */
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) {
			mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
		}
		checkLicence();
		return START_NOT_STICKY;
	}

	/** The licence check: Google Play's answer can't be had here, so it refuses. */
	private void checkLicence() {
		mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
				.setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(mState)))
				.setContentIntent(mNotificationClient)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
		reportState();
	}

	private void reportState() {
		if (mClientMessenger == null) {
			return;
		}
		try {
			mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
