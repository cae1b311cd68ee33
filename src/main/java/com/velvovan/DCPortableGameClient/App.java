/*
 * Reads a boolean flag from the app's manifest meta-data at startup and, when it is true, hands
 * this application to GalnofenConfig and boots Galnofen before the normal multidex startup runs.
 */
package com.velvovan.DCPortableGameClient;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import galnofen.android.Galnofen;

public class App extends MultiDexApplication {
	@Override
    public void onCreate()
    {
		Boolean useGalnofenOnApplicationCreate = false;
		try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // A missing key falls back to false; if the package lookup throws, the flag also stays
            // false and startup goes on without Galnofen.
            useGalnofenOnApplicationCreate = ai.metaData.getBoolean("useGalnofenOnApplicationCreate", false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		// Galnofen is booted here, before super.onCreate(), only when the manifest asks for it.
		if( useGalnofenOnApplicationCreate ) {
            Log.i(getPackageName(), "Use Galnofen.OnApplicationCreate");
            GalnofenConfig.setContext(this);
            Galnofen.boot(this);
            Galnofen.onApplicationCreate(this);
        }
		super.onCreate();
    }
}
