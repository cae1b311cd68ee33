/*
 * Runs one ad space's lifecycle through a session, a scheduler and an ad manager, and reports
 * failures to a callback held only weakly. b() starts the session and registers scheduleListener
 * (class d) with the scheduler, and c() undoes both in reverse order. d's a() and b() register
 * adSpaceListener (class e) with adManager and set or clear adSpaceStarted. d() and e() show or
 * hide adViewHolder only while adSpaceStarted is true. Classes d and e read the package-private
 * fields directly and hold this controller as their source.
 */
package com.google.ads.mediation.flurry.a.d;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.mediation.flurry.a.a.h;
import com.google.ads.mediation.flurry.a.a.j;
import com.google.ads.mediation.flurry.a.a.l;

import java.lang.ref.WeakReference;

public final class b {

    /**
     * Class e also logs under this tag, so controller and listener lines share one label.
     */
    static final String TAG = b.class.getSimpleName();

    /**
     * These four fields are package-private because d and e use them directly.
     */
    final com.google.ads.mediation.flurry.a.a.e adSpaceListener;
    final com.google.ads.mediation.flurry.a.a.a adManager;
    final l adViewHolder;
    /**
     * Held weakly, so the controller does not keep the callback alive; every use checks get() for
     * null and drops the event if the callback is gone.
     */
    final WeakReference<f> callbackRef;
    /**
     * Set by d.a() only after listener registration succeeds, and cleared by d.b(); d() and e() do
     * nothing while it is false.
     */
    boolean adSpaceStarted;
    private final a session;
    /**
     * Makes b() and c() no-ops when repeated, so scheduling and unscheduling stay paired.
     */
    private boolean scheduled;
    private final h scheduler;
    private final com.google.ads.mediation.flurry.a.b.a scheduleListener;
    /**
     * Thread of the last d() call; e() hides only when called on this same thread.
     */
    private Thread showThread;

    /**
     * The session is built from adSpace.h(). Passing this to d and e before the constructor ends
     * works because both only store the reference.
     */
    public b(Context context, String apiKey, 
    		j adSpace, ViewGroup container, 
    		f callback)
    {
    	this.session = new a(context, apiKey, adSpace.h());
    	this.adViewHolder = new l(context, adSpace, container);
    	this.scheduler = h.a();
    	this.scheduleListener = new d(this);
    	this.adManager = com.google.ads.mediation.flurry.a.a.a.a();
    	this.adSpaceListener = new e(this);
    	this.callbackRef = new WeakReference<f>(callback);
    }

    /**
     * The returned object's a() is the value logged here and passed to adManager by d.
     */
    public j a() {
        return adViewHolder.b();
    }

    /**
     * The a.a.f catch must come before Exception: it reports INVALID_REQUEST, anything else
     * reports INTERNAL_ERROR. On either failure scheduled stays false, so a later call tries the
     * session again.
     */
    public void b() {
        if (!scheduled) {
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "start");
            try {
                session.b();
            } catch (com.google.ads.mediation.flurry.a.a.f rte) {
                com.google.ads.mediation.flurry.a.e.a.a(TAG, "failed to start ad project session", rte);
                f listener = callbackRef.get();
                if (listener != null) {
                    listener.a(this, com.google.ads.mediation.flurry.a.a.d.INVALID_REQUEST);
                }
                return;
            } catch (Exception ex) {
                com.google.ads.mediation.flurry.a.e.a.a(TAG, "failed to start ad project session", ex);
                f listener = callbackRef.get();
                if (listener != null) {
                    listener.a(this, com.google.ads.mediation.flurry.a.a.d.INTERNAL_ERROR);
                }
                return;
            }
            // Set only after the session started, so c() never stops a session that did not start.
            scheduled = true;
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "schedule ad space: " + a().a());
            scheduler.a(a(), scheduleListener);
        }
    }

    /**
     * Also called by e when content fails. Unschedules before stopping the session, the reverse of
     * b().
     */
    public void c() {
        if (scheduled) {
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "unschedule ad space: " + a().a());
            scheduler.b(a(), scheduleListener);
            scheduled = false;
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "stop");
            session.c();
        }
    }

    public void d() {
        if (adSpaceStarted) {
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "show");
            // Recorded so that e() can match the thread that showed the view.
            showThread = Thread.currentThread();
            adManager.c(adViewHolder);
        }
    }

    public void e() {
        if (adSpaceStarted) {
            com.google.ads.mediation.flurry.a.e.a.a(TAG, "hide");
            // Example: d() on the main thread, then e() from a worker thread, does nothing, and
            // showThread stays set until e() runs on the main thread.
            if (showThread == Thread.currentThread()) {
                adManager.d(adViewHolder);
                showThread = null;
            }
        }
    }

}
