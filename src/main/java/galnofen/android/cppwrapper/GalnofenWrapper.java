/*
 * Exposes static entry points, called from native code, that forward to the Galnofen SDK,
 * Facebook, Flurry, the advertising id client and app-state storage, turning JSON strings into SDK
 * arguments. Most getters return an empty string, false or an empty array instead of null or an
 * exception. setActivityRef must run before any method that posts through s_handler or reads the
 * activity, because both are assigned only there. Members cached by setMemberHash can later be
 * made current by id. Results of asynchronous calls come back through GalnofenCallbacks, not as
 * return values.
 */
package galnofen.android.cppwrapper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dalmevia.ndkcrashreporter.NDKCrashReporter;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.DuplicateFormatFlagsException;
import java.util.HashMap;
import java.util.Iterator;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appstate.AppState;
import galnofen.android.appstate.exception.AppStateException;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.facebook.Facebook;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.Membership;
import galnofen.android.takeover.Takeovers;
import galnofen.android.virtualstore.VirtualStore;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2d.utils.Base64;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge called from native code into the Galnofen SDK. Every entry point is static, so all
 * state here is shared process-wide.
 */
public class GalnofenWrapper {
  /**
   * Held weakly so this static field does not keep the activity from being collected; each use
   * reads it afresh with get().
   */
  private static WeakReference<Activity> s_activityref = null;
  /**
   * Maps member id to Member. It is filled only by setMemberHash and read only by
   * setCurrentMember, and no entry is ever removed.
   */
  private static HashMap<String, Member> member_store = new HashMap<String, Member>();
  /**
   * Created in setActivityRef; Handler() binds to the calling thread's looper, so runnables posted
   * by the Facebook and store methods run on that thread.
   */
  private static Handler s_handler;

  public static void setActivityRef(Activity activity) {
    s_activityref = new WeakReference<Activity>(activity);
    s_handler = new Handler();
  }

  public static void setNDKCrashReporterMetadata(String key, String val) {
    NDKCrashReporter.setMetadata(key, val);
  }

  public static void reportAppEvent(String event, String params) {
    // Without an activity the event is dropped and only logged.
    if ( s_activityref == null ) {
      Log.e("GalnofenWrapper", "Activity Reference not set.");
    }
    else {
      try {
        // Genering parameter Hash Map from JSON
        if (params != null && !params.equals("") ) {
          JSONObject json_params = new JSONObject(params);
          HashMap<String, String> paramset = new HashMap<String, String>();
          // Reading keys
          Iterator<String> itr = json_params.keys();
          while (itr.hasNext()) {
            String key = itr.next();
            String val = json_params.getString(key);
            paramset.put(key, val);
          }

          // Reporting with hash map
          AppEvents.report(event, paramset, s_activityref.get());
        } else {
          // Reporting with no param
          AppEvents.report(event, s_activityref.get());          
        }
      } catch (JSONException e) {
        // Malformed params drop the whole event rather than reporting it without parameters.
        Log.e("GalnofenWrapper", "Malformed JSON in reportAppEvent()");
      } catch (DuplicateFormatFlagsException e) {
        Log.e("GalnofenWrapper", "Caught DuplicateFormatFlagsException");
        e.printStackTrace();
      }
    }
  }

  /**
   * Called by other classes in this package to cache members so setCurrentMember can select them
   * by id; a repeated id overwrites the earlier entry.
   */
  protected static void setMemberHash(String memberId, Member member) {
    member_store.put(memberId, member);        
  }
  
  public static void findMemberByMemberId(String memberId, String cargostr) {
    Log.i("GalnofenWrapper", "findMemberByMemberId");
    JSONObject cargo = null;
    // A cargo that fails to parse is logged and left null, and the call still runs without it; the
    // member methods below handle cargo the same way.
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Membership.find(memberId, cargo);
  }

  public static void findMemberByProviderId(String providerId, String provider, String cargostr) {
    Log.i("GalnofenWrapper", "findMemberByProviderId");
    JSONObject cargo = null;
    // A known provider name or letter maps to the enum; any other name is passed through as a
    // custom provider string.
    Identity.Provider p = identityProviderFromString(provider);
    Identity ident;
    if ( p != null )      ident = new Identity(providerId, p);
    else                  ident = new Identity(providerId, provider);
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    
    Membership.find(ident, cargo);
  }

