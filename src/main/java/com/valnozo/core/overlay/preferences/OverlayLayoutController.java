/*
 * Runs an on-screen editor in system overlay windows for placing, sizing and fading overlay
 * indicators, with separate portrait and landscape lists of Indicator. showFab adds a mini menu
 * button as its own window. Tapping the button adds a full-screen container holding the edit board
 * and a menu whose items open a ParamDialog for size or alpha, or close the editor. Dialog results
 * come back through onValueChanged, which uses the mode set by onItemClick, and are applied to
 * both the board and the stored lists. The container's layout tracks orientation and redraws the
 * board from the matching list, and board moves are copied back through onIndicatorMoved.
 */
package com.valnozo.core.overlay.preferences;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.editor.Indicator;
import com.valnozo.core.editor.ParamDialog;
import com.valnozo.core.editor.ScreenEditBoard;
import com.valnozo.core.fab.BaseFAB;
import com.valnozo.core.fab.BaseFabMenu2;
import com.valnozo.toolcore.config.ThemeConfig;

import java.util.ArrayList;

public class OverlayLayoutController implements BaseFabMenu2.ItemClickListener, ParamDialog.ValueListener,
        ScreenEditBoard.BoardListener, View.OnClickListener {

    Context context;

    /**
     * Sizes are in pixels. setupViews replaces maxSize with the display's smaller side, and
     * addItem raises currentSize to the largest item's smaller side.
     */
    private int minSize = 50;
    private int minItemSize = 20;
    private int maxSize = 200;
    private int defaultSize = 50;
    private int currentSize = 60;
    /**
     * Stored in the 0..255 range.
     */
    private int alpha = 200;

    /**
     * Portrait indicators here, landscape ones in layoutItemsAlt. addItem fills both lists in
     * step, and replaceItem matches entries by id.
     */
    private ArrayList<Indicator> layoutItems = new ArrayList<Indicator>();
    private ArrayList<Indicator> layoutItemsAlt = new ArrayList<Indicator>();

    /**
     * Set in onLayout from the container's shape. addItem and setSize use it to choose a list.
     */
    private boolean isVertical = false;

    private Rect menuRect = new Rect();
    private Rect buttonRect = new Rect();
    private static final Rect emptyRect = new Rect();

    ScreenEditBoard editBoard;
    BaseFAB menuButton;
    BaseFabMenu2 fabMenu;

    private boolean menuVisible = false;
    /**
     * The last menu item id, so onValueChanged knows which dialog sent the value.
     */
    private int selectedMode = 0;

    OverlayContainer container;

    /**
     * The factor between stored alpha and the 0..100 dialog value. 200 shows as 200/2.56 = 78, and
     * 78 comes back as 78*2.56 = 199.68, rounded to 200. A dialog value of 100 maps to 255.
     */
    private float density = 2.56f;

    /**
     * Builds all the views, but nothing is attached to a window until showFab.
     */
    public OverlayLayoutController(Context context) {
        this.context = context;
        setupViews(true);
    }

    /**
     * Closes the editor and puts the menu button back. If the container is not attached, the
     * removal exception is ignored.
     */
    private void removeOverlayContainer() {
        editBoard.hide();

        fabMenu.hide();
        menuButton.show();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.removeView(container);
        } catch (Exception e) {
        }
    }

    /**
     * The container is added full screen and the board is redrawn from the stored lists. If adding
     * the window fails, the error is swallowed, and the board and menu show calls still run.
     */
    private void showMenu() {
        this.menuButton.fadeOut();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        try {
            WindowManager.LayoutParams lpEditor = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    (Build.VERSION.SDK_INT < 26) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 264, PixelFormat.TRANSLUCENT);
            lpEditor.gravity = Gravity.TOP | Gravity.LEFT;

            wm.addView(container, lpEditor);
            relayoutItems(false);
        } catch(WindowManager.BadTokenException e) {
        } catch(SecurityException e) {
        } catch(IllegalStateException e) {
        }

        this.editBoard.show();
        this.fabMenu.setAlpha(0.0F);
        this.fabMenu.setVisibility(View.VISIBLE);
        this.fabMenu.show();
    }

    private void setupViews(boolean create) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // For example, 1080×2340 gives a maxSize of 1080.
        maxSize = Math.min(dm.widthPixels, dm.heightPixels);

        this.menuButton = new BaseFAB(context, "\uE150");
        this.menuButton.setMini(true);
        this.menuButton.setOnClickListener(this);

        this.fabMenu = new BaseFabMenu2(context);

        this.editBoard = new ScreenEditBoard(context);
        this.editBoard.addListener(this);

        // The item ids 1, 2 and 4 are the cases that onItemClick handles.
        this.fabMenu.addItem(1, 100, "\uE428");
        this.fabMenu.addItem(2, 100, "\uE427");
        this.fabMenu.addItem(4, 100, "\uE5CD");
        this.fabMenu.addClickListener(this);

        this.fabMenu.setVisibility(View.INVISIBLE);

        // Only the board and the menu go in the container. The menu button is its own window.
        this.container = new OverlayContainer(context);

        this.container.addView(this.editBoard);
        this.container.addView(this.fabMenu);
    }

    /**
     * Copies the moved indicator's fields into the first stored entry with the same id, so the
     * list keeps its own objects. If no id matches, nothing changes.
     */
    private void replaceItem(Indicator indicator, ArrayList<Indicator> items) {
        for (Indicator ind : items) {
            if (ind.id == indicator.id) {
                ind.copyFrom(indicator);
                return;
            }
        }
    }

    private void relayoutItems(boolean remove) {
        this.editBoard.clearIndicators();

        // The list is chosen from the board's orientation, and the stored alpha is then applied to
        // every indicator.
        ArrayList<Indicator> itemsToLayout = this.editBoard.isVertical() ? this.layoutItems : this.layoutItemsAlt;
        for (Indicator indicator : itemsToLayout) {
            this.editBoard.addIndicator(indicator.id, indicator.label, (int)indicator.x, (int)indicator.y, (int)indicator.width, (int)indicator.height, (int)indicator.cornerRadiusX, (int)indicator.cornerRadiusY, indicator.shape);
        }

        this.editBoard.setAlphaToAll(this.alpha);
    }

    private void setItemSize(int newSize, ArrayList<Indicator> items) {
        for (Indicator ind: items) {
            // Items are made square, with a radius of half the size; integer division turns 61
            // into 30.
            ind.height = ind.width = newSize;
            ind.setRadius(newSize/2);
        }
    }

    private void setItemAlpha(int newAlpha, ArrayList<Indicator> items) {
        for (Indicator ind: items) {
            ind.alpha = newAlpha;
        }
    }

    @Override
    public void onItemClick(int itemId) {
        this.selectedMode = itemId;

        switch (itemId) {

            case 1:
                ParamDialog pdSize = this.editBoard.getParamDialog();
                pdSize.setTitle(ResourceIds.overlay_size_title);
                // The size dialog starts at currentSize, defaults to minSize, and is capped at
                // maxSize.
                pdSize.setValue(this.currentSize);
                pdSize.setDefaultValue(this.minSize);
                pdSize.setLegacyFlag(this.minItemSize);
                pdSize.setMax(this.maxSize);

                pdSize.setListener(this);
                pdSize.show();
                break;

            case 2:
                ParamDialog pdAlpha = this.editBoard.getParamDialog();
                pdAlpha.setTitle(ResourceIds.overlay_alpha_title);
                // The alpha dialog reuses defaultSize as its default. Its default of 50 comes back
                // as round(50×2.56) = 128.
                pdAlpha.setValue((int)(this.alpha/this.density));
                pdAlpha.setDefaultValue(this.defaultSize);
                pdAlpha.setLegacyFlag(0);
                pdAlpha.setMax(100);

                pdAlpha.setListener(this);
                pdAlpha.show();
                break;

            case 4:
                removeOverlayContainer();
                break;

        }
    }

    @Override
    public void onValueChanged(int newValue) {
        switch (this.selectedMode) {

            case 1:
                setSize(newValue);
                break;

            case 2:
                // Math.round on a float returns an int. The 255 cap covers the top of the dialog's
                // range, where 100×2.56 would be 256.
                setAlpha2(Math.min(255, Math.round(newValue * this.density)));
                break;

        }
    }

    @Override
    public void onIndicatorMoved(Indicator indicator, boolean replace) {
        // The board decides the flag. True updates the portrait list, and false updates the
        // landscape list.
        if (replace) {
            replaceItem(indicator, this.layoutItems);
        } else {
            replaceItem(indicator, this.layoutItemsAlt);
        }
    }

    @Override
    public void onBoardCleared() {
    }

    /**
     * Both variants are stored, but only the one for the current orientation is drawn. For
     * example, with currentSize 60, an 80×120 item raises it to 80, and a 40×40 item leaves it at
     * 60.
     */
    public void addItem(int id, Indicator portrait, Indicator landscape) {
    	layoutItems.add(portrait);
        layoutItemsAlt.add(landscape);

        Indicator indicator;
        int itemWidth, itemHeight;

        if (isVertical) {
            indicator = portrait;
            this.editBoard.addIndicator(indicator.id, indicator.label, (int)indicator.x, (int)indicator.y, (int)indicator.width, (int)indicator.height, (int)indicator.cornerRadiusX, (int)indicator.cornerRadiusY, indicator.shape);
            itemWidth  = (int)portrait.width;
            itemHeight = (int)portrait.height;
        } else {
            indicator = landscape;
            this.editBoard.addIndicator(indicator.id, indicator.label, (int)indicator.x, (int)indicator.y, (int)indicator.width, (int)indicator.height, (int)indicator.cornerRadiusX, (int)indicator.cornerRadiusY, indicator.shape);
            itemWidth  = (int)landscape.width;
            itemHeight = (int)landscape.height;
        }

        int currMax = currentSize;
        if (currMax < Math.min(itemWidth, itemHeight)) {
            currMax = Math.min(itemWidth, itemHeight);
            this.currentSize = currMax;
        }
    }

    public void clearItems() {
        this.editBoard.clearIndicators();

        this.layoutItemsAlt.clear();
        this.layoutItems.clear();
    }

    public Indicator[] getLandscapeItems() {
        // The returned arrays are new, but their elements are the same Indicator objects as in the
        // lists.
        return this.layoutItemsAlt.toArray(new Indicator[this.layoutItemsAlt.size()]);
    }

    @Override
    public void onClick(View v) {
        if (v == this.menuButton) {
            showMenu();
        }
    }

    public Indicator[] getPortraitItems() {
        return this.layoutItems.toArray(new Indicator[this.layoutItems.size()]);
    }

    /**
     * Places its children by hand and keeps the controller's orientation and rectangles up to
     * date.
     */
    private class OverlayContainer extends ViewGroup {

        public OverlayContainer(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        // Nothing is recomputed unless the bounds actually changed.
	        if (!changed) {
                return;
            }

            int w = r - l;
            int h = b - t;

            // The shape decides orientation: 1080 wide by 2340 high counts as vertical.
            boolean vertical = (h > w);
            boolean relayout = vertical != OverlayLayoutController.this.isVertical;
            OverlayLayoutController.this.isVertical = vertical;

            Rect rect = new Rect(0, 0, OverlayLayoutController.this.fabMenu.getMeasuredWidth(), OverlayLayoutController.this.fabMenu.getMeasuredHeight());

            // The menu's right edge sits at 90% of the width and its top at 10% of the height. For
            // w=1080, the right edge is at x=972.
            rect.offsetTo((int)(w * 0.9F - OverlayLayoutController.this.fabMenu.getMeasuredWidth()), (int)(h * 0.1F));

            OverlayLayoutController.this.fabMenu.layout(rect.left, rect.top, rect.right, rect.bottom);

            // The mini button is centered on the menu's own button area, shifted to the menu's
            // position.
            Rect menuRect = OverlayLayoutController.this.fabMenu.getMenuButtonRect();
            menuRect.offsetTo(rect.left, rect.top);

            int cx = menuRect.centerX();
            int cy = menuRect.centerY();
            int mbsize = OverlayLayoutController.this.menuButton.getMeasuredWidth()/2;

            OverlayLayoutController.this.menuRect.set(l, t, r, b);
            OverlayLayoutController.this.buttonRect.set(cx - mbsize, cy - mbsize, cx + mbsize, cy + mbsize);

            OverlayLayoutController.this.menuButton.layout(OverlayLayoutController.this.buttonRect.left, OverlayLayoutController.this.buttonRect.top, OverlayLayoutController.this.buttonRect.right, OverlayLayoutController.this.buttonRect.bottom);
            OverlayLayoutController.this.editBoard.layout(l, t, r, b);

            // The board is rebuilt from the other list only when the orientation flips.
            if (relayout) {
                OverlayLayoutController.this.relayoutItems(true);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Children are measured with the container's own specs.
            OverlayLayoutController.this.menuButton.measure(widthMeasureSpec, heightMeasureSpec);
            OverlayLayoutController.this.fabMenu.measure(widthMeasureSpec, heightMeasureSpec);
            OverlayLayoutController.this.editBoard.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void hideAll() {
        this.menuButton.show();
        this.fabMenu.setAlpha(0.0F);
        this.fabMenu.setVisibility(View.INVISIBLE);

        this.menuVisible = false;

        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        // Both removals share one try block, so if the first one throws, the second is skipped.
        try {
            wm.removeView(this.menuButton);
            wm.removeView(this.container);
        } catch (Exception e) {
        }
    }

    public boolean isMenuVisible() {
        return this.menuVisible;
    }

    public void onBoundsChanged(int width, int height, int left, int top) {
    }

    /**
     * Updates the board and both orientation lists, so portrait and landscape share one alpha.
     */
    public void setAlpha2(int newAlpha) {
        this.alpha = newAlpha;

        this.editBoard.setAlphaToAll(this.alpha);
        this.editBoard.invalidate();

        setItemAlpha(newAlpha, this.layoutItems);
        setItemAlpha(newAlpha, this.layoutItemsAlt);
    }

    /**
     * The board resizes every indicator, but only the list for the current orientation is updated.
     */
    public void setSize(int newSize) {
        this.currentSize = newSize;

        this.editBoard.setIndicatorSize(newSize, newSize);
        this.editBoard.invalidate();

        if (this.isVertical) {
            setItemSize(newSize, this.layoutItems);
        } else {
            setItemSize(newSize, this.layoutItemsAlt);
        }
    }

    public void showFab() {
    	WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
    	DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels, height = dm.heightPixels;

        emptyRect.set(0, 0, width, height);

        // Types below API 26 use TYPE_SYSTEM_ALERT. From 26 on, apps must use
        // TYPE_APPLICATION_OVERLAY instead.
        WindowManager.LayoutParams lpFab = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                (Build.VERSION.SDK_INT < 26) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 264, PixelFormat.TRANSLUCENT);
        lpFab.gravity = Gravity.TOP | Gravity.LEFT;

        // For example, width 1080 with sizeUnit 56 gives x = 972 − 112 = 860.
        lpFab.x = (int)(width * 0.9F - ThemeConfig.getInstance(this.context).sizeUnit * 2);
        lpFab.y = (int)(height * 0.1F);
        try {
            wm.addView(menuButton, lpFab);
            menuButton.show();
            // menuVisible becomes true only when the window was actually added.
            menuVisible = true;
        } catch(WindowManager.BadTokenException e1) {
            return;
        } catch (SecurityException e2) {
            return;
        } catch (IllegalStateException e3) {
            return;
        }
    }

}
