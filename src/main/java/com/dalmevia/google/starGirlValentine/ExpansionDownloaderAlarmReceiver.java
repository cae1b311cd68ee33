/*
 * Restarts the expansion file download when the downloader's alarm fires, giving the service a
 * pending intent that opens the app's launcher activity.
 */
package com.dalmevia.google.starGirlValentine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The downloader's alarm target: restarts the expansion download service, whose notification
 * opens the game.
 */
public class ExpansionDownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across alarms and
		// refreshes its contents each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ExpansionDownloaderService.class);
		} catch (NameNotFoundException e) {
			// The error is only logged, and the download is not rescheduled here.
			e.printStackTrace();
		}
	}
}
