/*
 * Counts ticks down and reports only every n-th unpaused tick, then restarts the count.
 */
package galnofen.android.core.task;

/**
 * Fires every n-th tick that finds it running.
 */
public class RecurringCountdown {
	private final int ticks;
	private int left;
	private boolean paused;

	public RecurringCountdown(int ticks) {
		this.ticks = ticks;
		this.left = ticks;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	synchronized boolean tick() {
		// A paused tick leaves left unchanged; with ticks 3, the third unpaused tick takes left to
		// 0 and fires.
		if (paused || --left > 0) {
			return false;
		}
		left = ticks;
		return true;
	}
}
