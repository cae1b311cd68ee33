package com.google.ads.mediation.flurry.a.d;

import com.google.ads.mediation.flurry.a.a.g;

final class d
    implements com.google.ads.mediation.flurry.a.b.a
{

    d(b controller)
    {
        a_4 = controller;
        b_3 = d.class.getSimpleName();
    }

    @Override
    public void a()
    {
        if(!a_4.j)
        {
            com.google.ads.mediation.flurry.a.e.a.a(b_3, (new StringBuilder()).append("start ad space: ").append(a_4.a().a()).toString());
            try
            {
                a_4.g.a(a_4.a().a(), a_4.h_2);
            }
            catch(g fe)
            {
                com.google.ads.mediation.flurry.a.e.a.a(b_3, "failed to register listener for ad space notification", fe);
                f listener = (f)a_4.d_3.get();
                if(listener != null)
                    listener.a(a_4, com.google.ads.mediation.flurry.a.a.d.INVALID_REQUEST);
                return;
            }
            catch(Exception e)
            {
                com.google.ads.mediation.flurry.a.e.a.a(b_3, "failed to register listener for ad space notification", e);
                f listener = (f)a_4.d_3.get();
                if(listener != null)
                    listener.a(a_4, com.google.ads.mediation.flurry.a.a.d.INTERNAL_ERROR);
                return;
            }
            a_4.g.a(a_4.c);
            a_4.j = true;
        }
    }

    @Override
    public void b()
    {
        if(a_4.j)
        {
            com.google.ads.mediation.flurry.a.e.a.a(b_3, (new StringBuilder()).append("stop ad space: ").append(a_4.a().a()).toString());
            a_4.j = false;
            a_4.g.b(a_4.c);
            a_4.g.b(a_4.a().a(), a_4.h_2);
        }
    }

    final b a_4;
    private final String b_3;
}