  public static void findOrCreateMember(String providerId, String provider, String cargostr) {
    Log.i("GalnofenWrapper", "findOrCreateMember");
    JSONObject cargo = null;
    Identity.Provider p = identityProviderFromString(provider);
    Identity ident;
    if ( p != null )      ident = new Identity(providerId, p);
    else                  ident = new Identity(providerId, provider);
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    
    Membership.findOrCreate(ident, cargo);
  }
  
  public static void linkCurrentMember(String providerId, String provider, String cargostr) {
    Log.i("GalnofenWrapper", "linkCurrentMember");
    JSONObject cargo = null;
    Identity.Provider p = identityProviderFromString(provider);
    Identity ident;
    if ( p != null )      ident = new Identity(providerId, p);
    else                  ident = new Identity(providerId, provider);
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    // Acts on whichever member is current at call time, not on one chosen by id.
    Member currentMember = Membership.getCurrentMember();
    Membership.link(currentMember, ident, cargo);    
  }

  public static void unlinkCurrentMember(String providerId, String provider, String cargostr) {
    Log.i("GalnofenWrapper", "unlinkCurrentMember");
    JSONObject cargo = null;
    Identity.Provider p = identityProviderFromString(provider);
    Identity ident;
    if ( p != null )      ident = new Identity(providerId, p);
    else                  ident = new Identity(providerId, provider);
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    Member currentMember = Membership.getCurrentMember();
    Membership.unlink(currentMember, ident, cargo);    
  }

