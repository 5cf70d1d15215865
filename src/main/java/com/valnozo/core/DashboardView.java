/*
 * Builds and arranges the main dashboard screen as a custom ViewGroup. onMeasure takes the screen
 * size and orientation from the measure specs and calls layoutAndMeasureAll. That method creates
 * each missing child once through factories on the host activity and measures it from a slot size
 * based on the shorter screen side. onLayout then calls bringViewsToFront, which places children
 * with layoutPortrait or layoutLandscape and restacks them. Touches and long presses from child
 * controls open the radial menu, the multicontrol overlay or a context menu, and menu callbacks
 * flip values in the current SharedPreferences profile before asking the host to refresh. Fields
 * such as viewMode, portrait, the open/shown flags and the recent and favorite app lists link
 * these paths.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.valnozo.core.applauncher.AppLauncherDialogs;
import com.valnozo.core.appservices.Cell;
import com.valnozo.core.appservices.ShortcutCell;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.units.WeatherPanelView;
import com.valnozo.core.views.ClockWidget;
import com.valnozo.core.views.MainInfoView;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.views.SpeedometerView2;
import com.valnozo.core.views.TouchButton;
import com.valnozo.core.views.TripStatusView;
import com.valnozo.core.widget.HudMenuView;
import com.valnozo.core.widget.MainMenuWidget;
import com.valnozo.core.widget.TouchMulticontrol;
import com.valnozo.core.widget.buttons.ButtonGrid;
import com.valnozo.core.widget.buttons.SpeedLimitsPanel;
import com.valnozo.core.widget.buttons.SpeedUnitsPanel;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.MenuItem2;
import com.valnozo.lib.PairChangeListener;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;
import com.google.android.material.snackbar.Snackbar;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main screen view group. Creates, measures and lays out all parts of the main screen depending on the
 * current orientation and view mode, and shows or hides the flyout menus and panels.
 */
