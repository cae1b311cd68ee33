/*
 * Exposes the Sina Weibo plugin to the framework. boot keeps the framework instance and registers
 * one API handler. It also registers a method handler that receives this module and the activity
 * lifecycle handler. The login, logout, login-state and token methods each look up the "sinaweibo"
 * plugin and delegate to it.
 */
package galnofen.android.extensions;

import android.app.Activity;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.plugin.PluginException;
import galnofen.android.plugins.SinaweiboPlugin;
import galnofen.android.sinaweibo.impl.SetSinaWeiboApiHandler;
import galnofen.android.sinaweibo.impl.SinaWeiboMethodHandler;

public class SinaWeiboModule implements galnofen.android.core.module.Module {
	/**
	 * Set in boot. getPlugin, and so every delegating method, needs boot to have run first.
	 */
	private Galnofen galnofen;

	@Override
	public void boot(Galnofen galnofen) {
		this.galnofen = galnofen;
		galnofen.getGalnofenServices().getApiHandlerRegistry()
			.registerApiHandler(new SetSinaWeiboApiHandler());
		galnofen.getGalnofenServices().getMethodHandlerRegistry()
			.registerMethodHandler(new SinaWeiboMethodHandler(this, galnofen.getGalnofenServices().getActivityLifecycleHandler()));
	}

	/**
	 * Any Exception, not only a failed cast, is rethrown as ModuleNotFoundException.
	 */
	public static SinaWeiboModule getModule() throws ModuleNotFoundException {
        try{
            return (SinaWeiboModule)Galnofen.getInstance().getModule(SinaWeiboModule.class);
        }catch (Exception ex){
            throw new ModuleNotFoundException(ex);
        }
	}

	public SinaweiboPlugin getPlugin() throws PluginException {
        return (SinaweiboPlugin) galnofen.getPluginManager().getPlugin("sinaweibo");
	}

    public void login(Activity activity) throws GalnofenException {
        getPlugin().login(activity);
    }

    public void logout() throws GalnofenException {
        getPlugin().logout();
    }

    public boolean isLoggedIn() throws GalnofenException {
        return getPlugin().isLoggedIn();
    }
    
    public Oauth2AccessToken getOauth2AccessToken() throws GalnofenException{
    	return getPlugin().getOauth2AccessToken();
    }

}
