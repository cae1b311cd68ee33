package com.dalmevia.google.starGirlValentine;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class demonstrates the minimal client implementation of the
 * DownloaderService from the Downloader library. 
 */
public class ExpansionDownloaderService extends DownloaderService {

	// You must use the public key belonging to your publisher account
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// You should also modify this salt
	private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6,
			7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
	};

	/**
	 * The downloader library uses this key to check the license response; the placeholder must be
	 * replaced before release.
	 */
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		// The same salt array is returned on every call, so callers share one mutable instance.
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The library schedules alarms against this receiver class, so renaming it must keep this
		// reference in step.
		return ExpansionDownloaderAlarmReceiver.class.getName();
	}

}
