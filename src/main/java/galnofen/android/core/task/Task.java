package galnofen.android.core.task;

/**
 * Work run by the TaskRunner each time its countdown fires.
 */
public abstract class Task {
	private final RecurringCountdown countdown;

	public Task(RecurringCountdown countdown) {
		this.countdown = countdown;
	}

	public RecurringCountdown getCountdown() {
		return countdown;
	}

	public abstract String getName();

	/**
	 * TaskRunner, in this package, calls this on its Handler's thread each time the countdown
	 * fires.
	 */
	protected abstract void execute();
}
