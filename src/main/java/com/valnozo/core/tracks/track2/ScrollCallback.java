/*
 * Callback for scroll-state reports, scroll-to requests with flags, and reset.
 */
package com.valnozo.core.tracks.track2;

public interface ScrollCallback {
    public void onScrollState(ScrollState state);
    public void scrollTo(int y, boolean noGap, boolean animate);
    public void reset();
}
