/*
 * Keeps one process-wide SDK instance that the static lifecycle hooks and getters forward to. boot
 * creates it at most once. start then registers the init handler, boots the listed modules by
 * reflection, wires the watchers, marks the SDK ready and sends init, whose reply InitApiHandler
 * routes to onInit or onInitFailure. Each activity hook records the current activity and passes
 * the call on to the plugins. Before boot, the getters return empty JSON or null and the hooks do
 * nothing.
 */
package galnofen.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appversioncheck.impl.AppVersionApiHandler;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.crashreport.impl.CrashWatch;
import galnofen.android.message.impl.MessageApiHandler;
import galnofen.android.network.impl.ConnectivityWatch;
import galnofen.android.util.Logger;
import galnofen.android.util.annotations.AsurClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK. boot builds it once: context and services, the envars and cargo kept from the last
 * server reply, the modules, the app-version check, the crash watch; then it is ready and asks the
 * server for "init", whose reply authorizes the app and brings new envars and cargo.
 */
@AsurClass
public class Galnofen {
	private static final Logger log = new Logger(Galnofen.class);
	/** Booted in this order; a module whose class is not in the app is skipped. */
	private static final String[] MODULES = { "galnofen.android.extensions.MembershipModule",
			"galnofen.android.extensions.TinyIdModule", "galnofen.android.extensions.SinaWeiboModule" };

	/**
	 * Set by the first boot and never reset.
	 */
	private static Galnofen instance;

	/**
	 * The "galnofen" file, holding envars and cargo as JSON strings from the last init reply; it
	 * is shared with GalnofenContext and CrashWatch.
	 */
	private final SharedPreferences prefs;
	private final GalnofenContext galnofenContext;
	private final GalnofenServices galnofenServices;
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<Class<?>, Module> modules = new HashMap<Class<?>, Module>();
	/**
	 * volatile because onInit replaces these three objects while the static getters may read them
	 * on other threads.
	 */
	private volatile JSONObject envars;
	private volatile JSONObject cargo;
	private volatile GeoIPLocation geoIPLocation;
	/**
	 * instance is set before start runs, so modules booting inside start see a non-null instance
	 * while isReady still reports false.
	 */
	private boolean ready;
	private boolean pluginsPreloaded;

	private Galnofen(Context context) {
		prefs = context.getSharedPreferences("galnofen", Context.MODE_PRIVATE);
		galnofenContext = new GalnofenContext(context, prefs);
		galnofenServices = new GalnofenServices(galnofenContext);
		// Needs prefs set above; starting from the last stored reply gives the getters values
		// before init answers.
		envars = stored("envars");
		cargo = stored("cargo");
	}

	/**
	 * Synchronized so concurrent hooks create one instance; a second call, such as
	 * onApplicationCreate followed by onCreate, returns at once.
	 */
	public static synchronized void boot(Context context) {
		if (instance != null) {
			return;
		}
		// The application context is kept, so no activity is held for the life of the process.
		instance = new Galnofen(context.getApplicationContext());
		instance.start();
	}