  public static void createMember(String cargostr) {
    Log.i("GalnofenWrapper", "createMember");
    JSONObject cargo = null;
    if ( cargostr != null && cargostr.length() > 0 ) {
      try {
        cargo = new JSONObject(cargostr);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Membership.create(cargo);    
  }
  
  public static boolean setCurrentMember(String memberId) {
    // Only ids cached through setMemberHash can be selected; an unknown id returns false without
    // calling Membership.
    if ( member_store.containsKey(memberId)) return Membership.setCurrentMember(member_store.get(memberId));
    else return false;
  }

  /**
   * Accepts a full name or its first letter, case-sensitive: "f" or "facebook" gives Facebook,
   * while "Facebook" or "twitter" gives null.
   */
  private static Identity.Provider identityProviderFromString(String provider_name) {
    if ( provider_name.equals("googleplus") || provider_name.equals("g") ) return Identity.Provider.GooglePlus;
    if ( provider_name.equals("facebook")   || provider_name.equals("f") ) return Identity.Provider.Facebook;
    if ( provider_name.equals("sinaweibo")  || provider_name.equals("s") ) return Identity.Provider.SinaWeibo;
    if ( provider_name.equals("tinyid")     || provider_name.equals("t") ) return Identity.Provider.TinyId;
    return null;
  }
  
  public static void unsetCurrentMember() {
    Membership.unsetCurrentMember();    
  }
  
  public static String getCurrentMemberId() {
    Member currentMember = Membership.getCurrentMember();

    if ( currentMember != null ) {
      return currentMember.getId();
    }
    else {
      // Native callers get an empty string rather than null when no member is current.
      return "";
    }
  }
  
  public static boolean hasTakeover(String name) {
    Log.i("GalnofenWrapper","hasTakeover " + name);
    // True when at least one takeover of that name is available.
    return (Takeovers.checkAvailability(name).getAvailableCount() > 0);
  }

  public static void queryProductPackages() {
    VirtualStore.queryProductPackages();
  }

  public static void queryProducts() {
    VirtualStore.queryProducts();
  }

  public static void purchaseProductPackage(String packageName) {
    // Without setActivityRef the purchase is skipped and only logged.
    if ( s_activityref == null ) {
      Log.e("GalnofenWrapper", "Activity Reference not set.");
    }
    else {
      Log.i("GalnofenWrapper","Purchase Package " + packageName );
      VirtualStore.purchase(packageName,s_activityref.get());
    }
  }

  public static void restorePurchases() {
    // Needs setActivityRef to have run, since s_handler is assigned only there; the restore then
    // runs on that handler's thread.
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        VirtualStore.restore();
      }
    });
  }
  
  public static void checkSubscriptions() {
    VirtualStore.checkSubscriptions();
  }


  /**
   * Set once by executeGalnofenApi so the talk handler is registered only once per process. The
   * check is not synchronized.
   */
  static boolean registeredApiHandler = false;

  public static void loginFacebookForRead(final String permissions) {
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        // An empty string uses the SDK's default read login. Otherwise the comma-separated names
        // are passed untrimmed: "email,user_friends" yields two permissions, but "email,
        // user_friends" keeps the leading space.
        if (permissions.length() == 0) {
          Facebook.loginForRead(s_activityref.get());
        } else {
          String permlist[] = permissions.split(",");
          ArrayList<String> list = new ArrayList<String>();
          for ( int i = 0 ; i < permlist.length ; i++ ) list.add(permlist[i]);
          Facebook.loginForRead(s_activityref.get(), list);
        }
      }
    });
  }

  public static void loginFacebookForPublish(final String permissions) {
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        // Always splits, so an empty string becomes a one-element list holding an empty name.
        String permlist[] = permissions.split(",");
        ArrayList<String> list = new ArrayList<String>();
        for ( int i = 0 ; i < permlist.length ; i++ ) list.add(permlist[i]);
        Facebook.loginForPublish(s_activityref.get(), list);
      }
    });
  }

  public static void logoutFacebook() {
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        Facebook.logout();
      }
    });
  }

  public static boolean isFacebookLoggedIn() {
    return Facebook.isLoggedIn();
  }

  /**
   * Turns a flat JSON object into a Bundle for Facebook calls. Only string values are copied, so
   * numbers, booleans, arrays and nested objects are left out. Any exception yields an empty
   * Bundle.
   */
  protected static Bundle fbJsonToBundle(String jsonstr) {
    try {
      JSONObject json_node = new JSONObject(jsonstr);
      // Converting JSON node

      Bundle b = new Bundle();

      Iterator<String> itr = json_node.keys();
      while ( itr.hasNext() ) {
        String key = itr.next();
        Object value = json_node.get(key);
        // Exact class comparison, so only values that org.json parsed as String pass.
        if ( value.getClass().equals(String.class)) {
          String str_value = (String)value;

          // Strings tagged as binary carry Base64 data
          if ( str_value.contains("[##:BINARY:##]")) {
            // Every occurrence of the tag is removed, wherever it sits in the string. The
            // remainder is decoded into a byte array stored under the same key.
            b.putByteArray(key, Base64.decode(str_value.replace("[##:BINARY:##]","")));
          }
          else {
            b.putString(key, str_value);
          }
        }
      }
      return b;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new Bundle();
  }

  public static void showFacebookDialog(final String dialogName, final String jsonParams, final String jsonCargo) {
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        // Params stay null when none are given, so the dialog gets no Bundle rather than an empty
        // one.
        Bundle params = null;
        if (jsonParams != null && jsonParams.length() > 0) {
          params = fbJsonToBundle(jsonParams);
        }

        JSONObject cargo = null;
        if (jsonCargo != null && jsonCargo.length() > 0) {
          try {
            cargo = new JSONObject(jsonCargo);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        Facebook.showDialog(s_activityref.get(), dialogName, params, cargo);
      }
    });
  }

  public static void executeFacebookAPI(final String path, final String jsonParams, final String jsonCargo, final String permissions, final String method) {
    // Delegates with no binary attachment.
    executeFacebookAPI(path,jsonParams,jsonCargo, permissions, method, null, null);
  }

  public static void executeFacebookAPI(final String path, final String jsonParams, final String jsonCargo, final String permissions, final String method, final String dataKey, final byte[] data) {
    s_handler.post(new Runnable() {
      @Override
      public void run() {
        ArrayList<String> list = new ArrayList<String>();
        // Null or empty permissions give an empty list, never null.
        if (permissions != null && permissions.length() > 0) {
          String permlist[] = permissions.split(",");
          for (int i=0; i<permlist.length; i++) {
            Log.i("GalnofenWrapper", permlist[i]);
            list.add(permlist[i]);
          }
        }

        // Creating Parameter Bundle by deserializing the JSON object
        Bundle params = null;
        // Unlike jsonCargo, jsonParams is not null-checked, so it must be a string, possibly
        // empty.
        if ( jsonParams.length() > 0 ) {
          params = fbJsonToBundle(jsonParams);
        }

        JSONObject cargo = null;
        if ( jsonCargo != null && jsonCargo.length() > 0 ) {
          try {
            cargo = new JSONObject(jsonCargo);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }

        // Adding Binary Data if required
        if (dataKey != null && dataKey.length() > 0 && data != null ) {
          // Binary data is added after the JSON params, so it overwrites a JSON entry with the
          // same key. A Bundle is created if the JSON gave none.
          if (params == null) params = new Bundle();
          params.putByteArray(dataKey, data);
        }

        Facebook.HttpMethod m;
        // Matched ignoring case; any other verb drops the request silently after all the parsing
        // above.
        if ( method.equalsIgnoreCase("GET") ) {
          m = Facebook.HttpMethod.GET;
        } else if ( method.equalsIgnoreCase("POST") ) {
          m = Facebook.HttpMethod.POST;
        }  else if ( method.equalsIgnoreCase("DELETE") ) {
          m = Facebook.HttpMethod.DELETE;
        }  else {
          // wrong HTTP method
          return;
        }
        Facebook.executeApi(s_activityref.get(), path, params, list, m, cargo);
      }
    });
  }

  public static String getFacebookAccessToken() {
    Session s = Session.getActiveSession();
    // Empty string when no Facebook session is active; getFacebookAppId follows the same rule.
    if ( s == null ) return "";
    else return s.getAccessToken();
  }

  public static String getFacebookAppId() {
    Session s = Session.getActiveSession();
    if ( s == null ) return "";
    else return s.getApplicationId();
  }

  /**
   * Fetches the Google advertising id on a background thread, because getAdvertisingIdInfo blocks.
   * It then hands the id to GalnofenCallbacks on the main thread in onPostExecute.
   */
  static private class AdIdTask extends AsyncTask<Void, Void, String> {
    @Override
    protected String doInBackground(Void... params) {      
      // Stays empty when limit-ad-tracking is on, adInfo is null or any of the three caught
      // exceptions occurs, so the callback receives "" rather than an error.
      String advertId = "";
      try {
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GalnofenWrapper.s_activityref.get());
        if (adInfo != null) {
          boolean isLAT = adInfo.isLimitAdTrackingEnabled();
          if ( !isLAT ) {
            advertId = adInfo.getId();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (GooglePlayServicesRepairableException e) {
        e.printStackTrace();
      } catch (GooglePlayServicesNotAvailableException e) {
        e.printStackTrace();
      }
      
      return advertId;
    }
    
    @Override
    protected void onPostExecute(String advertisingId) {
      
      Log.i("GalnofenWrapper", "The google advertising Id:" + advertisingId);
      GalnofenCallbacks.getCurrentInstance().onGoogleAdvertiserIdReceived(advertisingId);
    }
  }
  
  public static void requestForAdvertisingId() {
    // Returns at once; the id arrives later through onGoogleAdvertiserIdReceived. A new task is
    // made per call because an AsyncTask instance can execute only once.
    AdIdTask task = new AdIdTask();
    task.execute();
  }
  
  public static String getEnvars() {
    // Serialised as JSON text, or empty when the SDK has none; getCargo below follows the same
    // rule.
    JSONObject envars = Galnofen.getEnvars();
    if ( envars == null )
      return "";
    else
      return envars.toString();
  }

  public static String getCargo() {
    JSONObject cargo = Galnofen.getCargo();
    if ( cargo == null )
      return "";
    else
      return cargo.toString();
  }

  public static String getOpenUDID() {
    // Empty until the OpenUDID manager has been initialised.
    if ( OpenUDID_manager.isInitialized() ) {
      return OpenUDID_manager.getOpenUDID();
    }
    else {
      return "";
    }
  }

  public static String getGalnofenID() {
    return Galnofen.getInstance().getGalnofenContext().getDeviceId().getInstallId();
  }

  public static boolean isReady() {
    return Galnofen.isReady();
  }
    
  public static void executeGalnofenApi(String method, String params) {
    // Registers the talk handler on first use with the callbacks instance current at that moment.
    // Later calls keep that listener even if the current instance changes.
    if ( registeredApiHandler == false ) {
      TalkApiHandler h = new TalkApiHandler();
      h.setApiListener(GalnofenCallbacks.getCurrentInstance());
      Galnofen.getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(h);
      registeredApiHandler = true;
    }

    try {
      JSONObject json_params;
      // Empty params send an empty JSON object. A parse error skips the call; an ApiException from
      // execute is only logged.
      if ( params.length() > 0 ) {
         json_params = new JSONObject(params);
      }
      else {
        json_params = new JSONObject();
      }
      Galnofen.getInstance().getGalnofenServices().getApiManager().execute(method,json_params);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
    catch (ApiException e) {
      e.printStackTrace();
    }
  }

  public static void setFlurryUserID(String userID) {
    Log.e("GalnofenWrapper","setFlurryUserID" + userID);
    FlurryAgent.setUserId(userID);
  }
  // AppState
  public static boolean appStateBackup(String owner)
  {
    // Each AppState wrapper turns an AppStateException into a logged false, "" or empty array, so
    // native code gets a plain value instead of the exception.
    try {
      AppState.backup(owner);
      return true;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static boolean appStateRestore(String owner)
  {
    try {
      AppState.restore(owner);
      return true;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static boolean appStateSave(String owner)
  {
    try {
      AppState.save(owner);
      return true;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static boolean appStateSet(String owner, String key, String value)
  {
    try {
      AppState.set(owner, key, value);
      return true;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static boolean appStateUnset(String owner, String key)
  {
    try {
      AppState.unset(owner, key);
      return true;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static boolean appStateContainsKey(String owner, String key)
  {
    try {
      return AppState.containsName(owner, key);
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return false;
    }
  }

  public static String appStateGet(String owner, String key)
  {
    try {
      String ret = AppState.get(owner, key);
      // Logs the key and value on every successful read.
      Log.i("GalnofenWrapper", key+"::"+ret);
      return ret;
    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return "";
    }
  }

  public static String[] appStateKeys(String owner)
  {
    try {
      Iterator<String> itr = AppState.getNames(owner);
      ArrayList<String> list = new ArrayList<String>();
      while( itr.hasNext() ) {
        list.add(itr.next());
      }

      // Sized to the list, so toArray fills and returns this same array, e.g. names a and b give
      // {a, b}.
      String[] empty = new String[list.size()];
      return list.toArray(empty);

    } catch (AppStateException e) {
      e.printStackTrace();
      Log.e("GalnofenWrapper", e.toString());
      return new String[0];
    }
  }


  public static void appStateResolveConflict(String action) {
    // The action is matched case-insensitively. "none" clears the stored conflict without acting
    // on it; "restore" and "replace" apply to it and then clear it; an unknown action changes
    // nothing.
    if ( action.toLowerCase().equals("none") ) {
      GalnofenCallbacks.getCurrentInstance().setAppStateLastConflict(null);
    }
    else if ( action.toLowerCase().equals("restore"))
    {
      // With no stored conflict, restore and replace do nothing.
      if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
        Log.i("GalnofenWrapper", "appStateResolveConlifct: RESTORE");
        GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().restore();
        GalnofenCallbacks.getCurrentInstance().setAppStateLastConflict(null);
      }
    }
    else if ( action.toLowerCase().equals("replace"))
    {
      if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
        Log.i("GalnofenWrapper", "appStateResolveConlifct: REPLACE");
        GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().replace();
        GalnofenCallbacks.getCurrentInstance().setAppStateLastConflict(null);
      }
    }
  }

  public static String getConflictDataLastDevice() {
    // Empty string when no conflict is stored or its device name is empty.
    if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
      String deviceName = GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().getDeviceName();
      if ( deviceName.length() > 0 ) {
        return deviceName;
      }
    }
    return "";
  }

  public static boolean containsConflictData() {
    if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
      // False when no conflict is stored.
      return  GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().hasData();
    } else {
      return false;
    }

  }

  public static boolean conflictDataContainsKey(String key) {
    if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
      return GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().getData().has(key);
    }
    else {
      return false;
    }
  }

  public static String conflictDataGet(String key) {
    if ( GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict() != null ) {
      try {
        // Returns "" when no conflict is stored, when the key is missing (getString throws
        // JSONException) or when the value is empty.
        String value = GalnofenCallbacks.getCurrentInstance().getAppStateLastConlict().getData().getString(key);
        if ( value.length() > 0 )
          return value;
        else
          return "";
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return "";
  }

  /**
   * Does nothing unless a new-version notice has been recorded in GalnofenCallbacks.
   */
  public static void gotoAppStoreForNewAppVersion() {
    if ( GalnofenCallbacks.lastNewVersion != null ) {
      // Uses the activity saved by setActivityRef.
      GalnofenCallbacks.lastNewVersion.gotoAppStore(s_activityref.get());
    }
  }

}
