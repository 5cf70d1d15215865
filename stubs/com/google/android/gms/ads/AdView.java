// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, an ad service): an empty banner
// slot that loads and shows no ad; a load reports "no fill" (error code 3) to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public final class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void setAdListener(AdListener l) { listener = l; }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdFailedToLoad(3);
    }

    public void pause() {}
    public void resume() {}
    public void destroy() {}

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(0, 0);
    }
}
