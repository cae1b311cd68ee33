package galnofen.android.core.task;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Ticks every second on the services Handler once a task is scheduled; each tick counts down
 * every task and runs those whose countdown fires.
 */
public class TaskRunner implements Runnable {
	private static final long TICK_MS = 1000;

	private final Handler handler;
	private final List<Task> tasks = new CopyOnWriteArrayList<Task>();

	public TaskRunner(Handler handler) {
		this.handler = handler;
	}

	public void schedule(Task task) {
		// Only the first task starts the loop. run then reposts itself for good, and the list
		// never empties, so later calls must not post again.
		if (tasks.isEmpty()) {
			handler.postDelayed(this, TICK_MS);
		}
		tasks.add(task);
	}

	@Override
	public void run() {
		// The copy-on-write list lets schedule add while this loop runs; a task added mid-loop is
		// first ticked on the next round.
		for (Task task : tasks) {
			if (task.getCountdown().tick()) {
				task.execute();
			}
		}
		// Repost after the loop, so the next round starts a second after this one ends.
		handler.postDelayed(this, TICK_MS);
	}
}
