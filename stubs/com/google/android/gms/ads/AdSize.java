// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, an ad service): sizes of ad slots.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
