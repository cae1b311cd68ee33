/*
 * Loads InMobi native ads one placement at a time and reports their content, impressions and
 * clicks to native code through JNI callbacks. Each placement ID maps to a cache entry holding its
 * InMobi ad object and a state; every read and write of that map goes through setAdObject and
 * cleanAdObject under inMobiDictLock. A load posts to the NativeAdsManager handler, drops any
 * earlier ad, marks the placement loading, and asks the SDK for an ad. The ad's JSON content is
 * parsed, its icon and cover are downloaded and re-encoded as PNG, and the loaded entry is then
 * reported. NativeAdsManager.setActivityRef must run before any load, because the activity and
 * handler come from it.
 */
package com.velvovan.NativeAds;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;

import com.velvovan.DCPortableGameClient.utility.SysUtils;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds no instance state. Its single instance is what NativeAdsManager calls onResume
 * on, and the native callbacks are instance methods, so every callback goes through getInstance().
 */
public class InMobiNativeAdsWrapper implements INativeAdsListener
{
    private static InMobiNativeAdsWrapper instance = null;

    private static Object inMobiDictLock = new Object();

    /**
     * Maps each placement ID to its current entry. Entries are replaced rather than edited, so
     * each state change also restarts that entry's timestamp.
     */
    private static HashMap<String, InMobiNativeAdsCache> inMobiDict = new HashMap<String, InMobiNativeAdsCache>();
    /**
     * An empty string means no click is pending. clickWithPlacementID sets it and onResume reports
     * and clears it.
     */
    private static String clickedAdPlacementID = "";

    /**
     * Creates the instance on first use, with no lock around the check.
     */
    private static InMobiNativeAdsWrapper getInstance()
    {
        if (instance == null)
            instance = new InMobiNativeAdsWrapper();

        return instance;
    }

    // Returns 0 on success, -1 while a load for this placement started less than a minute ago
    private static int setAdObject(final String placementID, IMNative nativeInstance, InMobiAdState state)
    {
        synchronized (inMobiDictLock)
        {
            if (inMobiDict.containsKey(placementID))
            {
                InMobiNativeAdsCache adCache = inMobiDict.get(placementID);

                // A non-null ad is passed only when a load finishes. An earlier ad in the entry is
                // cleaned first, which detaches it if it was shown, and a fresh loading entry
                // blocks the call with -1.
                if (nativeInstance != null)
                {
                    if (adCache._instance != null)
                    {
                        int cleanUpError = cleanAdObject(placementID);

                        if (cleanUpError != 0)
                            return cleanUpError;
                    }

                    InMobiNativeAdsCache _adCache = new InMobiNativeAdsCache(state, nativeInstance);

                    inMobiDict.put(placementID, _adCache);
                }
                else
                {
                    // Only a loading-to-loading change is throttled. For example, an entry marked
                    // loading at t=0 makes a second loading request at t=30000 ms return -1, while
                    // one at t=61000 ms goes through. Every other state change passes.
                    if (adCache._state == InMobiAdState.AdLoading &&
                        state    == InMobiAdState.AdLoading)
                    {
                        long timeDiff = System.currentTimeMillis() - adCache._lastUpdateTime;

                        if (timeDiff <= 60000)
                        {
                            return -1;
                        }
                    }

                    // The state changes but the existing ad object is kept, so impressions, clicks
                    // and later cleanup can still reach it.
                    InMobiNativeAdsCache _adCache = new InMobiNativeAdsCache(state, adCache._instance);

                    inMobiDict.put(placementID, _adCache);
                }
            }
            else
            {
                // This is the first entry for the placement. nativeInstance may be null here, as
                // it is for a new loading entry.
                InMobiNativeAdsCache _adCache = new InMobiNativeAdsCache(state, nativeInstance);

                inMobiDict.put(placementID, _adCache);
            }

            return 0;
        }
    }

