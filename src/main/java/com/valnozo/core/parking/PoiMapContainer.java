/*
 * ViewGroup that places five children by slot number. Slot 0, the map, fills the content area.
 * Slots 1–3 are square buttons of buttonSize: slot 3 sits at the map's bottom-right corner, slot 1
 * directly above it and slot 2 to its left. Slot 4 sits near the map's bottom-left corner.
 * addButton registers each slot once, and all five slots must exist before the first measure,
 * since onMeasure and onLayout fetch each one by number. init also reads the first-run preference
 * and clears it.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.core.DimenIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.config.ThemeConfig;

import java.util.HashMap;

/**
 * Holds the map view and the map control buttons.
 */
public class PoiMapContainer extends ViewGroup {

    private static class Slot {
        public final View view;
        public final Rect rect = new Rect();
        /**
         * The slot number is also the map key and the view's id.
         */
        public final int index;

        public Slot(View view, int index) {
            this.view = view;
            this.index = index;
        }
    }

    /**
     * Static and shared by all instances. init overwrites it with 2.5 times the theme's sizeUnit,
     * so a sizeUnit of 16 gives 40.
     */
    private static int buttonSize = 20;
    private Context context;
    private final HashMap<Integer, Slot> children = new HashMap<Integer, Slot>();
    /**
     * Pixel scale used to turn the 16-unit inset of slot 4 into pixels.
     */
    protected float density = 1;

    private boolean firstRun = false;

    public PoiMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private static void computeContentSize() {
        // Content size is the container size minus the static margins.
        contentWidth = containerWidth - (leftMargin + rightMargin);
        contentHeight = containerHeight - (topMargin + bottomMargin);
    }

    private void init(Context context) {
        this.context = context;
        density = getResources().getDimension(DimenIds.one_pixel_real);

        ThemeConfig theme = ThemeConfig.getInstance(this.context);
        buttonSize = (int) (theme.sizeUnit * 2.5f);

        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(this.context.getApplicationContext());
        if (preferences != null) {
            // The flag reads true until stored, then is written false at once. Only the first
            // container built under a profile sees true. commit writes synchronously.
            firstRun = preferences.getBoolean("PREF_FIRST_MAP_RUN", true);

            if (firstRun) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_FIRST_MAP_RUN", false);
                editor.commit();
            }
        }
    }

    /**
     * Margins and sizes are static, so all instances share them. The last container measured sets
     * them for every instance.
     */
    private static int leftMargin = 0;
    private static int topMargin = 0;
    private static int rightMargin = 0;
    private static int bottomMargin = 0;
    private static int contentWidth = 0;
    private static int contentHeight = 0;
    private static int containerWidth = 0;
    private static int containerHeight = 0;


    private static void setViewLayoutFromRect(Slot slot) {
        Rect r = slot.rect;
        View view = slot.view;
        view.layout(r.left, r.top, r.right, r.bottom);
    }

    public boolean addButton(View view, int slot) {
        // Slots above 4 are refused, and an occupied slot is never replaced. Both cases return
        // false without adding the view.
        if (slot > 4) return false;

        for (Slot s : children.values()) {
            if (s.index == slot) {
                return false;
            }
        }

        Slot s = new Slot(view, slot);
        children.put(slot, s);
        // Views get ids equal to their slot number, 0 to 4.
        s.view.setId(slot);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(s.view, params);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int contentWidth = r - l;
        int contentHeight = b - t;

        // put the map
        Slot mapSlot = children.get(0);
        Rect mapRect = mapSlot.rect;
        // The map's right and bottom edges come from its measured size, which onMeasure set to the
        // content size.
        mapRect.set(leftMargin, topMargin, leftMargin
                + mapSlot.view.getMeasuredWidth(), mapSlot.view.getMeasuredHeight());

        Slot centerSlot = children.get(3);
        Rect centerRect = centerSlot.rect;
        // find central button, at the bottom right corner of the map
        centerRect.set(0, 0, centerSlot.view.getMeasuredWidth(), centerSlot.view.getMeasuredHeight());

        // The center button is flush with the map's bottom-right corner. For a 1080×1920 map and
        // 40 px buttons, it spans (1040, 1880) to (1080, 1920).
        int startX = mapRect.right - centerRect.width() - rightMargin;
        int startY = mapRect.bottom - centerRect.height();
        centerRect.offsetTo(startX, startY);


        Slot topSlot = children.get(1);
        Rect rect = topSlot.rect;
        // find top button, above the central one
        rect.set(0, 0, topSlot.view.getMeasuredWidth(), topSlot.view.getMeasuredHeight());
        // Same x as the center button, stacked directly above it.
        rect.offsetTo(startX, centerRect.top - rect.height());

        Slot leftSlot = children.get(2);
        rect = leftSlot.rect;
        // find left button, beside the central one
        rect.set(0, 0, leftSlot.view.getMeasuredWidth(), leftSlot.view.getMeasuredHeight());
        // Same y as the center button, directly to its left.
        rect.offsetTo(centerRect.left - rect.width(), startY);

        Slot bottomSlot = children.get(4);
        rect = bottomSlot.rect;

        // place the bottom left view inside the map
        rect.set(0, 0, bottomSlot.view.getMeasuredWidth(), bottomSlot.view.getMeasuredHeight());
        // Inset 16 units from the left and from the map's bottom. At density 2 that is 32 px from
        // each edge.
        rect.offsetTo((int) (density * 16), mapRect.bottom - rect.height() - (int) (density * 16));


        setViewLayoutFromRect(mapSlot);
        setViewLayoutFromRect(centerSlot);
        setViewLayoutFromRect(topSlot);
        setViewLayoutFromRect(leftSlot);
        setViewLayoutFromRect(bottomSlot);

        // Each bringChildToFront puts its view on top. Ordering the map first leaves every button
        // drawn above it.
        bringChildToFront(mapSlot.view);
        bringChildToFront(centerSlot.view);
        bringChildToFront(topSlot.view);
        bringChildToFront(leftSlot.view);
        bringChildToFront(bottomSlot.view);
    }

    private void measureChild(int slot, int size, int mode) {
        Slot s = children.get(slot);
        // Both dimensions get the same spec. With EXACTLY this makes square buttons, and with
        // AT_MOST it caps slot 4 at contentWidth in both directions.
        s.view.measure(MeasureSpec.makeMeasureSpec(size, mode),
                MeasureSpec.makeMeasureSpec(size, mode));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        containerHeight = MeasureSpec.getSize(heightMeasureSpec);

        // (1<<3)+(1<<1) is 10. Children are measured only when both sides exceed 10 px, but the
        // container reports its spec sizes either way.
        if (containerWidth > (1 << 3) + (1 << 1) && containerHeight > (1 << 3) + (1 << 1)) {
            computeContentSize();

            Slot s = children.get(0);
            s.view.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

            measureChild(1, buttonSize, MeasureSpec.EXACTLY);
            measureChild(2, buttonSize, MeasureSpec.EXACTLY);
            measureChild(3, buttonSize, MeasureSpec.EXACTLY);

            measureChild(4, contentWidth, MeasureSpec.AT_MOST);

        }

        setMeasuredDimension(containerWidth, containerHeight);
        return;
    }

}
