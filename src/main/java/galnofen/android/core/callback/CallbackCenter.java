package galnofen.android.core.callback;

import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CallbackCenter {
	private final ChannelManager channelManager = new ChannelManager();

	public ChannelManager getChannelManager() {
		return channelManager;
	}

	/** Adds to the default channel, replacing a callback of the same class. */
	public void addCallback(GalnofenCallback callback) {
		addCallback(callback, channelManager.getDefaultChannel());
	}

	/**
	 * Adds to the channel, replacing a callback of the same class; the CallbackChangeCallbacks of
	 * both channels hear of the change.
	 */
	public void addCallback(GalnofenCallback callback, Channel channel) {
		// Change listeners come from both the default and system channels, whichever channel the
		// callback joins.
		CallbackChangeCallback listeners = getCallback(CallbackChangeCallback.class, channelManager.getDefaultChannel(),
				channelManager.getSystemChannel());
		for (GalnofenCallback old : channel.callbacks) {
			// Exact class only: a subclass, or another class of the same interface, stays beside
			// it.
			if (old.getClass() == callback.getClass()) {
				// The copy-on-write list allows removal during this loop.
				channel.callbacks.remove(old);
				listeners.onCallbackRemove(old);
			}
		}
		channel.callbacks.add(callback);
		listeners.onCallbackAdd(callback);
	}

	/** Whether the default channel holds a callback of this type. */
	public boolean hasCallback(Class<?> type) {
		// Only the default channel: plugins in the system channel do not count.
		for (GalnofenCallback callback : channelManager.getDefaultChannel().callbacks) {
			if (type.isInstance(callback)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An object of the type that calls every callback of that type registered in the channels
	 * (default channel when none is given), in channel order; with none registered it does
	 * nothing and answers zero, false or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getCallback(final Class<T> type, Channel... channels) {
		// No channels means the default channel only, not the system one.
		final Channel[] chosen = channels.length == 0 ? new Channel[] { channelManager.getDefaultChannel() } : channels;
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Object result = null;
				for (Channel channel : chosen) {
					for (GalnofenCallback callback : channel.callbacks) {
						if (type.isInstance(callback)) {
							try {
								// Every matching callback is called; the answer is the last one's,
								// even when it is null.
								result = method.invoke(callback, args);
							} catch (InvocationTargetException e) {
								// The callback's own exception is rethrown, and the callbacks
								// after it are not called.
								throw e.getCause();
							}
						}
					}
				}
				Class<?> rt = method.getReturnType();
				// With no callback, a primitive return type gets its default from a one-element
				// array, e.g. 0 for int, false for boolean.
				return result != null || !rt.isPrimitive() || rt == void.class ? result : Array.get(Array.newInstance(rt, 1), 0);
			}
		});
	}
}
