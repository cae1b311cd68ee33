/*
 * Passes ad-space notifications from adManager on to the controller's weakly held callback, with
 * the controller as the source. Each method logs, then calls the matching callback method if the
 * callback is still reachable. Every method ignores adSpaceName. The failure handler also calls
 * controller.c() to unschedule the ad space and stop the session.
 */
package com.google.ads.mediation.flurry.a.d;

final class e
    implements com.google.ads.mediation.flurry.a.a.e
{

    e(b controller)
    {
        this.controller = controller;
    }

    @Override
    public void a(String adSpaceName)
    {
        // Uses b.TAG so these log lines share the controller's label.
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdClicked received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.a(controller);
    }

    @Override
    public void a(String adSpaceName, com.google.ads.mediation.flurry.a.a.d errorCode)
    {
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdContentFailedToReceive received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.a(controller, errorCode);
        // Runs after the callback is told, and even when the callback has been collected; c() is a
        // no-op when nothing is scheduled.
        controller.c();
    }

    @Override
    public void b(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdContentReceived received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.b(controller);
    }

    @Override
    public void c(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdApplicationExited received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.c(controller);
    }

    @Override
    public void d(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdScreenOpened received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.d(controller);
    }

    @Override
    public void e(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(b.TAG, "onAdScreenClosed received");
        f listener = controller.callbackRef.get();
        if(listener != null)
            listener.e(controller);
    }

    final b controller;
}