	private void start() {
		// Registered before init is executed so that its reply has a handler.
		galnofenServices.getApiHandlerRegistry().registerApiHandler(new InitApiHandler());
		for (String name : MODULES) {
			try {
				// A module class absent from the app throws ClassNotFoundException, and
				// LinkageError also skips one whose dependencies are missing. Only modules that
				// booted go into the map, keyed by their concrete class.
				Module module = (Module) Class.forName(name).newInstance();
				module.boot(this);
				modules.put(module.getClass(), module);
			} catch (Exception | LinkageError e) {
				log.d("module %s not booted: %s", name, e);
			}
		}
		// Built for their side effects on the services and context; no field here keeps them.
		new AppVersionApiHandler(galnofenServices, galnofenContext);
		new CrashWatch(prefs, galnofenServices);
		new MessageApiHandler(galnofenServices);
		new ConnectivityWatch(galnofenContext, galnofenServices.getCallbackCenter());
		// Set before init goes out, so code run by its reply sees the SDK as ready.
		ready = true;
		try {
			Context context = galnofenContext.getContext();
			// Sends the installed versionCode; any failure here is logged and init is not retried.
			galnofenServices.getApiManager().execute("init", new JSONObject().put("versionCode",
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
		} catch (Exception e) {
			log.e("init not sent", e);
		}
	}

	/**
	 * The init reply {"authorized", "envars", "cargo", "geoip"}; AppEventCallback then hears
	 * "galnofen:initDone".
	 */
	private void onInit(JSONObject params) {
		// A reply without "authorized" counts as false.
		galnofenContext.setApplicationAuthorized(params.optBoolean("authorized"));
		// A missing part keeps the old one: a reply with cargo but no envars changes only cargo.
		envars = params.optJSONObject("envars") == null ? envars : params.optJSONObject("envars");
		cargo = params.optJSONObject("cargo") == null ? cargo : params.optJSONObject("cargo");
		// Both are stored again, so the next boot's stored() starts from this reply; apply writes
		// in the background.
		prefs.edit().putString("envars", envars.toString()).putString("cargo", cargo.toString()).apply();
		// Plugins hear of new envars only after the envars have been replaced.
		for (BasePlugin plugin : pluginManager.getPlugins()) {
			if (plugin instanceof EnvarsLifecycleCallback) {
				((EnvarsLifecycleCallback) plugin).onEnvarsUpdate();
			}
		}
		geoIPLocation = params.optJSONObject("geoip") == null ? geoIPLocation : new GeoIPLocation(params.optJSONObject("geoip"));
		AppEvents.fire("galnofen:initDone", new HashMap<String, String>(),
				galnofenServices.getActivityLifecycleHandler().getCurrentActivity());
	}

	/**
	 * A failed init; error code UNAUTHORIZED is the server's denial, which UnauthorizedAccessCallback
	 * hears.
	 */
	private void onInitFailure(ApiPayload payload) {
		JSONObject error = payload.getPayload().optJSONObject("error");
		// Only an UNAUTHORIZED code changes authorization; other failures are just logged and
		// leave it as it was.
		if (error != null && "UNAUTHORIZED".equals(error.optString("code"))) {
			galnofenContext.setApplicationAuthorized(false);
			galnofenServices.getCallbackCenter().getCallback(UnauthorizedAccessCallback.class).onAccessDeny();
		}
		log.w("init failed: %s", payload.getPayload());
	}

	private class InitApiHandler extends BaseApiHandler {
		@Override
		public String getApiMethod() {
			return "init";
		}

		@Override
		public void handleResponse(Api api, ApiPayload apiPayload) {
			onInit(apiPayload.getApiParams().getParams());
		}

		@Override
		public void handleFailure(Api api, ApiPayload apiPayload) {
			onInitFailure(apiPayload);
		}
	}

	/**
	 * A missing key reads "{}", and a corrupt stored string also yields an empty object, so boot
	 * does not fail.
	 */
	private JSONObject stored(String key) {
		try {
			return new JSONObject(prefs.getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public static void onApplicationCreate(Application application) {
		boot(application);
	}

	/**
	 * Boots first, so an app that only calls the activity hooks still works. The activity is
	 * recorded before plugins see onCreate, and the first call preloads them.
	 */
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		boot(activity);
		instance.galnofenServices.getActivityLifecycleHandler().setCurrentActivity(activity);
		if (!instance.pluginsPreloaded) {
			instance.pluginsPreloaded = true;
			instance.pluginManager.preload();
		}
		for (BasePlugin plugin : plugins()) {
			plugin.onCreate(activity, savedInstanceState);
		}
	}

	/**
	 * onRestart and onStart only record the activity; plugins are not told.
	 */
	public static void onRestart(Activity activity) {
		setCurrentActivity(activity);
	}

	public static void onStart(Activity activity) {
		setCurrentActivity(activity);
	}

	public static void onResume(Activity activity) {
		setCurrentActivity(activity);
		for (BasePlugin plugin : plugins()) {
			plugin.onResume(activity);
		}
	}

	public static void onPause(Activity activity) {
		for (BasePlugin plugin : plugins()) {
			plugin.onPause(activity);
		}
	}

	public static void onStop(Activity activity) {
	}

	/**
	 * Clears the current activity only if it is the one being destroyed: if B started before A's
	 * onDestroy, B stays current.
	 */
	public static void onDestroy(Activity activity) {
		for (BasePlugin plugin : plugins()) {
			plugin.onDestroy(activity);
		}
		if (instance != null && instance.galnofenServices.getActivityLifecycleHandler().getCurrentActivity() == activity) {
			setCurrentActivity(null);
		}
	}

	/**
	 * Only plugins implementing ActivityLifecycleCallback receive results.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (BasePlugin plugin : plugins()) {
			if (plugin instanceof ActivityLifecycleCallback) {
				((ActivityLifecycleCallback) plugin).onActivityResult(activity, requestCode, resultCode, data);
			}
		}
	}

	private static void setCurrentActivity(Activity activity) {
		if (instance != null) {
			instance.galnofenServices.getActivityLifecycleHandler().setCurrentActivity(activity);
		}
	}

	/**
	 * Empty before boot, so the plugin loops in the hooks do nothing.
	 */
	private static List<BasePlugin> plugins() {
		return instance == null ? Collections.<BasePlugin>emptyList() : instance.pluginManager.getPlugins();
	}

	public static Galnofen getInstance() {
		return instance;
	}

	public static boolean isReady() {
		return instance != null && instance.ready;
	}

	/** The game's settings from the server; never null. */
	public static JSONObject getCargo() {
		// Before boot this is a fresh empty object on each call; afterward it is the object that
		// onInit may replace.
		return instance == null ? new JSONObject() : instance.cargo;
	}

	/** The plugins' settings from the server, keyed by plugin name; never null. */
	public static JSONObject getEnvars() {
		return instance == null ? new JSONObject() : instance.envars;
	}

	/** Where the init reply placed this device; null before it. */
	public static GeoIPLocation getGeoIPLocation() {
		return instance == null ? null : instance.geoIPLocation;
	}

	/** Adds a game callback to the default channel, replacing one of the same class. */
	public static void setCallback(GalnofenCallback callback) {
		// Needs boot to have run, because instance is used without a null check.
		instance.galnofenServices.getCallbackCenter().addCallback(callback);
	}

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}

	public GalnofenServices getGalnofenServices() {
		return galnofenServices;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * The key must be a module's concrete class; a module skipped at boot, or a lookup by
	 * interface or superclass, throws.
	 */
	public Module getModule(Class<?> cls) throws ModuleNotFoundException {
		Module module = modules.get(cls);
		if (module == null) {
			throw new ModuleNotFoundException(new ClassNotFoundException(cls.getName()));
		}
		return module;
	}
}
