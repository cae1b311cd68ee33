/*
 * Initialises the native crash reporter with the Android context and this plugin's envars, then
 * forwards every network status change to it as an online flag.
 */
package galnofen.android.plugins;

import com.dalmevia.ndkcrashreporter.NDKCrashReporter;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;

@Plugin(preload = true, version = "1.0")
public class NdkcrashreporterPlugin extends BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin,
		NetworkStatusChangeCallback {

	@Override
	public void onNetworkStatusChange(NetworkStatus net_status) {
		// set online status in reporter
		NDKCrashReporter.setOnlineStatus(net_status.isOnline());
	}

	@Override
	public void init() {
		// The reporter gets the whole envars object, so its settings come from this plugin's
		// configuration.
		NDKCrashReporter.init(this.getGalnofenContext().getContext(), getEnvars());
	}

}
