/*
 * Creates and owns one instance of each core service, so every caller shares the same registries,
 * callback center and task runner. The API manager is wired to the API and method handler
 * registries exposed here, so handlers registered through the getters are the ones its replies
 * reach. The API manager, the task runner and any code using getHandler all post to the same
 * main-thread Handler.
 */
package galnofen.android.core;

import android.os.Handler;
import android.os.Looper;

import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.task.TaskRunner;

/**
 * The SDK's services; replies, callbacks and tasks run on its Handler (main thread).
 */
public class GalnofenServices {
	/**
	 * Bound to the main looper, so work posted here runs on the UI thread whatever thread posts
	 * it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ApiHandlerRegistry apiHandlerRegistry = new ApiHandlerRegistry();
	private final MethodHandlerRegistry methodHandlerRegistry = new MethodHandlerRegistry();
	private final MessageHandlerRegistry messageHandlerRegistry = new MessageHandlerRegistry();
	private final CallbackCenter callbackCenter = new CallbackCenter();
	private final ActivityLifecycleHandler activityLifecycleHandler = new ActivityLifecycleHandler();
	private final TaskRunner taskRunner = new TaskRunner(handler);
	/**
	 * Built in the constructor because it needs the context. Field initializers run first, so the
	 * registries and handler it takes already exist.
	 */
	private final ApiManager apiManager;

	public GalnofenServices(GalnofenContext galnofenContext) {
		apiManager = new ApiManager(galnofenContext, apiHandlerRegistry, methodHandlerRegistry, handler);
	}

	public Handler getHandler() {
		return handler;
	}

	public ApiHandlerRegistry getApiHandlerRegistry() {
		return apiHandlerRegistry;
	}

	public MethodHandlerRegistry getMethodHandlerRegistry() {
		return methodHandlerRegistry;
	}

	public MessageHandlerRegistry getMessageHandlerRegistry() {
		return messageHandlerRegistry;
	}

	public ApiManager getApiManager() {
		return apiManager;
	}

	public CallbackCenter getCallbackCenter() {
		return callbackCenter;
	}

	public ActivityLifecycleHandler getActivityLifecycleHandler() {
		return activityLifecycleHandler;
	}

	public TaskRunner getTaskRunner() {
		return taskRunner;
	}
}
