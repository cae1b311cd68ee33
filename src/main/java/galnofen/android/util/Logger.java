/*
 * Thin wrapper over android.util.Log that tags each line with a class's simple name, optionally
 * prefixed as "tag/Name", and formats messages with String.format; every level method funnels into
 * the one private log method.
 */
package galnofen.android.util;

import android.util.Log;

/**
 * android.util.Log with String.format messages; a trailing Throwable argument is logged as the
 * throwable.
 */
public class Logger {
	private final String tag;

	public Logger(Class<?> cls) {
		this.tag = cls.getSimpleName();
	}

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls);
	}

	public static Logger getLogger(Class<?> cls, String tag) {
		return new Logger(tag + "/" + cls.getSimpleName());
	}

	public void v(String format, Object... args) {
		log(Log.VERBOSE, format, args);
	}

	public void d(String format, Object... args) {
		log(Log.DEBUG, format, args);
	}

	public void i(String format, Object... args) {
		log(Log.INFO, format, args);
	}

	public void w(String format, Object... args) {
		log(Log.WARN, format, args);
	}

	public void e(String format, Object... args) {
		log(Log.ERROR, format, args);
	}

	public void d(Throwable t) {
		log(Log.DEBUG, "%s", t);
	}

	public void w(Throwable t) {
		log(Log.WARN, "%s", t);
	}

	public void e(Throwable t) {
		log(Log.ERROR, "%s", t);
	}

	private void log(int level, String format, Object... args) {
		// With no arguments the format is logged verbatim, so a message holding a percent sign
		// never goes through String.format.
		String msg = args.length == 0 ? format : String.format(format, args);
		// When the last argument is a Throwable, its stack trace follows after a newline; e.g.
		// w(t) logs t's toString and then its trace.
		if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
			msg += "\n" + Log.getStackTraceString((Throwable) args[args.length - 1]);
		}
		Log.println(level, tag, msg);
	}
}
