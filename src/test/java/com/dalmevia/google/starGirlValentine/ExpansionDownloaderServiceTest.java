package com.dalmevia.google.starGirlValentine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderServiceTest {

	@Test
	public void theDownloadIsRefusedItsLicence() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PendingIntent notifier = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		assertNotEquals(DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED,
				DownloaderClientMarshaller.startDownloadServiceIfRequired(app, notifier, ExpansionDownloaderService.class));
		Intent started = shadowOf(app).getNextStartedService();
		ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExpansionDownloaderService.class), service.onBind(started));

		// the client side as the game's activity joins it
		final List<Integer> states = new ArrayList<Integer>();
		final IStub[] stub = new IStub[1];
		stub[0] = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
			public void onServiceConnected(Messenger m) {
				DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(stub[0].getMessenger());
			}
			public void onDownloadStateChanged(int newState) {
				states.add(newState);
			}
			public void onDownloadProgress(DownloadProgressInfo progress) {
			}
		}, ExpansionDownloaderService.class);
		stub[0].connect(app);
		ShadowLooper.idleMainLooper();

		assertEquals(List.of(IDownloaderClient.STATE_FAILED_UNLICENSED), states);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(app.getString(R.string.state_failed_unlicensed),
				shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
	}
}
