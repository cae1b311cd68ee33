/*
 * A plugin base that can also reach the callback center and hand tasks to the shared TaskRunner,
 * which was built with the services' main-thread Handler.
 */
package galnofen.android.core.plugin;

import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.task.Task;

public abstract class BaseSystemPlugin extends BasePlugin implements SystemPlugin {

	public CallbackCenter getCallbackCenter() {
		return getGalnofenServices().getCallbackCenter();
	}

	public void runTask(Task task) {
		getGalnofenServices().getTaskRunner().schedule(task);
	}
}
