/*
 * Connects the tiny-id plugin to the framework. boot stores the framework instance and registers
 * create and find API handlers that both hold this module. create and find call the plugin
 * registered under "tinyid" instead of throwing. On a plugin lookup or API failure, they report
 * through TinyIdCallback with a null result and a new "Internal error" TinyIdException that does
 * not carry the original cause.
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.PluginException;
import galnofen.android.plugins.TinyidPlugin;
import galnofen.android.tinyid.TinyIdCallback;
import galnofen.android.tinyid.exception.TinyIdException;
import galnofen.android.tinyid.impl.TinyIdCreateApiHandler;
import galnofen.android.tinyid.impl.TinyIdFindApiHandler;

public class TinyIdModule implements Module{
    private Galnofen         galnofen;
    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen=galnofen;
        galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new TinyIdCreateApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new TinyIdFindApiHandler(this));
    }

    public static TinyIdModule getModule() throws ModuleNotFoundException{
        try{
            return (TinyIdModule)Galnofen.getInstance().getModule(TinyIdModule.class);
        }catch(ClassCastException ex){
            throw new ModuleNotFoundException(ex);
        }
    }

    public TinyidPlugin getPlugin() throws PluginException{
        return (TinyidPlugin) this.galnofen.getPluginManager().getPlugin("tinyid");
    }

    /**
     * Binds the callback to the system channel first and the default channel second, the reverse
     * of the order MembershipModule uses.
     */
    public TinyIdCallback getCallback(){
        Channel defaultChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getDefaultChannel();
        Channel systemChannel = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager().getSystemChannel();
        return galnofen.getGalnofenServices().getCallbackCenter().getCallback(TinyIdCallback.class, systemChannel, defaultChannel);
    }

    /**
     * A PluginException is caught here along with ApiException, so this method declares no checked
     * exceptions. Runtime exceptions still propagate to the caller.
     */
    public void create() {
        try{
            getPlugin().create();
        }catch(PluginException ex){
            getCallback().onTinyIdCreate(null, new TinyIdException("Internal error"));
        }catch(ApiException ex){
            getCallback().onTinyIdCreate(null, new TinyIdException("Internal error"));
        }
    }

    /**
     * The id is passed to the plugin unchecked, whether null or empty.
     */
    public void find(String id) {
        try{
            getPlugin().find(id);
        }catch(PluginException ex){
            getCallback().onTinyIdFind(null, new TinyIdException("Internal error"));
        }catch(ApiException ex){
            getCallback().onTinyIdFind(null, new TinyIdException("Internal error"));
        }
    }


}
