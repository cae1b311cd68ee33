package galnofen.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The application's manifest meta-data; it holds the SDK's settings (galnofen.endpoint,
 * galnofen.appId, galnofen.appSecret).
 */
public class ApplicationMetadataHelper {

	/**
	 * Never returns null: a missing package or no meta-data gives an empty Bundle.
	 */
	public static Bundle getMetadata(Context context) {
		try {
			Bundle metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// metaData is null when the manifest declares none.
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}
}
