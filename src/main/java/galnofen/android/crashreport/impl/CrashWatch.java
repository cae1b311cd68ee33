package galnofen.android.crashreport.impl;

import android.content.SharedPreferences;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.util.Logger;

import java.io.Serializable;

/**
 * Notes an uncaught exception of the app's process in the SDK's preferences, then hands it on to
 * the handler that was there before. At the next boot CrashReportCallback hears of that crash
 * once, held until one is registered.
 */
public class CrashWatch implements Thread.UncaughtExceptionHandler, CallbackChangeCallback {
	private static final Logger logger = new Logger(CrashWatch.class);
	private static final String KEY_CRASHED = "crashed";

	private final SharedPreferences prefs;
	private final Thread.UncaughtExceptionHandler previous;
	private final BufferedProxy bufferedProxy = new BufferedProxy(CrashReportCallback.class);

	public CrashWatch(SharedPreferences prefs, GalnofenServices galnofenServices) {
		this.prefs = prefs;
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// a watch from an earlier boot in this process is replaced, not chained
		previous = handler instanceof CrashWatch ? ((CrashWatch) handler).previous : handler;
		Thread.setDefaultUncaughtExceptionHandler(this);
		if (prefs.getBoolean(KEY_CRASHED, false)) {
			// The flag is cleared before the notice is cached, so one crash is reported at one
			// boot only.
			prefs.edit().remove(KEY_CRASHED).apply();
			try {
				// The call is buffered, not made, because no CrashReportCallback may be registered
				// this early.
				bufferedProxy.cacheInvocation(CrashReportCallback.class.getMethod("onPreviousSessionCrash"), new Serializable[0]);
			} catch (NoSuchMethodException e) {
				logger.w(e);
			}
		}
		// Registering this object makes the center tell it of every callback added later, through
		// onCallbackAdd.
		galnofenServices.getCallbackCenter().addCallback(this);
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Each newly added callback is offered the buffered onPreviousSessionCrash.
		bufferedProxy.flushToInstance(callback);
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// commit, not apply, writes before returning. The process may die right after, and an
		// apply still pending would lose the flag.
		prefs.edit().putBoolean(KEY_CRASHED, true).commit();
		// With no earlier handler, nothing further is done here. Any thread's uncaught exception
		// sets the flag.
		if (previous != null) {
			previous.uncaughtException(thread, e);
		}
	}
}
