/*
 * Thin plugin that forwards two tiny-id operations to the API manager: create with no parameters,
 * and find with a JSON body holding the given id under "tinyId". It needs no initialisation and
 * its default envars are empty.
 */
package galnofen.android.plugins;

import java.util.HashMap;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@Plugin(version="1.0", preload=true)
public class TinyidPlugin extends BaseSystemPlugin implements SystemPlugin, galnofen.android.core.plugin.interfaces.Plugin {

    @Override
    public void init() {
    }

    public void create() throws ApiException {
        getGalnofenServices().getApiManager().execute("tinyIdCreate", null);
    }
    
    public void find(final String id) throws ApiException {
        // The anonymous HashMap subclass fills its single entry in an instance initialiser, which
        // is why id must be final.
        getGalnofenServices().getApiManager().execute("tinyIdFind", new JSONObject(new HashMap<String, String>() {{
            put("tinyId", id);
        }}));
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return new JSONObject();
    }
}
