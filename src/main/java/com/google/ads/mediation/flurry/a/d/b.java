package com.google.ads.mediation.flurry.a.d;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.mediation.flurry.a.a.h;
import com.google.ads.mediation.flurry.a.a.j;
import com.google.ads.mediation.flurry.a.a.l;

import java.lang.ref.WeakReference;

public final class b {

    static final String a_4 = b.class.getSimpleName();

    final com.google.ads.mediation.flurry.a.a.e h_2;
    final com.google.ads.mediation.flurry.a.a.a g;
    final l c;
    final WeakReference d_3;
    boolean j;
    private final a b;
    private boolean i;
    private final h e;
    private final com.google.ads.mediation.flurry.a.b.a f;
    private Thread k;

    public b(Context context, String apiKey, 
    		j adSpace, ViewGroup container, 
    		f callback)
    {
    	this.b = new a(context, apiKey, adSpace.h());
    	this.c = new l(context, adSpace, container);
    	this.e = h.a();
    	this.f = new d(this);
    	this.g = com.google.ads.mediation.flurry.a.a.a.a();
    	this.h_2 = new e(this);
    	this.d_3 = new WeakReference(callback);
    }

    public j a() {
        return c.b();
    }

    public void b() {
        if (!i) {
            com.google.ads.mediation.flurry.a.e.a.a(a_4, "start");
            try {
                b.b();
            } catch (com.google.ads.mediation.flurry.a.a.f rte) {
                com.google.ads.mediation.flurry.a.e.a.a(a_4, "failed to start ad project session", rte);
                f listener = (f) d_3.get();
                if (listener != null) {
                    listener.a(this, com.google.ads.mediation.flurry.a.a.d.INVALID_REQUEST);
                }
                return;
            } catch (Exception ex) {
                com.google.ads.mediation.flurry.a.e.a.a(a_4, "failed to start ad project session", ex);
                f listener = (f) d_3.get();
                if (listener != null) {
                    listener.a(this, com.google.ads.mediation.flurry.a.a.d.INTERNAL_ERROR);
                }
                return;
            }
            i = true;
            com.google.ads.mediation.flurry.a.e.a.a(a_4, (new StringBuilder()).append("schedule ad space: ")
            		.append(a().a()).toString());
            e.a(a(), f);
        }
    }

    public void c() {
        if (i) {
            com.google.ads.mediation.flurry.a.e.a.a(a_4, (new StringBuilder()).append("unschedule ad space: ")
            		.append(a().a()).toString());
            e.b(a(), f);
            i = false;
            com.google.ads.mediation.flurry.a.e.a.a(a_4, "stop");
            b.c();
        }
    }

    public void d() {
        if (j) {
            com.google.ads.mediation.flurry.a.e.a.a(a_4, "show");
            k = Thread.currentThread();
            g.c(c);
        }
    }

    public void e() {
        if (j) {
            com.google.ads.mediation.flurry.a.e.a.a(a_4, "hide");
            if (k == Thread.currentThread()) {
                g.d(c);
                k = null;
            }
        }
    }

}
