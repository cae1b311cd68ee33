/*
 * Handles responses to the checkAppVersion API and delivers each result as a NewAppVersion. The
 * constructor registers the handler with the API registry and the callback center. When a response
 * arrives, the notice goes to the registered AppVersionCallback on the services handler thread. If
 * none is registered yet, the call is cached in a BufferedProxy. onCallbackAdd replays cached
 * calls when an AppVersionCallback is added later.
 */
package galnofen.android.appversioncheck.impl;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.appversioncheck.AppVersionCallback;
import galnofen.android.appversioncheck.NewAppVersion;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class AppVersionApiHandler extends BaseApiHandler implements ApiHandler, CallbackChangeCallback {
	private static final Logger logger = new Logger(AppVersionApiHandler.class);

	private static final String KEY_ISCRITICAL = "critical";
	private static final String KEY_APPSTOREURL = "appStoreUrl";

	/**
	 * Keeps onNewAppVersionAvailable calls that arrived while no AppVersionCallback was
	 * registered.
	 */
	private BufferedProxy bufferedProxy = new BufferedProxy(AppVersionCallback.class);
	private GalnofenServices galnofenServices;
	private GalnofenContext galnofenContext;

	public AppVersionApiHandler(GalnofenServices galnofenServices, GalnofenContext galnofenContext) {
		this.galnofenServices = galnofenServices;
		this.galnofenContext = galnofenContext;
		// Registering here means building the handler is enough to receive responses and callback
		// additions.
		this.galnofenServices.getApiHandlerRegistry().registerApiHandler(this);
		galnofenServices.getCallbackCenter().addCallback(this);
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		if(callback instanceof AppVersionCallback){
			// Only AppVersionCallback instances get the cached calls; other callback types are
			// ignored.
			bufferedProxy.flushToInstance(callback);
		}
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
		
	}

	@Override
	public String getApiMethod() {
		return "checkAppVersion";
	}

	@Override
	public void handleResponse(Api api, ApiPayload apiPayload) {
		try {
			JSONObject payload = apiPayload.getApiParams().getParams();

			// Missing keys default to an empty URL and false, so a payload without either key
			// still produces a notice.
			String appStoreUrl = payload.optString(KEY_APPSTOREURL, "");
			boolean isCritical = payload.optBoolean(KEY_ISCRITICAL, false);
			final NewAppVersion newAppVersion = new NewAppVersion(isCritical, appStoreUrl);

			if (galnofenServices.getCallbackCenter().hasCallback(AppVersionCallback.class)) {
				// The callback is fetched again when the runnable runs on the handler, not when
				// hasCallback is checked.
				galnofenServices.getHandler().post(new Runnable() {
					@Override
					public void run() {
						galnofenServices.getCallbackCenter().getCallback(AppVersionCallback.class).onNewAppVersionAvailable(newAppVersion);
					}
				});
			} else {
				try {	
					// A reflective Method plus Serializable arguments let BufferedProxy replay the
					// call later; NewAppVersion is Serializable, so it fits the array.
					Method m = AppVersionCallback.class.getMethod("onNewAppVersionAvailable", new Class[]{NewAppVersion.class});
					Serializable[] args = new Serializable[] {newAppVersion};
					bufferedProxy.cacheInvocation(m, args);
				} catch (Exception e) {
					logger.w(e);
				}
			}
		}catch (Exception e) {
			// Any failure in reading the payload drops the response after a debug log.
			logger.d(e);
		}
	}

	@Override
	public void handleFailure(Api api, ApiPayload apiPayload) {
		//do nothing
	}
}
