package com.valnozo.core.tracks.track2;

import android.view.ViewGroup;

/**
 * Implemented by scrollable views that report their scrolling to
 * {@link ObservableScrollViewCallbacks}.
 */
public interface Scrollable {
    /**
     * Scroll vertically to the given position.
     *
     * @param y A scroll position.
     */
    void scrollVerticallyTo(int y);

    /**
     * Return a current scroll position.
     *
     * @return {@code int} value of vertical scroll offset.
     */
    int getCurrentScrollY();

    /**
     * Set a source view.
     *
     * @param viewGroup Your observed source view as ViewGroup.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

    /**
     * Set the ObservableScrollViewCallbacks. Instead, use {@code addScrollViewCallbacks}.
     *
     * @param observableScrollViewCallbacks Callback.
     */
    @Deprecated
    void setScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks);

    /**
     * A method to add the callback.
     *
     * @param observableScrollViewCallbacks A callback to monitor scrolling views.
     */
    void addScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks);

    /**
     * A method to remove the callback.
     *
     * @param observableScrollViewCallbacks A callback to monitor scrolling views.
     */
    void removeScrollViewCallbacks(ObservableScrollViewCallbacks observableScrollViewCallbacks);


    /**
     * A method to clear all of the callbacks.
     */
    void clearScrollViewCallbacks();
}
