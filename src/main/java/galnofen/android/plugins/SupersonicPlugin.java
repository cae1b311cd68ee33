/*
 * Bridges the Supersonic ad SDK into the takeover system for three features: offerwall, featured
 * (interstitial) and video (rewarded video). Envars drive setup: onEnvarsUpdate picks the SDK
 * publisher instance and, when the app key changes, initialises interstitial and rewarded video
 * with this plugin as listener. Their init callbacks then set the ad-unit counts that
 * getAvailability and the video path read. loadTakeover routes each request: offerwall goes
 * through a per-request proxy listener, while featured and video requests are parked in fields
 * until SDK callbacks report load, failure or close to that request's callback. Offerwall and
 * video credits become routed product messages only when client-side callbacks are enabled.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnInterstitialListener;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

import galnofen.android.core.messages.MessageRouter;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.takeover.TakeoverAvailability;
import galnofen.android.takeover.exception.TakeoverException;
import galnofen.android.takeover.impl.TakeoverRequest;
import galnofen.android.takeover.impl.plugin.interfaces.TakeoverPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.impl.message.ProductMessageFactory;

import org.json.JSONObject;

@Plugin(version="1.0", minimumOSVersion = 11, preload = true)
public class SupersonicPlugin extends BasePlugin implements TakeoverPlugin, galnofen.android.core.plugin.interfaces.Plugin, EnvarsLifecycleCallback, OnOfferWallListener, OnInterstitialListener, OnRewardedVideoListener {

    /**
     * Listener for a single offerwall showing. The constructor does the whole load step at once:
     * it reports the load, then shows the offerwall only if the response asked for the built-in
     * view, and otherwise fails the request. Later SDK events for that showing go to the same
     * request's fail and dismiss callbacks.
     */
    class SupersonicOfferwallProxy implements OnOfferWallListener {
        private TakeoverRequest takeoverRequest;

        SupersonicOfferwallProxy(TakeoverRequest takeoverRequest, Map<String, String> map) {
            this.takeoverRequest = takeoverRequest;
            this.takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
            if(this.takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                // Passing this proxy rather than the plugin sends offerwall events to this request
                // instead of to the plugin's empty offerwall handlers.
                ssaPub.showOfferWall(appKey, userId, map, this);
            } else {
                // The load was already reported but nothing will be shown, so the request is
                // closed as a failure with the exception also recorded on the event.
                TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "supersonic"));
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                log.d(e);
            }
        }

        @Override
        public void onOWShowSuccess() {
            log.i("onOWShowSuccess");
        }

        @Override
        public void onOWShowFail(String error) {
            // Show failures reach the callback but, unlike the constructor's path, are not added
            // to the event's exception list.
            TakeoverException e = new TakeoverException(error);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
            log.d("onOWShowFail: %s", error);
        }

        @Override
        public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            log.d("onOWAdCredited: %d, %d, %b", credits, totalCredits, totalCreditsFlag);
            // The boolean goes back to the SDK and is true only when a product message was
            // actually routed.
            return generateCreditMessage(credits, totalCredits, totalCreditsFlag);
        }

        @Override
        public void onGetOWCreditsFailed(String description) {
            log.d("onGetOWCreditsFailed: %s", description);
        }

        @Override
        public void onOWAdClosed() {
            // Closing the offerwall completes the request as a dismiss.
            takeoverRequest.getCallback().onTakeoverDismiss(takeoverRequest.getTakeoverEvent());
            log.d("onAWAdClosed");
        }

        @Override
        public void onOWGeneric(String name, String data) {
            log.v("onOWGeneric: %s, %s", name, data);
        }
    }

    /**
     * Last app key used to initialise the SDK; onEnvarsUpdate compares against it, and since it
     * starts null the first update always initialises.
     */
    private String appKey;
    private String userId;
    /**
     * Assigned in init, onCreate and onEnvarsUpdate; whichever runs last decides the instance used
     * for loads and shows.
     */
    private SSAPublisher ssaPub;
    private static Logger log = new Logger(SupersonicPlugin.class);
    /**
     * Either 0 or 1, set by the interstitial init callbacks; it multiplies the featured
     * availability count.
     */
    private int numOfInterstitialAdUnits = 0;
    /**
     * Set from the rewarded video init result and zeroed by onRVNoMoreOffers; a video is only
     * shown while it is above zero.
     */
    private int numOfVideoAdUnits = 0;

    /**
     * The one interstitial request in flight. A new featured load overwrites it; it is cleared
     * when the load fails, the view is declined or the ad closes.
     */
    private TakeoverRequest interstitialTakeoverRequest;
    private TakeoverRequest videoTakeoverRequest;

    @Override
    public void init() {
        // With no current activity, ssaPub and userId keep whatever values they already had.
        Context context = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
        if(context != null) {
            ssaPub = SSAFactory.getPublisherInstance(context);
            // onEnvarsUpdate passes userId into the SDK init calls, so those calls use whatever
            // value this line has set by then.
            userId = getGalnofenContext().getDeviceId().getInstallId();
        }
    }
    
    @Override
    public void loadTakeover(TakeoverRequest takeoverRequest) {
        if (takeoverRequest.getFeature().equals("offerwall")) {
            Map<String, String> map = new HashMap<String, String>();
            // The same envar also gates generateCreditMessage; it is sent to the SDK as the string
            // "true" or "false".
            map.put("useClientSideCallbacks", getEnvars().optBoolean("useClientSideCallbacks") ? "true" : "false");
            String language = getEnvars().optString("lang");
            if(language != null && !language.equals("")) {
                map.put("language", language);
            }
            new SupersonicOfferwallProxy(takeoverRequest, map);
        } else if (takeoverRequest.getFeature().equals("featured")) {
            // Interstitial loading is asynchronous, so the request is parked for onISLoaded,
            // onISLoadedFail and onISAdClosed to answer.
            this.interstitialTakeoverRequest = takeoverRequest;
            ssaPub.loadInterstitial();
        } else if (takeoverRequest.getFeature().equals("video")) {
            this.videoTakeoverRequest = takeoverRequest;
            // Video readiness is already known from numOfVideoAdUnits, so the load is reported at
            // once; the ad is shown only if the built-in view was asked for and at least one unit
            // exists.
            takeoverRequest.getCallback().onTakeoverLoad(takeoverRequest.getTakeoverEvent(), takeoverRequest.getTakeoverResponse());
            if(takeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
                if (numOfVideoAdUnits > 0)
                    ssaPub.showRewardedVideo();
                else {
                    TakeoverException e = new TakeoverException("No Video Ads Available");
                    takeoverRequest.getTakeoverEvent().addException(e);
                    takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                }
            } else {
                TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", "supersonic"));
                takeoverRequest.getTakeoverEvent().addException(e);
                takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
                log.d(e);
            }
        } else {
            // Any other feature fails immediately, e.g. "banner" gives "Feature banner is not
            // supported".
            TakeoverException e = new TakeoverException(String.format("Feature %s is not supported",takeoverRequest.getFeature()));
            takeoverRequest.getTakeoverEvent().addException(e);
            takeoverRequest.getCallback().onTakeoverFail(takeoverRequest.getTakeoverEvent(), e);
        }
    }

    @Override
    public boolean isAvailable(TakeoverRequest takeoverRequest) {
        // Ignores the feature and the ad-unit counts; getAvailability gives the per-feature
        // answer.
        return getGalnofenContext().isOnline() && isEnabled();
    }

    @Override
    public TakeoverRequest setDefaultValues(TakeoverRequest takeoverRequest) {
        if (takeoverRequest.getFeature() == null) {
            takeoverRequest.setFeature("featured");
        }
        return takeoverRequest;
    }

    @Override
    public TakeoverAvailability getAvailability(TakeoverRequest takeoverRequest) {
        // Example: online and enabled gives 1; featured after a successful interstitial init gives
        // 1×1=1; video with 3 units gives 3; offerwall stays 1 but not precise. Offline or
        // disabled gives 0 for every feature.
        int count = getGalnofenContext().isOnline() && isEnabled() ? 1: 0;
        boolean isPrecise = false;

        if (takeoverRequest.getFeature().equals("featured")) {
            count *= numOfInterstitialAdUnits;
            isPrecise = true;
        } else if (takeoverRequest.getFeature().equals("video")) {
            count *= numOfVideoAdUnits;
            isPrecise = true;
        }

        return new TakeoverAvailability(count, isPrecise);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        // Always takes the normal instance, so a test instance picked in onEnvarsUpdate is
        // replaced until the next envars update.
        ssaPub = SSAFactory.getPublisherInstance(activity);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // ssaPub is only set once an activity or envars update has supplied it, hence the null
        // checks in these lifecycle hooks.
        if (ssaPub != null) {
            ssaPub.onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        if (ssaPub != null) {
            ssaPub.onPause(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        if (ssaPub != null) {
            ssaPub.release(activity);
        }
    }

    @Override
    public void onEnvarsUpdate() {
        Context context = getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity();
        // Local variable shadows the field; the field is only updated when the key differs.
        String appKey = getEnvars().optString("appKey");
        // The debug or normal publisher is chosen before the init calls below, so they run on the
        // instance that later loads and shows use.
        if(getEnvars().optBoolean("debug") && context != null) {
            ssaPub = SSAFactory.getPublisherTestInstance(context);
        } else {
            ssaPub = SSAFactory.getPublisherInstance(context);
        }
        // The publisher is reselected on every update, but interstitial and video are initialised
        // again only when the app key changes.
        if(!appKey.equals(this.appKey)) {
            this.appKey = appKey;
            // Results arrive in onISInitSuccess or onISInitFail, which set
            // numOfInterstitialAdUnits.
            ssaPub.initInterstitial(appKey, userId, new HashMap<String, String>(), this);

            Map<String, String> params = new HashMap<String, String>();
            String language = getEnvars().optString("lang");
            if(language != null && !language.equals("")) {
                params.put("language", language);
            }
            // Read as an int for the check but sent in string form, e.g. 30 becomes "30"; zero or
            // missing leaves it out.
            if(getEnvars().optInt("maxVideoLength") > 0) {
                params.put("maxVideoLength", getEnvars().optString("maxVideoLength"));
            }
            // onRVInitSuccess answers with the number of video ad units.
            ssaPub.initRewardedVideo(appKey, userId, params, this);
        }
        // Runs on every update, key change or not; results reach this plugin's own offerwall
        // handlers, where onOWAdCredited turns them into messages.
        if(getEnvars().optBoolean("useClientSideCallbacks")) {
            ssaPub.getOfferWallCredits(appKey, userId, this);
        }
    }

    @Override
    public void onEnvarsLoad() {
        // The first envars load is handled exactly like an update.
        onEnvarsUpdate();
    }

    @Override
    public void onOWShowSuccess() {
    }

    @Override
    public void onOWShowFail(String error) {
    }

    @Override
    public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // Only credit events act at plugin level; they come from the getOfferWallCredits poll in
        // onEnvarsUpdate.
        return generateCreditMessage(credits, totalCredits, totalCreditsFlag);
    }

    @Override
    public void onGetOWCreditsFailed(String error) {
    }

    @Override
    public void onOWAdClosed() {
    }

    @Override
    public void onOWGeneric(String name, String data) {
    }

    /**
     * Routes a product message for the product at rewards.offerwall.defaultProductId carrying the
     * credit count, and returns true only then. Example: 50 credits, flag false, product id set
     * gives a message and true; 0 credits gives false with no error; 50 credits with no product id
     * logs an error and gives false; client-side callbacks off always gives false.
     */
    private boolean generateCreditMessage(int credits, int totalCredits, boolean totalCreditsFlag) {
        boolean result = true;
        log.i("generateCreditMessage: %d, %d, %b", credits, totalCredits, totalCreditsFlag);
        if(getEnvars().optBoolean("useClientSideCallbacks")) {
            String productId = JsonHelper.traverse(getEnvars(), "rewards", "offerwall", "defaultProductId").asString(null);
            if(productId != null && credits > 0 && totalCreditsFlag == false) {
                JSONObject msgData = ProductMessageFactory.createProductMessageJson(productId, credits, null, getMetadata().getPluginName());
                MessageRouter.routeMessage(msgData, getGalnofenServices().getMessageHandlerRegistry());
            } else {
                if(credits > 0 && totalCreditsFlag == false) {
                    log.e("Missing Default Product ID for Supersonic Points");
                }
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onISInitSuccess() {
        log.i("onISInitSuccess");
        // There is no availability callback for interstitials, so count one ad unit once init succeeds
        numOfInterstitialAdUnits = 1;
    }

    @Override
    public void onISInitFail(String error) {
        log.d("onISInitFail: %s", error);
        numOfInterstitialAdUnits = 0;
    }

    @Override
    public void onISLoaded() {
        log.d("onISLoaded");
        // Load is reported before deciding whether to show, so the request's callback can choose
        // the built-in view.
        interstitialTakeoverRequest.getCallback().onTakeoverLoad(interstitialTakeoverRequest.getTakeoverEvent(), interstitialTakeoverRequest.getTakeoverResponse());
        if(interstitialTakeoverRequest.getTakeoverResponse().isShowBuiltInView()) {
            ssaPub.showInterstitial();
        } else {
            TakeoverException e = new TakeoverException(String.format("Not showing %s takeover. Reason: [takeoverResponse showBuiltInView] not called", getMetadata().getPluginName()));
            interstitialTakeoverRequest.getTakeoverEvent().addException(e);
            interstitialTakeoverRequest.getCallback().onTakeoverFail(interstitialTakeoverRequest.getTakeoverEvent(), e);
            // Cleared here on decline; when shown, the request stays until onISAdClosed.
            interstitialTakeoverRequest = null;
        }
    }

    @Override
    public void onISLoadedFail(String error) {
        log.d("onISLoadedFail: %s", error);
        TakeoverException e = new TakeoverException(error);
        interstitialTakeoverRequest.getCallback().onTakeoverFail(interstitialTakeoverRequest.getTakeoverEvent(), e);
        interstitialTakeoverRequest = null;
    }

    @Override
    public void onISAdClosed() {
        log.d("onISAdClosed");
        interstitialTakeoverRequest.getCallback().onTakeoverDismiss(interstitialTakeoverRequest.getTakeoverEvent());
        interstitialTakeoverRequest = null;
    }

    @Override
    public void onISGeneric(String name, String data) {
        log.v("onISGeneric: %s, %s", name, data);
    }

    @Override
    public void onRVInitSuccess(AdUnitsReady adUnit) {
        // The SDK reports the unit count as a string, e.g. "2" becomes 2.
        numOfVideoAdUnits = Integer.parseInt(adUnit.getNumOfAdUnits());
    }

    @Override
    public void onRVInitFail(String error) {
        log.d("onRVInitFail: %s", error);
    }

    @Override
    public void onRVNoMoreOffers() {
        log.d("onRVNoMoreOffers");
        // Later video loads then fail with "No Video Ads Available" and video availability drops
        // to 0.
        numOfVideoAdUnits = 0;
    }

    @Override
    public void onRVAdCredited(int credits) {
        log.d("onRVAdCredited: %d", credits);
        // Video credits use the offerwall default product id; the result is ignored.
        generateCreditMessage(credits, 0, false);
    }

    @Override
    public void onRVAdClosed() {
        log.d("onRVAdClosed");
        videoTakeoverRequest.getCallback().onTakeoverDismiss(videoTakeoverRequest.getTakeoverEvent());
        // Cleared after the dismiss so a finished request is not reused.
        videoTakeoverRequest = null;
    }

    @Override
    public void onRVGeneric(String name, String data) {
        log.v("onRVGeneric: %s, %s", name, data);
    }

}
