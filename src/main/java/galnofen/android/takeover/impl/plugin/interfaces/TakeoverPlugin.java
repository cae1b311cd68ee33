/*
 * The contract Takeovers relies on: setDefaultValues fills in the request first, isAvailable gates
 * it, then getAvailability reports a count or loadTakeover shows the takeover.
 */
package galnofen.android.takeover.impl.plugin.interfaces;

import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.impl.TakeoverRequest;

/** A plugin that shows takeovers (full-screen ads, offerwalls, videos). */
public interface TakeoverPlugin {
	void loadTakeover(TakeoverRequest takeoverRequest);

	boolean isAvailable(TakeoverRequest takeoverRequest);

	TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest);

	TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest);
}
