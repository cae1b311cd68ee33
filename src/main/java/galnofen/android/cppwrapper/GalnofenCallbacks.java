/*
 * Receives callbacks from the Galnofen library and the Facebook Audience Network SDK and passes
 * each one on to native code through the private native methods, mostly as JSON strings. The
 * constructor stores the newest instance in a static field, and initCallbacks registers that
 * instance with Galnofen, so an instance must be built first. A host object, held weakly and set
 * through setActivityHost, gets the first chance to handle banner views, takeovers and the +1
 * button; every host use is skipped when none is set. Galnofen takeovers and Facebook
 * interstitials share the takeoverVisible flag, so no new one is shown while the flag is set. The
 * app events "fb_interstitial" and "fb_bannerad" start Facebook ad loads on the handler thread,
 * and the results come back through onAdLoaded, onError and onInterstitialDismissed.
 */
package galnofen.android.cppwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velvovan.DCPortableGameClient.SinaWeiboWrapper;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.plus.PlusOneButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galnofen.android.GeoIPLocation;
import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.app.UnauthorizedAccessCallback;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.AppStateConflict;
import galnofen.android.appstate.exception.AppStateBackupException;
import galnofen.android.appstate.exception.AppStateRestoreException;
import galnofen.android.appversioncheck.AppVersionCallback;
import galnofen.android.appversioncheck.NewAppVersion;
import galnofen.android.bannerad.BannerAdCallback;
import galnofen.android.bannerad.BannerAdEvent;
import galnofen.android.bannerad.BannerAdResponse;
import galnofen.android.bannerad.BannerSize;
import galnofen.android.bannerad.exception.BannerAdException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.plugin.callbacks.GoogleAdvertiserIdCallback;
import galnofen.android.crashreport.CrashReportCallback;
import galnofen.android.facebook.FacebookApiCallback;
import galnofen.android.facebook.FacebookDialogCallback;
import galnofen.android.facebook.FacebookSessionCallback;
import galnofen.android.facebook.exception.FacebookApiException;
import galnofen.android.facebook.exception.FacebookDialogCancelledException;
import galnofen.android.facebook.exception.FacebookDialogException;
import galnofen.android.facebook.exception.FacebookSessionCancelledException;
import galnofen.android.facebook.exception.FacebookSessionException;
import galnofen.android.googleplus.GooglePlus;
import galnofen.android.googleplus.GooglePlusOneButtonCallback;
import galnofen.android.googleplus.GooglePlusSessionCallback;
import galnofen.android.googleplus.exception.GooglePlusSessionException;
import galnofen.android.membership.Identity;
import galnofen.android.membership.Member;
import galnofen.android.membership.MembershipCallback;
import galnofen.android.membership.Profile;
import galnofen.android.membership.exception.MembershipException;
import galnofen.android.message.Message;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;
import galnofen.android.message.UntypedMessageCallback;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.pushnotification.PushMessage;
import galnofen.android.pushnotification.PushMessageCallback;
import galnofen.android.pushnotification.google.GooglePushNotificationCallback;
import galnofen.android.pushnotification.google.exception.GooglePushRegistrationException;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.ProductPackage;
import galnofen.android.virtualstore.ProductPackageBundle;
import galnofen.android.virtualstore.PurchaseStatusCallback;
import galnofen.android.virtualstore.SubscriptionStatusCallback;
import galnofen.android.virtualstore.VirtualStoreCallback;
import galnofen.android.virtualstore.exception.VirtualStoreException;
import galnofen.android.virtualstore.exception.VirtualStorePurchaseCancelledException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* Set of Galnofen callbacks that forward events to the native side
* The latest instance is kept as a singleton so that the native code only needs to interact with 1 instance
*/
public class GalnofenCallbacks implements NetworkStatusChangeCallback,  TakeoverCallback, CrashReportCallback, AppVersionCallback,
TextMessageCallback, UntypedMessageCallback, BannerAdCallback, AppStateCallback, PurchaseStatusCallback,
ProductMessageCallback, SubscriptionStatusCallback, PushMessageCallback, GooglePushNotificationCallback,
FacebookSessionCallback, FacebookApiCallback, FacebookDialogCallback, ApiListener, VirtualStoreCallback,
UnauthorizedAccessCallback, AppEventCallback, GooglePlusOneButtonCallback, GooglePlusSessionCallback, InterstitialAdListener, MembershipCallback, GoogleAdvertiserIdCallback
{
	/**
	 * Each constructor call replaces this field, so getCurrentInstance and initCallbacks always
	 * use the instance built most recently. It stays null until the first construction.
	 */
	private static GalnofenCallbacks s_instance = null;
	/**
	 * Held weakly so these callbacks do not keep the host alive. Most uses check both the
	 * reference and get() for null before calling the host.
	 */
	private static WeakReference<IGalnofenWrapperHost> s_hostactivityref = null;
	/**
	 * Set by onNewAppVersionAvailable before native code is told. Native code receives only the
	 * critical flag, so any other version detail has to be read from this field.
	 */
	public static NewAppVersion lastNewVersion;
		
	/**
	 * Set to true when a Galnofen takeover or a Facebook interstitial is shown. It is cleared by
	 * onResume, onTakeoverFail, onTakeoverDismiss and onInterstitialDismissed. While it is true, a
	 * load that native code accepts is not shown.
	 */
	private boolean takeoverVisible = false;
	/**
	 * Set by onAppStateConflict and by setAppStateLastConflict, and read back through
	 * getAppStateLastConlict. Native code gets only the owner, device name and time, so the full
	 * conflict object has to be fetched from here.
	 */
	private AppStateConflict lastConflict = null;

	public GalnofenCallbacks()
	{
		s_instance = this;
		// new Handler() binds to the Looper of the thread that runs the constructor, so that
		// thread must have one. The ad-loading runnables posted in onEvent run on that thread.
		mHandler = new Handler();
	}
	
	public static void setActivityHost(IGalnofenWrapperHost activity)
	{
		// Replaces any earlier host. Host callbacks that fire before this call, or after the host
		// has been collected, are skipped.
		s_hostactivityref = new WeakReference<IGalnofenWrapperHost>(activity);
	}
	
	public static GalnofenCallbacks getCurrentInstance()
	{
		return s_instance;
	}
	
	/**
	 * Registers the current instance with Galnofen, so it must run after the constructor. It also
	 * loads the +1 button when the cargo has "plusOneUrl".
	 */
	public static void initCallbacks()
	{
		// Registers whatever s_instance holds when this is called, so a later construction also
		// needs a later call to this method.
		Galnofen.setCallback(s_instance);
	    // The return value is discarded. The wrapper is obtained before its session callback is
	    // fetched and registered on the next line.
	    SinaWeiboWrapper.getSinaWeiboWrapperwrapper();
	    Galnofen.setCallback(SinaWeiboWrapper.getSinaWeiboSessionCallback());
	    
	    try {
			JSONObject cargo = Galnofen.getCargo();
			// The has() check makes "plusOneUrl" optional. Any JSONException from reading the
			// cargo is only printed, and no button is loaded.
			if(cargo.has("plusOneUrl")) {
				String url = cargo.getString("plusOneUrl");
				GooglePlus.loadPlusOneButton(url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void onResume(Activity mainActivity)
	{
		// Clears the flag so that a takeover loading after the activity resumes can be shown
		// again. The activity argument is not consulted.
		takeoverVisible = false;
	}
	
	// Facebook Variables
	private String fbAdSize;
	/**
	 * The current Facebook banner. onError and onAdLoaded compare incoming ads against it by
	 * identity, and the banner request throttle checks its parent.
	 */
	private AdView fbAdView;
	/**
	 * The current Facebook interstitial. It is replaced on each load request and set to null after
	 * dismissal, so callbacks for an older ad match neither field.
	 */
	private InterstitialAd fbInterstitialAd;
	/**
	 * The placement of the latest banner request. It is used in the throttle check and in banner
	 * cargo, and in onError for any ad that is not the interstitial.
	 */
	private String fbPlacementId;
	private String fbInterstitialPlacementId;
	/**
	 * The time of the latest banner request that passed the throttle. It is null until the first
	 * request, which always goes ahead.
	 */
	private Date fbLastBannerRequest;
	private Handler mHandler;
	
	@Override
    public void onBannerAdInit(BannerAdEvent adEvent) {
        Log.i("GalnofenCallbacks", "onBannerAdInit");
        
        JSONObject json_cargo = adEvent.getCargo();
        String json_string = null;
        // A missing cargo reaches native code as a null string, not as "{}".
        if(json_cargo!=null) {
            json_string = json_cargo.toString();
        }
        // Native code returns a size code. The codes 0 to 5 map, in order, to 320x50, 768x90,
        // 728x90, 640x100, 300x250 and 160x600. For example, 3 picks 640x100. Any other code, such
        // as -1 or 6, logs a warning and falls back to 320x50.
        int adsize = nativeOnBannerAdInit(json_string);
        if(adsize==0) {
            adEvent.setBannerSize(BannerSize.Size320x50);
        }
        else if(adsize==1) {
            adEvent.setBannerSize(BannerSize.Size768x90);
        }
        else if(adsize==2) {
            adEvent.setBannerSize(BannerSize.Size728x90);
        }
        else if(adsize==3) {
            adEvent.setBannerSize(BannerSize.Size640x100);
        }
        else if(adsize==4) {
            adEvent.setBannerSize(BannerSize.Size300x250);
        }
        else if(adsize==5) {
            adEvent.setBannerSize(BannerSize.Size160x600);
        }
        else {
        	Log.w("GalnofenWrapper", "[WARNING] Unrecognized banner size code specified. Defaulting to 320x50");
            adEvent.setBannerSize(BannerSize.Size320x50);
        }
        
    }
	
	@Override
    public void onBannerAdLoad(BannerAdEvent adEvent, BannerAdResponse adResponse) {
        Log.i("GalnofenCallbacks", "onBannerAdLoad");
        
        // The host is skipped when none was set or it has since been collected.
        if(s_hostactivityref!=null && s_hostactivityref.get()!=null) {
            s_hostactivityref.get().onBannerAdLoad(adEvent, adResponse);
        }
        
        JSONObject json_cargo = adEvent.getCargo();
        String json_string = null;
        if(json_cargo!=null) {
            json_string = json_cargo.toString();
        }
        // Native code is notified whether or not a host handled the banner.
        nativeOnBannerAdLoad(json_string);
        
    }

    @Override
    public void onBannerAdDismiss(BannerAdEvent adEvent) {
        Log.i("GalnofenCallbacks", "onBannerAdDismiss");
        
        JSONObject json_cargo = adEvent.getCargo();
        String json_string = null;
        if(json_cargo!=null) {
            json_string = json_cargo.toString();
            Log.i("GalnofenCallbacks", "Cargo:" + json_string);
        }
        // Only the cargo string is forwarded. It is null when the event has no cargo.
        nativeOnBannerAdDismiss(json_string);
        
    }

    @Override
    public void onBannerAdFail(BannerAdEvent adEvent, BannerAdException adException) {
        Log.i("GalnofenCallbacks", "onBannerAdFail");
        
        JSONObject json_cargo = adEvent.getCargo();
        String cargo_string = null;
        if(json_cargo!=null) {
            cargo_string = json_cargo.toString();
        }
        String error_string = null;
        if(adException!=null) {
            // A null exception reaches native code as a null error string rather than an empty
            // one.
            error_string = adException.toString();
        }
        nativeOnBannerAdFail(cargo_string, error_string);
    }

	@Override
    public void onTakeoverRequestStart(TakeoverEvent evt) {
		Log.i("GalnofenCallbacks", "onTakeoverRequestStart");
    	
    	JSONObject json_cargo = evt.getCargo();
    	// All five takeover callbacks wrap the event the same way: {"event": name, "cargo":
    	// {...}}. A missing cargo becomes {}, and "event" is left out when it is null. For
    	// example, an event "shop" with no cargo gives {"event":"shop","cargo":{}}. Any exception
    	// while building is ignored, and the keys added so far are still sent.
    	JSONObject json_ret = new JSONObject();
    	if(json_cargo==null) {
    		json_cargo = new JSONObject();
    	}
    	try {
    		if(evt.getEvent()!=null) {
    			json_ret.put("event", evt.getEvent());
    		}
			json_ret.put("cargo", json_cargo);
		} catch (Exception e) {
		}
    	String cargo_string = json_ret.toString();
    	Log.i("GalnofenCallbacks", "Cargo:" + cargo_string);
    	nativeOnTakeoverRequestStart(cargo_string);
    }
    
    @Override
    public void onTakeoverLoad(TakeoverEvent evt, TakeoverResponse resp) {
    	Log.i("GalnofenCallbacks", "onTakeoverLoad");
    	JSONObject json_cargo = evt.getCargo();
    	JSONObject json_ret = new JSONObject();
    	if(json_cargo==null) {
    		json_cargo = new JSONObject();
    	}
    	try {
    		if(evt.getEvent()!=null) {
    			json_ret.put("event", evt.getEvent());
    		}
			json_ret.put("cargo", json_cargo);
		} catch (Exception e) {
		}
    	String cargo_string = json_ret.toString();
    	Log.i("GalnofenCallbacks", "Cargo:" + cargo_string);
		// Native code decides whether the takeover may appear. A refusal, or a takeover that is
		// already visible, leaves this one unshown.
		if(nativeOnTakeoverLoad(cargo_string)) {
	    	if(!takeoverVisible) {
		    	if(s_hostactivityref!=null && s_hostactivityref.get()!=null) {
		    		// The host activity may take control of the takeover
		    		if(!s_hostactivityref.get().onTakeoverLoad(evt, resp)) {
		    			// Force activity to show built in view
		    			 resp.showBuiltInView();
		    		}
		    		// The flag is set even when the host took control, because the host's takeover
		    		// counts as visible too.
		    		takeoverVisible = true;
		    	}
		    	else {
		    		// Without a live host, the built-in view is shown directly.
		    		resp.showBuiltInView();
    				 takeoverVisible = true;
		    	}
	    	}
		}
    }

    @Override
    public void onTakeoverFail(TakeoverEvent evt, TakeoverException exc) {
		Log.i("GalnofenCallbacks", "onTakeoverFail");
    	// The flag is cleared before anything else, so a later load can be shown even if building
    	// the cargo fails.
    	takeoverVisible = false;
    	JSONObject json_cargo = evt.getCargo();
    	JSONObject json_ret = new JSONObject();
    	if(json_cargo==null) {
    		json_cargo = new JSONObject();
    	}
    	try {
    		if(evt.getEvent()!=null) {
    			json_ret.put("event", evt.getEvent());
    		}
			json_ret.put("cargo", json_cargo);
		} catch (Exception e) {
		}
    	String cargo_string = json_ret.toString();
    	Log.i("GalnofenCallbacks", "Cargo:" + cargo_string);
		String error_string = null;
    	if(exc!=null) {
    		error_string = exc.toString();
    		Log.i("GalnofenCallbacks", "Exception:" + error_string);
    	}
    	nativeOnTakeoverFail(cargo_string, error_string);
    }
    
    @Override
    public void onTakeoverDismiss(TakeoverEvent evt) {
		Log.i("GalnofenCallbacks", "onTakeoverDismiss");
    	// The flag is cleared so that the next accepted takeover or interstitial can be shown.
    	takeoverVisible = false;
    	JSONObject json_cargo = evt.getCargo();
    	JSONObject json_ret = new JSONObject();
    	if(json_cargo==null) {
    		json_cargo = new JSONObject();
    	}
    	try {
    		if(evt.getEvent()!=null) {
    			json_ret.put("event", evt.getEvent());
    		}
			json_ret.put("cargo", json_cargo);
		} catch (Exception e) {
		}
    	String json_string = json_ret.toString();
    	Log.i("GalnofenCallbacks", "Cargo:" + json_string);
    	nativeOnTakeoverDismiss(json_string);
    }
    
    @Override
    public void onTakeoverRequestEnd(TakeoverEvent evt) {
    	Log.i("GalnofenCallbacks", "onTakeoverRequestEnd");
    	JSONObject json_cargo = evt.getCargo();
    	JSONObject json_ret = new JSONObject();
    	if(json_cargo==null) {
    		json_cargo = new JSONObject();
    	}
    	try {
    		if(evt.getEvent()!=null) {
    			json_ret.put("event", evt.getEvent());
    		}
			json_ret.put("cargo", json_cargo);
		} catch (Exception e) {
		}
    	String cargo_string = json_ret.toString();
    	Log.i("GalnofenCallbacks", "Cargo:" + cargo_string);
    	// The end of a request does not touch takeoverVisible. Only a fail, a dismiss or onResume
    	// clears it.
    	nativeOnTakeoverRequestEnd(cargo_string);
    }
    	
	/**
	 * Builds one package object with the keys desc, name, price, packageId, products, image,
	 * visible, section and order, plus localPrice, cargo and flags when present. Each bundle
	 * becomes {"productId","qty"}; for example, two of product "gem" gives
	 * {"productId":"gem","qty":2}. A JSONException discards the partial object and returns an
	 * empty {}.
	 */
	private JSONObject packProductPackageJSON(ProductPackage pkg) {
		JSONObject entry = null;
		try {
			entry = new JSONObject();
			JSONArray productList = new JSONArray();
			ArrayList<ProductPackageBundle> bundles = pkg.getProductPackageBundles();
			Iterator<ProductPackageBundle> bundles_itr = bundles.iterator();
			while(bundles_itr.hasNext()) {
				JSONObject bundle = new JSONObject();
				ProductPackageBundle ppb = bundles_itr.next();
				bundle.put("productId", ppb.getProduct().getProductId());
				bundle.put("qty", ppb.getQuantity());
				productList.put(bundle);
			}
			entry.put("desc", pkg.getDescription());
			entry.put("name", pkg.getName());
			entry.put("price", pkg.getPrice());
			entry.put("packageId", pkg.getPackageId());
			entry.put("products", productList);
			entry.put("image", pkg.getImage());
			// localPrice is added only when the store info and its price string both exist.
			// Otherwise the key is absent and the package id is logged.
			if(pkg.getAppStoreInfo()!=null && pkg.getAppStoreInfo().getLocalPriceWithCurrency()!=null) {
				entry.put("localPrice", pkg.getAppStoreInfo().getLocalPriceWithCurrency());
			}
			else {
				Log.i("GalnofenCallbacks", pkg.getPackageId() + " Local Price is null");
			}
			if(pkg.getCargo()!=null) {
				entry.put("cargo", pkg.getCargo());
			}
			if(pkg.getFlags()!=null) {
				entry.put("flags", pkg.getFlags());
			}
			// These three keys are added last, so a JSONException from an earlier put also drops
			// them, along with everything else, when the catch replaces the object.
			entry.put("visible", pkg.isVisible());
			entry.put("section", pkg.getSection());
			entry.put("order", pkg.getOrder());
		}
		catch(JSONException e) {
			e.printStackTrace();
			entry = new JSONObject();
		}
		return entry;
	}
    
    /*
    * Callback indicates completion of a ProductPackage purchase
    * This is broken down to three separate events on the native side; success, cancel, fail
    * e is null if successful
    */
    @Override
	public void onProductPackagePurchase(ProductPackage productPackage,
			VirtualStoreException e) {
    	// A null exception means success. The cancelled check comes before the generic branch, so
    	// a cancellation gets its own native event instead of being reported as a failure.
    	if(e==null) {
    		Log.i("GalnofenCallbacks", "onProductPurchaseComplete");
    		JSONObject pkgjson = packProductPackageJSON(productPackage);
    		nativeOnProductPurchaseComplete(pkgjson.toString());
    	}
    	else if(e instanceof VirtualStorePurchaseCancelledException) {
    		Log.i("GalnofenCallbacks", "onProductPurchaseCancel");
    		JSONObject pkgjson = packProductPackageJSON(productPackage);
    		nativeOnProductPurchaseCancel(pkgjson.toString());
    	}
    	else {
    		Log.i("GalnofenCallbacks", "onProductPurchaseFail");
    		try {
    			JSONObject pkgjson;
    			// On the failure path a null package still produces an object, which then holds
    			// only the error.
    			if(productPackage==null) {
    				pkgjson = new JSONObject();
    			}
    			else {
    				pkgjson = packProductPackageJSON(productPackage);
    			}
    			// The failure JSON is the package object with one added "error" key holding
    			// e.toString(), which is the exception's class name followed by its message, if it
    			// has one.
    			pkgjson.put("error", e.toString());
    			nativeOnProductPurchaseFail(pkgjson.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    	}
	}

    /*
    * Callback indicates completion of a list of ProductPackages restoration
    * This is broken down to two separate events on the native side; success, fail
    * e is null if successful
    */
    @Override
	public void onProductPackagesRestore(List<ProductPackage> productPackages,
			VirtualStoreException e) {
    	if(e==null) {
    		// An empty list is sent as the literal "[]", which has the same array shape as a
    		// non-empty result.
    		if(productPackages.size()>0) {
    			Iterator<ProductPackage> itr = productPackages.iterator();
    			JSONArray ret = new JSONArray();
    			while(itr.hasNext()) {
    				ProductPackage p = itr.next();
    				JSONObject entry = packProductPackageJSON(p);
    				ret.put(entry);
    			}
    			// The entries keep the order of the list, and each one is built by
    			// packProductPackageJSON.
    			nativeOnProductRestoreComplete(ret.toString());
    		}
    		else {
    			nativeOnProductRestoreComplete("[]");
    		}
    	}
    	else {
    		// A failure sends only the exception text. The restored packages are not sent.
    		nativeOnProductRestoreFail(e.toString());
    	}
	}

    /*
    * Callback indicates completion of a ProductPackage query
    * This is broken down to two separate events on the native side; success, fail
    * e is null if successful
    */
	@Override
	public void onProductPackagesQuery(List<ProductPackage> productPackages,
			VirtualStoreException e) {
		if(e==null) {
			// This follows the same pattern as a restore: the packed entries as an array on
			// success, "[]" when the list is empty, and the exception text on failure.
			if(productPackages.size()>0) {
    			Iterator<ProductPackage> itr = productPackages.iterator();
    			JSONArray ret = new JSONArray();
    			while(itr.hasNext()) {
    				ProductPackage p = itr.next();
    				JSONObject entry = packProductPackageJSON(p);
    				ret.put(entry);
    			}
    			nativeOnProductPackagesQueryComplete(ret.toString());
    		}
			else {
				nativeOnProductPackagesQueryComplete("[]");
			}
		}
		else {
			nativeOnProductPackagesQueryFail(e.toString());
		}
	}

	/*
	* Callback indicates completion of a Products query
	* This is broken down to two separate events on the native side; success, fail
	* e is null if successful
	*/
	@Override
	public void onProductsQuery(List<Product> products, VirtualStoreException e) {
		if(e==null) {
			if(products.size()>0) {
    			Iterator<Product> itr = products.iterator();
    			JSONArray ret = new JSONArray();
    			while(itr.hasNext()) {
    				// The try is inside the loop, so a product that fails to convert is printed
    				// and skipped while the rest are still sent.
    				try {
	    				Product p = itr.next();
	    				JSONObject entry = new JSONObject();
	    				entry.put("productId", p.getProductId());
	    				entry.put("name", p.getName());
	    				entry.put("desc", p.getDescription());
	    				// With org.json, putting a null value removes the key, so a product
	    				// without cargo simply has no "cargo" entry.
	    				entry.put("cargo", p.getCargo());
	    				entry.put("type", p.getType());
	    				entry.put("image", p.getImage());
	    				ret.put(entry);
    				}
    				catch(Exception e2) {
    					e2.printStackTrace();
    				}
    			}
    			nativeOnProductsQueryComplete(ret.toString());
			}
			else {
				nativeOnProductsQueryComplete("[]");
			}
		}
		else {
			nativeOnProductsQueryFail(e.toString());
		}
	}

	/*
	* Callback indicates completion of a Subscription check
	* This is reported with the product packages that represent the subscriptions
	* This is broken down to two separate events on the native side; success, fail
	* e is null if successful
	*/
	@Override
	public void onSubscriptionsCheck(List<ProductPackage> productPackages,
			VirtualStoreException e) {
		if(e==null) {
    		// Subscriptions are reported as package objects built the same way as query and
    		// restore results.
    		if(productPackages.size()>0) {
    			Iterator<ProductPackage> itr = productPackages.iterator();
    			JSONArray ret = new JSONArray();
    			while(itr.hasNext()) {
    				ProductPackage p = itr.next();
    				JSONObject entry = packProductPackageJSON(p);
    				ret.put(entry);
    			}
    			nativeOnSubscriptionCheckComplete(ret.toString());
    		}
    		else {
    			nativeOnSubscriptionCheckComplete("[]");
    		}
    	}
    	else {
    		nativeOnSubscriptionCheckFail(e.toString());
    	}
	}
	
	/*
	* Callback indicates reception of a message from the Untyped publish
	*/
	@Override
    public void onUntypedMessageReceive(Message msg) {
		// Not implemented
    }

	/*
	* Callback indicates reception of a message from the Text publish
	*/
	@Override
    public void onTextMessageReceive(TextMessage msg) {
		Log.i("GalnofenCallbacks", "onTextMessageReceived");
		String text = msg.getText("");
		// Only the text is forwarded. Any other message fields stay on the Java side.
		nativeTextMessageReceived(text);
    }

    /*
    * Callback indicates a product message arrived
    * Each bundle is reported to the native side, followed by an end event
    */
	@Override
    public void onProductMessageReceive(ProductMessage msg) {
		Log.i("GalnofenCallbacks", "onProductMessageReceive");
		// Each bundle is sent as its own native call, and one end call follows. For example, a
		// message with two bundles causes three native calls: two with productId, quantity, text
		// and source, then one with only text and source.
		Iterator<ProductPackageBundle> itr = msg.getProductPackageBundles().iterator();
		String source = msg.getSource();
		String text = msg.getText("");
		while(itr.hasNext()) {
			ProductPackageBundle b = itr.next();
			String productId = b.getProduct().getProductId();
			int qty = b.getQuantity();
			Log.i("GalnofenCallbacks", "Quantity:" + Integer.toString(qty));
			Log.i("GalnofenCallbacks", "Product:" + productId);
			Log.i("GalnofenCallbacks", "Source:" + source);
			JSONObject productData = new JSONObject();
			try {
				productData.put("productId", productId);
				productData.put("quantity", qty);
				productData.put("text", text);
				productData.put("source", source);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// The call is made even if a put failed, and it carries whichever keys were added
			// before the failure.
			nativeProductMessageReceived(productData.toString());
		}
		JSONObject endData = new JSONObject();
		try {
			endData.put("text", text);
			endData.put("source", source);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		nativeProductMessageEnd(endData.toString());
    	
    }

	/*
	* Notification that a new version is available
	*/
	@Override
	public void onNewAppVersionAvailable(NewAppVersion version) {
		// Stored before the native call, so native code handling the notification can already read
		// lastNewVersion.
		lastNewVersion = version;
		nativeNewAppVersionAvailable(version.isCriticalUpdate());
	}
	
	/*
	* Notification that a previous crash has been detected
	*/
	@Override
	public void onPreviousSessionCrash()
	{
		// The crash is only logged. Native code is not told about it.
		Log.i("GalnofenCallbacks", "Previous Crash Detected.");
	}

	/*
	* Notification that network status has changed
	*/
	@Override
	public void onNetworkStatusChange(NetworkStatus status) {
		
	}

	@Override
    public void onFacebookDialogRespond(Bundle response, JSONObject cargo,
			FacebookDialogException e) {
    	if(e==null) {
    		try {
	    		// Response values are copied through bundleToJSON, and the cargo is added under
	    		// "cargo". A null cargo leaves no "cargo" key, because putting null removes the
	    		// key. A JSONException is printed, and no native call is made.
	    		JSONObject graph_object = bundleToJSON(response);
	    		graph_object.put("cargo", cargo);
	    		String response_data = graph_object.toString();
	    		Log.i("GalnofenCallbacks", "onFacebookDialogResponse");
	    		Log.i("GalnofenCallbacks", response_data);
	    		nativeOnFacebookDialogResponse(response_data);
    		}
    		catch(JSONException err) {
    			err.printStackTrace();
    		}
    	}
    	else if(e instanceof FacebookDialogCancelledException) {
    		// A cancellation carries no data, and native code receives a call without arguments.
    		nativeOnFacebookDialogCancel();
    	}
    	else {
    		nativeOnFacebookDialogFail(e.toString());
    	}
    }

	@Override
    public void onFacebookApiRespond(Map<String, Object> response,
			JSONObject cargo, FacebookApiException e) {
    	if(e==null) {
    		try {
	    		// The response map becomes the top-level object, and the cargo is added under
	    		// "cargo" as for dialogs.
	    		JSONObject graph_object = new JSONObject(response);
	    		graph_object.put("cargo", cargo);
	    		String response_data = graph_object.toString();
	    		Log.i("GalnofenCallbacks", "onFacebookApiResponse");
	    		Log.i("GalnofenCallbacks", response_data);
	    		nativeOnFacebookApiResponse(response_data);
    		}
    		catch(JSONException err) {
    			err.printStackTrace();
    		}
    	}
    	else {
    		nativeOnFacebookApiFail(e.toString());
    	}
    }

	@Override
    public void onFacebookLogin(FacebookSessionException e) {
    	// Success and cancellation each get a call without arguments. Any other error sends its
    	// text to nativeOnFacebookFail.
    	if(e==null) {
    		nativeOnFacebookLogin();
    	}
    	else if(e instanceof FacebookSessionCancelledException) {
    		nativeOnFacebookCancel();
    	}
    	else {
    		nativeOnFacebookFail(e.toString());
    	}
    }

	@Override
    public void onFacebookLogout(FacebookSessionException e) {
    	// Logout has no cancel case. Its errors go to the same nativeOnFacebookFail used by login,
    	// so native code cannot tell them apart by callback.
    	if(e==null) {
    		nativeOnFacebookLogout();
    	}
    	else {
    		nativeOnFacebookFail(e.toString());
    	}
    }
	
	/**
	 * Used by bundleToJSON to turn a nested Bundle into text, which is then parsed back into an
	 * object.
	 */
	protected String bundleToString(Bundle values) {
		return bundleToJSON(values).toString();
	}
	
	/**
	 * Copies only values of type Bundle, String, Integer, Float, Double and Boolean. Other types,
	 * such as Long or arrays, and null values are silently left out. For example, {id:"7", n:2,
	 * sub:{ok:true}} becomes {"id":"7","n":2,"sub":{"ok":true}}. Nested bundles are converted
	 * recursively.
	 */
	protected JSONObject bundleToJSON(Bundle values) {
		Iterator<String> keys = values.keySet().iterator();
		JSONObject jobj = new JSONObject();
		while(keys.hasNext()) {
			String key = keys.next();
			Object value = values.get(key);
			if(value instanceof android.os.Bundle) {
				Bundle bvalue = (Bundle)value;
				if(bvalue!=null) {
					try {
						// The nested object goes through a string and is parsed back, so its
						// content matches what bundleToJSON produced for it.
						JSONObject jsubobj = new JSONObject(bundleToString(bvalue));
						jobj.put(key, jsubobj);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(value instanceof String) {
				String str_value = (String)value;
				if(str_value!=null) {
					try {
						jobj.put(key, str_value);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(value instanceof Integer) {
				Integer int_value = (Integer)value;
				if(int_value!=null) {
					try {
						jobj.put(key, int_value);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(value instanceof Float) {
				Float flt_value = (Float)value;
				if(flt_value!=null) {
					try {
						// org.json refuses NaN and infinite numbers with a JSONException. Such a
						// Float or Double value is printed and dropped, and the other keys are
						// kept.
						jobj.put(key, flt_value);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(value instanceof Double) {
				Double dbl_value = (Double)value;
				if(dbl_value!=null) {
					try {
						jobj.put(key, dbl_value);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else if(value instanceof Boolean) {
				Boolean bool_value = (Boolean)value;
				if(bool_value!=null) {
					try {
						jobj.put(key, bool_value);
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return jobj;
	}

    @Override
    public void onGooglePushRegister(String registrationId,
    		GooglePushRegistrationException exception) {
    	// The registration id is only logged. It is not passed to native code.
    	if(exception==null) {
    		Log.i("GalnofenCallbacks", "GooglePushRegister Id:" + registrationId);
    	}
    	else {
    		Log.i("GalnofenCallbacks", "GooglePushRegister Failed.");
    	}
    }

    @Override
    public void onGooglePushUnregister(
    		String registrationId, GooglePushRegistrationException exception) {
    	if(exception==null) {
    		// Unregistration, like registration, is only logged, and failures keep no exception
    		// detail.
    		Log.i("GalnofenCallbacks", "GooglePushUnRegister Id:" + registrationId);
    	}
    	else {
    		Log.i("GalnofenCallbacks", "GooglePushUnRegister Failed.");
    	}
    }

    @Override
	public void onPushMessageReceive(PushMessage message) {
		// Push messages are only logged. Native code does not see them.
		Log.i("GalnofenCallbacks", "PushMessageReceive:" + message.toString());
	}
	
	public void setAppStateLastConflict(AppStateConflict conflict)
	{
		// Replaces the stored conflict. Passing null clears it, and the getter then returns null.
		this.lastConflict = conflict;
	}
	public AppStateConflict getAppStateLastConlict()
	{
		return this.lastConflict;
	}
	
    @Override
	public void onAppStateBackup(String owner, AppStateBackupException e) {
		if(e==null) {
			// The owner is sent with both outcomes, so native code can match the result to the
			// backup it started.
			nativeOnAppStateBackupComplete(owner);
		}
		else {
			nativeOnAppStateBackupFail(owner, e.toString());
		}
	}
    
    @Override
	public void onAppStateRestore(String owner, AppStateRestoreException e) {
    	if(e==null) {
    		// Restore results are reported per owner, in the same way as backups.
    		nativeOnAppStateRestoreComplete(owner);
    	}
    	else {
    		nativeOnAppStateRestoreFail(owner, e.toString());
    	}
	}

    @Override
	public void onAppStateConflict(String owner, AppStateConflict conflict) {
    	// Stored before the native call, so native code can fetch the full conflict through the
    	// getter while it handles the call. The time is passed as the long returned by getTime().
    	this.lastConflict = conflict;
    	nativeOnAppStateConflict(owner, conflict.getDeviceName(), conflict.getLastModified().getTime());
	}

    @Override
	public void apiFailed(Api api, List<GalnofenException> excs) {
    	try {
	    	// Builds {"request": payload, "errors": [text, ...]}, with one string per exception in
	    	// list order. For example, two exceptions give a two-element errors array. A
	    	// JSONException is printed, and no native call is made.
	    	JSONObject req = api.getApiRequest().getApiPayload().getPayload();
	    	JSONArray error_list = new JSONArray();
	    	Iterator<GalnofenException> itr = excs.iterator();
	    	while(itr.hasNext()) {
	    		error_list.put(itr.next().toString());
	    	}
	    	JSONObject ret = new JSONObject();
	    	ret.put("request", req);
	    	ret.put("errors", error_list);
	    	nativeOnGalnofenApiFailed(ret.toString());
    	}
    	catch(JSONException e){
    		e.printStackTrace();
    	}
	}

    @Override
	public void apiSuccess(Api api) {
    	try {
	    	// Sends the response payload wrapped as {"response": ...}, and logs that same string
	    	// first.
	    	JSONObject payload = api.getApiResponse().getApiPayload().getPayload();
	    	JSONObject ret = new JSONObject();
	    	ret.put("response", payload);
	    	Log.i("GalnofenCallbacks", "apiSuccess: " + ret.toString());
	    	nativeOnGalnofenApiSuccess(ret.toString());
    	}
    	catch(JSONException e){
    		e.printStackTrace();
    	}
    }

	
	
	//
	// Facebook Ad Interface:
	//
	@Override
	public void onError(Ad ad, AdError error) {
        // Like the other cargo built here, any exception while filling it is printed and the cargo
        // is sent as built so far.
        JSONObject json_cargo = new JSONObject();
        try {
        	// The cargo carries only the placement id of the latest request for the failed ad's
        	// kind. Unlike the load and dismiss callbacks, it is not wrapped with an "event" key.
        	json_cargo.put("placement_id", ad!=null && ad==this.fbInterstitialAd ? this.fbInterstitialPlacementId : this.fbPlacementId);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }
        String cargo_string = json_cargo.toString();
	        	
		// A null ad or the banner AdView is treated as a banner failure. Any other ad is reported
		// only when it is the current interstitial.
		if(ad==null || ad==this.fbAdView) {
			Log.i("GalnofenCallbacks", "FBBanner Error");
			Log.i("GalnofenCallbacks", "onBannerAdFail");
	        if(error!=null) {
			Log.i("GalnofenCallbacks", error.getErrorMessage());
	        	// A null error is sent as an empty string, whereas the Galnofen banner failure
	        	// path sends null.
	        	nativeOnBannerAdFail(cargo_string, error.getErrorMessage());
	        }
	        else {
	            nativeOnBannerAdFail(cargo_string, "");
	        }
		}
		else {
			if(ad!=this.fbInterstitialAd) {
			}
			else {
				Log.i("GalnofenCallbacks", "FBInterstitial Error");
		        if(error!=null) {
			        	Log.i("GalnofenCallbacks", error.getErrorMessage());
			        	// A Facebook interstitial failure travels the takeover failure channel.
			        	// Unlike onTakeoverFail, this path does not change takeoverVisible.
			        	nativeOnTakeoverFail(cargo_string, error.getErrorMessage());
		        }
		        else {
		        	nativeOnTakeoverFail(cargo_string, "");
		        }
			}
				
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		// A click does nothing for any ad.
		if(ad==null) {
		}
		else {
			if(ad!=this.fbInterstitialAd) {
			}
			else {
			}
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if(ad==this.fbAdView) {
			Log.i("GalnofenCallbacks", "FBBannerAd Loaded");
			Log.i("GalnofenCallbacks", "onBannerAdLoad");
	        
	        // The banner cargo has the same {"event","cargo"} shape as takeovers, with
	        // "fb_bannerad" as the event and the banner placement id inside the cargo.
	        JSONObject json_cargo = new JSONObject();
	        JSONObject json_ret = new JSONObject();
	        try {
	        	json_cargo.put("placement_id", this.fbPlacementId);
	        	json_ret.put("event", "fb_bannerad");
	        	json_ret.put("cargo", json_cargo);
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
	        String cargo_string = json_ret.toString();
	        
	        if(s_hostactivityref!=null && s_hostactivityref.get()!=null) {
	            BannerAdResponse adResponse = new BannerAdResponse();
	            // The size starts at 320x50, and 320x50 is the only value ever set, so the host
	            // always receives that size along with the loaded view.
	            BannerSize adsize = BannerSize.Size320x50;
	            if(this.fbAdSize.equals("320x50")) {
	            	adsize = BannerSize.Size320x50;
	            }
	            adResponse.setBannerAdView(this.fbAdView);
	            s_hostactivityref.get().onFBBannerAdLoad(adsize, adResponse);
	        }
	        
	        // Native code is notified whether or not a host received the view.
	        nativeOnBannerAdLoad(cargo_string);
		}
		else {
			if(ad!=this.fbInterstitialAd) {
			}
			else {
				Log.i("GalnofenCallbacks", "FBInterstitial Loaded");
				Log.i("GalnofenCallbacks", "onTakeoverLoad");
		        
		        JSONObject json_cargo = new JSONObject();
		        JSONObject json_ret = new JSONObject();
		        try {
		        	json_cargo.put("placement_id", this.fbInterstitialPlacementId);
		        	json_ret.put("event", "fb_interstitial");
		        	json_ret.put("cargo", json_cargo);
		        }
		        catch(Exception e) {
		        	e.printStackTrace();
		        }
		        String cargo_string = json_ret.toString();
		    	Log.i("GalnofenCallbacks", "Cargo:" + cargo_string);
			    // Native code decides whether the interstitial may appear. It is shown only while
			    // no takeover is visible; otherwise it stays loaded and unshown.
			    if(nativeOnTakeoverLoad(cargo_string)) {
			    	if(!takeoverVisible) {
			    		this.fbInterstitialAd.show();
			    		takeoverVisible = true;
			    	}
			    }
			}
		}
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		// Display needs no action, because takeoverVisible was already set when show() was called.
		if(ad==this.fbInterstitialAd) {
		}
		else {
		}
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		Log.i("GalnofenCallbacks", "Interstiail dismissed");
		// A dismissal for any other ad is ignored.
		if(ad==this.fbInterstitialAd) {
			JSONObject json_cargo = new JSONObject();
	        JSONObject json_ret = new JSONObject();
	        try {
	        	json_cargo.put("placement_id", this.fbInterstitialPlacementId);
	        	json_ret.put("event", "fb_interstitial");
	        	json_ret.put("cargo", json_cargo);
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
	        String json_string = json_ret.toString();
	        Log.i("GalnofenCallbacks", "Cargo:" + json_string);
	        // The dismissed interstitial is destroyed and released, so late callbacks for it no
	        // longer match fbInterstitialAd.
	        this.fbInterstitialAd.destroy();
	        this.fbInterstitialAd = null;
	        takeoverVisible = false;
	        // Native code is notified after the flag is cleared, with the same cargo shape used
	        // when the interstitial loaded.
	        nativeOnTakeoverDismiss(json_string);
		}
		else {
		}
	}
	

	@Override
	public void onEvent(String event, Map<String, String> params, Activity activity) {
        JSONObject graph_object = null;
        // Every event's params are copied into one object. A null map gives {}.
        if(params==null) {
    		graph_object = new JSONObject();
        }
        else {
        	graph_object = new JSONObject(params);
        }		
		
        // On init completion, the non-empty GeoIP fields are added to the params under
        // "galnofen:geoipLocation:*" keys before forwarding.
        if(event.equals("galnofen:initDone")) {
	        GeoIPLocation geoIPLocation = Galnofen.getGeoIPLocation(); 
	        if(geoIPLocation!=null) {
	        	String country = geoIPLocation.getCountry();
	            String city = geoIPLocation.getCity();
	            String region = geoIPLocation.getRegion();
	            try {
	            	if(country!=null && !country.equals("")) {
	            		graph_object.put("galnofen:geoipLocation:country", country);            	
	            	}
	            	if(city!=null && !city.equals("")) {
	            		graph_object.put("galnofen:geoipLocation:city", city);            	
	            	}
	            	if(region!=null && !region.equals("")) {
	            		graph_object.put("galnofen:geoipLocation:region", region);            	
	            	}
	            }
	            catch(Exception e) {
	            	e.printStackTrace();
	            }
	        }
        }
        
		// "fb_interstitial" needs "placement_id" and accepts optional "enabled" (default true) and
		// "test_id". The load is posted to mHandler rather than run here, so onEvent goes on to
		// forward the event to native code without waiting for it.
		if(event.equals("fb_interstitial")) {
			final JSONObject object = graph_object;
			
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
		        	try {
		    			Log.i("GalnofenCallbacks", "Load Facebook Interstitial");
			        	// getString throws when placement_id is absent. The catch below then skips
			        	// the load, and fbInterstitialPlacementId is left unchanged.
			        	String placement_id = object.getString("placement_id");
			        	GalnofenCallbacks.this.fbInterstitialPlacementId = placement_id;

			        	// When enabled is false, the placement id is still recorded, but no ad is
			        	// created.
			        	boolean enabled = true;
		            	if(object.has("enabled")) {
		            		enabled = object.getBoolean("enabled");
			        	}
		    			if(enabled) {
		    				if(object.has("test_id")) {
		    					String test_id = object.getString("test_id");
		    					AdSettings.addTestDevice(test_id);
		    				}
		    				// The host must be an Activity as well as an IGalnofenWrapperHost, or
		    				// this cast throws and the load is dropped by the catch.
		    				Activity host = (Activity) s_hostactivityref.get();
		    				// Replaces any earlier interstitial reference. This instance is the
		    				// listener, so the results arrive in onAdLoaded, onError and
		    				// onInterstitialDismissed.
		    				GalnofenCallbacks.this.fbInterstitialAd = new InterstitialAd(host, placement_id);
		    				GalnofenCallbacks.this.fbInterstitialAd.setAdListener(GalnofenCallbacks.this);
		    				GalnofenCallbacks.this.fbInterstitialAd.loadAd();
		    			}
		        	}
		            catch(Exception e) {
			        	e.printStackTrace();
		            }
			    }
			});
		}
		else if(event.equals("fb_bannerad")) {
			final JSONObject object = graph_object;
			
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
		        	try {
		            	// "fb_bannerad" accepts optional "enabled" (default true), "test_id" and
		            	// "ad_size", and needs "placement_id" only when enabled. A disabled
		            	// request changes no state.
		            	boolean enabled = true;
		            	if(object.has("enabled")) {
		            		enabled = object.getBoolean("enabled");
			        	}
		            	if(enabled) {
			        		String placement_id = object.getString("placement_id");
			        		// A repeat request for the same placement is dropped within 30 minutes
			        		// of the last one, and also later while the current banner view is
			        		// attached to a parent. For example, "P" at t=0 loads, "P" at 10 min
			        		// returns, and "P" at 40 min loads unless the view is still attached.
			        		// A different placement, or the first request, always goes ahead.
			        		if( (GalnofenCallbacks.this.fbPlacementId != null) && (GalnofenCallbacks.this.fbPlacementId.equals(placement_id)) && (GalnofenCallbacks.this.fbLastBannerRequest != null)) {
			        			Date nowdate =  new Date();
			        			// getTime() gives milliseconds, so 1800000 is 30 minutes.
			        			if( (nowdate.getTime() - GalnofenCallbacks.this.fbLastBannerRequest.getTime()) < 1800000) {
			        				return;
			        			}
			        			if(GalnofenCallbacks.this.fbAdView!=null && GalnofenCallbacks.this.fbAdView.getParent()!=null) {
			        				// Banner ad view is already inside a view
			        				return;
			        			}
			        		}
			    			Log.i("FBAudienceNetwork", "Request");
			        		// The placement and time are recorded before the view is created. A
			        		// request that fails later still starts a new throttle window.
			        		GalnofenCallbacks.this.fbPlacementId = placement_id;
			    			GalnofenCallbacks.this.fbLastBannerRequest = new Date();
		    				if(object.has("test_id")) {
		    					String test_id = object.getString("test_id");
		    					AdSettings.addTestDevice(test_id);
		    				}
			    			// Only an ad_size of "320x50", the default, creates and loads a view.
			    			// Any other value records the request without creating a banner.
			    			GalnofenCallbacks.this.fbAdSize = "320x50";
		    				if(object.has("ad_size")) {
		    					GalnofenCallbacks.this.fbAdSize = object.getString("ad_size");
		    				}
		    				// As with the interstitial, the host must also be an Activity, or the
		    				// cast throws and the catch drops the request.
		    				Activity host = (Activity) s_hostactivityref.get();
		    				if(GalnofenCallbacks.this.fbAdSize.equals("320x50")) {
		    					GalnofenCallbacks.this.fbAdView = new AdView(host, placement_id, AdSize.BANNER_320_50);
		    					GalnofenCallbacks.this.fbAdView.setAdListener(GalnofenCallbacks.this);
		    					GalnofenCallbacks.this.fbAdView.loadAd();
		    				}
		    			}
		        	}
		            catch(Exception e) {
			        	e.printStackTrace();
		            }
			    }
			});
		}
		
		String params_data = graph_object.toString();
		Log.i("GalnofenCallbacks", "onEvent");
		Log.i("GalnofenCallbacks", event);
		Log.i("GalnofenCallbacks", params_data);
		// Every event, including the two ad events, reaches native code with the params JSON, and
		// with any GeoIP keys added above.
		nativeOnGalnofenAppEventReceived(event, params_data);
	}

	@Override
	public void onGoogleAdvertiserIdReceived(String googleAdId) {
		Log.i("GalnofenCallbacks", "onGoogleAdvertisingIdReceived");
		Log.i("GalnofenCallbacks", "ID: " + googleAdId);
		// The advertiser id is forwarded unchanged after being logged.
		nativeOnGoogleAdvertisingIdReceived(googleAdId);
	}
	
	/*
	 * UnauthorizedAccessCallback Interface:
	 */
	@Override
	public void onAccessDeny() {
		// The denial carries no detail to native code.
		nativeOnUnauthorizedAccessDeny();
	}
	
	/*
	 * GooglePlusOneButtonCallback Interface:
	 */
	@Override
	public void onGooglePlusOneButtonClick(Intent intent) {
		// A click is only logged. Native code is not told.
		Log.i("GalnofenCallbacks", "onGooglePlusOnebuttonClick");
		
	}

	@Override
	public void onGooglePlusOneButtonLoad(PlusOneButton plusOneButton) {
		Log.i("GalnofenCallbacks", "onGooglePlusOneButtonLoad");
		// The loaded button goes only to the host. Native code is not told, and nothing happens
		// without a live host.
		if(s_hostactivityref!=null && s_hostactivityref.get()!=null) {
            s_hostactivityref.get().onGooglePlusOneButtonLoad(plusOneButton);
        }
		
	}
	
	/*
	 * GooglePlusSessionCallback Interface:
	 */
	@Override
	public void onGooglePlusLogin(GooglePlusSessionException exception) {
		
	}

	/**
	 * Logout, like login above, takes no action.
	 */
	@Override
	public void onGooglePlusLogout(GooglePlusSessionException exception) {
		
	}
	
	/*
	 * MembershipCallback Interface:
	 */

	@Override
	public void onProfileFind(Profile profile, JSONObject cargo, MembershipException exc) {
		// Profile lookups are only logged, and their cargo and errors are not forwarded.
		Log.i("GalnofenCallbacks", "onProfileFind [Not Yet Implemented]");
	}

	@Override
	public void onProfileUpdate(Profile profile, JSONObject cargo, MembershipException exc) {
		// Profile updates are handled the same way as lookups.
		Log.i("GalnofenCallbacks", "onProfileUpdate [Not Yet Implemented]");
	}
	
	@Override
	public void onMemberCreate(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException exc) {
		if(exc==null) {
			Log.i("GalnofenCallbacks", "onMemberCreate");
			// On success the member is passed to GalnofenWrapper.setMemberHash under its id before
			// native code is called. The other three member callbacks with an identity list do the
			// same.
			GalnofenWrapper.setMemberHash(member.getId(), member);
			JSONObject cargoOrEmpty = cargo;
			if(cargoOrEmpty==null) {
				cargoOrEmpty = new JSONObject();
			}
			JSONObject memberInfo = packMemberInfo(member);
			JSONArray identityList = packIdentityInfoArray(identities);
			// Native code receives three strings: the member object, the identity array, and the
			// cargo or {}.
			nativeOnMemberCreate(memberInfo.toString(), identityList.toString(), cargoOrEmpty.toString());
		}
		else {
			Log.i("GalnofenCallbacks", "onMemberCreateFail");
			JSONObject err = new JSONObject();
			if(cargo==null) {
				cargo = new JSONObject();
			}
			try {
				// If the exception has no message, putting null removes the key, and the error
				// object is sent as {}.
				err.put("error", exc.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			nativeOnMemberCreateFail(err.toString(), cargo.toString());
		}
	}

	@Override
	public void onMemberFind(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException exc) {
		if(exc==null) {
			Log.i("GalnofenCallbacks", "onMemberFind");
			// Find follows the same success and failure layout as create, with its own pair of
			// native calls.
			GalnofenWrapper.setMemberHash(member.getId(), member);
			JSONObject cargoOrEmpty = cargo;
			if(cargoOrEmpty==null) {
				cargoOrEmpty = new JSONObject();
			}
			JSONObject memberInfo = packMemberInfo(member);
			JSONArray identityList = packIdentityInfoArray(identities);
			nativeOnMemberFind(memberInfo.toString(), identityList.toString(), cargoOrEmpty.toString());
		}
		else {
			Log.i("GalnofenCallbacks", "onMemberFindFail");
			JSONObject err = new JSONObject();
			if(cargo==null) {
				cargo = new JSONObject();
			}
			try {
				err.put("error", exc.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			nativeOnMemberFindFail(err.toString(), cargo.toString());
		}
	}

	@Override
	public void onMemberExpire(Member member) {
		Log.i("GalnofenCallbacks", "onMemberExpire");
		// Expiry has no error case. It always stores the member and sends only the member object.
		GalnofenWrapper.setMemberHash(member.getId(), member);
		JSONObject memberInfo = packMemberInfo(member);
		nativeOnMemberExpire(memberInfo.toString());
	}

	@Override
	public void onMemberLink(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException exc) {
		if(exc==null) {
			Log.i("GalnofenCallbacks", "onMemberLink");
			// Link uses the same layout as create and find.
			GalnofenWrapper.setMemberHash(member.getId(), member);
			JSONObject cargoOrEmpty = cargo;
			if(cargoOrEmpty==null) {
				cargoOrEmpty = new JSONObject();
			}
			JSONObject memberInfo = packMemberInfo(member);
			JSONArray identityList = packIdentityInfoArray(identities);
			nativeOnMemberLink(memberInfo.toString(), identityList.toString(), cargoOrEmpty.toString());
		}
		else {
			Log.i("GalnofenCallbacks", "onMemberLinkFail");
			JSONObject err = new JSONObject();
			if(cargo==null) {
				cargo = new JSONObject();
			}
			try {
				err.put("error", exc.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			nativeOnMemberLinkFail(err.toString(), cargo.toString());
		}
	}

	@Override
	public void onMemberUnlink(Member member, ArrayList<Identity> identities, JSONObject cargo, MembershipException exc) {
		if(exc==null) {
			Log.i("GalnofenCallbacks", "onMemberUnlink");
			// Unlink uses the same layout. The member and identities passed in are the ones
			// reported after the unlink.
			GalnofenWrapper.setMemberHash(member.getId(), member);
			JSONObject cargoOrEmpty = cargo;
			if(cargoOrEmpty==null) {
				cargoOrEmpty = new JSONObject();
			}
			JSONObject memberInfo = packMemberInfo(member);
			JSONArray identityList = packIdentityInfoArray(identities);
			nativeOnMemberUnlink(memberInfo.toString(), identityList.toString(), cargoOrEmpty.toString());
		}
		else {
			Log.i("GalnofenCallbacks", "onMemberUnlinkFail");
			JSONObject err = new JSONObject();
			if(cargo==null) {
				cargo = new JSONObject();
			}
			try {
				err.put("error", exc.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			nativeOnMemberUnlinkFail(err.toString(), cargo.toString());
		}
	}
	
	/**
	 * Produces {"memberId","desc","expiry"}, where desc is the member's toString() text. A
	 * JSONException is printed, and the keys added so far are returned.
	 */
	private JSONObject packMemberInfo(Member member) {
		JSONObject memberJson = new JSONObject();
		try {
			memberJson.put("memberId", member.getId());
			memberJson.put("desc", member.toString()); 
			memberJson.put("expiry", member.getExpiry());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return memberJson;
	}
	
	private JSONObject packIdentityInfo(Identity ident) {
		JSONObject identJson = new JSONObject();
		try {
			// Produces {"provider","providerId"} for one identity. Like packMemberInfo, it returns
			// a partial object if a put fails.
			identJson.put("provider", ident.getProvider());
			identJson.put("providerId", ident.getId());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		return identJson;
	}
	
	private JSONArray packIdentityInfoArray(ArrayList<Identity> identities) {
		JSONArray identArr = new JSONArray();
		// The array keeps the list's order, and an empty list gives [].
		Iterator<Identity> iter = identities.iterator();
		while(iter.hasNext()) {
			identArr.put(packIdentityInfo(iter.next()));
		}
		return identArr;
	}
	
	// Native callback invocation methods:
	private native void nativeNewAppVersionAvailable(boolean isCriticalUpdate);
	/**
	 * These are implemented in native code. A call fails with UnsatisfiedLinkError unless a loaded
	 * native library provides the matching implementation.
	 */
	private native void nativeOnProductPurchaseComplete(String json);
	private native void nativeOnProductPurchaseFail(String json);
	private native void nativeTextMessageReceived(String text);
	private native void nativeOnProductRestoreComplete(String json);
	private native void nativeOnProductRestoreFail(String error);
	private native void nativeOnProductPurchaseCancel(String json);
	private native void nativeOnProductPackagesQueryComplete(String json);
	private native void nativeOnProductPackagesQueryFail(String error);
	private native void nativeOnProductsQueryComplete(String json);
	private native void nativeOnProductsQueryFail(String error);
	private native void nativeOnSubscriptionCheckComplete(String json);
	private native void nativeOnSubscriptionCheckFail(String error);
	private native void nativeProductMessageReceived(String json);
	private native void nativeProductMessageEnd(String json);
    private native void nativeOnBannerAdLoad(String cargo);
    private native void nativeOnBannerAdDismiss(String cargo);
    private native void nativeOnBannerAdFail(String cargo, String error);
    /**
     * Returns the size code that onBannerAdInit maps to a BannerSize.
     */
    private native int nativeOnBannerAdInit(String cargo);
    private native void nativeOnTakeoverRequestStart(String cargo);
    private native void nativeOnTakeoverRequestEnd(String cargo);
    /**
     * Returns whether the takeover or interstitial may be shown. Both onTakeoverLoad and
     * onAdLoaded rely on this result.
     */
    private native boolean nativeOnTakeoverLoad(String cargo);
    private native void nativeOnTakeoverFail(String cargo, String error);
    private native void nativeOnTakeoverDismiss(String cargo);
	private native void nativeOnFacebookDialogResponse(String responseData);
    private native void nativeOnFacebookDialogCancel();
    private native void nativeOnFacebookDialogFail(String error);
    private native void nativeOnFacebookApiResponse(String responseData);
    private native void nativeOnFacebookApiFail(String error);
    private native void nativeOnFacebookLogin();
    private native void nativeOnFacebookCancel();
    private native void nativeOnFacebookLogout();
    private native void nativeOnFacebookFail(String error);
    private native void nativeOnAppStateBackupComplete(String owner);
    private native void nativeOnAppStateBackupFail(String owner, String error);
    private native void nativeOnAppStateRestoreComplete(String owner);
    private native void nativeOnAppStateRestoreFail(String owner, String error);
    /**
     * lastModified is the long taken from the conflict's getTime().
     */
    private native void nativeOnAppStateConflict(String owner, String deviceName, long lastModified);
	private native void nativeOnGalnofenApiFailed(String payload);
	private native void nativeOnGalnofenApiSuccess(String payload);
	private native void nativeOnGalnofenAppEventReceived(String appevent, String params);
	private native void nativeOnUnauthorizedAccessDeny();
	private native void nativeOnGoogleAdvertisingIdReceived(String adId);
	private native void nativeOnMemberCreate(String member, String identities, String cargo);
	private native void nativeOnMemberCreateFail(String error, String cargo);
	private native void nativeOnMemberFind(String member, String identities, String cargo);
	private native void nativeOnMemberFindFail(String error, String cargo);
	private native void nativeOnMemberExpire(String member);
	private native void nativeOnMemberLink(String member, String identities, String cargo);
	private native void nativeOnMemberLinkFail(String error, String cargo);
	private native void nativeOnMemberUnlink(String member, String identities, String cargo);
	private native void nativeOnMemberUnlinkFail(String error, String cargo);
    
}
