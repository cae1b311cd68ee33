package galnofen.android.plugins;

import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;

/** A takeover plugin for FeaturesTest: two videos, one featured; available while enabled. */
@Plugin(version = "1.0")
public class TakeovertestPlugin extends BasePlugin implements TakeoverPlugin {
	@Override
	public void init() {
	}

	@Override
	public void loadTakeover(TakeoverRequest request) {
	}

	@Override
	public boolean isAvailable(TakeoverRequest request) {
		return isEnabled();
	}

	@Override
	public TakeoverRequest setDefaultValues(TakeoverRequest request) {
		if (request.getFeature() == null) {
			request.setFeature("featured");
		}
		return request;
	}

	@Override
	public TakeoverAvailability getAvailability(TakeoverRequest request) {
		return new TakeoverAvailability(request.getFeature().equals("video") ? 2 : 1, true);
	}
}
