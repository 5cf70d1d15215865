/*
 * Abstract ViewGroup base whose subclasses supply the view for each slot index, a recalculate
 * step, the layout pass and a refresh. LayoutSlot pairs a view with the rectangle it is laid out
 * in.
 */
package com.valnozo.core.parking;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public abstract class ParkingLayout extends ViewGroup {

    private static class LayoutSlot {
        public android.view.View view;
        public android.graphics.Rect rect;
    }

    protected ParkingLayout() {
        super(null);
    }

    private static void setViewLayoutFromRect(LayoutSlot slot) {
        Rect r = slot.rect;
        android.view.View view = slot.view;
        view.layout(r.left, r.top, r.right, r.bottom);
    }

    public abstract android.view.View getSlotView(int slot);

    public abstract void recalculate();

    protected abstract void onLayout(boolean changed, int l, int t, int r, int b);

    public abstract void refreshLayout();
}
