/*
 * Callbacks for scroll offset changes, for a touch going down, and for a touch ending or being
 * cancelled, with its ScrollState.
 */
package com.valnozo.core.tracks.track2;

public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
