/*
 * Base of every plugin. It gives the plugin the shared services and context, its settings, a
 * private string store, and empty activity hooks to override. attach must run before any other
 * member, since every getter reads the Galnofen instance or name it sets; the PluginManager calls
 * it before init. getEnvars rebuilds the settings from getDefaultEnvars and Galnofen.getEnvars on
 * every call.
 */
package galnofen.android.core.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plugin, made by the PluginManager. Its envars are its defaults overlaid with the server's
 * envars section under its name; its storage is SharedPreferences "galnofen.plugin.<name>".
 */
public abstract class BasePlugin implements galnofen.android.core.plugin.interfaces.Plugin {
	private Galnofen galnofen;
	private Metadata metadata;

	void attach(Galnofen galnofen, String name) {
		this.galnofen = galnofen;
		this.metadata = new Metadata(name);
	}

	public GalnofenServices getGalnofenServices() {
		return galnofen.getGalnofenServices();
	}

	public GalnofenContext getGalnofenContext() {
		return galnofen.getGalnofenContext();
	}

	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * Subclasses override this to supply defaults; returning null or throwing JSONException means
	 * no defaults.
	 */
	public JSONObject getDefaultEnvars() throws JSONException {
		return null;
	}

	public JSONObject getEnvars() {
		JSONObject envars = null;
		try {
			envars = getDefaultEnvars();
		} catch (JSONException e) {
			// no defaults then
		}
		if (envars == null) {
			envars = new JSONObject();
		}
		// Section keys overwrite defaults of the same name. For example, defaults {"enabled":
		// true, "rate": 5} with section {"rate": 10} give {"enabled": true, "rate": 10}.
		JSONObject section = Galnofen.getEnvars().optJSONObject(metadata.getPluginName());
		if (section != null) {
			for (Iterator<String> keys = section.keys(); keys.hasNext();) {
				String key = keys.next();
				try {
					envars.put(key, section.get(key));
				} catch (JSONException e) {
					// a key the JSON just listed is there
				}
			}
		}
		return envars;
	}

	public boolean isEnabled() {
		// A plugin is enabled unless the merged settings set enabled to false; a missing key
		// counts as enabled.
		return getEnvars().optBoolean("enabled", true);
	}

	public Object get(String key) throws GalnofenException {
		// Returns the stored string, or null when the key was never saved or has been removed.
		return storage().getString(key, null);
	}

	public void save(String key, String value) {
		// apply writes to disk in the background, but a get right after already sees the new
		// value.
		storage().edit().putString(key, value).apply();
	}

	public void remove(String key) {
		storage().edit().remove(key).apply();
	}

	private SharedPreferences storage() {
		// Each plugin name has its own preferences file, so these methods never touch another
		// plugin's keys.
		return getGalnofenContext().getContext().getSharedPreferences("galnofen.plugin." + metadata.getPluginName(),
				Context.MODE_PRIVATE);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	public static class Metadata {
		private final String pluginName;

		Metadata(String pluginName) {
			this.pluginName = pluginName;
		}

		public String getPluginName() {
			return pluginName;
		}
	}
}
