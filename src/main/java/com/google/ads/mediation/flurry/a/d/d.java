/*
 * Acts as the schedule listener for controller b and starts or stops its ad space. a() registers
 * the controller's adSpaceListener with adManager under the ad space key, passes adViewHolder to
 * adManager.a, and only then sets adSpaceStarted. b() undoes those steps in reverse order.
 * Registration failures go to the weakly held callback in the same way as b.b().
 */
package com.google.ads.mediation.flurry.a.d;

import com.google.ads.mediation.flurry.a.a.g;

final class d
    implements com.google.ads.mediation.flurry.a.b.a
{

    d(b controller)
    {
        this.controller = controller;
        tag = d.class.getSimpleName();
    }

    @Override
    public void a()
    {
        // Guard makes repeated a() calls no-ops once the ad space has started.
        if(!controller.adSpaceStarted)
        {
            com.google.ads.mediation.flurry.a.e.a.a(tag, "start ad space: " + controller.a().a());
            try
            {
                controller.adManager.a(controller.a().a(), controller.adSpaceListener);
            }
            catch(g fe)
            {
                com.google.ads.mediation.flurry.a.e.a.a(tag, "failed to register listener for ad space notification", fe);
                f listener = controller.callbackRef.get();
                if(listener != null)
                    listener.a(controller, com.google.ads.mediation.flurry.a.a.d.INVALID_REQUEST);
                return;
            }
            catch(Exception e)
            {
                com.google.ads.mediation.flurry.a.e.a.a(tag, "failed to register listener for ad space notification", e);
                f listener = controller.callbackRef.get();
                if(listener != null)
                    listener.a(controller, com.google.ads.mediation.flurry.a.a.d.INTERNAL_ERROR);
                return;
            }
            // Reached only after the listener is registered.
            controller.adManager.a(controller.adViewHolder);
            controller.adSpaceStarted = true;
        }
    }

    @Override
    public void b()
    {
        if(controller.adSpaceStarted)
        {
            com.google.ads.mediation.flurry.a.e.a.a(tag, "stop ad space: " + controller.a().a());
            // Cleared first, so the controller's d() and e() stop acting before the view and
            // listener are released.
            controller.adSpaceStarted = false;
            controller.adManager.b(controller.adViewHolder);
            controller.adManager.b(controller.a().a(), controller.adSpaceListener);
        }
    }

    final b controller;
    private final String tag;
}
