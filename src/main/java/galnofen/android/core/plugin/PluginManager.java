/*
 * Creates each plugin at most once per manager and caches it by name, so repeated lookups return
 * the same instance. getPlugin resolves the class from the name and requires the Plugin annotation
 * and a high enough API level. It then attaches, caches, initializes and notifies the plugin, in
 * that order. preload walks the fixed name list and loads only the plugins whose annotation asks
 * for it.
 */
package galnofen.android.core.plugin;

import android.os.Build;

import galnofen.android.Galnofen;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads plugin "name" from class galnofen.android.plugins.<Name>Plugin, once: init, then
 * onEnvarsLoad; a plugin that is a callback joins the system channel.
 */
public class PluginManager {
	private static final Logger log = new Logger(PluginManager.class);
	/** The plugins the game ships; those marked preload are loaded at the first onCreate. */
	private static final String[] PLUGINS = { "membership", "tinyid", "ndkcrashreporter", "supersonic", "sinaweibo",
			"googlepush" };

	private final Galnofen galnofen;
	/**
	 * Keeps insertion order, so getPlugins lists plugins in load order.
	 */
	private final Map<String, BasePlugin> plugins = new LinkedHashMap<String, BasePlugin>();

	public PluginManager(Galnofen galnofen) {
		this.galnofen = galnofen;
	}

	public synchronized BasePlugin getPlugin(String name) throws PluginException {
		BasePlugin plugin = plugins.get(name);
		if (plugin != null) {
			return plugin;
		}
		Plugin annotation;
		try {
			Class<?> cls = pluginClass(name);
			annotation = cls.getAnnotation(Plugin.class);
			// Needs a public no-argument constructor. The instance is made before the annotation
			// check and dropped if that check fails.
			plugin = (BasePlugin) cls.newInstance();
		} catch (Exception | LinkageError e) {
			throw new PluginException("No plugin " + name, e);
		}
		// A missing annotation rules the class out. For example, minimumOSVersion 21 on an API 19
		// device refuses the plugin.
		if (annotation == null || Build.VERSION.SDK_INT < annotation.minimumOSVersion()) {
			throw new PluginException("Plugin " + name + " is not available");
		}
		plugin.attach(galnofen, name);
		// Cached before init, and the lock is reentrant, so a getPlugin for the same name made
		// from init returns this instance rather than creating another.
		plugins.put(name, plugin);
		plugin.init();
		if (plugin instanceof EnvarsLifecycleCallback) {
			((EnvarsLifecycleCallback) plugin).onEnvarsLoad();
		}
		if (plugin instanceof GalnofenCallback) {
			CallbackCenter center = galnofen.getGalnofenServices().getCallbackCenter();
			// addCallback replaces any callback of the same class already in the system channel.
			center.addCallback((GalnofenCallback) plugin, center.getChannelManager().getSystemChannel());
		}
		return plugin;
	}

	public void preload() {
		for (String name : PLUGINS) {
			try {
				// Reads the annotation without creating an instance, so plugins not marked preload
				// are never constructed here.
				Plugin annotation = pluginClass(name).getAnnotation(Plugin.class);
				if (annotation != null && annotation.preload()) {
					getPlugin(name);
				}
			} catch (Exception | LinkageError e) {
				// A missing or failing plugin is logged, and the loop moves on to the next name.
				log.d("plugin %s not loaded: %s", name, e);
			}
		}
	}

	public synchronized List<BasePlugin> getPlugins() {
		// Returns a copy, so callers can iterate while other threads load plugins.
		return new ArrayList<BasePlugin>(plugins.values());
	}

	private static Class<?> pluginClass(String name) throws ClassNotFoundException {
		// Only the first letter is upper-cased: "tinyid" gives
		// galnofen.android.plugins.TinyidPlugin.
		return Class.forName("galnofen.android.plugins." + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Plugin");
	}
}