    // Returns 0 on success, -1 while a load for this placement started less than a minute ago
    private static int cleanAdObject(String placementID)
    {
        synchronized (inMobiDictLock)
        {
            if (inMobiDict.containsKey(placementID))
            {
                InMobiNativeAdsCache adCache = inMobiDict.get(placementID);

                if (adCache != null)
                {
                    // The decision depends only on the stored state. Every state removes the entry
                    // except a loading one that is at most 60000 ms old.
                    switch(adCache._state)
                    {
                        case AdLoading:
                        {
                            long timeDiff = System.currentTimeMillis() - adCache._lastUpdateTime;

                            if (timeDiff <= 60000)
                            {
                                return -1;
                            }

                            // A loading entry older than a minute counts as abandoned and is
                            // removed like the others.
                            break;
                        }

                        // Only logged or clicked ads were attached to a view, so only those are
                        // detached before the entry is removed. A click reported after its
                        // placement was reloaded leaves a clicked entry with no ad.
                        case AdLogged:
                        case AdClicked:
                        {
                            if (adCache._instance != null)
                                adCache._instance.detachFromView();

                            break;
                        }

                        // Failed and loaded entries were never attached to a view, so they are
                        // removed without detaching.
                        default:
                            // Do nothing
                            break;
                    }

                    // After removal, the next setAdObject for this placement creates a brand-new
                    // entry.
                    inMobiDict.remove(placementID);
                }
            }
        }

        return 0;
    }

