/*
 * Records method calls with their arguments and replays them, in recording order, on a callback of
 * the matching type. A callback of any other type is ignored, and the record is kept for a later
 * match.
 */
package galnofen.android.core.callback;

import galnofen.android.util.Logger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps calls meant for a callback type until a callback of that type is added.
 */
public class BufferedProxy {
	private static final Logger log = new Logger(BufferedProxy.class);

	private final Class<? extends GalnofenCallback> type;
	private final List<Object[]> invocations = new ArrayList<Object[]>();

	public BufferedProxy(Class<? extends GalnofenCallback> type) {
		this.type = type;
	}

	public synchronized void cacheInvocation(Method method, Serializable[] args) {
		invocations.add(new Object[] { method, args });
	}

	public synchronized void flushToInstance(GalnofenCallback callback) {
		if (!type.isInstance(callback)) {
			return;
		}
		for (Object[] invocation : invocations) {
			// A call that throws is logged and skipped, so the rest still replay. The record is
			// cleared after the loop, so each call replays at most once. Both methods lock the
			// proxy, so recording never interleaves with a replay.
			try {
				((Method) invocation[0]).invoke(callback, (Object[]) invocation[1]);
			} catch (Exception e) {
				log.w(e);
			}
		}
		invocations.clear();
	}
}
