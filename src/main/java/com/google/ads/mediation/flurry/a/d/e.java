package com.google.ads.mediation.flurry.a.d;

final class e
    implements com.google.ads.mediation.flurry.a.a.e
{

    e(b controller)
    {
        a_4 = controller;
    }

    @Override
    public void a(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdClicked received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.a(a_4);
    }

    @Override
    public void a(String adSpaceName, com.google.ads.mediation.flurry.a.a.d errorCode)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdContentFailedToReceive received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.a(a_4, errorCode);
        a_4.c();
    }

    @Override
    public void b(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdContentReceived received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.b(a_4);
    }

    @Override
    public void c(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdApplicationExited received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.c(a_4);
    }

    @Override
    public void d(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdScreenOpened received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.d(a_4);
    }

    @Override
    public void e(String adSpaceName)
    {
        com.google.ads.mediation.flurry.a.e.a.a(com.google.ads.mediation.flurry.a.d.b.a_4, "onAdScreenClosed received");
        f listener = (f)a_4.d_3.get();
        if(listener != null)
            listener.e(a_4);
    }

    final b a_4;
}