    /**
     * Runs InMobi.initialize on the caller's thread, then does the rest on the NativeAdsManager
     * handler's thread. Before setActivityRef, getWeakRefActivity returns null and the call fails.
     * The outcome reaches native code later, through nativeOnPlacementLoaded or
     * nativeOnPlacementLoadFailed.
     */
    public static void loadNativeAdsWithPlacementID(final String placementID)
    {
        Log.d("InMobiNativeAdsWrapper", "loadNativeAdsWithPlacementID: " + placementID);

        InMobi.initialize(NativeAdsManager.getWeakRefActivity().get(), placementID);
        NativeAdsManager.getHandler().post(new Runnable()
        {
            @Override
            public void run() {
                // Cleaning first throws away any previous ad for this placement. A -1 means a load
                // started under a minute ago is still pending, so this request is dropped.
                int cleanUpError = cleanAdObject(placementID);

                if (cleanUpError == 0)
                {
                    // The loading entry is created before the SDK request, so a second call within
                    // a minute hits the throttle above.
                    int setError = setAdObject(placementID, null, InMobiAdState.AdLoading);

                    if (setError == 0)
                    {
                        IMNative adsNative = new IMNative(placementID, new IMNativeListener() {
                            @Override
                            public void onNativeRequestSucceeded(IMNative nativeAd) {
                                Log.d("InMobiNaitveAdsWrapper", "nativeAdDidFinishLoading");

                                if (nativeAd != null) {
                                    Log.d("InMobiNaitveAdsWrapper", "is not null");

                                    // The content is a JSON object string. Any missing key leaves
                                    // its default value: an empty string, or 0.0 for the rating.
                                    String content = nativeAd.getContent();

                                    String title = "";
                                    String description = "";
                                    String iconImageUrl = "";
                                    String coverImageUrl = "";
                                    double rating = 0.0f;
                                    String cta = "";

                                    try {
                                        JSONObject jsonObj = new JSONObject(content);

                                        if (jsonObj.has("title"))
                                            title = jsonObj.getString("title");

                                        if (jsonObj.has("description"))
                                            description = jsonObj.getString("description");

                                        if (jsonObj.has("rating"))
                                            rating = jsonObj.getDouble("rating");

                                        if (jsonObj.has("cta"))
                                            cta = jsonObj.getString("cta");

                                        // The icon and screenshots URLs each sit in a nested
                                        // object under the key "url". A missing object or key
                                        // leaves that URL empty.
                                        if (jsonObj.has("icon")) {
                                            JSONObject innerObj = jsonObj.getJSONObject("icon");

                                            if (innerObj.has("url"))
                                                iconImageUrl = innerObj.getString("url");
                                        }

                                        if (jsonObj.has("screenshots")) {
                                            JSONObject innerObj = jsonObj.getJSONObject("screenshots");

                                            if (innerObj.has("url"))
                                                coverImageUrl = innerObj.getString("url");
                                        }

                                        Log.d("InMobiNativeAdsWrapper", "title: " + title);
                                        Log.d("InMobiNativeAdsWrapper", "iconImageUrl: " + iconImageUrl);
                                        Log.d("InMobiNativeAdsWrapper", "coverImageUrl: " + coverImageUrl);

                                        // Final copies, because the anonymous AsyncTask below can
                                        // capture only effectively final locals.
                                        final String iconUrl = iconImageUrl;
                                        final String coverUrl = coverImageUrl;
                                        final String AdTitle = title;
                                        final String AdDescription = description;
                                        final double adRating = rating;
                                        final String AdCTA = cta;

                                        // doInBackground does the network reads on a worker
                                        // thread. onPostExecute then converts the images and
                                        // reports the ad on the main thread.
                                        AsyncTask<Void, Void, Void> downloadImageTask = new AsyncTask<Void, Void, Void>() {
                                            private byte[] iconImageData = null;
                                            private byte[] coverImageData = null;

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                Log.d("InMobiNativeAdsWrapper", "Downloading InMobi ads image");

                                                try {
                                                    // An empty URL skips its download, so that image
                                                    // reaches native code as null. The other image can
                                                    // still load.
                                                    if (!iconUrl.equals("") && iconImageData == null)
                                                        iconImageData = SysUtils.getURL(0, iconUrl, "GET", "{}", null, null);

                                                    if (!coverUrl.equals("") && coverImageData == null)
                                                        coverImageData = SysUtils.getURL(1, coverUrl, "GET", "{}", null, null);
                                                }
                                                catch (Exception e) {
                                                    Log.e("InMobiNativeAdsWrapper", "Download Image error: " + e.getMessage());
                                                    // After cancel, onPostExecute does not run, so a
                                                    // failed download reports only the load failure and
                                                    // the entry moves to AdFailed, not AdLoaded.
                                                    this.cancel(true);

                                                    setAdObject(placementID, null, InMobiAdState.AdFailed);
                                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "Download Image Error");
                                                }

                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void v) {
                                                super.onPostExecute(v);
                                                Log.d("InMobiNativeAdsWrapper", "Finished downloading InMobi ads image");

                                                // Re-encoding to PNG means both images can always be
                                                // reported as ImageType.PNG, whatever format the
                                                // server sent.
                                                if (iconImageData != null) {
                                                    Log.i("InMobiNativeAdsWrapper", "Icon image bytes: " + iconImageData.length);
                                                    // decodeByteArray returns null for bytes it cannot
                                                    // decode; such an image is dropped like one that
                                                    // fails to convert.
                                                    Bitmap bitmap = BitmapFactory.decodeByteArray(iconImageData, 0, iconImageData.length);
                                                    ByteArrayOutputStream outputStream = null;

                                                    try {
                                                        if (bitmap == null)
                                                            throw new IOException("Cannot decode image");
                                                        outputStream = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                                        iconImageData = outputStream.toByteArray();

                                                        outputStream.close();
                                                    } catch (IOException e) {
                                                        Log.e("InMobiNativeAdsWrapper", "Fail to convert image to PNG");
                                                        e.printStackTrace();

                                                        // If conversion fails, only the icon is dropped. The
                                                        // ad is still stored and reported as loaded.
                                                        iconImageData = null;
                                                    } finally {
                                                        if (outputStream != null) {
                                                            try {
                                                                outputStream.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }

                                                // The cover goes through the same decode and PNG
                                                // re-encode as the icon, with the same fallback to
                                                // null.
                                                if (coverImageData != null) {
                                                    Log.i("InMobiNativeAdsWrapper", "Cover image bytes: " + coverImageData.length);
                                                    Bitmap bitmap = BitmapFactory.decodeByteArray(coverImageData, 0, coverImageData.length);
                                                    ByteArrayOutputStream outputStream = null;

                                                    try {
                                                        if (bitmap == null)
                                                            throw new IOException("Cannot decode image");
                                                        outputStream = new ByteArrayOutputStream();
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                                        coverImageData = outputStream.toByteArray();

                                                        outputStream.close();
                                                    } catch (IOException e) {
                                                        Log.e("InMobiNativeAdsWrapper", "Fail to convert image to PNG");
                                                        e.printStackTrace();

                                                        coverImageData = null;
                                                    } finally {
                                                        if (outputStream != null) {
                                                            try {
                                                                outputStream.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }

                                                // The ad object is stored only now, after the images
                                                // are ready. The loading entry has no ad, so this
                                                // replaces it without any cleanup.
                                                setAdObject(placementID, nativeAd, InMobiAdState.AdLoaded);

                                                // The category is always empty and the maximum
                                                // rating is fixed at 5. The rating from the JSON is
                                                // passed on as it is, or 0.0 if it was absent.
                                                InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoaded(
                                                        placementID,
                                                        AdTitle,
                                                        AdDescription,
                                                        "",
                                                        adRating,
                                                        5,
                                                        AdCTA,
                                                        iconImageData,
                                                        NativeAdsManager.ImageType.PNG.getId(),
                                                        coverImageData,
                                                        NativeAdsManager.ImageType.PNG.getId()
                                                );
                                            }
                                        };

                                        // Starts the background download. The listener callback
                                        // returns without waiting for the result.
                                        downloadImageTask.execute();
                                    }
                                    catch (JSONException e)
                                    {
                                        Log.e("InMobiNativeAdsWrapper", "Fail to convert to JSON");
                                        // Unparseable content marks the placement failed. A later
                                        // load can then remove it at once, without the one-minute
                                        // wait.
                                        setAdObject(placementID, null, InMobiAdState.AdFailed);
                                        InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "Fail to convert to JSON");
                                    }
                                } else {
                                    Log.e("InMobiNativeAdsWrapper", "The native ads instance is null");
                                    setAdObject(placementID, null, InMobiAdState.AdFailed);
                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "the native ad instance is null");
                                }
                            }

                            @Override
                            public void onNativeRequestFailed(IMErrorCode errorCode) {
                                // The failed state is recorded before the error code is mapped. A
                                // code other than the four below is recorded as failed but reports
                                // nothing to native code.
                                setAdObject(placementID, null, InMobiAdState.AdFailed);

                                if (errorCode == IMErrorCode.INTERNAL_ERROR) {
                                    Log.e("InMobiNativeAdsWrapper", "Internal Error: " + errorCode.toString());
                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "Internal Error");
                                } else if (errorCode == IMErrorCode.INVALID_REQUEST) {
                                    Log.e("InMobiNativeAdsWrapper", "Invalid Request: " + errorCode.toString());
                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "Invalid Request");
                                } else if (errorCode == IMErrorCode.NETWORK_ERROR) {
                                    Log.e("InMobiNativeAdsWrapper", "Network Error: " + errorCode.toString());
                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "Network Error");
                                } else if (errorCode == IMErrorCode.NO_FILL) {
                                    Log.e("InMobiNativeAdsWrapper", "No Fill: " + errorCode.toString());
                                    InMobiNativeAdsWrapper.getInstance().nativeOnPlacementLoadFailed(placementID, "No Fill");
                                }
                            }
                        });

                        // Starts the request. Its result arrives only through the listener above.
                        adsNative.loadAd();
                    }
                    else
                    {
                        // Reached when setAdObject refuses to replace a loading entry that is
                        // under a minute old.
                        Log.d("InMobiNativeAdsWrapper", "NativeAd(" + placementID + ") is already loading");
                    }
                }
                else
                {
                    // Reached when cleanAdObject finds a load for this placement that started
                    // under a minute ago.
                    Log.d("InMobiNativeAdsWrapper", "NativeAd(" + placementID + ") is already loading");
                }
            }
        });
    }

    /**
     * Needs an entry that already holds an ad, which means the load has finished. The ad is
     * attached to the activity view whose id resource is named main_layout, and the entry then
     * moves to AdLogged.
     */
    public static void logImpressionWithPlacementID(final String placementID)
    {
        Log.d("InMobiNativeAdsWrapper", "logImpressionWithPlacementID: " + placementID);

        if (inMobiDict == null)
        {
            Log.e("InMobiNativeAdsWrapper", "NativeAds Cache not initialized");
            return;
        }

        IMNative adsNative;
        // Only the map lookup is done under the lock. The view lookup and SDK calls below run
        // outside it.
        synchronized (inMobiDictLock)
        {
            if(!inMobiDict.containsKey(placementID))
            {
                Log.e("InMobiNativeAdsWrapper", "PlacementId not found");
                return;
            }

            adsNative = inMobiDict.get(placementID)._instance;
        }

        if(adsNative == null)
        {
            Log.e("InMobiNativeAdsWrapper", "Fail to get nativeAd details in cache");
            return;
        }

        Activity  mainActivity  = NativeAdsManager.getWeakRefActivity().get();
        // Finds the id by its resource name at runtime, so the current activity layout must
        // contain a view named main_layout.
        ViewGroup main_view = (ViewGroup)mainActivity.findViewById(mainActivity.getResources().getIdentifier("main_layout", "id", mainActivity.getPackageName()));

        adsNative.attachToView(main_view);

        // Passing null keeps the stored ad. A later cleanAdObject will see AdLogged and detach it
        // from the view.
        setAdObject(placementID, null, InMobiAdState.AdLogged);
    }

    /**
     * Needs an entry that holds an ad. Native code learns of the click only on the next resume,
     * through onResume.
     */
    public static void clickWithPlacementID(final String placementID)
    {
        Log.d("InMobiNativeAdsWrapper", "clickWithPlacementID: " + placementID);

        if (inMobiDict == null)
        {
            Log.e("InMobiNativeAdsWrapper", "NativeAds Cache not initialized");
            return;
        }

        IMNative adsNative;
        synchronized (inMobiDictLock)
        {
            if(!inMobiDict.containsKey(placementID))
            {
                Log.e("InMobiNativeAdsWrapper", "PlacementId not found");
                return;
            }

            adsNative = inMobiDict.get(placementID)._instance;
        }

        if(adsNative == null)
        {
            Log.e("InMobiNativeAdsWrapper", "Fail to get nativeAd details in cache");
            return;
        }

        String content = adsNative.getContent();

        String landingURL = "";

        try
        {
            JSONObject jsonObj = new JSONObject(content);

            // A missing landingURL key throws and is caught. The URL stays empty and no browser is
            // opened, but the SDK still gets the click.
            landingURL = jsonObj.getString("landingURL");
        }
        catch (JSONException e)
        {
            Log.e("InMobiNativeAdsWrapper", "Cannot get landingURL");
        }

        // The click is reported later: this remembers the placement and registers for resume
        // events. The callback fires when the activity resumes, for example after the browser
        // opened below.
        clickedAdPlacementID = placementID;
        NativeAdsManager.addListener(getInstance());

        adsNative.handleClick(null);

        // Opens the URL only if it is non-empty and SysUtils.canLaunchURL accepts it.
        if(!landingURL.equals("") && SysUtils.canLaunchURL(landingURL))
            SysUtils.launchURL(landingURL);
    }

    @Override
    public void onResume()
    {
        if (!clickedAdPlacementID.equals(""))
        {
            // Passing null keeps the ad object, so a later cleanup still detaches it from the
            // view.
            setAdObject(clickedAdPlacementID, null, InMobiAdState.AdClicked);
            getInstance().nativeOnPlacementClicked(clickedAdPlacementID);

            clickedAdPlacementID = "";
            // Unregistering here is allowed because NativeAdsManager walks a copy of its listener
            // list.
            NativeAdsManager.removeListener(getInstance());
        }
    }

    /**
     * These JNI methods are declared native and have no Java body. The wrapper calls them through
     * getInstance() from the main thread or the AsyncTask worker.
     */
    private native void nativeOnPlacementLoaded(
            String placementID,
            String title,
            String description,
            String category,
            double rating,
            double maxRating,
            String cta,
            byte[] iconImageData,
            int iconImageType,
            byte[] coverImageData,
            int coverImageType
    );
    private native void nativeOnPlacementClicked(String placementID);
    private native void nativeOnPlacementLoadFailed(String placementID, String error);

    /**
     * One cache entry per placement. The timestamp is set only in the constructor, so it marks the
     * last state change.
     */
    private static class InMobiNativeAdsCache
    {
        public InMobiAdState _state;
        public IMNative _instance;

        /**
         * Milliseconds from System.currentTimeMillis. The 60000 ms loading window is measured
         * against this value.
         */
        public long _lastUpdateTime;

        public InMobiNativeAdsCache(InMobiAdState state, IMNative nativeAd)
        {
            _state = state;
            _instance = nativeAd;
            _lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * The code moves a placement from AdLoading to AdLoaded or AdFailed. An impression moves it to
     * AdLogged and a click to AdClicked, and cleanup detaches the ad only in those last two.
     */
    public enum InMobiAdState
    {
        AdFailed,
        AdLoading,
        AdLoaded,
        AdLogged,
        AdClicked
    }
}
