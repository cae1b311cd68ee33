package galnofen.android.core.callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One list of registered callbacks.
 */
public class Channel {
	/**
	 * Copy-on-write, so the list can change while a proxy call walks it.
	 */
	final List<GalnofenCallback> callbacks = new CopyOnWriteArrayList<GalnofenCallback>();
}
