/*
 * Holds one update notice (a critical flag and a store URL) and can open that URL. gotoAppStore
 * checks the URL with isUrlValid, then starts an ACTION_VIEW activity for it. Any failure is only
 * logged, never thrown.
 */
package galnofen.android.appversioncheck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.Serializable;
import java.util.List;

import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

@AsurClass
public class NewAppVersion implements Serializable {
	private static final transient Logger log = new Logger(NewAppVersion.class);
	
	private boolean isCriticalUpdate;
	/**
	 * May be an empty string when the response carried no appStoreUrl.
	 */
	private String appStoreUrl;
	
	public NewAppVersion(boolean isCriticalUpdate, String appStoreUrl) {
		this.isCriticalUpdate = isCriticalUpdate;
		this.appStoreUrl = appStoreUrl;
	}
	
	public boolean isCriticalUpdate() {
		return isCriticalUpdate;
	}
	
	public void gotoAppStore(Context context) {
		try {
			if (isUrlValid(appStoreUrl, context)) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(appStoreUrl));
			    context.startActivity(browserIntent);
			} else {
				log.d("Fail to go App Store");
			}
		}catch (Exception e) {
			log.d(e);
		}
	}
	
	private boolean isUrlValid(String url, Context context) {
		// Any scheme starting with http (case-insensitive) passes without a lookup; others, such
		// as a market: link, pass only if at least one activity resolves the VIEW intent.
		if (url.toLowerCase().startsWith("http")) {
			return true;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setData(Uri.parse(url));
		List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, 0);
		if (apps.size() < 1) {
			return false;
		} else {
			return true;
		}
		
	}
}