public class DashboardView extends ViewGroup implements
        View.OnClickListener,
        ControlView.TouchListener,
        Animation.AnimationListener,
        HudMenuView.OnActionListener,
        ControlView.LongPressListener,
        TouchMulticontrol.TouchActionListener,
        ControlView.EventListener,
        ButtonGrid.OnActionListener,
        PairChangeListener,
        AppLauncherDialogs.ItemActionListener {

    /**
     * Parsed once at class load from the SDK string in Build.VERSION; refreshToolMenus compares it
     * with 13 to decide whether the tool menus get their one-second update.
     */
    static final int SDK_VERSION = Integer
            .parseInt(Build.VERSION.SDK);

    /**
     * Defaults only: initView replaces both with dimension resources. Every factory createView
     * call receives these as its small-size hints.
     */
    protected int smallWidth = 80;
    protected int smallHeight = 90;

    /**
     * initView sets these to half of the resource dimensions, then multiplies them by 1.1 on
     * screens whose aspect ratio is above 1.6. For example, 270 becomes 135, then 148 after int
     * truncation.
     */
    protected int bigWidth = 135;
    protected int bigHeight = 135;

    /**
     * Both heights are in density-independent units and are multiplied by density wherever they
     * are used. For example, panelHeight 64 at density 2 gives a 128 px top bar measure.
     */
    protected int topBarHeight = 53;
    protected int panelHeight = 64;
    /**
     * Replaced in initView by 7 * density, for example 14 px at density 2. It drops to 2 px when
     * the longer screen side is 400 px or less.
     */
    protected int margin = 7;

    /**
     * density comes from the one_pixel_real dimension resource. aspectRatio is always the longer
     * screen side divided by the shorter, so it is at least 1.
     */
    protected float density = 1;
    protected float aspectRatio = 1;

    /**
     * The constructor casts its Context to this activity type, so building the view from any other
     * Context throws ClassCastException. Nearly every create and menu method reads tools,
     * launchers and preferences through it.
     */
    protected SpeedometerBaseActivity host;

    /**
     * speedometer receives id 23 and digitalGauge id 21 when created. onControlTouch and
     * onControlLongPress pick their behavior by comparing these ids.
     */
    protected ControlView speedometer = null;
    protected ControlView digitalGauge = null;

    /**
     * Created together by createToolMenus with ids 24 and 25. When showWeather is on, sliderView
     * is inserted as child 0 of toolMenuRight.
     */
    protected ToolScroller toolMenuLeft = null;
    protected ControlView rightGauge = null;
    protected ControlView sliderView = null;
    /**
     * topBar stays null unless host.addressFinder exists when measureTopBar first runs, so every
     * helper that touches it checks for null under layoutLock.
     */
    protected MainInfoView topBar = null;

    protected ControlView leftGauge = null;
    protected ToolScroller toolMenuRight = null;
    protected ControlView cornerLabelA = null;
    protected ControlView bottomLabel = null;
    protected ClockWidget infoPanelLabel = null;
    protected ControlView batteryGauge = null;
    protected ControlView borderedWidget = null;
    protected ControlView gaugeBadge = null;

    /**
     * loadPreferences refreshes showBattery and showPark from the profile. setViewMode and
     * loadPreferences read all three flags to decide whether the matching gauge may become
     * visible.
     */
    protected boolean showBattery = true;
    protected boolean showPark = true;
    protected boolean showGaugeBadge = false;

    /**
     * These overlays use ids 30, 31, 32 and 33. They are measured and laid out over the full view
     * and start invisible, except the touch button.
     */
    protected HudMenuView radialMenu = null;
    protected View touchButtonView = null;
    protected TouchMulticontrol multicontrol = null;
    protected ButtonGrid contextMenu = null;

    /**
     * Replaced in initView by a string resource. onControlLongPress uses it as the label of the
     * first empty recent or favorite app slot.
     */
    private String hintText = "Tap to add\na new item";

    /**
     * Guards creation, measurement, layout and visibility changes of topBar in the top-bar helpers
     * and in onAnimationEnd, so those steps do not interleave.
     */
    protected final Object layoutLock = new Object();
    /**
     * Set in initView from host.hasParkingStored(). It decides whether borderedWidget is created,
     * measured and placed.
     */
    protected boolean hasExtraGauge = false;
    protected boolean hasTopBar = false;

    /**
     * initView first fills these from display metrics. onMeasure then overwrites them with the
     * measure-spec sizes and swaps them so that screenWidth is the larger value in landscape and
     * the smaller in portrait.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Holds the squared move threshold, so the move check needs no square root. initView computes
     * it as (1.5 * scaled touch slop) squared; a slop of 16 gives 24, so the value is 576.
     */
    private long touchSlopSquared = 25;

    public boolean isTablet = false;
    public boolean portrait = false;

    // size of speedometer slot (square slot)
    protected Rect sizeRect = new Rect();
    /**
     * Set by both layout methods to the digitalGauge slot height divided by 1.8. For example, 180
     * px gives 100. It sizes the context menu and offsets where that menu opens.
     */
    protected float hudScale = 1;
    /**
     * Set by onMeasure to the measured bounds, with its origin at 0,0.
     */
    protected Rect screenRect = new Rect();

    /**
     * hapticFeedback and showWeather are reloaded from the profile in loadPreferences.
     * onValuesChanged reads hapticFeedback before opening an app item menu; showWeather decides
     * whether the weather panel is child 0 of toolMenuRight.
     */
    private boolean hapticFeedback = true;
    private boolean showWeather = true;
    /**
     * Read in onAnimationEnd. While false, the end of any animation other than activeAnimation
     * hides topBar.
     */
    protected boolean pendingHide = true;

    // 0 = car view, 1 = HUD view
    protected int viewMode = 0;

    /**
     * Full-size overlays with ids 34, 35 and 36. Radial menu actions open them at a button
     * position, and each has a show and a hide helper that keeps its flag in step.
     */
    protected SpeedUnitsPanel leftPanel = null;
    protected SpeedLimitsPanel rightPanel = null;
    protected MainMenuWidget speedPanel = null;

    /**
     * Compared by identity in onAnimationEnd. A match clears the animation from borderedWidget
     * instead of hiding the top bar.
     */
    private Animation activeAnimation = null;

    /**
     * Each open or shown flag is set by its show helper and cleared by the matching hide helper.
     * radialMenuOpen is also cleared when a radial menu action reports action 0.
     */
    public boolean radialMenuOpen = false;
    public boolean leftPanelShown = false;
    public boolean rightPanelShown = false;
    public boolean speedPanelShown = false;
    public boolean contextMenuShown = false;

    /**
     * Atomic so that only the first ACTION_DOWN in long-press mode sets up the multicontrol.
     * getAndSet returns true for repeated downs, which then skip setup. onTouchAction resets it
     * when the multicontrol reports up or cancel.
     */
    protected AtomicBoolean touchPressed = new AtomicBoolean(false);
    /**
     * Down position and moved flag for the speedometer gesture. ACTION_MOVE compares the squared
     * distance from this point with touchSlopSquared.
     */
    protected int touchDownX = 0;
    protected int touchDownY = 0;
    protected boolean touchMoved = false;

    /**
     * When true, speedometer touches drive the multicontrol overlay and a tap counts only if the
     * finger did not move. When false, a tap inside the max-speed rectangle toggles that shot
     * instead.
     */
    protected boolean longPressPending = false;

    /**
     * Each list holds at most its cap, 3 by default. onControlLongPress shows this many slots,
     * filled apps first, then one hint slot when there is room. Favorite entries use item ids
     * offset by 70.
     */
    protected int maxRecentApps = 3;
    protected LinkedList<Cell> recentApps = new LinkedList<Cell>();
    protected int maxFavoriteApps = 3;
    protected LinkedList<Cell> favoriteApps = new LinkedList<Cell>();

    /**
     * Created lazily by onValuesChanged the first time an app item's context menu is requested,
     * then reused.
     */
    AppLauncherDialogs appPicker = null;

    /**
     * Casts the context to the host activity before initView, because initView reads host fields.
     */
    public DashboardView(Context context) {
        super(context);
        host = (SpeedometerBaseActivity) context;
        initView(context);
    }

    /**
     * x and y are in the speedometer's own coordinates. The center is half its measured size and
     * the radius is the smaller half. For 300x200 the center is 150,100 and the radius is 100:
     * point 150,10 is 90 away and counts as inside, point 10,100 is 140 away and does not.
     */
    private boolean isInsideCircle(int x, int y) {
        int w = speedometer.getMeasuredWidth() / 2;
        int h = speedometer.getMeasuredHeight() / 2;
        float dx = w - x;
        float dy = h - y;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d < Math.min(w, h))
            return true;
        return false;
    }

    /**
     * Reloads the panel's preferences before showing it, so its toggles reflect values changed
     * elsewhere. Unlike the radial menu, it does not dim the gauges.
     */
    private void showRightPanel() {
        rightPanel.loadPreferences();
        rightPanel.setVisibility(View.VISIBLE);
        rightPanel.show();
        rightPanelShown = true;
    }

    /**
     * After showing the panel, brings it to the front, then the touch button and the multicontrol,
     * so those two stay above the panel in z-order.
     */
    private void showSpeedPanel() {
        speedPanel.loadPreferences();
        speedPanel.setVisibility(View.VISIBLE);
        speedPanel.show();
        speedPanelShown = true;
        bringChildToFront(speedPanel);
        bringChildToFront(touchButtonView);
        bringChildToFront(multicontrol);
    }

    /**
     * Shows the button grid without dimming, which is why hideContextMenu does not undim.
     */
    private void openContextMenu() {
        contextMenu.setVisibility(View.VISIBLE);
        contextMenu.show();
        contextMenuShown = true;
    }

    /**
     * Unlike showRightPanel and showSpeedPanel, this does not reload the panel's preferences
     * before showing it.
     */
    private void showLeftPanel() {
        leftPanel.setVisibility(View.VISIBLE);
        leftPanel.show();
        leftPanelShown = true;
    }

    /**
     * Shows the radial menu and dims the other views, unless the speedometer is mirrored in HUD mode.
     */
    private void showRadialMenu() {
        // Returns before dimming when the speedometer reports view mode 1 with mirroring enabled,
        // so the menu never opens over a mirrored HUD. The cast throws ClassCastException if the
        // speedometer is another ControlView type.
        if (speedometer != null) {
            if (((SpeedometerView2) speedometer).getViewMode() == 1 &&
                    ((SpeedometerView2) speedometer).isMirroringEnabled())
                return;
            ((SpeedometerView2) speedometer).startAnnouncement();
        }
        // Dims every gauge first. The matching hideRadialMenu undims them again.
        dimAllViews();
        radialMenu.setVisibility(View.VISIBLE);
        radialMenu.reopenMenu();
        radialMenuOpen = true;
    }

    /**
     * Creates missing controls and measures all of them.
     *
     * @param width  the measured width of this view
     * @param height the measured height of this view
     */
    private synchronized void layoutAndMeasureAll(int width, int height) {
        // Stops when there is no room inside the margins. For example, with a 14 px margin either
        // side must be above 28 px.
        if ((width <= margin * 2) || (height <= margin * 2))
            return;

        // Border stroke is 2% of the shorter side; 1080 px gives 21.6.
        float strokeWidth = Math.min(width, height) * 0.02f;

        // When called from onMeasure, width and height equal screenWidth and screenHeight, so both
        // ratios are 1. They differ only if the given size disagrees with the stored screen size.
        float w_h_ratio = width / (float) screenWidth;
        float h_h_ratio = height / (float) screenHeight;

        // screenAspect is the longer side over the shorter. For example, 1200x800 gives 1.5.
        float screenAspect = (float) Math.max(screenWidth, screenHeight)
                / Math.min(screenWidth, screenHeight);

        // The slot starts at the shorter side and shrinks on squarer screens. For 1200x800 the
        // slot is 800 * 1.5 / 1.6 = 750. The compound assignment truncates back to int.
        int slotSize = Math.min(screenWidth, screenHeight);
        if (screenAspect < 1.6) {
            slotSize *= screenAspect / 1.6;
        }

        // heightLoss is how much shorter the given height is than screenHeight. When it is zero,
        // each fraction pair below takes its smaller value.
        int heightLoss = screenHeight - height;
        int slotWidth = slotSize - heightLoss;

        // Only when hasTopBar is set does the top bar's height in px come off the slot and the
        // bottom limit.
        float slideHeight = 0;
        if (hasTopBar) {
            slideHeight = topBarHeight * density;
        }

        if (!portrait) {
            slotWidth -= slideHeight;
        }

        float slotWidthF = slotWidth;
        float slotSizeF = slotSize;

        // Main gauge size as a fraction of slot width. Landscape with no height loss and a 750 px
        // slot gives 0.52 * 750 = 390.
        float primarySize = (portrait ? (heightLoss == 0 ? 0.45f : 0.5f) : (heightLoss == 0 ? 0.52f : 0.62f)) * slotWidthF;
        // oneThirdSize is only a creation size hint for leftGauge and rightGauge, scaled by
        // respRatio.
        float oneThirdSize = 0.62f * slotSizeF;

        // gaugeSize is the creation hint for the digital, battery and bordered gauges. infoHeight
        // is their measured edge; in landscape with a 750 px slot it is 0.33 * 750 = 247.5.
        float gaugeSize = slotSizeF * 0.33f;
        float infoHeight = (portrait ? (heightLoss == 0 ? 0.30f : 0.32f) : 0.33f) * slotWidthF;

        // Screens whose longer side is under 400 px use larger fractions of the slot.
        if (Math.max(screenWidth, screenHeight) < 400) {
            primarySize = slotWidthF
                    * (portrait ? (heightLoss == 0 ? 0.53f : 0.58f) : (heightLoss == 0 ? 0.63f : 0.75f));
            oneThirdSize = slotSizeF * 0.75f;

            infoHeight = slotWidthF * (portrait ? (heightLoss == 0 ? 0.35f : 0.37f) : (heightLoss == 0 ? 0.37f : 0.42f));
            gaugeSize = slotSizeF * 0.42f;

            // The slot grows by 1.2 only after the float copies were taken. The fractions above
            // still use the old sizes, while later measurements that read slotSize or slotWidth
            // use the enlarged ints.
            if (!portrait && heightLoss != 0) {
                slotSize *= 1.2f;
                slotWidth *= 1.2f;
            }
        } else if (Math.max(screenWidth, screenHeight) <= 480) {
            // Screens from 400 to 480 px change only the info and gauge fractions.
            infoHeight = slotWidthF * (portrait ? (heightLoss == 0 ? 0.30f : 0.32f) : (heightLoss == 0 ? 0.33f : 0.39f));
            gaugeSize = slotSizeF * 0.39f;
        }

        if (portrait) {
            w_h_ratio = width / (float) screenWidth;
            h_h_ratio = height / (float) screenHeight;
        }

        // ratio, the smaller scale, sizes what is measured. respRatio, the larger, sizes the
        // creation hints passed to the factories.
        float ratio = Math.min(w_h_ratio, h_h_ratio);
        float respRatio = Math.max(w_h_ratio, h_h_ratio);

        // HUD mode (viewMode 1) uses the full height. Otherwise the slide height and one margin
        // are kept free at the bottom.
        float bottomLimit = height;
        if (viewMode != 1) {
            bottomLimit = height - slideHeight - margin;
        }

        // don't create controls when available place is too small
        if (speedometer == null && (slotSize - margin * 2 < 10 || gaugeSize * respRatio < 10))
            return;

        // Overlays are created before the gauges. Each create runs only while its field is null,
        // so repeated measures reuse the same children.
        if (touchButtonView == null)
            createTouchButton(width, height);
        if (radialMenu == null)
            createRadialMenu(width, height);
        if (leftPanel == null)
            createSidePanel(width, height);
        if (rightPanel == null)
            createBottomPanel(width, height);
        if (speedPanel == null)
            createSpeedPanel(width, height);
        if (multicontrol == null)
            createTouchMulticontrol(width, height);
        if (contextMenu == null)
            createContextMenu(width, height);

        // The creation hint is the slot minus both margins. For example, (750 - 28) * 1 = 722 px,
        // which createSpeedometer caps at the shorter screen side.
        if (speedometer == null) {
            createSpeedometer(
                    (int) ((slotSize - margin * 2) * respRatio),
                    (int) ((slotSize - margin * 2) * respRatio));
        }

        // gaugesPanelWidth stays slotSize in portrait and becomes slotWidth in landscape. It sets
        // the width of infoPanelLabel further down.
        float gaugesPanelWidth = slotSize;
        speedometer.setBorderWidth(strokeWidth);

        // In portrait HUD mode the speedometer fills the whole view. Car mode measures a square of
        // the slot minus margins times ratio, and sizeRect records that square.
        if (portrait) {
            if (viewMode == 1)
                speedometer.measure(
                        MeasureSpec.makeMeasureSpec(width,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height,
                                MeasureSpec.EXACTLY));
            else
                speedometer.measure(
                        MeasureSpec.makeMeasureSpec(
                                (int) ((slotSize - margin * 2) * ratio),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int) ((slotSize - margin * 2) * ratio),
                                MeasureSpec.EXACTLY));
            sizeRect.set(0, 0,
                    (int) ((slotSize - margin * 2) * ratio),
                    (int) ((slotSize - margin * 2) * ratio));
        } else {
            // Landscape HUD takes the full width and the height down to bottomLimit. Car mode is
            // slotWidth - margin wide, and also slotWidth - margin high, less the top bar height
            // when the window has the action bar feature.
            if (viewMode == 1)
                speedometer.measure(
                        MeasureSpec.makeMeasureSpec(width,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) bottomLimit,
                                MeasureSpec.EXACTLY));
            else
                speedometer.measure(
                        MeasureSpec.makeMeasureSpec(
                                (slotWidth - margin) * 1,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int) ((host.getWindow().hasFeature(
                                        Window.FEATURE_ACTION_BAR)) ? (slotWidth - margin - topBarHeight
                                        * density)
                                        : (slotWidth - margin)),
                                MeasureSpec.EXACTLY));
            gaugesPanelWidth = slotWidth;
        }

        // leftGauge is measured square at 98% of primarySize times ratio, or 90% on small portrait
        // screens. For 390 px at ratio 1 that is 382 px.
        if (leftGauge == null) {
            createLeftGauge((int) (oneThirdSize * respRatio),
                    (int) (oneThirdSize * respRatio));
        }
        leftGauge.setBorderWidth(strokeWidth);
        if (Math.max(screenWidth, screenHeight) < 400 && portrait) {
            leftGauge.measure(
                    MeasureSpec.makeMeasureSpec(
                            (int) (primarySize * ratio * 0.9), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (int) (primarySize * ratio * 0.9), MeasureSpec.EXACTLY));
        } else
            leftGauge.measure(
                    MeasureSpec.makeMeasureSpec(
                            (int) (primarySize * ratio * 0.98), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (int) (primarySize * ratio * 0.98), MeasureSpec.EXACTLY));

        // rightGauge uses the full primarySize, except on portrait screens of 400 px or more where
        // it takes 92%.
        if (rightGauge == null) {
            createAltGauge((int) (oneThirdSize * respRatio),
                    (int) (oneThirdSize * respRatio));
        }
        rightGauge.setBorderWidth(strokeWidth);
        if (portrait) {
            if (Math.max(screenWidth, screenHeight) < 400) {
                rightGauge.measure(
                        MeasureSpec.makeMeasureSpec((int) (primarySize * ratio),
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (primarySize * ratio),
                                MeasureSpec.EXACTLY));
            } else {
                rightGauge.measure(
                        MeasureSpec.makeMeasureSpec(
                                (int) (primarySize * ratio * 0.92), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int) (primarySize * ratio * 0.92), MeasureSpec.EXACTLY));
            }
        } else {
            rightGauge.measure(
                    MeasureSpec.makeMeasureSpec((int) (primarySize * ratio),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (primarySize * ratio),
                            MeasureSpec.EXACTLY));
        }

        // digitalGauge and batteryGauge are both measured square at infoHeight times ratio. For
        // example, 247 px.
        if (digitalGauge == null)
            createRightGauge((int) (gaugeSize * respRatio),
                    (int) (gaugeSize * respRatio));
        digitalGauge.setBorderWidth(strokeWidth);

        digitalGauge.measure(
                MeasureSpec.makeMeasureSpec(
                        (int) (infoHeight * ratio), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(
                        (int) (infoHeight * ratio), MeasureSpec.EXACTLY));

        if (batteryGauge == null) {
            createBatteryGauge((int) (gaugeSize * respRatio),
                    (int) (gaugeSize * respRatio));
        }

        batteryGauge.setBorderWidth(strokeWidth);
        batteryGauge.measure(MeasureSpec.makeMeasureSpec(
                (int) (infoHeight * ratio), MeasureSpec.EXACTLY), MeasureSpec
                .makeMeasureSpec((int) (infoHeight * ratio),
                        MeasureSpec.EXACTLY));

        // The bordered widget exists only when a parking value is stored. It is measured at 80% of
        // the info gauge edge.
        if (hasExtraGauge) {
            if (borderedWidget == null)
                createBorderedWidget((int) (gaugeSize * respRatio * 0.8),
                        (int) (gaugeSize * respRatio * 0.8));

            if (borderedWidget != null) {
                borderedWidget.setBorderWidth(strokeWidth);

                borderedWidget.measure(
                        MeasureSpec.makeMeasureSpec(
                                (int) (infoHeight * ratio * 0.8), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (int) (infoHeight * ratio * 0.8), MeasureSpec.EXACTLY));
            }
        }

        // Fraction of the speedometer height where the info area starts: 0.95 on screens up to 480
        // px, else 0.98.
        float topOffset = Math.max(screenWidth, screenHeight) <= 480 ? 0.95f
                : 0.98f;

        // infoSliderRect is used here only for its size, which gives the widths and half heights
        // of the tool menus and slider. The layout methods place those views later.
        Rect infoSliderRect = new Rect();
        infoSliderRect.left = margin;
        infoSliderRect.top = (int) (speedometer.getMeasuredHeight() * topOffset);
        infoSliderRect.right = margin
                + (int) ((slotWidth - margin - infoHeight) * ratio);
        infoSliderRect.bottom = (int) (bottomLimit - ((host.getWindow().hasFeature(
                Window.FEATURE_ACTION_BAR)) ? (float) topBarHeight * density
                : 0));

        // Divider taken off each half height: margin / 4, or margin / 8 on small screens. With a
        // 14 px margin this is 3 or 1, after int division.
        int smallDividerSize = margin / 4;
        if (Math.max(screenWidth, screenHeight) <= 480) {
            smallDividerSize = margin / 8;
        }

        // Both tool menus are created together, and only while both are null. Each receives half
        // the info area height.
        if (toolMenuLeft == null && toolMenuRight == null) {
            createToolMenus(infoSliderRect.width(),
                    infoSliderRect.height() / 2);
        }

        if (toolMenuLeft != null) {
            toolMenuLeft.measure(
                    MeasureSpec.makeMeasureSpec(
                            infoSliderRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(infoSliderRect
                                    .height() / 2 - smallDividerSize,
                            MeasureSpec.EXACTLY));
        }

        if (toolMenuRight != null) {
            toolMenuRight.measure(
                    MeasureSpec.makeMeasureSpec(
                            infoSliderRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(infoSliderRect
                                    .height() / 2 - smallDividerSize,
                            MeasureSpec.EXACTLY));
        }

        // createInfoSlider adds the slider into toolMenuRight, so it has to run after
        // createToolMenus. Menu preferences are restored once, right after the first creation.
        if (sliderView == null) {
            createInfoSlider(infoSliderRect.width(),
                    infoSliderRect.height() / 2);
            host.tripTool.restoreMenuPrefs();
        }

        if (sliderView != null) {
            sliderView.measure(
                    MeasureSpec.makeMeasureSpec(
                            infoSliderRect.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(infoSliderRect
                                    .height() / 2 - smallDividerSize,
                            MeasureSpec.EXACTLY));
        }

        // The clock label spans the gauges panel width. Its height is 75% of infoHeight in
        // portrait and 50% in landscape.
        if (infoPanelLabel != null) {
            if (portrait) {
                infoPanelLabel.measure(
                        MeasureSpec.makeMeasureSpec((int) gaugesPanelWidth,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (infoHeight * 0.75f),
                                MeasureSpec.EXACTLY));
            } else {
                infoPanelLabel.measure(
                        MeasureSpec.makeMeasureSpec((int) gaugesPanelWidth,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (infoHeight * 0.5f),
                                MeasureSpec.EXACTLY));
            }
        }

        if (bottomLabel != null) {
            bottomLabel.measure(
                    MeasureSpec.makeMeasureSpec((int) (infoHeight),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (int) (infoHeight * 0.75f),
                            MeasureSpec.EXACTLY));
        }
        if (cornerLabelA != null) {
            cornerLabelA.measure(
                    MeasureSpec.makeMeasureSpec(
                            (int) (infoHeight),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (int) (infoHeight * 0.75f),
                            MeasureSpec.EXACTLY));
        }

        // May create topBar first. See measureTopBar.
        measureTopBar(width);

        // Every overlay is measured to the whole view so it can cover the screen when shown.
        radialMenu.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        leftPanel.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        rightPanel.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        speedPanel.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        touchButtonView.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        multicontrol.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));

        contextMenu.measure(
                MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY));
    }

    /**
     * Starts invisible. The long-press branch of onControlTouch shows it, and onTouchAction hides
     * it again on up or cancel.
     */
    protected void createTouchMulticontrol(int width, int height) {
        multicontrol = new TouchMulticontrol(host);
        if (multicontrol != null) {
            multicontrol.setId(32);
            multicontrol.setOnTouchActionListener(this);
            addView(multicontrol, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            multicontrol.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the menu's preferences right after creation and routes its button actions to the
     * HudMenuView onAction below. System.gc() only asks the VM to collect.
     */
    protected void createRadialMenu(int width, int height) {
        radialMenu = new HudMenuView(host);
        if (radialMenu != null) {
            radialMenu.setId(30);
            addView(radialMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            radialMenu.setVisibility(View.INVISIBLE);
            radialMenu.loadPreferences();
            radialMenu.setOnActionListener(this);
        }
        System.gc();
    }

    /**
     * Nothing is created when host.tripTool is null, which leaves both menus and infoPanelLabel
     * null. The factory results are cast to ToolScroller and ClockWidget.
     */
    protected void createToolMenus(int width, int height) {
        if (host.tripTool != null) {
            toolMenuLeft = (ToolScroller) host.tripTool.createMenuView1(host, width, height,
                    smallWidth, smallHeight);
            if (toolMenuLeft != null) {
                toolMenuLeft.setId(24);
                toolMenuLeft.setOnToolMenuListener(this);
                addView(toolMenuLeft, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
            }
            // The right menu is always made visible. onLayout and setViewMode later record and
            // restore its current page.
            toolMenuRight = (ToolScroller) host.tripTool.createMenuView2(host, width, height,
                    smallWidth, smallHeight);
            toolMenuRight.setId(25);
            toolMenuRight.setOnToolMenuListener(this);
            addView(toolMenuRight, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            toolMenuRight.setVisibility(View.VISIBLE);

            // infoPanelLabel, id 29, also comes from tripTool and reports its clicks and touch
            // actions to this view.
            infoPanelLabel = (ClockWidget) host.tripTool.createSpeedView(host, width,
                    height, smallWidth, smallHeight);
            infoPanelLabel.setId(29);
            infoPanelLabel.setOnClickListener(this);
            infoPanelLabel.setOnTouchActionListener(this);
            addView(infoPanelLabel,
                    new LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
            infoPanelLabel.setVisibility(View.VISIBLE);

            System.gc();
        }
    }

    /**
     * sliderView is created even when showWeather is off, so resetPanels can insert it later.
     * With showWeather on it becomes child 0 of toolMenuRight, which both layout methods expect.
     */
    protected void createInfoSlider(int width, int height) {
        if (sliderView == null) {
            // The panel is sized to the half-height slot given by layoutAndMeasureAll and takes
            // the current viewMode before loading its preferences.
            WeatherPanelView panel = new WeatherPanelView(host);
            panel.initSize(width, height, width, height);
            sliderView = panel;
            sliderView.setId(39);
            sliderView.setViewMode(viewMode);
            sliderView.loadPreferences();
            sliderView.setVisibility(View.VISIBLE);
            // Inserting at index 0 is what makes both layout methods treat child 0 of
            // toolMenuRight as the weather slot.
            if (showWeather) {
                toolMenuRight.addView(sliderView, 0);
            }
        }
    }

    /**
     * Meant for a periodic caller. Each menu is skipped while null.
     */
    public void refreshToolMenus() {
        // doOneSecUpdate runs on API levels above 13, or when the feature adapter reports support.
        if (SDK_VERSION > 13 || ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) {
            if (toolMenuLeft != null)
                toolMenuLeft.doOneSecUpdate();
            if (toolMenuRight != null)
                toolMenuRight.doOneSecUpdate();
        }
    }

    /**
     * Dims the gauges and switches the top bar through setTopBarDimmed. Most gauges are
     * dereferenced without null checks, so this expects layoutAndMeasureAll to have created them.
     */
    protected void dimAllViews() {
        speedometer.setDimmed(true);
        digitalGauge.setDimmed(true);
        if (sliderView != null)
            sliderView.setDimmed(true);
        rightGauge.setDimmed(true);
        setTopBarDimmed(true);
        leftGauge.setDimmed(true);
        infoPanelLabel.setDimmed(true);
        batteryGauge.setDimmed(true);
        if (borderedWidget != null)
            borderedWidget.setDimmed(true);
        if (gaugeBadge != null)
            gaugeBadge.setDimmed(true);
    }

    /**
     * Each hide helper undims the gauges first, clears its flag and then hides the panel if it
     * exists. They can therefore run before the panels are created.
     */
    public void hideRightPanel() {
        undimAllViews();
        rightPanelShown = false;
        if (rightPanel != null)
            rightPanel.hide();
    }

    public void hideSpeedPanel() {
        undimAllViews();
        speedPanelShown = false;
        if (speedPanel != null)
            speedPanel.hide();
    }

    /**
     * No undim here, because openContextMenu never dims.
     */
    public void hideContextMenu() {
        contextMenuShown = false;
        if (contextMenu != null)
            contextMenu.hide();
    }

    public void hideLeftPanel() {
        undimAllViews();
        leftPanelShown = false;
        if (leftPanel != null)
            leftPanel.hide();
    }

    public void hideRadialMenu() {
        undimAllViews();
        radialMenuOpen = false;
        if (radialMenu != null)
            radialMenu.hide();
    }

    /**
     * Order matters: screen metrics feed aspectRatio and margin, resources feed sizes and density,
     * and resumeView then loads preferences while most children are still null.
     */
    protected void initView(Context context) {

        this.setBackgroundColor(Color.BLACK);
        // hasExtraGauge is fixed here, so a parking value stored later does not create the
        // bordered widget until a new view is built.
        isTablet = UtilityHelpers.isTablet();
        hasExtraGauge = host.hasParkingStored();

        // Touch slop is scaled by 1.5 and squared for the move test in onControlTouch.
        float moveSlop = ViewConfiguration.get(getContext())
                .getScaledTouchSlop() * 1.5f;
        touchSlopSquared = (long) (moveSlop * moveSlop);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Longer side over shorter. For example, 2400x1080 gives about 2.22.
        aspectRatio = screenHeight > screenWidth ? screenHeight
                / (float) screenWidth : screenWidth
                / (float) screenHeight;

        Resources res = getResources();
        hintText = res.getString(ResourceIds.new_speedcall);

        int iconResHint = metrics.widthPixels / 320;

        // Small sizes come straight from dimension resources; the big sizes are halved.
        smallWidth = res.getDimensionPixelSize(DimenIds.compass_small_width);
        smallHeight = res.getDimensionPixelSize(DimenIds.compass_small_height);

        bigWidth = res.getDimensionPixelSize(DimenIds.compass_big_width) / 2;
        bigHeight = res.getDimensionPixelSize(DimenIds.compass_big_height) / 2;

        res.getDimensionPixelSize(DimenIds.compass_top_offset);

        // This value becomes density, which scales margin and the top bar and panel heights.
        float oneDp = res.getDimension(DimenIds.one_pixel_real);

        density = oneDp;

        margin = (int) (7 * density);

        // Small screens override the density margin with a fixed 2 px.
        if (Math.max(screenWidth, screenHeight) <= 400) {
            margin = 2;
        }

        // The compound multiply truncates to int, so 135 becomes 148.
        if (aspectRatio > 1.6) {
            bigWidth *= 1.1;
            bigHeight *= 1.1;
        }

        // At this point only this view's own preferences and the host tools reload, because the
        // overlay panels are still null.
        resumeView();

        // Seeds recentApps from the first entries of the launcher cache. A null entry is skipped
        // but still counts toward the limit: a cache of a, null, b, c yields a and b.
        if (recentApps != null && host.appsDrawerLauncher != null) {
            host.appsDrawerLauncher.loadCache();
            List<Cell> apps = host.appsDrawerLauncher.getAppList();
            if (apps != null && apps.size() > 0) {
                for (int i = 0; i < maxRecentApps && i < apps.size(); i++) {
                    Cell cell = apps.get(i);
                    if (cell != null) {
                        recentApps.add(cell);
                    }
                }
            }
        }
        // Seeds favoriteApps in the same way from the media launcher's cache.
        if (favoriteApps != null && host.mediaAppsLauncher != null) {
            host.mediaAppsLauncher.loadCache();
            List<Cell> apps = host.mediaAppsLauncher.getAppList();
            if (apps != null && apps.size() > 0) {
                for (int i = 0; i < maxRecentApps && i < apps.size(); i++) {
                    Cell cell = apps.get(i);
                    if (cell != null) {
                        favoriteApps.add(cell);
                    }
                }
            }
        }
    }

    /**
     * Clearing the field means the next layoutAndMeasureAll creates a new touch button.
     */
    public void removeTouchButton() {
        if (touchButtonView != null) {
            removeView(touchButtonView);
            touchButtonView = null;
        }
    }

    /**
     * Dimming maps to setLocationActive on the top bar. It does nothing without a top bar.
     */
    protected void setTopBarDimmed(boolean yes) {
        if (topBar != null)
            topBar.setLocationActive(yes);
    }

    /**
     * Used by setViewMode to hide the top bar in HUD mode and show it again in car mode.
     */
    protected void setTopBarVisibility(int visibility) {
        if (topBar != null)
            topBar.setVisibility(visibility);
    }

    /**
     * recycleViews calls this for the top bar instead of a recycle call.
     */
    protected void refreshTopBar() {
        if (topBar != null)
            topBar.onPanelHidden();
    }

    /**
     * topOffet is subtracted from the height to give availableHeight. bringViewsToFront passes 0.
     */
    protected void layoutPortrait(float topOffet) {

        int measuredHeight = this.getMeasuredHeight();
        int measuredWidth = this.getMeasuredWidth();
        int measuredWidth2 = measuredWidth / 2;

        layoutTopBarPortrait(measuredHeight, measuredWidth, measuredWidth2);

        // Car mode leaves 60% of the top bar height free, tablets leave just a margin, and HUD
        // mode uses the full height with no top margin.
        float availableHeight = measuredHeight - topOffet;
        float bottomLimit = availableHeight
                - (topBar != null ? (float) topBarHeight * density * 0.6f : 0);

        if (isTablet) {
            bottomLimit = availableHeight - margin;
        }
        int y0 = margin;

        if (viewMode == 1) {
            bottomLimit = measuredHeight;
            y0 = 0;
        }

        // Centered horizontally. The bottom is margin plus the measured height, even when the top
        // is 0 in HUD mode.
        Rect speedometerRect = new Rect(measuredWidth2
                - speedometer.getMeasuredWidth() / 2, y0, measuredWidth2
                + speedometer.getMeasuredWidth() / 2, margin
                + speedometer.getMeasuredHeight());

        if (viewMode == 1) {
            speedometerRect.left = 0;
            speedometerRect.right = measuredWidth;
        }

        speedometer.layout(speedometerRect.left, speedometerRect.top,
                speedometerRect.right, speedometerRect.bottom);

        // The gauges row sits on bottomLimit. On screens of 400 px or more it starts at x = 0 and
        // overhangs by 5% of its height.
        Rect totalSpeedGauges = new Rect();
        totalSpeedGauges.left = margin;
        if (Math.max(screenWidth, screenHeight) < 400) {
            totalSpeedGauges.top = (int) (bottomLimit - leftGauge
                    .getMeasuredHeight());
        } else {
            totalSpeedGauges.top = (int) (bottomLimit - leftGauge
                    .getMeasuredHeight() * 0.95f);
            totalSpeedGauges.left = 0;
        }

        totalSpeedGauges.right = totalSpeedGauges.left + leftGauge.getMeasuredWidth();
        totalSpeedGauges.bottom = totalSpeedGauges.top + leftGauge.getMeasuredHeight();

        // HUD mode shifts the row by the full view width, which places it past the right edge.
        if (viewMode == 1)
            totalSpeedGauges.offset(measuredWidth, 0);

        leftGauge.layout(totalSpeedGauges.left, totalSpeedGauges.top,
                totalSpeedGauges.right, totalSpeedGauges.bottom);

        // Half the leftGauge width times 0.85, with int division first. A 382 px gauge gives 191 *
        // 0.85 = 162.35. The radial menu and panels center on the speedometer's x and half the
        // available height.
        float radialSize = totalSpeedGauges.width() / 2 * 0.85f;
        if (radialMenu != null)
            radialMenu.updateLayout(radialSize, speedometerRect.centerX(),
                    (int) availableHeight / 2);
        if (leftPanel != null)
            leftPanel.setSize(radialSize, speedometerRect.centerX(),
                    (int) availableHeight / 2);
        if (rightPanel != null)
            rightPanel.setSize(radialSize, speedometerRect.centerX(),
                    (int) availableHeight / 2);
        if (speedPanel != null)
            speedPanel.setSize(radialSize, speedometerRect.centerX(),
                    (int) availableHeight / 2);

        // digitalGauge's right edge is the view center plus half the speedometer's smaller side,
        // and its bottom matches the speedometer's bottom.
        Rect totalLeft = new Rect();
        totalLeft.right = Math.min(speedometerRect.width(),
                speedometerRect.height())
                / 2
                + measuredWidth2;
        totalLeft.left = totalLeft.right - digitalGauge.getMeasuredWidth();
        totalLeft.bottom = speedometerRect.bottom;
        totalLeft.top = totalLeft.bottom - digitalGauge.getMeasuredHeight();

        if (viewMode == 1)
            totalLeft.offset(measuredWidth, 0);

        digitalGauge.layout(totalLeft.left, totalLeft.top, totalLeft.right,
                totalLeft.bottom);

        // Scale comes from the digitalGauge height. The origin is passed back unchanged.
        if (contextMenu != null) {
            hudScale = totalLeft.height() / 1.8f;
            contextMenu.setSize(hudScale, contextMenu.getOriginX(), contextMenu.getOriginY());
        }

        // rightGauge sits at the right edge, flush on screens of 400 px or more, and shares the
        // top of the gauges row.
        Rect totalRight = new Rect();
        totalRight.right = measuredWidth - margin;
        if (Math.max(screenWidth, screenHeight) >= 400) {
            totalRight.right = measuredWidth;
        }
        totalRight.left = totalRight.right - rightGauge.getMeasuredWidth();
        totalRight.top = totalSpeedGauges.top;
        totalRight.bottom = totalRight.top + rightGauge.getMeasuredHeight();

        if (viewMode == 1)
            totalRight.offset(measuredWidth, 0);

        rightGauge.layout(totalRight.left, totalRight.top, totalRight.right,
                totalRight.bottom);

        Rect infoRect = new Rect();
        if (infoPanelLabel != null) {
            int panelheight = infoPanelLabel.getMeasuredHeight();
            // Re-measured to the full width minus margins, keeping its earlier height. In HUD mode
            // it is placed one view width to the right.
            infoPanelLabel.measure(MeasureSpec.makeMeasureSpec(measuredWidth - margin * 2,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(panelheight, MeasureSpec.EXACTLY));
            if (viewMode == 1)
                infoPanelLabel.layout(measuredWidth + margin, margin / 2,
                        measuredWidth - margin + measuredWidth, margin
                                + infoPanelLabel.getMeasuredHeight());
            else
                infoPanelLabel.layout(margin, margin / 2,
                        measuredWidth - margin, margin
                                + infoPanelLabel.getMeasuredHeight());
            // The info area runs from below the label down to the top of rightGauge. HUD mode
            // shifts it down by one full height.
            infoRect.top = margin + infoPanelLabel.getMeasuredHeight();
        } else {
            infoRect.top = margin;
        }
        infoRect.left = margin;
        infoRect.right = measuredWidth - margin;
        infoRect.bottom = totalRight.top;

        if (viewMode == 1)
            infoRect.offset(0, measuredHeight);

        // _d is the column width, the center minus a third of the speedometer width minus margin.
        // _dd is the free space left of the speedometer. Width 1080 with a 692 px speedometer
        // gives _d = 540 - 230 - 14 = 296 and _dd = 194 - 14 = 180.
        int _d = measuredWidth2 - speedometerRect.width() / 3 - margin;
        int _dd = speedometerRect.left - margin;

        // The info columns are placed only when there is room left of the speedometer.
        if (_dd > 0) {
            if (sliderView != null) {
                sliderView.measure(
                        MeasureSpec.makeMeasureSpec(
                                (_d), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(
                                (infoRect.height() - margin),
                                MeasureSpec.EXACTLY));
                // The slider and toolMenuLeft share the left column. The cast requires sliderView
                // to be a WeatherPanelView, which createInfoSlider guarantees.
                sliderView.layout(margin, infoRect.top, margin + _d, infoRect.bottom
                        - (margin));
                ((WeatherPanelView) sliderView).setVisibleWidth(_dd);
            }
            if (toolMenuLeft != null) {

                toolMenuLeft.measure(
                        MeasureSpec.makeMeasureSpec(
                                (_d), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((infoRect
                                .height()), MeasureSpec.EXACTLY));

                toolMenuLeft.layout(margin, infoRect.top,
                        margin + _d, infoRect.bottom);

                // Every child must be a TripStatusView; any other type makes the cast throw
                // ClassCastException.
                int _count = toolMenuLeft.getChildCount();
                for (int i = 0; i < _count; i++) {
                    TripStatusView tsv = (TripStatusView) toolMenuLeft
                            .getChildAt(i);
                    if (tsv != null) {
                        tsv.setAlign(Paint.Align.LEFT);
                        tsv.setVisibleWidth(_dd);
                    }
                }
            }
            if (toolMenuRight != null) {

                toolMenuRight.measure(
                        MeasureSpec.makeMeasureSpec(
                                (_d), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((infoRect
                                .height()), MeasureSpec.EXACTLY));

                // The right column starts a third of the speedometer width right of center and
                // ends at infoRect.right.
                toolMenuRight.layout(
                        measuredWidth2 + (speedometerRect.width() / 3),
                        infoRect.top, infoRect.right, infoRect.bottom);

                // Pages: a weather panel at index 0 gets dots for the full child count and takes
                // page 0, and trip views follow from page 1. With three trip views after the panel
                // the count is 4 and the pages are 1, 2 and 3. If child 0 is not a weather panel
                // while showWeather is on, it is skipped and paging starts at 0.
                int _count = toolMenuRight.getChildCount();
                int _page;
                int _start;
                if (showWeather) {
                    // the first child is the weather panel slot
                    View firstChild = toolMenuRight.getChildAt(0);
                    if (firstChild instanceof WeatherPanelView) {
                        WeatherPanelView wll = (WeatherPanelView) firstChild;
                        wll.setAlign(Paint.Align.RIGHT);
                        wll.setVisibleWidth(_dd);
                        wll.setDots(_count, 0);
                        _page = 1;
                        TripStatusView tsv = (TripStatusView) toolMenuRight
                                .getChildAt(1);
                        if (tsv != null)
                            wll.baseTextSize = tsv.labelTextSize;
                    } else {
                        _page = 0;
                    }
                    _start = 1;
                } else {
                    _page = 0;
                    _start = 0;
                }
                for (int i = _start; i < _count; i++) {
                    TripStatusView tsv = (TripStatusView) toolMenuRight
                            .getChildAt(i);
                    if (tsv != null) {
                        tsv.setAlign(Paint.Align.RIGHT);
                        tsv.setVisibleWidth(_dd);
                        tsv.setPageInfo(_count, _page);
                        _page++;
                    }
                }
            }
        }

        // Once the right menu is placed, both side gauges are moved so that their tops sit one
        // margin above its bottom. toolMenuRight is dereferenced here without a null check.
        Rect tempRight = new Rect();
        tempRight.set(rightGauge.getLeft(), rightGauge.getTop(),
                rightGauge.getRight(), rightGauge.getBottom());
        tempRight.offsetTo(tempRight.left, this.toolMenuRight.getBottom()
                - margin);

        Rect tempRect = new Rect(tempRight);

        rightGauge.layout(tempRect.left, tempRect.top, tempRect.right,
                tempRect.bottom);

        Rect tempLeft = new Rect();
        tempLeft.set(leftGauge.getLeft(), leftGauge.getTop(),
                leftGauge.getRight(), leftGauge.getBottom());
        tempLeft.offsetTo(tempLeft.left, this.toolMenuRight.getBottom()
                - margin);

        leftGauge.layout(tempLeft.left, tempLeft.top, tempLeft.right,
                tempLeft.bottom);

        // The bordered widget is centered between digitalGauge's right edge and rightGauge's left
        // edge, and shares rightGauge's top.
        if (hasExtraGauge && borderedWidget != null) {
            Rect totalBordered = new Rect(0, 0,
                    borderedWidget.getMeasuredWidth(),
                    borderedWidget.getMeasuredHeight());

            totalBordered.offsetTo(totalLeft.right
                    + (tempRect.left - totalLeft.right) / 2
                    - borderedWidget.getMeasuredWidth() / 2, tempRect.top);

            borderedWidget.layout(totalBordered.left, totalBordered.top,
                    totalBordered.right, totalBordered.bottom);
        }

        if (gaugeBadge != null) {
            Rect totalBordered = new Rect(0, 0,
                    gaugeBadge.getMeasuredWidth(),
                    gaugeBadge.getMeasuredHeight());

            // The badge is bottom-aligned with rightGauge and starts 1.8 border widths left of its
            // right edge. The cast requires a SpeedometerView.
            int offsetX = (int) (tempRight.right - ((SpeedometerView) gaugeBadge).getBorderWidth() * 1.8f);
            int offsetY = tempRight.bottom
                    - totalBordered.height();

            totalBordered.offsetTo(offsetX, offsetY);

            gaugeBadge.layout(totalBordered.left, totalBordered.top,
                    totalBordered.right, totalBordered.bottom);
        }

        if (batteryGauge != null) {
            // Without the action bar feature, the battery gauge overlaps the right 40% of
            // leftGauge with 4/5 of its height above leftGauge's bottom. With the feature, it is
            // placed at the bottom-right corner with a quarter of it below the view.
            int offsetX = (int) (tempLeft.right - (tempLeft.right - tempLeft.left) * 0.4);
            Rect totalBordered = new Rect(0, 0, batteryGauge.getMeasuredWidth(),
                    batteryGauge.getMeasuredHeight());

            if (host.getWindow().hasFeature(Window.FEATURE_ACTION_BAR)) {
                totalBordered.offset(measuredWidth - batteryGauge.getMeasuredWidth(),
                        measuredHeight - batteryGauge.getMeasuredHeight() * 3 / 4);
            } else {
                totalBordered.offset(offsetX, tempLeft.bottom
                        - batteryGauge.getMeasuredHeight() * 4 / 5);
            }

            batteryGauge.layout(totalBordered.left,
                    totalBordered.top,
                    totalBordered.right, totalBordered.bottom);
        }

        // Full-size overlays. setOrientation(false) marks the portrait arrangement, and
        // layoutLandscape passes true.
        if (radialMenu != null)
            radialMenu.layout(0, 0, measuredWidth, measuredHeight);

        if (leftPanel != null) {
            leftPanel.layout(0, 0, measuredWidth, measuredHeight);
            leftPanel.setOrientation(false);
        }

        if (rightPanel != null) {
            rightPanel.layout(0, 0, measuredWidth, measuredHeight);
            rightPanel.setOrientation(false);
        }

        if (speedPanel != null) {
            speedPanel.layout(0, 0, measuredWidth, measuredHeight);
            speedPanel.setOrientation(false);
        }

        if (contextMenu != null) {
            contextMenu.layout(0, 0, measuredWidth, measuredHeight);
        }

        if (touchButtonView != null)
            touchButtonView.layout(0, 0, measuredWidth, measuredHeight);
        if (multicontrol != null)
            multicontrol.layout(0, 0, measuredWidth, measuredHeight);
    }

    /**
     * Called like layoutPortrait, with topOffset subtracted from the bottom limit.
     */
    protected void layoutLandscape(float topOffset) {
        int measuredHeight = this.getMeasuredHeight();
        int measuredWidth = this.getMeasuredWidth();
        int measuredWidth2 = measuredWidth / 2;

        layoutTopBarLandscape(measuredHeight, measuredWidth, measuredWidth2);

        // Landscape keeps the full top bar height free at the bottom, plus a margin.
        float bottomLimit = measuredHeight - margin - topOffset - (topBar != null ? (float) topBarHeight * density : 0);

        // The speedometer is centered horizontally, two margins from the top. HUD mode replaces
        // this with the whole view.
        Rect speedometerRect = new Rect(measuredWidth2
                - speedometer.getMeasuredWidth() / 2, margin * 2,
                measuredWidth2 + speedometer.getMeasuredWidth() / 2, margin *
                2 + speedometer.getMeasuredHeight());

        // Moves sizeRect by the centering offset. Its center anchors the radial menu and panels
        // below.
        sizeRect.offset(measuredWidth2 - sizeRect.width() / 2, margin * 2);

        if (viewMode == 1) {
            speedometerRect.set(0, 0, measuredWidth, measuredHeight);
        }

        speedometer.layout(speedometerRect.left, speedometerRect.top,
                speedometerRect.right, speedometerRect.bottom);

        // leftGauge and digitalGauge are right-aligned one margin from the edge. rightGauge's slot
        // ends at digitalGauge's horizontal center.
        Rect totalLeft = new Rect();
        totalLeft.left = measuredWidth - margin
                - leftGauge.getMeasuredWidth();
        totalLeft.right = totalLeft.left + leftGauge.getMeasuredWidth();

        Rect totalRight = new Rect();
        totalRight.left = measuredWidth - margin
                - digitalGauge.getMeasuredWidth();
        totalRight.right = totalRight.left + digitalGauge.getMeasuredWidth();

        Rect batteryPanelRect = new Rect();
        batteryPanelRect.right = totalRight.left + digitalGauge.getMeasuredWidth()
                / 2;
        batteryPanelRect.left = batteryPanelRect.right
                - rightGauge.getMeasuredWidth();
        // rightGauge's slot spans from its height above bottomLimit to its height below. With
        // bottomLimit 900 and a 390 px gauge, the top is 510.
        batteryPanelRect.top = (int) (bottomLimit - rightGauge
                .getMeasuredHeight());
        batteryPanelRect.bottom = (int) (bottomLimit + rightGauge
                .getMeasuredHeight());

        // digitalGauge's bottom is rightGauge's top plus 60% of its own height, and leftGauge ends
        // at digitalGauge's middle. With a 247 px gauge: bottom 510 + 147 = 657, top 410,
        // leftGauge bottom 533.
        totalRight.bottom = (int) (batteryPanelRect.top + digitalGauge
                .getMeasuredHeight() / 2 * 1.2f);
        totalRight.top = totalRight.bottom - digitalGauge.getMeasuredHeight();

        totalLeft.bottom = totalRight.top + digitalGauge.getMeasuredHeight() / 2;
        totalLeft.top = totalLeft.bottom - leftGauge.getMeasuredHeight();

        // Same sizing rule as in portrait, anchored at the center of sizeRect.
        float radialSize = totalLeft.width() / 2 * 0.85f;
        if (radialMenu != null)
            radialMenu.updateLayout(radialSize, sizeRect.centerX(), sizeRect.centerY());
        if (leftPanel != null)
            leftPanel.setSize(radialSize, sizeRect.centerX(), sizeRect.centerY());
        if (rightPanel != null)
            rightPanel.setSize(radialSize, sizeRect.centerX(), sizeRect.centerY());
        if (speedPanel != null) {
            speedPanel.setSize(radialSize, sizeRect.centerX(), sizeRect.centerY());
        }

        // On screens under 400 px, the left gauge and digital gauge move down and rightGauge's
        // slot moves left.
        if (Math.max(screenWidth, screenHeight) < 400) {
            totalLeft.offset(0, (int) (totalRight.height() * 0.5));
            totalRight.offset(0, (int) (totalRight.height() * 0.7));
            batteryPanelRect.offset((int) (-totalRight.width() * 0.3), 0);
        }

        digitalGauge.layout(totalRight.left, totalRight.top, totalRight.right,
                totalRight.bottom);

        if (contextMenu != null) {
            hudScale = totalRight.height() / 1.8f;
            contextMenu.setSize(hudScale, contextMenu.getOriginX(), contextMenu.getOriginY());
        }

        Rect tempRight = new Rect(totalRight);

        // The bordered widget is the digitalGauge slot shrunk by 10% per side and moved left by
        // 80% and up by 30% of its size.
        if (hasExtraGauge) {
            tempRight.inset((int) (totalRight.width() * 0.1f),
                    (int) (totalRight.height() * 0.1f));
            tempRight.offset((int) (-totalRight.width() * 0.8f),
                    (int) (-totalRight.height() * 0.3f));

            borderedWidget.layout(tempRight.left, tempRight.top,
                    tempRight.right, tempRight.bottom);
        }

        Rect tempLeft = new Rect(totalLeft);
        leftGauge.layout(tempLeft.left, tempLeft.top, tempLeft.right,
                tempLeft.bottom);

        Rect tempBateRight = new Rect(batteryPanelRect);
        rightGauge.layout(tempBateRight.left, tempBateRight.top,
                tempBateRight.right, tempBateRight.bottom);

        // The info column runs from near the speedometer bottom to bottomLimit and ends
        // mid-leftGauge. On small screens it ends at the view center.
        float topOffset2 = Math.max(screenWidth, screenHeight) <= 480 ? 0.95f
                : 0.98f;
        Rect infoRect = new Rect();
        infoRect.left = margin / 2;
        infoRect.top = (int) (speedometer.getMeasuredHeight() * topOffset2);
        infoRect.right = margin / 2 + tempLeft.left + tempLeft.width() / 2;
        infoRect.bottom = (int) bottomLimit;

        int infoWidth = (batteryPanelRect.right - batteryPanelRect.left) / 2;

        if (Math.max(screenWidth, screenHeight) < 400) {
            infoRect.right = measuredWidth2;
        }

        // Visible text widths: _d up to leftGauge, _dd up to rightGauge's slot.
        int _d = tempLeft.left - infoRect.left - margin;
        int _dd = batteryPanelRect.left - infoRect.left - margin;

        // Keeps the slider's previous measured height and only changes its width.
        if (sliderView != null) {
            sliderView.measure(
                    MeasureSpec.makeMeasureSpec(
                            (infoRect.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (sliderView.getMeasuredHeight()),
                            MeasureSpec.EXACTLY));
            sliderView.layout(infoRect.left, infoRect.top, infoRect.left
                            + (infoRect.width()), infoRect.top
                            + (sliderView
                            .getMeasuredHeight()));

            ((WeatherPanelView) sliderView).setVisibleWidth(_dd);
        }
        if (toolMenuLeft != null) {

            // The left menu overlays the slider at the same top and keeps its earlier height.
            toolMenuLeft.measure(
                    MeasureSpec.makeMeasureSpec(
                            (infoRect.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (toolMenuLeft
                                    .getMeasuredHeight()), MeasureSpec.EXACTLY));
            toolMenuLeft.layout(infoRect.left, infoRect.top, infoRect.left
                            + (infoRect.width()),
                    infoRect.top
                            + (toolMenuLeft.getMeasuredHeight()));

            int _count = toolMenuLeft.getChildCount();
            for (int i = 0; i < _count; i++) {
                TripStatusView tsv = (TripStatusView) toolMenuLeft
                        .getChildAt(i);
                if (tsv != null) {
                    tsv.setAlign(Paint.Align.LEFT);
                    tsv.setVisibleWidth(_d);
                }
            }

            // move gauges up when they overlap the info rows
            if (infoRect.top < tempLeft.top) {
                // shifty is negative. leftGauge moves up 1.3 times as far as digitalGauge. With
                // the info top at 120 and the gauge top at 151, shifty is -31: leftGauge rises 40
                // and digitalGauge rises 31.
                int shifty = infoRect.top - tempLeft.top;
                tempLeft.offset(0, (int) (shifty * 1.3));
                leftGauge.layout(tempLeft.left, tempLeft.top,
                        tempLeft.right, tempLeft.bottom);

                totalRight.offset(0, shifty);
                digitalGauge.layout(totalRight.left,
                        totalRight.top, totalRight.right,
                        totalRight.bottom);

                if (hasExtraGauge) {
                    tempRight.offset(0, shifty);
                    borderedWidget.layout(tempRight.left, tempRight.top,
                            tempRight.right, tempRight.bottom);
                }
            }
        }
        // The right menu is bottom-aligned in the info column. On screens above 400 px it
        // stretches to rightGauge's horizontal center.
        if (toolMenuRight != null) {
            Rect ladderRect = new Rect(infoRect);

            int toolMenuWidth = ladderRect.width();
            if (Math.max(screenWidth, screenHeight) > 400) {
                toolMenuWidth = (batteryPanelRect.left + (-batteryPanelRect.left + batteryPanelRect.right) / 2)
                        - ladderRect.left;
            }

            toolMenuRight.measure(
                    MeasureSpec.makeMeasureSpec(
                            (toolMenuWidth),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(
                            (toolMenuRight.getMeasuredHeight()),
                            MeasureSpec.EXACTLY));

            // The assignments inside the call store the menu's top and right in ladderRect for the
            // overlap check below.
            toolMenuRight.layout(
                    ladderRect.left,
                    ladderRect.top = ladderRect.bottom
                            - (toolMenuRight.getMeasuredHeight()),
                    ladderRect.right = (toolMenuWidth + ladderRect.left),
                    ladderRect.bottom);

            int _count = toolMenuRight.getChildCount();
            int _page;
            int _start;
            if (showWeather) {
                // With showWeather on, child 0 is cast straight to WeatherPanelView, so another
                // type there throws ClassCastException. Paging otherwise follows the portrait
                // rule, but left-aligned.
                WeatherPanelView wll = (WeatherPanelView) toolMenuRight.getChildAt(0);
                if (wll != null) {
                    wll.setAlign(Paint.Align.LEFT);
                    wll.setVisibleWidth(_dd);
                    wll.setDots(_count, 0);
                    TripStatusView tsv = (TripStatusView) toolMenuRight
                            .getChildAt(1);
                    if (tsv != null)
                        wll.baseTextSize = tsv.labelTextSize;
                    _start = 1;
                    _page = 1;
                } else {
                    _start = 1;
                    _page = 0;
                }
            } else {
                _start = 0;
                _page = 0;
            }
            for (int i = _start; i < _count; i++) {
                TripStatusView tsv = (TripStatusView) toolMenuRight
                        .getChildAt(i);
                if (tsv != null) {
                    tsv.setAlign(Paint.Align.LEFT);
                    tsv.setVisibleWidth(_dd);
                    tsv.setPageInfo(_count, _page);
                    _page++;
                }
            }
            // When the menu top is above rightGauge's top, the gauge moves up 1.3 times that gap.
            if (ladderRect.top < tempBateRight.top) {
                tempBateRight.offset(0, (int) ((ladderRect.top - tempBateRight.top) * 1.3));
                rightGauge.layout(tempBateRight.left, tempBateRight.top,
                        tempBateRight.right, tempBateRight.bottom);
            }
        }

        // Re-measured across the top strip from the info column to the right edge, keeping its
        // height.
        if (infoPanelLabel != null) {
            int panelheight = infoPanelLabel.getMeasuredHeight();
            infoPanelLabel.measure(MeasureSpec.makeMeasureSpec(measuredWidth - margin / 2 - infoRect.left,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(panelheight, MeasureSpec.EXACTLY));
            infoPanelLabel.layout(infoRect.left, margin / 2, measuredWidth - margin / 2,
                    margin + infoPanelLabel.getMeasuredHeight());
        }
        if (cornerLabelA != null) {
            cornerLabelA.layout(infoRect.left, margin,
                    infoRect.left + cornerLabelA.getMeasuredWidth(),
                    margin + cornerLabelA.getMeasuredHeight());
        }
        // The label's height comes from cornerLabelA, so this placement reads cornerLabelA's
        // measured height.
        if (bottomLabel != null) {
            bottomLabel.layout(measuredWidth - margin / 2 - bottomLabel.getMeasuredWidth(), margin,
                    measuredWidth - margin / 2,
                    margin + cornerLabelA.getMeasuredHeight());
        }

        // Overlays again cover the whole view, marked as landscape.
        if (radialMenu != null)
            radialMenu.layout(0, 0, measuredWidth, measuredHeight);

        if (leftPanel != null) {
            leftPanel.layout(0, 0, measuredWidth, measuredHeight);
            leftPanel.setOrientation(true);
        }

        if (rightPanel != null) {
            rightPanel.layout(0, 0, measuredWidth, measuredHeight);
            rightPanel.setOrientation(true);
        }

        if (speedPanel != null) {
            speedPanel.layout(0, 0, measuredWidth, measuredHeight);
            speedPanel.setOrientation(true);
        }

        if (contextMenu != null) {
            contextMenu.layout(0, 0, measuredWidth, measuredHeight);
        }

        if (touchButtonView != null)
            touchButtonView.layout(0, 0, measuredWidth, measuredHeight);
        if (multicontrol != null)
            multicontrol.layout(0, 0, measuredWidth, measuredHeight);
    }

    /**
     * Shows the speed panel at the position of the matching radial menu button.
     */
    public void positionSpeedPanel() {
        // Portrait anchors at radial button 19 and landscape at button 0, matching case 19 of the
        // radial menu handler.
        Point pt = null;
        if (portrait)
            pt = radialMenu.findButtonPosition(19);
        else
            pt = radialMenu.findButtonPosition(0);

        speedPanel.setOrigin(pt.x, pt.y);
        speedPanel.setOrientation(portrait);
        showSpeedPanel();
    }

    public void recycleViews() {
        // Asks each existing child to release its resources. The tool menus unbind drawables and
        // the top bar only gets onPanelHidden.
        if (speedometer != null)
            speedometer.recycle();
        if (digitalGauge != null)
            digitalGauge.recycle();

        if (leftGauge != null)
            leftGauge.recycle();
        if (rightGauge != null)
            rightGauge.recycle();

        if (batteryGauge != null)
            batteryGauge.recycle();
        if (borderedWidget != null)
            borderedWidget.recycle();
        if (gaugeBadge != null)
            gaugeBadge.recycle();

        if (sliderView != null)
            sliderView.recycle();

        if (toolMenuLeft != null)
            toolMenuLeft.unbindDrawables();
        if (toolMenuRight != null)
            toolMenuRight.unbindDrawables();

        refreshTopBar();

        if (infoPanelLabel != null)
            infoPanelLabel.recycle();
        if (cornerLabelA != null)
            cornerLabelA.recycle();
        if (bottomLabel != null)
            bottomLabel.recycle();
    }

    @Override
    public boolean onControlEvent(ControlView control) {
        // Never consumes the event.
        return false;
    }

    @Override
    public boolean onControlTouch(ControlView control, MotionEvent event) {
        int cid = control.getId();

        // In HUD mode any control touch is consumed. Down shows a snackbar whose OK action turns
        // HUD mode off if the host is still in it, and up opens the radial menu.
        if (viewMode == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Snackbar.make(this, ResourceIds.finish_hud_mode, Snackbar.LENGTH_LONG)
                        .setAction(ResourceIds.cancel_action, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ignore a click
                            }
                        })
                        .setAction(ResourceIds.ok_action, new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (host.hudMode)
                                    host.enableHudModeOff();
                            }
                        })
                        .show();
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                showRadialMenu();
            }
            return true;
        } else if (cid == 23) {
            // Speedometer touches outside its inscribed circle are not consumed, so they pass on.
            int px = (int) event.getX();
            int py = (int) event.getY();
            // if outside circle of gauge, we can ignore event
            if (!isInsideCircle(px, py))
                return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Long-press mode: a down inside the circle records the start point and, on
                    // the first down only, shows the multicontrol with its three gesture hints.
                    if (longPressPending) {
                        touchDownX = px;
                        touchDownY = py;
                        touchMoved = false;

                        if (touchPressed.getAndSet(true) == false) {
                            if (speedometer != null) {
                                // Returns without showing the overlay when the speedometer mirrors
                                // in HUD mode. touchPressed stays set until onTouchAction clears
                                // it.
                                if (((SpeedometerView2) speedometer).getViewMode() == 1 &&
                                        ((SpeedometerView2) speedometer).isMirroringEnabled())
                                    return false;
                                ((SpeedometerView2) speedometer).startAnnouncement();
                            }
                            multicontrol.setVisibility(View.VISIBLE);
                            multicontrol.emulateTouch(MotionEvent.ACTION_DOWN, px, py,
                                    50);

                            multicontrol.showIcon(
                                    TouchMulticontrol.Icon.TAP,
                                    "tap - SWITCHBOARD");
                            multicontrol
                                    .showIcon(
                                            TouchMulticontrol.Icon.LEFTRIGHT,
                                            "left/right - VOLUME");
                            multicontrol.showIcon(TouchMulticontrol.Icon.UPDOWN,
                                    "up/down - BRIGHTNESS");
                            multicontrol.invalidate();
                            multicontrol.show();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A gesture counts as a tap unless the finger moved past the slop. Outside
                    // long-press mode, an up inside the max-speed rectangle toggles that shot and
                    // refreshes the service instead of opening the menu.
                    boolean isTap = true;

                    if (longPressPending) {
                        if (touchPressed.get()) {
                            multicontrol.emulateTouch(event.getAction(), px, py, 50);
                        }
                        isTap = !touchMoved;
                    } else if (control instanceof SpeedometerView2) {
                        SpeedometerView2 smv = (SpeedometerView2) control;
                        if (smv.getMaxSpeedRect().contains(px, py)) {
                            smv.toggleMaxSpeedShot();
                            host.requestServiceRefresh();
                            isTap = false;
                        }
                    }

                    if (isTap) {
                        showRadialMenu();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (longPressPending) {
                        // Squared distance against the squared slop. With a slop of 576, a move of
                        // 20,15 gives 625, which marks the gesture as moved. Moves are forwarded
                        // to the overlay only after that.
                        int dx = px - touchDownX;
                        int dy = py - touchDownY;
                        if (touchSlopSquared < dx * dx + dy * dy)
                            touchMoved = true;

                        if (multicontrol != null && touchPressed.get()
                                && touchMoved) {
                            multicontrol.emulateTouch(event.getAction(), px, py,
                                    50);
                            multicontrol.invalidate();
                        }
                    }
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Unlike dimAllViews, each view is checked for null, so this can run before layout.
     */
    protected void undimAllViews() {
        if (speedometer != null)
            speedometer.setDimmed(false);
        if (digitalGauge != null)
            digitalGauge.setDimmed(false);
        if (sliderView != null)
            sliderView.setDimmed(false);
        if (rightGauge != null)
            rightGauge.setDimmed(false);
        setTopBarDimmed(false);
        if (leftGauge != null)
            leftGauge.setDimmed(false);
        if (infoPanelLabel != null)
            infoPanelLabel.setDimmed(false);
        if (batteryGauge != null)
            batteryGauge.setDimmed(false);
        if (borderedWidget != null)
            borderedWidget.setDimmed(false);
        if (gaugeBadge != null)
            gaugeBadge.setDimmed(false);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public boolean onAction(ButtonGrid menu, int itemId, int requestId, int result) {
        // Ids 51 to 61 route to screens through isValidOrientationMode, and 54 resets the max
        // speed. 57 matches no case and falls through to the handling below.
        if (itemId >= 51 && itemId <= 61) {
            switch (itemId) {
                case 51:
                    return host.isValidOrientationMode(ViewIds.settings);
                case 52:
                    return host.isValidOrientationMode(ViewIds.meters);
                case 53:
                    return host.isValidOrientationMode(ViewIds.orient);
                case 54: {
                    if (speedometer != null) {
                        ((SpeedometerView2) speedometer).resetMaxSpeed();
                    }
                    return true;
                }
                case 55:
                    return host.isValidOrientationMode(ViewIds.help);

                case 56:
                    return host.isValidOrientationMode(ViewIds.contact);

                case 58:
                    return host.isValidOrientationMode(ViewIds.tracks);

                case 59:
                    return host.isValidOrientationMode(ViewIds.purchase);

                case 60:
                    return host.isValidOrientationMode(ViewIds.exit);

                case 61:
                    return host.isValidOrientationMode(ViewIds.shots);
                default:
                    break;
            }
        }

        if (itemId != -2) {

            // onControlLongPress sets the sink to the pressed control for tool-menu ids 100 to 299
            // and to this view otherwise. The selection is forwarded as index and request type.
            // Item 1 first requests storage write permission with request code 101.
            PairChangeListener dvl = menu.getCommandSink();
            if (dvl != null) {
                if (itemId == 1) {
                    ActivityCompat.requestPermissions(host,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                }
                dvl.onValuesChanged(itemId, requestId);
            } else {
                // Without a sink, items 10 to 14 edit the current profile directly.
                SharedPreferences setts = ProfileManager.getCurrentSharedPreferences(host);
                if (setts != null) {

                    // Items 10, 11 and 12 store speed units 0, 1 and 2 as a string. The
                    // synchronous commit happens before the reloads, so those reads see the new
                    // value.
                    if (itemId >= 10 && itemId <= 12) {
                        int units = 0;
                        switch (itemId) {
                            case 10: units = 0; break;
                            case 11: units = 1; break;
                            case 12: units = 2; break;
                        }
                        SharedPreferences.Editor prefs = setts.edit();
                        prefs.putString("PREF_SPEED_UNITS", String.valueOf(units));
                        prefs.commit();

                        loadPreferences();

                        if (speedometer != null)
                            speedometer.loadPreferences();
                        if (leftGauge != null)
                            leftGauge.loadPreferences();
                        host.requestServiceRefresh();
                        hideRadialMenu();
                    } else if (itemId >= 13 && itemId <= 14) {
                        // Items 13 and 14 flip the limit sound and limit use booleans, both
                        // defaulting to true, and ask the service to refresh.
                        if (itemId == 13) {
                            boolean threshold_units_mode = setts.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                            SharedPreferences.Editor prefs = setts.edit();
                            prefs.putBoolean("PREF_ALLOW_LIMITS_SOUND", !threshold_units_mode);
                            prefs.commit();
                            host.requestServiceRefresh();
                        } else if (itemId == 14) {
                            boolean use_limits = setts.getBoolean("PREF_USE_SPEED_LIMITS", true);
                            SharedPreferences.Editor prefs = setts.edit();
                            prefs.putBoolean("PREF_USE_SPEED_LIMITS", !use_limits);
                            prefs.commit();
                            host.requestServiceRefresh();
                        }
                        hideRadialMenu();
                    }
                }
            }
            // The sink is cleared after each handled item, so the next menu needs a fresh long
            // press to set one.
            menu.setCommandSink(null);
        }
        return false;
    }

    protected void bringViewsToFront() {
        // Lays children out again, then restacks them. Each bringChildToFront call moves that
        // child to the top, so the call order sets z-order and the multicontrol ends up topmost.
        if (portrait)
            layoutLandscape(0);
        else
            layoutPortrait(0);
        bringChildToFront(cornerLabelA);
        if (sliderView != null)
            bringChildToFront(sliderView);
        if (toolMenuLeft != null)
            bringChildToFront(toolMenuLeft);
        if (toolMenuRight != null)
            bringChildToFront(toolMenuRight);
        bringChildToFront(speedometer);
        bringChildToFront(leftGauge);
        if (borderedWidget != null)
            bringChildToFront(borderedWidget);
        if (gaugeBadge != null)
            bringChildToFront(gaugeBadge);
        bringChildToFront(rightGauge);
        bringChildToFront(digitalGauge);
        bringChildToFront(batteryGauge);
        bringChildToFront(contextMenu);
        bringChildToFront(radialMenu);
        bringChildToFront(leftPanel);
        bringChildToFront(rightPanel);
        bringChildToFront(speedPanel);
        bringChildToFront(touchButtonView);
        bringChildToFront(multicontrol);
    }

    public void addRecentApp(ShortcutCell app) {
        // Apps beyond the cap are dropped without notice.
        if (recentApps.size() < maxRecentApps) {
            recentApps.add(app);
        }
    }

    public void addFavoriteApp(ShortcutCell app) {
        // The new favorite becomes the selected music player, and every other favorite is
        // deselected. topBar must exist here.
        if (favoriteApps.size() < maxFavoriteApps && app != null) {
            favoriteApps.add(app);
            topBar.setMusicPlayer(app.packageName);
            // deselect all
            for (Cell cell : favoriteApps)
                cell.selected = false;
            app.selected = true;
        }
    }

    public void resumeView() {
        // Reloads this view's preferences and then each overlay that exists, and clears the touch
        // button singleton's state.
        loadPreferences();
        if (radialMenu != null)
            radialMenu.loadPreferences();
        if (leftPanel != null)
            leftPanel.loadPreferences();
        if (rightPanel != null)
            rightPanel.loadPreferences();
        if (speedPanel != null)
            speedPanel.loadPreferences();

        TouchButton.getInstance().clearState();
    }

    public void resetPanels() {
        loadPreferences();

        // Brings toolMenuRight in line with a changed showWeather by inserting or removing the
        // weather panel at index 0. A menu with no children is left alone.
        if (toolMenuRight != null) {
            View firstChild = toolMenuRight.getChildAt(0);
            if (firstChild != null) {
                if (showWeather) {
                    if (!(firstChild instanceof WeatherPanelView)) {
                        toolMenuRight.addView(sliderView, 0);
                    }
                } else if (firstChild instanceof WeatherPanelView) {
                    toolMenuRight.removeViewAt(0);
                }
            }
        }
    }

    protected void createTopBar(int width, int height) {
        // Only runs when host.addressFinder exists; otherwise topBar stays null.
        if (host.addressFinder != null) {
            // Page order: the address panel and music panel from addressFinder, then the clock
            // tool's view when it exists. The music panel goes in with id 37, which
            // onControlLongPress handles as the favorites menu.
            topBar = new MainInfoView(host);
            topBar.setId(26);

            ControlView musicPanel = (ControlView) host.addressFinder.createView(host, width, height, smallWidth,
                    smallHeight);
            topBar.addPanels(musicPanel, 37);
            // the moving/stopped timers page after the address and music pages
            if (host.clockTool != null)
                topBar.addView(host.clockTool.createView(host, width, height, smallWidth, smallHeight),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            topBar.setOnToolMenuListener(this);
            addView(topBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Places the top bar at the bottom center; in HUD mode it is moved off screen and hidden.
     */
    protected void layoutTopBarPortrait(int height, int width, int centerX) {
        synchronized (layoutLock) {
            // In HUD mode the bar is placed past the right edge and hidden. Otherwise it is
            // centered at the bottom, and the battery gauge goes in the bottom-right corner with a
            // fifth of it below the view.
            if (viewMode == 1) {
                if (topBar != null) {
                    int left = centerX + width;
                    topBar.layout(left, height - topBar.getMeasuredHeight(),
                            topBar.getMeasuredWidth() + left, height);
                    topBar.setVisibility(View.INVISIBLE);
                }
            } else {
                if (topBar != null) {
                    topBar.layout(centerX - topBar.getMeasuredWidth() / 2, height - topBar.getMeasuredHeight(),
                            centerX + topBar.getMeasuredWidth() / 2, height);
                    topBar.setVisibility(View.VISIBLE);
                }
                batteryGauge.layout(width - batteryGauge.getMeasuredWidth(),
                        height - batteryGauge.getMeasuredHeight() * 4 / 5, width, height);
            }
        }
    }

    protected void measureTopBar(int width) {
        synchronized (layoutLock) {
            // Creates the bar on first measure and then measures it to the full width and the
            // panel height in px.
            if (topBar == null) {
                createTopBar(width, (int) (panelHeight * density));
            }
            topBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (panelHeight * density), MeasureSpec.EXACTLY));
        }
    }

    /**
     * Places the top bar at the bottom center with the battery gauge right above its right end.
     */
    protected void layoutTopBarLandscape(int height, int width, int centerX) {
        synchronized (layoutLock) {
            // The battery gauge sits right above the bar's top edge at the right side. Nothing is
            // placed without a bar.
            if (topBar != null) {
                topBar.layout(centerX - topBar.getMeasuredWidth() / 2, height - topBar.getMeasuredHeight(),
                        centerX + topBar.getMeasuredWidth() / 2, height);
                batteryGauge.layout(width - batteryGauge.getMeasuredWidth(),
                        height - batteryGauge.getMeasuredHeight() * 4 / 5 - topBar.getMeasuredHeight(), width,
                        height - topBar.getMeasuredHeight());
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The animation is compared by identity, so only the tracked one clears the bordered
        // widget. Any other end hides the top bar while pendingHide is false.
        if (animation == activeAnimation) {
            borderedWidget.clearAnimation();
            borderedWidget.setAnimation(null);
        } else if (!pendingHide) {
            synchronized (layoutLock) {
                if (topBar != null)
                    topBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Records each tool menu's current page before the re-layout and restores it afterwards,
        // so the visible pages do not change. -1 means no menu or no recorded page.
        int currentToolMenu1 = -1;
        int currentToolMenu2 = -1;

        if (toolMenuLeft != null) {
            currentToolMenu1 = toolMenuLeft.getCurrentTool();
        }
        if (toolMenuRight != null) {
            currentToolMenu2 = toolMenuRight.getCurrentTool();
        }

        bringViewsToFront();

        if (toolMenuLeft != null && currentToolMenu1 != -1) {
            toolMenuLeft.setCurrentTool(currentToolMenu1);
        }
        if (toolMenuRight != null && currentToolMenu2 != -1) {
            toolMenuRight.setCurrentTool(currentToolMenu2);
        }

        // Reapplied after each layout while a top bar exists.
        if (topBar != null)
            topBar.applyAddressMode();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);

        // Screen size here is the measure-spec size, not the display size.
        screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        aspectRatio = screenHeight > screenWidth ? screenHeight
                / (float) screenWidth : screenWidth
                / (float) screenHeight;

        int sizeX = MeasureSpec.getSize(widthMeasureSpec);
        int sizeY = MeasureSpec.getSize(heightMeasureSpec);

        if (sizeX == 0)
            sizeX = screenWidth;
        if (sizeY == 0)
            sizeY = screenHeight;

        screenRect.set(0, 0, sizeX, sizeY);

        // portrait is true only when the height is strictly greater, so a square view counts as
        // landscape. The swaps keep screenWidth the smaller side in portrait and the larger in
        // landscape.
        if (sizeY > sizeX) {
            portrait = true;
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        } else {
            portrait = false;
            if (screenWidth < screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
        }

        // The size is set before the children are measured. Views of 50 px or less on either side
        // skip child measurement completely.
        setMeasuredDimension(sizeX, sizeY);

        if (screenWidth > 50 && screenHeight > 50)
            layoutAndMeasureAll(sizeX, sizeY);
    }

    protected void createBottomPanel(int width, int height) {
        // rightPanel is a SpeedLimitsPanel, id 35, hidden until radial item 18 opens it.
        SpeedLimitsPanel control = new SpeedLimitsPanel(host);
        rightPanel = control;
        if (rightPanel != null) {
            rightPanel.setId(35);
            addView(rightPanel, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            rightPanel.setVisibility(View.INVISIBLE);
            rightPanel.loadPreferences();
            rightPanel.setOnActionListener(this);
        }
        System.gc();
    }

    protected void createSpeedPanel(int width, int height) {
        MainMenuWidget control = new MainMenuWidget(host);
        speedPanel = control;
        if (speedPanel != null) {
            speedPanel.setId(36);
            addView(speedPanel, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            speedPanel.setVisibility(View.INVISIBLE);
            speedPanel.loadPreferences();
            speedPanel.setOnActionListener(this);
        }
        System.gc();
    }

    protected void createBatteryGauge(int width, int height) {
        // The battery gauge exists only when the host has a battery monitor. Its visibility
        // follows showBattery at creation.
        if (host.batteryMonitor != null) {
            batteryGauge = (ControlView) host.batteryMonitor.createView(host, width, height,
                    smallWidth, smallHeight);
            batteryGauge.setId(41);
            batteryGauge.setOnClickListener(this);
            batteryGauge.setOnTouchActionListener(this);
            addView(batteryGauge, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            batteryGauge.setViewMode(viewMode);
            batteryGauge.loadPreferences();
            if (showBattery) {
                batteryGauge.setVisibility(View.VISIBLE);
            } else {
                batteryGauge.setVisibility(View.INVISIBLE);
            }
            System.gc();
        }
    }

    protected void createLeftGauge(int width, int height) {
        if (host.compassTool != null) {
            // Both sides are capped at half the shorter screen side. On a 1080 px side the cap is
            // 540.
            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            width = width > maxSize ? maxSize : width;
            height = height > maxSize ? maxSize : height;
            leftGauge = (ControlView) host.compassTool.createView(host, width, height,
                    smallWidth, smallHeight);
            leftGauge.setId(22);
            leftGauge.setOnClickListener(this);
            leftGauge.setOnTouchActionListener(this);
            addView(leftGauge, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            leftGauge.setViewMode(viewMode);
            System.gc();
        }
    }

    public void setViewMode(int viewMode) {
        // Remeasures at the current size for the new mode, then lays out. Car mode also keeps the
        // tool menus on their current pages, as onLayout does.
        this.viewMode = viewMode;
        layoutAndMeasureAll(getMeasuredWidth(), getMeasuredHeight());
        if (this.viewMode == 0) {
            int currentToolMenu1 = -1;
            int currentToolMenu2 = -1;

            if (toolMenuLeft != null) {
                currentToolMenu1 = toolMenuLeft.getCurrentTool();
            }
            if (toolMenuRight != null) {
                currentToolMenu2 = toolMenuRight.getCurrentTool();
            }

            bringViewsToFront();

            if (toolMenuLeft != null && currentToolMenu1 != -1) {
                toolMenuLeft.setCurrentTool(currentToolMenu1);
            }
            if (toolMenuRight != null && currentToolMenu2 != -1) {
                toolMenuRight.setCurrentTool(currentToolMenu2);
            }

            if (topBar != null)
                topBar.applyAddressMode();
        } else {
            bringViewsToFront();
        }

        // HUD mode hides every gauge, menu and label except the speedometer. The battery, bordered
        // and badge gauges change visibility only while their show flags are true.
        int visibility = View.VISIBLE;
        if (this.viewMode == 1) {
            visibility = View.INVISIBLE;
        }

        if (speedometer != null) {
            speedometer.setViewMode(viewMode);
        }
        if (digitalGauge != null) {
            digitalGauge.setViewMode(viewMode);
            digitalGauge.setVisibility(visibility);
        }
        if (leftGauge != null) {
            leftGauge.setViewMode(viewMode);
            leftGauge.setVisibility(visibility);
        }
        if (rightGauge != null) {
            rightGauge.setViewMode(viewMode);
            rightGauge.setVisibility(visibility);
        }
        if (batteryGauge != null) {
            batteryGauge.setViewMode(viewMode);
            if (showBattery)
                batteryGauge.setVisibility(visibility);
        }
        if (borderedWidget != null) {
            borderedWidget.setViewMode(viewMode);
            if (showPark)
                borderedWidget.setVisibility(visibility);
        }
        if (gaugeBadge != null) {
            gaugeBadge.setViewMode(viewMode);
            if (showGaugeBadge)
                gaugeBadge.setVisibility(visibility);
        }
        if (toolMenuLeft != null) {
            toolMenuLeft.setVisibility(visibility);
        }
        if (toolMenuRight != null) {
            toolMenuRight.setVisibility(visibility);
        }
        setTopBarVisibility(visibility);
        if (infoPanelLabel != null) {
            infoPanelLabel.setViewMode(viewMode);
            infoPanelLabel.setVisibility(visibility);
        }
        if (cornerLabelA != null) {
            cornerLabelA.setViewMode(viewMode);
            cornerLabelA.setVisibility(visibility);
        }
        if (bottomLabel != null) {
            bottomLabel.setViewMode(viewMode);
            bottomLabel.setVisibility(visibility);
        }
    }

    protected void createRightGauge(int width, int height) {
        // digitalGauge comes from host.gpsTool with id 21. It is capped at half the shorter side
        // and also reports tool-menu events to this view.
        if (host.gpsTool != null) {
            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            width = width > maxSize ? maxSize : width;
            height = height > maxSize ? maxSize : height;
            digitalGauge = (ControlView) host.gpsTool.createView(host, width, height,
                    smallWidth, smallHeight);
            digitalGauge.setId(21);
            digitalGauge.setOnClickListener(this);
            digitalGauge.setOnTouchActionListener(this);
            digitalGauge.setOnToolMenuListener(this);
            addView(digitalGauge, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            digitalGauge.setViewMode(viewMode);
            System.gc();
        }
    }

    protected void createAltGauge(int width, int height) {
        // rightGauge comes from host.speedSensorTool with id 27, capped like the other side
        // gauges.
        if (host.speedSensorTool != null) {
            int maxSize = Math.min(screenWidth, screenHeight) / 2;
            width = width > maxSize ? maxSize : width;
            height = height > maxSize ? maxSize : height;
            rightGauge = (ControlView) host.speedSensorTool.createView(host,
                    width, height, smallWidth, smallHeight);
            rightGauge.setId(27);
            rightGauge.setOnClickListener(this);
            rightGauge.setOnTouchActionListener(this);
            addView(rightGauge, new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            rightGauge.setViewMode(viewMode);
            System.gc();
        }
    }

    protected void createBorderedWidget(int width, int height) {
        // The bordered widget is a SpeedometerView sized by initSize with id 38. Its visibility
        // follows showPark.
        borderedWidget = new SpeedometerView(host);
        if (borderedWidget != null) {
            borderedWidget.initSize(width, height, smallWidth, smallHeight);
            borderedWidget.setId(38);
            borderedWidget.setOnClickListener(this);
            borderedWidget.setOnTouchActionListener(this);
            addView(borderedWidget, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            borderedWidget.setViewMode(viewMode);
            borderedWidget.loadPreferences();
            if (showPark) {
                borderedWidget.setVisibility(View.VISIBLE);
            } else {
                borderedWidget.setVisibility(View.INVISIBLE);
            }
        }
        System.gc();
    }

    protected void createSidePanel(int width, int height) {
        // leftPanel is a SpeedUnitsPanel, id 34, opened by radial item 15.
        leftPanel = new SpeedUnitsPanel(host);
        if (leftPanel != null) {
            leftPanel.setId(34);
            addView(leftPanel, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            leftPanel.setVisibility(View.INVISIBLE);
            leftPanel.loadPreferences();
            leftPanel.setOnActionListener(this);
        }
        System.gc();
    }

    protected void createSpeedometer(int width, int height) {
        if (host.speedLimitAlarm != null) {
            // The speedometer is capped at the full shorter side rather than half. It is the only
            // child that registers this view as its touch-event listener.
            int maxSize = Math.min(screenWidth, screenHeight);
            width = width > maxSize ? maxSize : width;
            height = height > maxSize ? maxSize : height;
            speedometer = (ControlView) host.speedLimitAlarm.createView(host, width, height,
                    smallWidth, smallHeight);
            speedometer.setId(23);
            speedometer.setOnClickListener(this);
            speedometer.setOnTouchActionListener(this);
            speedometer.setOnTouchEventListener(this);
            addView(speedometer, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            speedometer.setViewMode(viewMode);
            System.gc();
        }
    }

    /**
     * Creates the context menu shown on long press of a control.
     *
     * @param width  width of the screen. This parameter doesn't affect menu size
     * @param height height of the screen. This parameter doesn't affect menu size
     */
    protected void createContextMenu(int width, int height) {
        // Starts invisible. onControlLongPress fills and positions it before each opening.
        contextMenu = new ButtonGrid(host);
        if (contextMenu != null) {
            contextMenu.setId(33);
            addView(contextMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            contextMenu.setVisibility(View.INVISIBLE);
            contextMenu.loadPreferences();
            contextMenu.setOnActionListener(this);
        }
        System.gc();
    }

    protected void createTouchButton(int width, int height) {
        // The view comes from the TouchButton singleton, built with the application context, and
        // the singleton's state is cleared right after the view is added.
        touchButtonView = TouchButton.getInstance().createView(
                host.getApplicationContext());
        if (touchButtonView != null) {
            touchButtonView.setId(31);
            addView(touchButtonView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            TouchButton.getInstance().clearState();
        }
        System.gc();
    }

    public int getViewMode() {
        return viewMode;
    }

    protected void loadPreferences() {
        // Preference keys default to true. Each host tool that exists reloads next. Visibility
        // changes are skipped in HUD mode so that setViewMode's hiding holds.
        SharedPreferences defPrefs = ProfileManager.getCurrentSharedPreferences(host);
        if (defPrefs != null) {
            hapticFeedback = defPrefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);

            showBattery = defPrefs.getBoolean("PREF_SHOW_BATTERY", true);
            showPark = defPrefs.getBoolean("PREF_SHOW_PARK", true);

            showWeather = defPrefs.getBoolean("PREF_SHOW_WEATHER", true);
        }

        if (host.addressFinder != null)
            host.addressFinder.reload();

        if (host.clockTool != null)
            host.clockTool.reload();

        if (host.gpsTool != null)
            host.gpsTool.reload();

        if (host.tripTool != null)
            host.tripTool.reload();
        if (host.compassTool != null)
            host.compassTool.reload();
        if (host.speedSensorTool != null)
            host.speedSensorTool.reload();
        if (host.speedLimitAlarm != null)
            host.speedLimitAlarm.reload();
        if (host.batteryMonitor != null) {
            host.batteryMonitor.reload();
            if (viewMode != 1)
                if (batteryGauge != null)
                    batteryGauge
                            .setVisibility(showBattery ? View.VISIBLE
                                    : View.INVISIBLE);
        }

        if (borderedWidget != null) {
            borderedWidget.loadPreferences();
            if (viewMode != 1)
                borderedWidget
                        .setVisibility(showPark ? View.VISIBLE
                                : View.INVISIBLE);
        }

        if (gaugeBadge != null) {
            gaugeBadge.loadPreferences();
            if (viewMode != 1)
                gaugeBadge
                        .setVisibility(showGaugeBadge ? View.VISIBLE
                                : View.INVISIBLE);
        }
        if (sliderView != null) {
            sliderView.loadPreferences();
        }
    }

    /**
     * Shows the context menu for the long pressed control.
     * Menu items come from the control; the recent apps and favorite apps controls get their app lists.
     *
     * @param control the long pressed control
     * @param x       touch point X
     * @param y       touch point Y
     * @return true if event is consumed
     */
    @Override
    public boolean onControlLongPress(ControlView control, float x, float y) {
        // Control menu items go in rows from 0. digitalGauge (id 21) gets recent apps in rows
        // counting down from 4 in portrait or 5 in landscape. For example, two apps in portrait
        // fill rows 4 and 3 with indices 0 and 1, and row 2 gets the hint with index 2.
        contextMenu.reset();
        int cid = control.getId();
        int nOfItems = control.getMenuNumber();
        for (int i = 0; i < nOfItems; i++) {
            MenuItem2 mi2 = control.getMenuItem(i);
            contextMenu.setButton(i, 0, mi2.title, null, mi2.itemId, Color.BLUE, 0);
        }
        if (cid == 21) {
            int row = portrait ? 4 : 5;
            int _index = 0;
            for (Cell _app : recentApps) {
                contextMenu.setButtonWithIcon(row, 0, null, _app.name, _index, Color.BLUE, 0, _app.icon);
                --row;
                ++_index;
            }
            if (_index < maxRecentApps) {
                contextMenu.setButton(row, 0, null, hintText, _index, Color.BLUE, 0);
            }
            // Forcing the count to the cap means these menus open even when the control itself has
            // no items.
            nOfItems = maxRecentApps;
        } else if (cid == 37) {
            // Favorites use item ids 70 and up so onValuesChanged can tell them from recent apps.
            // The selected one gets a different color argument.
            int _index = 0;
            int row = 5;
            for (Cell _app : favoriteApps) {
                contextMenu.setButtonWithIcon(row, 0, null, _app.name, _index + 70,
                        _app.selected ? 4 : Color.BLUE, 0, _app.icon);
                --row;
                ++_index;
            }
            if (_index < maxFavoriteApps) {
                contextMenu.setButton(row, 0, null, hintText, _index + 70, Color.BLUE, 0);
            }
            nOfItems = maxFavoriteApps;
        }
        if (nOfItems != 0) {
            // Tool-menu ids 100 to 199 open near the left menu's left edge and 200 to 299 near the
            // right menu's, at mid height, with the control as sink. Id 37 opens over the top bar
            // and anything else at the control's center.
            if (cid >= 100 && cid < 300) {

                if (cid >= 100 && cid < 200) {
                    x = toolMenuLeft.getLeft() + 2 * hudScale;
                    y = (toolMenuLeft.getTop() + toolMenuLeft.getHeight() / 2);
                } else if (cid >= 200 && cid < 300) {
                    x = toolMenuRight.getLeft() + 2 * hudScale;
                    y = (toolMenuRight.getTop() + toolMenuRight.getHeight() / 2);
                }
                contextMenu.setCommandSink(control);

            } else if (cid == 37) {
                x = x + topBar.getLeft() - hudScale / 2;
                y = topBar.getTop() + topBar.getHeight() / 2 - hudScale / 2;

                contextMenu.setCommandSink(this);
            } else {
                x = control.getLeft() + control.getWidth() / 2;
                y = control.getTop() + control.getHeight() / 2;
                contextMenu.setCommandSink(this);
            }
            int _x = (int) x;
            int _y = (int) y;
            contextMenu.setOrigin(_x, _y);
            openContextMenu();
        }

        return true;
    }

    @Override
    public boolean onTouchAction(View view, int action, int x, int y) {
        // Only the multicontrol (id 32) is handled. Up or cancel ends the gesture and hides the
        // overlay. The event is never consumed.
        if (view.getId() == 32) {
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                touchPressed.set(false);
                if (multicontrol != null)
                    multicontrol.hide();
            }
        }
        return false;
    }

    @Override
    public void onItemAction(Cell app) {
        // The loop breaks right after removing, which avoids a ConcurrentModificationException.
        // abandon stays true when the app was not in recentApps or the app drawer launcher is
        // null, and favorites are then searched too.
        boolean abandon = true;
        for (Cell _app : recentApps) {
            if (_app == app) {
                recentApps.remove(app);
                if (host.appsDrawerLauncher != null) {
                    host.appsDrawerLauncher.removeApp(app.id);
                    host.appsDrawerLauncher.saveCache();
                    abandon = false;
                }
                break;
            }
        }
        if (abandon) {
            for (Cell _app : favoriteApps) {
                if (_app == app) {
                    favoriteApps.remove(app);
                    if (host.mediaAppsLauncher != null) {
                        host.mediaAppsLauncher.removeApp(app.id);
                        host.mediaAppsLauncher.saveCache();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onValuesChanged(int playerIndex, int requestType) {
        boolean allowPlayer = true;

        // Indices below 70 are recent apps. Request type 0 launches the app; anything else opens
        // its item menu with haptic feedback when enabled. An index past the list, such as 2 with
        // two apps, opens the launcher picker.
        if (playerIndex < 70) {
            if (recentApps.size() > playerIndex) {
                Cell app = recentApps.get(playerIndex);
                if (app != null) {
                    if (requestType == 0) {
                        app.launch(host, null);
                    } else {
                        if (hapticFeedback)
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                        if (appPicker == null)
                            appPicker = new AppLauncherDialogs(host);

                        appPicker.createItemContextMenu(app, this).show();
                    }
                    allowPlayer = false;
                }
            }
            if (allowPlayer) {
                host.pickAppLauncher();
            }
        } else {
            // Favorites: 71 becomes favorite 1. An index past the list opens the media player
            // picker.
            playerIndex -= 70;

            if (favoriteApps.size() > playerIndex) {
                Cell app = favoriteApps.get(playerIndex);
                if (app != null) {
                    if (requestType == 0) {

                        String pkg = ((ShortcutCell) app).packageName;
                        // A favorite that is already the bar's music package is launched.
                        // Otherwise it becomes the selected player and the media cache is saved.
                        if (topBar.hasMusicPackage(pkg)) {
                            PackageManager pm = host.getPackageManager();
                            try {
                                Intent intent = pm.getLaunchIntentForPackage(pkg);

                                // A null launch intent is turned into NameNotFoundException, so
                                // one toast covers both a missing intent and a missing package.
                                if (intent == null)
                                    throw new PackageManager.NameNotFoundException();

                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                host.startActivity(intent);
                            } catch (PackageManager.NameNotFoundException e) {
                                Toast.makeText(host, ResourceIds.activity_not_found,
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            topBar.setMusicPlayer(pkg);
                            // deselect all
                            for (Cell cell : favoriteApps) {
                                cell.selected = false;
                            }
                            app.selected = true;
                            if (host.mediaAppsLauncher != null) {
                                host.mediaAppsLauncher.saveCache();
                            }
                        }
                    } else {
                        if (hapticFeedback)
                            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                        if (appPicker == null)
                            appPicker = new AppLauncherDialogs(host);

                        appPicker.createItemContextMenu(app, this).show();
                    }
                    allowPlayer = false;
                }
            }
            if (allowPlayer) {
                host.pickMediaPlayer();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draws children as ViewGroup does, with nothing added.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onAction(HudMenuView hudMenu, int menuItem, int action, int result) {
        // Each item runs once, then the gauges are undimmed. radialMenuOpen is cleared only when
        // action is 0.
        switch (menuItem) {
            case 3: {
                SharedPreferences setts = ProfileManager.getCurrentSharedPreferences(host);
                if (setts != null) {
                    boolean allowLimitsSound = setts.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
                    SharedPreferences.Editor prefs = setts.edit();
                    prefs.putBoolean("PREF_ALLOW_LIMITS_SOUND", !allowLimitsSound);
                    prefs.commit();
                    host.requestServiceRefresh();
                }
                break;
            }
            // Items 4, 5 and 6 reset the max speed, toggle HUD mode through the host, or reload
            // preferences for this view, the speedometer and leftGauge.
            case 4:
                if (speedometer != null) {
                    ((SpeedometerView2) speedometer).resetMaxSpeed();
                }
                break;
            case 5:
                if (host.hudMode) {
                    host.enableHudModeOff();
                } else {
                    host.enableHudMode();
                }
                break;
            case 6:
                loadPreferences();

                if (speedometer != null)
                    speedometer.loadPreferences();
                if (leftGauge != null)
                    leftGauge.loadPreferences();

                host.requestServiceRefresh();
                break;
            case 7: {
                SharedPreferences setts = ProfileManager.getCurrentSharedPreferences(host);
                if (setts != null) {
                    boolean use_limits = setts.getBoolean("PREF_USE_SPEED_LIMITS", true);
                    SharedPreferences.Editor prefs = setts.edit();
                    prefs.putBoolean("PREF_USE_SPEED_LIMITS", !use_limits);
                    prefs.commit();
                    host.requestServiceRefresh();
                }
                break;
            }
            // Items 8, 9 and 10 pass their own number to host.applyHudCommand.
            case 8:
            case 9:
            case 10:
                host.applyHudCommand(menuItem);
                break;
            case 11: {
                Resources res = getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(host);
                builder.setTitle(ResourceIds.select_profile_title);
                // Counts the default profile plus every non-empty name after index 0. Profiles x,
                // "A", "", "B" with current "B" give items default, "A", "B" and preselect 2.
                String[] profiles = ProfileManager.getProfileList(host);
                int nactual = 1; // contains at least first default profile
                for (int i = 1; i < profiles.length; i++) {
                    if (profiles[i] == null)
                        continue;
                    if (profiles[i].length() > 0)
                        nactual++;
                }
                final String[] items = new String[nactual];

                String cp = ProfileManager.getCurrentProfileName();
                // Add first default profile
                int current = 0; // default value
                items[current] = res.getString(ResourceIds.profile_default_name);
                int n = 0;
                int _current = 1;
                for (n = 1; n < profiles.length; n++) {
                    if (profiles[n] == null)
                        continue;
                    if (profiles[n].length() > 0) {
                        if (cp.contentEquals(profiles[n])) {
                            items[_current] = profiles[n];
                            current = _current;
                        } else
                            items[_current] = profiles[n];
                        _current++;
                    }
                }
                builder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int position) {

                        // A choice refreshes the service, switches to the chosen name and reruns
                        // the host's resume setup. The default entry passes its display name from
                        // resources.
                        if (position < items.length) {
                            host.refreshService();
                            ProfileManager.setCurrentProfile(items[position]);
                            host.onResumeSetup();
                        }

                        di.dismiss();
                    }
                })
                        .setNegativeButton(ResourceIds.dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                    }
                                });
                builder.create().show();
                break;
            }
            // Items 13, 14 and 20 hand off to the host to finish, open the web view or return to
            // car mode.
            case 13:
                host.finishWithoutBackground(true);
                break;
            case 14:
                host.openWebView();
                break;
            case 15:
                if (leftPanel != null) {
                    // Items 15 and 18 open their panel at their radial button's position. The
                    // final undimAllViews undims the gauges while the panel stays open.
                    Point pt = hudMenu.findButtonPosition(15);
                    leftPanel.setOrigin(pt.x, pt.y);
                    showLeftPanel();
                }
                break;
            case 16: {
                SharedPreferences sets = ProfileManager.getGlobalSharedPreferences(host);
                if (sets != null) {
                    boolean nightMode = sets.getBoolean("PREF_NIGHT_MODE", false);
                    SharedPreferences.Editor prefs = sets.edit();
                    prefs.putBoolean("PREF_NIGHT_MODE", !nightMode);
                    prefs.commit();
                    // Night mode lives in the global preferences, not the current profile. The
                    // view then reloads its own preferences.
                    host.requestServiceRefresh();

                    loadPreferences();
                }
                break;
            }
            case 18:
                if (rightPanel != null) {
                    Point pt = hudMenu.findButtonPosition(18);
                    rightPanel.setOrigin(pt.x, pt.y);
                    showRightPanel();
                }
                break;
            case 19: {
                SharedPreferences sets = ProfileManager.getCurrentSharedPreferences(host);
                // Without the bikers menu preference, item 19 only calls host.onRefreshTick. With
                // it, the speed panel opens as in positionSpeedPanel.
                boolean bikeron = sets != null && sets.getBoolean("PREF_BIKERS_MENU", false);
                if (!bikeron) {
                    host.onRefreshTick();
                    break;
                }
                if (speedPanel != null) {
                    Point pt = null;
                    if (portrait)
                        pt = hudMenu.findButtonPosition(19);
                    else
                        pt = hudMenu.findButtonPosition(0);
                    speedPanel.setOrigin(pt.x, pt.y);
                    speedPanel.setOrientation(portrait);
                    showSpeedPanel();
                }
                break;
            }
            case 20:
                host.finishToCarMode(true);
                break;
            default:
                break;
        }
        undimAllViews();
        if (action == 0)
            radialMenuOpen = false;
        return false;
    }
}
