/*
 * Registers itself for connectivity broadcasts at construction and keeps the last known online
 * state, so only a real change is reported.
 */
package galnofen.android.network.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;

/**
 * Watches CONNECTIVITY_ACTION; when the online state changes, NetworkStatusChangeCallbacks of the
 * default and system channels hear of it.
 */
public class ConnectivityWatch extends BroadcastReceiver {
	private final GalnofenContext galnofenContext;
	private final CallbackCenter callbackCenter;
	private boolean online;

	@SuppressWarnings("deprecation")
	public ConnectivityWatch(GalnofenContext galnofenContext, CallbackCenter callbackCenter) {
		this.galnofenContext = galnofenContext;
		this.callbackCenter = callbackCenter;
		// Seeded before registering, so a broadcast that only repeats the current state is not
		// reported.
		online = galnofenContext.isOnline();
		galnofenContext.getContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean now = galnofenContext.isOnline();
		// For example, online true and a broadcast that finds the device still online does
		// nothing; one that finds it offline sets online to false and reports false.
		if (now != online) {
			online = now;
			// The callback is looked up for the default and system channels together.
			callbackCenter.getCallback(NetworkStatusChangeCallback.class, callbackCenter.getChannelManager().getDefaultChannel(),
					callbackCenter.getChannelManager().getSystemChannel()).onNetworkStatusChange(new NetworkStatus(now));
		}
	}
}
