/*
 * Adapts the membership plugin to the framework's module contract. boot stores the framework
 * instance and registers nine API handlers, and seven of them are given this module so they can
 * call back into it. Each remote operation looks up the plugin registered under "membership" and
 * calls it. JSON, API and membership failures are folded into one MembershipException that is
 * delivered through the MembershipCallback rather than thrown. Only a PluginException from the
 * plugin lookup escapes to the caller. The current-member methods call the plugin directly and
 * return its result or a success flag.
 */
package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.ChannelManager;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.core.plugin.PluginException;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.MembershipCallback;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.membership.impl.HadesCreateMemberApiHandler;
import galnofen.android.membership.impl.HadesFindMemberApiHandler;
import galnofen.android.membership.impl.HadesFindOrCreateMemberApiHandler;
import galnofen.android.membership.impl.HadesGetProfileApiHandler;
import galnofen.android.membership.impl.HadesLinkIdentityApiHandler;
import galnofen.android.membership.impl.HadesSetCurrentMemberApiHandler;
import galnofen.android.membership.impl.HadesSetProfileApiHandler;
import galnofen.android.membership.impl.HadesUnlinkIdentityApiHandler;
import galnofen.android.membership.impl.HadesUnsetCurrentMemberApiHandler;
import galnofen.android.plugins.MembershipPlugin;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipModule implements Module {
    private Logger                      log = Logger.getLogger(MembershipModule.class);
    /**
     * Set only in boot. Every other instance method reads it, so calling them before boot fails
     * with a NullPointerException.
     */
    private Galnofen                     galnofen;

    @Override
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesCreateMemberApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesFindOrCreateMemberApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesFindMemberApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesLinkIdentityApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesUnlinkIdentityApiHandler(this));
        // The set and unset current-member handlers are built without a module reference, unlike
        // the other handlers registered here.
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesSetCurrentMemberApiHandler());
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesUnsetCurrentMemberApiHandler());
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesGetProfileApiHandler(this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new HadesSetProfileApiHandler(this));

    }

	/**
	 * Asks the callback center for a MembershipCallback bound to the default channel and then the
	 * system channel, in that order. A fresh lookup is made on every call.
	 */
	public MembershipCallback getCallback() {
        ChannelManager channelManager = galnofen.getGalnofenServices().getCallbackCenter().getChannelManager();
        return galnofen.getGalnofenServices().getCallbackCenter()
                .getCallback(MembershipCallback.class, channelManager.getDefaultChannel(),
                        channelManager.getSystemChannel());
    }

    /**
     * Only a ClassCastException from the cast is turned into ModuleNotFoundException. Anything
     * thrown by Galnofen.getModule itself passes through unchanged.
     */
    public  static MembershipModule getModule() throws ModuleNotFoundException {
        try{
            return (MembershipModule)Galnofen.getInstance().getModule(MembershipModule.class);
        }
        catch(ClassCastException e){
            throw new ModuleNotFoundException(e);
        }
    }

    /**
     * A failure is reported through onMemberFind with null member fields and the caller's cargo,
     * not thrown. On success this method reports nothing itself.
     */
    public void find(String memberId, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().find(memberId, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }
        // e stays null only when the plugin call returned normally, so the callback fires at most
        // once per call.
        if (e != null){
            getCallback().onMemberFind(null , null, cargo, e);
        }
    }

    /**
     * Same error folding as the memberId overload, but the plugin looks the member up by identity.
     */
    public void find(Identity identity, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().find(identity, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }catch(ApiException ex){
             e = new MembershipException("Internal error", ex);
        }
        if (e != null){
            getCallback().onMemberFind(null , null, cargo, e);
        }
    }

    /**
     * Creation failures go to onMemberCreate rather than onMemberFind.
     */
    public void create(Profile profile, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().create(profile, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }catch(ApiException ex){
             e = new MembershipException("Internal error", ex);
        }
        if (e != null){
            getCallback().onMemberCreate(null , null, cargo, e);
        }
    }

    /**
     * A failure in findOrCreate is reported through onMemberFind, not onMemberCreate.
     */
    public void findOrCreate(Identity identity, Profile profile, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().findOrCreate(identity, profile, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }
        if (e != null){
            getCallback().onMemberFind(null , null, cargo, e);
        }
    }

    /**
     * Returns whatever the plugin holds as the current member, with no error handling of its own.
     */
    public Member getCurrentMember() throws PluginException{
        return getPlugin().getCurrentMember();
    }

    /**
     * Turns a MembershipException into a logged error and a false result. A PluginException from
     * the lookup is still thrown.
     */
    public boolean setCurrentMember(Member member) throws PluginException{
        try{
            getPlugin().setCurrentMember(member);
            return true;
        }catch(MembershipException ex){
            log.e("Set current memeber fail", ex);
            return false;
        }
    }

    public  void unsetCurrentMember() throws PluginException{
        getPlugin().unsetCurrentMember();
    }

    /**
     * The catch order differs from the find methods. Because both orders compile, neither
     * exception type extends the other, and the order has no effect.
     */
    public void link(Member member, Identity identity, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().link(member, identity, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }
        // Failures go to onMemberLink with null member fields plus the cargo and the error.
        if (e != null){
            getCallback().onMemberLink(null , null, cargo, e);
        }
    }

    public void unlink(Member member, Identity identity, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().unlink(member, identity, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }
        if (e != null){
            getCallback().onMemberUnlink(null , null, cargo, e);
        }
    }

    /**
     * Profile lookup failures are reported through onProfileFind, called with null, the cargo and
     * the error.
     */
    public void findProfile(String memberId, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().findProfile(memberId, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }
        if (e != null){
            getCallback().onProfileFind(null, cargo, e);
        }
    }

    public void updateProfile(String memberId, Profile profile, JSONObject cargo) throws PluginException{
        MembershipException e=null;
        try{
            getPlugin().updateProfile(memberId, profile, cargo);
        }catch(JSONException ex){
            e = new MembershipException("Internal error", ex);
        }catch(ApiException ex){
            e = new MembershipException("Internal error", ex);
        }catch(MembershipException ex){
            e=ex;
        }
        if (e != null){
            // On failure the profile the caller passed in is handed back with the error, unlike
            // the other failure reports here, which pass null.
            getCallback().onProfileUpdate(profile, cargo, e);
        }
    }

    /**
     * Looks the plugin up by the "membership" key on every call and casts it. A plugin of another
     * type under that key would throw ClassCastException, which none of the callers catch.
     */
    private  MembershipPlugin getPlugin() throws PluginException{
        return ((MembershipPlugin)galnofen.getPluginManager().getPlugin("membership"));
    }

}
