/*
 * Holds the shared context for native ad wrappers: a weak reference to the current activity, a
 * handler, and a list of listeners that receive the activity's resume events.
 */
package com.velvovan.NativeAds;

import android.app.Activity;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager
{
    /**
     * Ids passed to native code as image-type codes. The InMobi wrapper only ever sends PNG.
     */
    public enum ImageType
    {
        BMP(0),
        PNG(1),
        JPG(2);

        private int id;

        ImageType(int id) {this.id = id;};
        public int getId() { return id; }
    }

    /**
     * Held weakly, so get() can return null once the activity has been collected.
     */
    private static WeakReference<Activity> s_activityRef = null;
    private static Handler s_handler = null;
    private static List<INativeAdsListener> listenersList = new ArrayList<INativeAdsListener>();

    public static void setActivityRef(Activity activity)
    {
        s_activityRef = new WeakReference<Activity>(activity);
        // new Handler() binds to the calling thread's Looper. Work posted through getHandler()
        // therefore runs on the thread that called setActivityRef.
        s_handler = new Handler();
    }

    public static WeakReference<Activity> getWeakRefActivity()
    {
        return s_activityRef;
    }

    public static Handler getHandler() { return s_handler; }

    public static void addListener(INativeAdsListener listener) { listenersList.add(listener); }

    public static void removeListener(INativeAdsListener listener) { listenersList.remove(listener); }

    /**
     * Called from the activity's onResume. Walks a copy, since a listener may remove itself (as
     * InMobiNativeAdsWrapper.onResume does).
     */
    public static void onResume()
    {
        for (INativeAdsListener listener : new ArrayList<INativeAdsListener>(listenersList))
            listener.onResume();
    }
}
