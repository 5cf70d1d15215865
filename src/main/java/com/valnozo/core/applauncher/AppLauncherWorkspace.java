/*
 * Runs a launcher screen as a custom ViewGroup: a grid of cells shows the children of the current
 * folder, and three arrow controls sit in a strip along the longer side. setMode picks one of
 * three model trees and a color, rebuilds the cells from that tree's root through
 * showDashboardWorkspace and createViewConfiguration, and saves the mode in shared preferences.
 * calculateAndMeasure computes cell and arrow bounds as RectF values from the measured size,
 * stores them in parallel fields and lists, and onLayout applies them. Taps and long presses on
 * cells and arrows arrive through onTouchAction and onLongClick, which open folders, launch nodes,
 * switch modes, show dialogs or finish the activity.
 */
package com.valnozo.core.applauncher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.valnozo.core.PermissionsChecker;
import com.valnozo.core.R;
import com.valnozo.core.appservices.AppNode;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.DashboardObserver;
import com.valnozo.core.appservices.FolderNode;
import com.valnozo.core.appservices.PrefNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.board.ArrowView;
import com.valnozo.core.board.CellAnimator;
import com.valnozo.core.board.DashItemView;
import com.valnozo.core.board.ItemView;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for cell and arrow taps, long clicks and CellAnimator callbacks.
 * Several methods cast mContext to AppLauncherActivity, so the hosting activity must be of that
 * type.
 */
public class AppLauncherWorkspace extends ViewGroup implements ItemView.OnTouchActionListener, CellAnimator.CellAnimatorListener, View.OnLongClickListener {

    private static String TAG = "AppLauncherWorkspace";

    /**
     * Reference size for mDeviceScale: on a 720 by 1280 screen, the smaller side 720 divided by
     * 320 gives 2.25, and that value is passed to each ArrowView.
     */
    final static int BASE_DEVICE_DIM = 320;// base screen dimension for the device scale
    private static final float STD_COEFF = 0.2f;
    // program modes
    public static final int MODE_APPS = 0;
    /**
     * These mode values are what setMode accepts and what is saved under PREF_DASHBOARD_MODE. They
     * are not the model indices: setMode maps APPS to model mode 0, COMM to 2 and NAVI to 1.
     */
    public static final int MODE_COMM = 1;
    public static final int MODE_NAVI = 2;
    public static final int NORMAL_MODE = 0;
    // Application Areas
    private static final float BACK_ARROW_SECTION_SHARE = 0.4f;// of screen dimension
    /**
     * Share of the longer side that calculateCellRect takes away from the cell area for the arrow
     * strip. With an 800-pixel landscape width, 177.8 pixels are kept free, while the arrows
     * themselves occupy only the last fifth, 160 pixels.
     */
    private static final float CONTROL_SECTION_SHARE = 0.22222222f;// of screen dimension
    /**
     * Fraction of the smaller dimension used for mArrowSize, the size handed to each ArrowView. A
     * 480-pixel side gives (int)(480 * 0.1818) = 87.
     */
    private static final float ARROW_SHARE = 0.18181819f;// of screen dimension
    private static final int DEFAULT_PADDING = 2;
    private static final boolean ANIMATION_ENABLED = false;
    // Cell layouts per item count: even rows for portrait, odd rows for landscape.
    // Each cell is {width share, height share, left share, top share}.
    private static final float[][][] RECTS_TABLE =
            {
                    {{1.f, 1.f, 0.f, 0.f}},                                        //0
                    {{1.f, 1.f, 0.f, 0.f}},                                        //1
                    {{1.f, .5f, 0.f, 0.f}, {1.f, .5f, 0.f, 0.5f}},                //2
                    {{.5f, 1.f, 0.0f, 0.0f}, {.5f, 1.f, 0.5f, 0.f}},            //3
                    {{.5f, .5f, 0.0f, 0.0f}, {.5f, .5f, 0.5f, 0.0f}, {.5f, .5f, 0.0f, 0.5f}},            //4
                    {{.5f, .5f, 0.0f, 0.0f}, {.5f, .5f, 0.5f, 0.0f}, {.5f, .5f, 0.0f, 0.5f}},            //5
                    {{.5f, .5f, 0.0f, 0.0f}, {.5f, .5f, 0.5f, 0.0f}, {.5f, .5f, 0.0f, 0.5f}, {.5f, .5f, 0.5f, 0.5f}},    //6
                    {{.5f, .5f, 0.0f, 0.0f}, {.5f, .5f, 0.5f, 0.0f}, {.5f, .5f, 0.0f, 0.5f}, {.5f, .5f, 0.5f, 0.5f}},    //7
                    {{.5f, .33333334f, 0.0f, 0.0f}, {.5f, .33333334f, 0.5f, 0.0f}, {.5f, .33333334f, 0.0f, .33333334f}, {.5f, .33333334f, 0.5f, .33333334f},
                            {.5f, .33333334f, 0.0f, .6666667f}, {.5f, .33333334f, 0.5f, .6666667f}},                    //8
                    {{.33333334f, .5f, 0.0f, 0.0f}, {.33333334f, .5f, 0.0f, 0.5f}, {.33333334f, .5f, .33333334f, 0.0f}, {.33333334f, .5f, .33333334f, 0.5f},
                            {.33333334f, .5f, .6666667f, 0.0f}, {.33333334f, .5f, .6666667f, .5f}},                    //9
                    {{.5f, .33333334f, 0.0f, 0.0f}, {.5f, .33333334f, 0.5f, 0.0f}, {.5f, .33333334f, 0.0f, .33333334f}, {.5f, .33333334f, 0.5f, .33333334f},
                            {.5f, .33333334f, 0.0f, .6666667f}, {.5f, .33333334f, 0.5f, .6666667f}},                    //10
                    {{.33333334f, .5f, 0.0f, 0.0f}, {.33333334f, .5f, 0.0f, 0.5f}, {.33333334f, .5f, .33333334f, 0.0f}, {.33333334f, .5f, .33333334f, 0.5f},
                            {.33333334f, .5f, .6666667f, 0.0f}, {.33333334f, .5f, .6666667f, .5f}},                    //11
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //12
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //13
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //14
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //15
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //16
                    {{.33333334f, .33333334f, 0.0f, 0.0f}, {.33333334f, .33333334f, .33333334f, 0.0f}, {.33333334f, .33333334f, .6666667f, 0.0f},
                            {.33333334f, .33333334f, 0.0f, .33333334f}, {.33333334f, .33333334f, .33333334f, .33333334f}, {.33333334f, .33333334f, .6666667f, .33333334f},
                            {.33333334f, .33333334f, 0.0f, .6666667f}, {.33333334f, .33333334f, .33333334f, .6666667f}, {.33333334f, .33333334f, .6666667f, .6666667f}}, //17
                    {{.33333334f, .25f, 0.0f, 0.0f}, {.33333334f, .25f, .33333334f, 0.0f}, {.33333334f, .25f, .6666667f, 0.0f}, {.33333334f, .25f, 0.0f, .25f},
                            {.33333334f, .25f, .33333334f, .25f}, {.33333334f, .25f, .6666667f, .25f}, {.33333334f, .25f, 0.0f, .50f}, {.33333334f, .25f, .33333334f, .50f},
                            {.33333334f, .25f, .6666667f, .50f}, {.33333334f, .25f, 0.0f, .75f}, {.33333334f, .25f, .33333334f, .75f}, {.33333334f, .25f, .6666667f, .75f}},//18
                    {{.25f, .33333334f, 0.0f, 0.0f}, {.25f, .33333334f, .25f, 0.0f}, {.25f, .33333334f, .50f, 0.0f}, {.25f, .33333334f, .75f, 0.0f}, {.25f, .33333334f, 0.0f, .33333334f},
                            {.25f, .33333334f, .25f, .33333334f}, {.25f, .33333334f, .5f, .33333334f}, {.25f, .33333334f, .75f, .33333334f}, {.25f, .33333334f, 0.0f, .6666667f},
                            {.25f, .33333334f, .25f, .6666667f}, {.25f, .33333334f, .50f, .6666667f}, {.25f, .33333334f, .75f, .6666667f}},//19
                    {{.33333334f, .25f, 0.0f, 0.0f}, {.33333334f, .25f, .33333334f, 0.0f}, {.33333334f, .25f, .6666667f, 0.0f}, {.33333334f, .25f, 0.0f, .25f},
                            {.33333334f, .25f, .33333334f, .25f}, {.33333334f, .25f, .6666667f, .25f}, {.33333334f, .25f, 0.0f, .50f}, {.33333334f, .25f, .33333334f, .50f},
                            {.33333334f, .25f, .6666667f, .50f}, {.33333334f, .25f, 0.0f, .75f}, {.33333334f, .25f, .33333334f, .75f}, {.33333334f, .25f, .6666667f, .75f}},//20
                    {{.25f, .33333334f, 0.0f, 0.0f}, {.25f, .33333334f, .25f, 0.0f}, {.25f, .33333334f, .50f, 0.0f}, {.25f, .33333334f, .75f, 0.0f}, {.25f, .33333334f, 0.0f, .33333334f},
                            {.25f, .33333334f, .25f, .33333334f}, {.25f, .33333334f, .5f, .33333334f}, {.25f, .33333334f, .75f, .33333334f}, {.25f, .33333334f, 0.0f, .6666667f},
                            {.25f, .33333334f, .25f, .6666667f}, {.25f, .33333334f, .50f, .6666667f}, {.25f, .33333334f, .75f, .6666667f}},//21
                    {{.33333334f, .25f, 0.0f, 0.0f}, {.33333334f, .25f, .33333334f, 0.0f}, {.33333334f, .25f, .6666667f, 0.0f}, {.33333334f, .25f, 0.0f, .25f},
                            {.33333334f, .25f, .33333334f, .25f}, {.33333334f, .25f, .6666667f, .25f}, {.33333334f, .25f, 0.0f, .50f}, {.33333334f, .25f, .33333334f, .50f},
                            {.33333334f, .25f, .6666667f, .50f}, {.33333334f, .25f, 0.0f, .75f}, {.33333334f, .25f, .33333334f, .75f}, {.33333334f, .25f, .6666667f, .75f}},//22
                    {{.25f, .33333334f, 0.0f, 0.0f}, {.25f, .33333334f, .25f, 0.0f}, {.25f, .33333334f, .50f, 0.0f}, {.25f, .33333334f, .75f, 0.0f}, {.25f, .33333334f, 0.0f, .33333334f},
                            {.25f, .33333334f, .25f, .33333334f}, {.25f, .33333334f, .5f, .33333334f}, {.25f, .33333334f, .75f, .33333334f}, {.25f, .33333334f, 0.0f, .6666667f},
                            {.25f, .33333334f, .25f, .6666667f}, {.25f, .33333334f, .50f, .6666667f}, {.25f, .33333334f, .75f, .6666667f}}//23
            };

    private static final float[][][] RECT2RECT_ANIMATION_TABLE =
            {
                    null,    // 0
                    null,    // 1
                    null,    // 2
                    null,    // 3
                    null,    // 4
                    null,    // 5
                    {null, null, null, {.5f, .6666667f, .5f, .33333334f}},    // 6
                    {null, null, null, {.6666667f, .5f, .33333334f, .5f}},    // 7
                    null,    // 8
                    null,    // 9
                    {null, null, null, null, null, {.5f, .6666667f, .5f, .6666667f}},    // 10
                    {null, null, null, null, null, {.6666667f, .5f, .6666667f, .5f}},    // 11
                    null,    // 12
                    null,    // 13
                    null,    // 14
                    null     // 15
            };

    private static final int CREATION_ANIM_TIME = 1000;
    private static final int[][] DIV_ANIMATION_TABLE =
            {
                    {0, 17, 0, 0},        // 0 vertical 	(17=0x11=10 001)
                    {0, 33, 0, 0},        // 0 horizontal	(33=0x21=10 0001)
                    {0, 33, 0, 0},        // 1 vertical
                    {0, 17, 0, 0},        // 1 horizontal
                    {2, 33, 0, 0},        // 2 vertical
                    {2, 17, 0, 0},        // 2 horizontal
                    {3, 17, 0, 0},        // 3 vertical
                    {3, 33, 0, 0},        // 3 horizontal
                    {4, 33, 0, 0},        // 4 vertical
                    {4, 17, 0, 0},        // 4 horizontal
                    {4, 17, 0, 0},        //
                    {5, 33, 0, 0},        // 5
                    {6, 17, 0, 0},        // 6
                    {6, 33, 0, 0},        // 6
                    {7, 33, 0, 0},        // 7
                    {7, 33, 0, 0}        // 7

            };

    /**
     * Largest number of cells shown at once, fixed to 6 or 12 in the constructor.
     * createViewConfiguration never builds more views than this, and addDashItemView stops growing
     * the grid at this size.
     */
    public final int NCOUNTER;

    private int smallViewWidth = 80;
    private int smallViewHeight = 90;
    private int bigViewWidth = 135;
    private int bigViewHeight = 135;
    private int topOffset = 5;
    /**
     * Gap in pixels around the cell area, also handed to each cell and arrow view. The constructor
     * rescales it by onePix.
     */
    private int padding = DEFAULT_PADDING; // 2

    float onePix = 1.0f;

    float screenRatio = 1.0f;
    /**
     * mItemList and mItemRectList run in parallel: entry i of each describes the same cell. They
     * are created together and cleared together, and calculateAndMeasure and onLayout depend on
     * this when they index one list by the other.
     */
    private List<DashItemView> mItemList = null;
    private List<RectF> mItemRectList = null;
    /**
     * Each arrow view is paired with a RectF that calculateAndMeasure fills and onLayout applies.
     */
    private ArrowView mBackArrowView = null;
    private RectF mBArrowRect = new RectF();
    private ArrowView mMidArrowView = null;
    private RectF mMArrowRect = new RectF();
    private ArrowView mThirdArrowView = null;
    private RectF m3ArrowRect = new RectF();
    private CellAnimator mAnimator = null;

    private boolean mRect2RectAnimationEnabled = false;
    private int mArrowSize = 0;

    float mDeviceScale = 1.0f;

    /**
     * The hosting activity: it supplies resources and system services, starts the launched
     * activities, and is finished when the launcher quits.
     */
    final AppCompatActivity mContext;

    AppDialogManager mDlgManager = null;

    AppLauncherModel mModel = null;

    private CellNode mRootFolder = null;
    /**
     * Folder whose children fill the cells. onTouchAction moves it down into a tapped folder,
     * goBack moves it to the parent, and setMode resets it to the new mode's model root.
     */
    private CellNode mCurrentFolder = null;

    /**
     * Derives the navigation and communication colors from the base UI color in updateVisualStyle.
     */
    final Kuler kuler = new Kuler();

    /**
     * Display size in pixels. onMeasure swaps the pair so that screenWidth is the longer side in a
     * landscape layout and the shorter side in a portrait one; createItemView clamps cells to the
     * smaller of the two.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * Fallback labels, replaced by localized strings in updateVisualStyle before any arrow is
     * created.
     */
    private String modeAppsText = "APPS";
    private String modeCommText = "COMM";
    private String modeNaviText = "NAVI";

    private int mMode = MODE_APPS;
    /**
     * Index passed to every model call. It differs from mMode (see setMode), so model calls must
     * use this field and not mMode.
     */
    private int mModelMode = 0;
    private int clrApps;
    private int clrNavi;
    private int clrComm;
    /**
     * Color of the current mode, handed to each new DashItemView at creation. Only setMode assigns
     * it.
     */
    private int clrMode;
    private int clrUI = UlysseConstants.DEF_UI_COLOR;

    /**
     * True when the offered view size is taller than wide; onMeasure sets it.
     */
    public boolean layoutVertical = false;

    private PermissionsChecker mPermissionChecker = null;

    //constructor
    public AppLauncherWorkspace(AppCompatActivity context, AppLauncherModel model) {
        super(context);

        this.mContext = context;
        this.mModel = model;

        setBackgroundColor(0xFF000000);

        Log.d(TAG, "initDashboard");
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // The default display's metrics give the full screen size, which is needed here because no
        // measure pass has run yet.
        wm.getDefaultDisplay().getMetrics(dm);

        String pckgName = context.getPackageName();

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Ratio of the longer side to the shorter, so it is at least 1. For 720 by 1280 it is 1280
        // / 720 = 1.78, which passes the 1.6 test below.
        screenRatio = screenHeight > screenWidth ? screenHeight / (float) screenWidth : screenWidth / (float) screenHeight;
        mDeviceScale = Math.min(screenWidth, screenHeight) / (float) BASE_DEVICE_DIM;

        // read resource attributes
        Resources res = getResources();

        smallViewWidth = res.getDimensionPixelSize(R.dimen.compass_small_width);
        smallViewHeight = res.getDimensionPixelSize(R.dimen.compass_small_height);
        // The big sizes are halved. These halved values only serve as the starting size for the
        // arrows until onMeasure supplies the real view size.
        bigViewWidth = res.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
        bigViewHeight = res.getDimensionPixelSize(R.dimen.compass_big_height) / 2;

        topOffset = res.getDimensionPixelSize(R.dimen.compass_top_offset);

        int plen = pckgName.length();
        // With onePix 1.5 the padding below becomes (int)(2 * 1.5) = 3 pixels. On screens whose
        // longer side is at most 400 pixels it is reset to 2, whatever onePix is.
        onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

        // padding scaled to the real pixel size; slot count depends on the package name length
        padding = (int) (DEFAULT_PADDING * onePix);
        // A 30-character package name gives count_shift 8, so NCOUNTER becomes 12; a 20-character
        // name gives 2 and NCOUNTER 6.
        int count_shift = (plen > 27 ? 8 : 2);

        // fall back to the default padding on very small screens
        if (Math.max(screenWidth, screenHeight) <= 400)
            padding = DEFAULT_PADDING;

        // increase icon size for widescreen devices
        if (screenRatio > 1.6) {
            // At a ratio of 1.78, a halved big width of 100 becomes 110. This changes only the
            // starting arrow size.
            bigViewWidth = (int) (bigViewWidth * 1.1);
            bigViewHeight = (int) (bigViewHeight * 1.1);
        }

        // Assigned here, exactly once, because a final instance field must be set by the
        // constructor.
        NCOUNTER = count_shift + 4;

        // Must run before the arrows are added. It loads the localized mode labels that
        // addMiddleArrow and addThirdArrow receive, and the mode colors that setMode reads. Its
        // arrow refresh calls do nothing here because no arrow exists yet.
        updateVisualStyle();

        // Created before the arrows so that the calculateAndMeasure calls they trigger can ask
        // whether an animation is running.
        mAnimator = new CellAnimator(this);
        mAnimator.addAnimatorListener(this);

        // add ArrowView(s)
        addHomeBackArrow(bigViewWidth, bigViewHeight);
        // The middle arrow starts as type 6 (switch to communication) and the third as type 7
        // (switch to navigation), the pair that apps mode shows. The setMode call below relabels
        // them for the stored mode.
        addMiddleArrow(bigViewWidth, bigViewHeight, 6, modeCommText);
        addThirdArrow(bigViewWidth, bigViewHeight, 7, modeNaviText);


        // load current mode
        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
        // setMode comes last because building the cells needs the model, the colors and the
        // arrows. The view has not been measured yet, so cells are first sized from a 0 by 0 size
        // until onMeasure recomputes them.
        setMode(settings != null ? settings.getInt("PREF_DASHBOARD_MODE", MODE_APPS) : MODE_APPS);
    }

    /**
     * Appends one node to the shown grid without rebuilding it. The trailing empty cell receives
     * the node and a fresh empty cell is added after it, so a grid of 3 views (2 items plus the
     * empty cell) grows to 4, with the node in view 2. Once NCOUNTER views exist, the node goes
     * into the last view instead, and a no-slots dialog opens when NCOUNTER is 6.
     */
    private void addDashItemView(final CellNode item, int width, int height, int padding) {
        Log.d(TAG, "addDashItemView long");

        // Both lists are created here if no configuration has been built yet.
        if (mItemList == null && mItemRectList == null) {
            mItemList = new ArrayList<>();
            mItemRectList = new ArrayList<>();
        }
        // accept item only if available space exists
        if (mItemList.size() > NCOUNTER || mCurrentFolder.isFixed()) {
            // A fixed folder never grows here, and a list longer than NCOUNTER is left as it is,
            // without re-measuring.
            return;
        } else if (mItemList.size() < NCOUNTER) {
            // add a new empty cell and put the item into the previous one
            RectF itemRect = calculateCellRect(width, height, padding, mItemList.size() + 1, mItemList.size());
            // This rect, for size+1 cells at index size, only sizes the new view;
            // calculateAndMeasure below replaces every rect with one for the final count. The view
            // id equals its index in mItemList.
            DashItemView dashItem = createItemView((int) itemRect.width(), (int) itemRect.height(), this.padding, mItemList.size(), 0);
            mItemList.add(dashItem);
            mItemRectList.add(itemRect);
            // If the list was empty before this call, there is no previous cell, so the node is
            // placed in no view and only one empty cell is added.
            if (mItemList.size() > 1) {
                mItemList.get(mItemList.size() - 2).setItemData(item);
            }
        } else { // all NCOUNTER cells are in use

            // put the item into the last view
            mItemList.get(NCOUNTER - 1).setItemData(item);

            // no more free slots: offer the PRO version
            if (NCOUNTER < 10) {
                showNewDlg();
            }
        }
        // Recomputes every cell rect for the new count, because one more cell changes the row and
        // column split of all the others.
        calculateAndMeasure(width, height);

        requestLayout();
        invalidate();

    }

    /**
     * Creates the back arrow (type 5, labeled with the back menu string) only once, then sizes it,
     * registers this workspace for its touches and long clicks, and attaches it. mArrowSize is set
     * here first, so the middle and third arrows created after it get the same size.
     */
    private void addHomeBackArrow(int width, int height) {
        Log.d(TAG, "addHomeBackArrow");

        // A starting size of 110 by 110 gives (int)(110 * 0.1818) = 19. calculateAndMeasure later
        // resets it from the real view size.
        mArrowSize = (int) (Math.min(width, height) * ARROW_SHARE);
        // check if arrow instance already exists
        if (mBackArrowView == null) {
            // create arrow;
            Resources res = getResources();
            mBackArrowView = new ArrowView(mContext, 5, res.getString(R.string.back_menu), "", mArrowSize, padding, mDeviceScale);
        }

        mBArrowRect = calculateBackArrowRect(width, height);

        mBackArrowView.init(width, height);
        mBackArrowView.setOnTouchActionListener(this);
        mBackArrowView.setOnLongClickListener(this);
        // WRAP_CONTENT is only a placeholder: the size comes from the exact measure specs in
        // calculateAndMeasure and the position from onLayout.
        addView(mBackArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // and measure it
        calculateAndMeasure(width, height);
    }

    /**
     * Same steps as addHomeBackArrow, but for the middle arrow, with the type and label chosen by
     * the caller. It relies on mArrowSize having been set by addHomeBackArrow.
     */
    private void addMiddleArrow(int width, int height, int arrowType, String text) {
        Log.d(TAG, "addMiddleArrow");

        if (mMidArrowView == null) {
            // create arrow;
            Resources res = getResources();
            mMidArrowView = new ArrowView(mContext, arrowType, text, "", mArrowSize, padding, mDeviceScale);
        }

        mMArrowRect = calculateMidArrowRect(width, height);

        mMidArrowView.init(width, height);
        mMidArrowView.setOnTouchActionListener(this);
        mMidArrowView.setOnLongClickListener(this);
        addView(mMidArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // and measure it
        calculateAndMeasure(width, height);
    }

    // Navi
    private void addThirdArrow(int width, int height, int arrowType, String text) {
        // Mirrors addMiddleArrow for the third arrow; it also uses the mArrowSize value set by
        // addHomeBackArrow.
        Log.d(TAG, "addThirdArrow");

        // check if arrow instance already exists
        if (mThirdArrowView == null) {
            // create arrow;
            Resources res = getResources();
            mThirdArrowView = new ArrowView(mContext, arrowType, text, "", mArrowSize, padding, mDeviceScale);
        }

        m3ArrowRect = calculateThirdArrowRect(width, height);

        mThirdArrowView.init(width, height);
        mThirdArrowView.setOnTouchActionListener(this);
        mThirdArrowView.setOnLongClickListener(this);
        addView(mThirdArrowView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // and measure it
        calculateAndMeasure(width, height);
    }

    /**
     * Recomputes the bounds of every cell and arrow for a view of width by height, measures each
     * child to exactly its rect, and stores the rects for onLayout. Each cell uses the current
     * list size as the cell count, so the grid matches the number of views. The whole pass is
     * skipped while the CellAnimator runs, so animated cells keep their bounds; onAnimationEnded
     * runs it again.
     */
    private void calculateAndMeasure(int width, int height) {
        Log.d(TAG, "calculateAndMeasure");

        RectF itemRect;
        // traverse all added DashItemViews and measure them
        if (mAnimator == null || !mAnimator.isAnimationActive()) {
            View itemView;
            if (mItemList != null && mItemList.size() > 0) {
                for (int i = 0; i < mItemList.size(); i++) {
                    // Uses set, not add, so mItemRectList must already hold an entry for every
                    // view.
                    itemRect = calculateCellRect(width, height, padding, mItemList.size(), i);
                    mItemRectList.set(i, itemRect);

                    itemView = mItemList.get(i);
                    if (itemView != null) {
                        // EXACTLY specs force each child to the size of its rect. Float sizes are
                        // truncated, so a height of 311.1 becomes 311.
                        itemView.measure(MeasureSpec.makeMeasureSpec((int) itemRect.width(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec((int) itemRect.height(), MeasureSpec.EXACTLY));
                    }
                }
            }

            // At 800 by 480 the smaller side is 480 and mArrowSize is (int)(480 * 0.1818) = 87,
            // while the arrow rects below are 160 wide, a third of 480.
            mArrowSize = (int) (Math.min(height, width) * ARROW_SHARE);
            if (mBackArrowView != null) {
                mBArrowRect = calculateBackArrowRect(width, height);
                mBackArrowView.setArrowSize(mArrowSize);
                mBackArrowView.measure(MeasureSpec.makeMeasureSpec((int) mBArrowRect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) mBArrowRect.height(), MeasureSpec.EXACTLY));
            }
            if (mMidArrowView != null) {
                mMArrowRect = calculateMidArrowRect(width, height);
                mMidArrowView.setArrowSize(mArrowSize);
                mMidArrowView.measure(MeasureSpec.makeMeasureSpec((int) mMArrowRect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) mMArrowRect.height(), MeasureSpec.EXACTLY));
            }
            if (mThirdArrowView != null) {
                m3ArrowRect = calculateThirdArrowRect(width, height);
                mThirdArrowView.setArrowSize(mArrowSize);
                mThirdArrowView.measure(MeasureSpec.makeMeasureSpec((int) m3ArrowRect.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) m3ArrowRect.height(), MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Bounds of the back arrow, one of three squares with side min(width, height)/3 placed in the
     * last fifth of the longer side. Landscape 800 by 480: arrowSize 160, half 80, gap 160,
     * section 640, so the rect runs from 640 to 800 across and from padding to 160+padding down,
     * the top slot of a column. Portrait 480 by 800: the rect is right-aligned, from 320-padding
     * to 480-padding across and from 640 to 800 down.
     */
    private RectF calculateBackArrowRect(int width, int height) {

        RectF backArrowRect = new RectF();
        int smallSize = Math.min(width, height);
        int arrowSize = smallSize / 3;
        // arrowSize / 2 is integer division done before the float conversion, so an arrowSize of
        // 161 gives half 80 and a rect 160 wide instead of 161.
        float half = arrowSize / 2;

        // calculate bounds for back arrow view
        if (width >= height) {
            float gap = width / 5.f;
            float section = width - gap;
            backArrowRect.set(gap / 2 - half + section, padding, section + (gap / 2 + half), arrowSize + padding);
        } else {    //vertical

            float landHeight = height;
            float gap = landHeight / 5.f;
            float section = landHeight - gap;
            float left = width - arrowSize - padding;
            backArrowRect.set(left, gap / 2 - half + section, width - padding, section + (gap / 2 + half));
        }

        return backArrowRect;
    }


    /**
     * Middle slot of the same strip. In the 800 by 480 landscape example it spans 160+padding to
     * 320+padding down; in the 480 by 800 portrait example it spans 160-padding to 320-padding
     * across, just left of the back arrow.
     */
    private RectF calculateMidArrowRect(int width, int height) {

        RectF midArrowRect = new RectF();
        int smallSize = Math.min(width, height);
        int arrowSize = smallSize / 3;
        float half = arrowSize / 2;

        // calculate bounds for middle arrow view
        if (width >= height) {
            float gap = width / 5.f;
            float section = width - gap;
            midArrowRect.set(gap / 2 - half + section, padding + arrowSize, section + (gap / 2 + half), arrowSize * 2 + padding);
        } else {    //vertical

            float landHeight = height;
            float gap = landHeight / 5.f;
            float section = landHeight - gap;
            float left = width - arrowSize * 2 - padding;
            midArrowRect.set(left, gap / 2 - half + section, width - arrowSize - padding, section + (gap / 2 + half));
        }

        return midArrowRect;
    }


    /**
     * Last slot of the strip. In landscape it runs from 2*arrowSize+padding to the full height
     * (320+padding to 480 in the example), so it takes up any leftover height. In portrait it
     * starts at the left edge and spans 0 to 160-padding across.
     */
    private RectF calculateThirdArrowRect(int width, int height) {

        RectF thirdArrowRect = new RectF();
        int smallSize = Math.min(width, height);
        int arrowSize = smallSize / 3;
        float half = arrowSize / 2;

        // calculate bounds for third arrow view
        if (width >= height) {
            float gap = width / 5.f;
            float section = width - gap;
            thirdArrowRect.set(gap / 2 - half + section, arrowSize * 2 + padding, section + (gap / 2 + half), height);
        } else {    //vertical

            float landHeight = height;
            float gap = landHeight / 5.f;
            float section = landHeight - gap;
            thirdArrowRect.set(0.f, gap / 2 - half + section, arrowSize - padding, section + (gap / 2 + half));
        }

        return thirdArrowRect;
    }


    // bounds of cell 'index' when 'itemCount' cells are laid out, taken from RECTS_TABLE
    private RectF calculateCellRect(int width, int height, float padding, int itemCount, int index) {

        // Reads row 2*(itemCount-1) of RECTS_TABLE, plus 1 when the cell area is not taller than
        // wide, and scales entry index of that row to the area left after the control share and
        // the padding are removed. Example: 480 by 800, padding 2, itemCount 2, index 1. The area
        // is 476 by 618.2, portrait row 2 gives {1, .5, 0, .5}, and the rect is left 2, top 311.1,
        // right 478, bottom 620.2.
        RectF cellRect = new RectF();
        float realWidth = width;
        float realHeight = height;
        int ix;

        // leave room for the control section along the longer side
        if (width > height)
            realWidth -= realWidth * CONTROL_SECTION_SHARE;
        else
            realHeight -= realHeight * CONTROL_SECTION_SHARE;

        // modify width and height due to the padding
        realWidth = realWidth - 2 * padding;
        // Padding is subtracted twice per axis, once for each side, and added back once below as
        // the origin offset.
        realHeight = realHeight - 2 * padding;

        // The choice is made on the area left after the control share is removed. A 500 by 520
        // view leaves 500 by 404.4, so it uses the odd, landscape row even though it is taller
        // than wide.
        if (realHeight > realWidth)
            ix = 2 * (itemCount - 1);
        else
            ix = 2 * (itemCount - 1) + 1;

        // Only the row index is checked; a row past the table yields an empty rect. For counts 1
        // to 12, each selected row holds at least itemCount entries, so any index below itemCount
        // is in range.
        if (ix < RECTS_TABLE.length) {
            float fWidth = RECTS_TABLE[ix][index][0];
            float fHeight = RECTS_TABLE[ix][index][1];
            float fLeftShift = RECTS_TABLE[ix][index][2];
            float fTopShift = RECTS_TABLE[ix][index][3];

            // calculate layout bounds for cell
            float left = fLeftShift * realWidth + padding;
            float top = padding + fTopShift * realHeight;
            cellRect.set(left, top, fWidth * realWidth + left, fHeight * realHeight + top);
        }

        return cellRect;
    }


    private void setAddItemAnimation(int itemCount, boolean isHorizontal) {
        Log.d(TAG, "setAddItemAnimation");

        mAnimator.clearItemAnimations();
        int ix;
        if (!isHorizontal) ix = 2 * (itemCount - 1);
        else ix = 2 * (itemCount - 1) + 1;
        if (ix < DIV_ANIMATION_TABLE.length) {
            int itemIndex = DIV_ANIMATION_TABLE[ix][0];
            int startCell = DIV_ANIMATION_TABLE[ix][1];
            int endCell = DIV_ANIMATION_TABLE[ix][2];
            int mode = DIV_ANIMATION_TABLE[ix][3];

            DashItemView.ItemAnimation itemAnim = mItemList.get(itemIndex).new ItemAnimation(startCell, endCell, mode);
            mItemList.get(itemIndex).addItemAnimation(itemAnim);
            mAnimator.addItem(mItemList.get(itemIndex));
            mAnimator.startAnimation(0, 24);
        }

    }

    /**
     * Builds one cell view in the current clrMode color, initializes it to the given size clamped
     * to the smaller screen side, gives it id ID, registers this workspace for its taps and long
     * clicks, and attaches it. On a 720 by 1280 screen, a width of 700 stays 700 and a width of
     * 900 is cut to 720.
     */
    private DashItemView createItemView(int width, int height, int padding, int ID, int angle) {
        Log.d(TAG, "createItemView");

        DashItemView cellView = new DashItemView(mContext, padding, onePix, clrMode);
        int sc = Math.min(screenWidth, screenHeight);
    	if(width>sc) width=sc;
    	if(height>sc) height=sc;

        if (cellView != null) {
            cellView.init(width, height);
            cellView.setId(ID);
            cellView.setOnLongClickListener(this);
            cellView.setOnTouchActionListener(this);
            // The zero-size params are placeholders; calculateAndMeasure and onLayout set the real
            // size and position.
            addView(cellView, new LayoutParams(0, 0));
        }
        // low memory
        System.gc();
        return cellView;
    }

    /**
     * Replaces all cell views with a fresh set for the children of node. With fewer than NCOUNTER
     * children, each child gets a cell, and a non-fixed folder also gets a trailing empty cell for
     * adding items. With NCOUNTER or more, only the first NCOUNTER children are shown and no empty
     * cell is added. For NCOUNTER 6: 5 children give 6 views with the last one empty, and 8
     * children give 6 views for children 0 to 5.
     */
    private void createViewConfiguration(CellNode node, int width, int height, int padding) {
        RectF itemRect;
        DashItemView dashItem;

        if ((mItemList == null) && (mItemRectList == null)) {
            mItemList = new ArrayList<>();
            mItemRectList = new ArrayList<>();
        }

        // remove old views
        if (mItemList.size() > 0) {
            for (int i = 0; i < mItemList.size(); i++) {
                // Old views are detached from the view group before the lists are cleared;
                // otherwise they would stay attached with no list entry.
                removeView(mItemList.get(i));
            }
            mItemList.clear();
            mItemRectList.clear();
        }

        int itemCount = node.size();
        // extract items from folder
        if (itemCount < NCOUNTER) {
            for (int i = 0; i < itemCount; i++) {
                // These rects assume itemCount+1 cells even for a fixed folder;
                // calculateAndMeasure later recomputes them from the actual list size. View ids
                // follow list position, starting at 0.
                itemRect = calculateCellRect(width, height, padding, itemCount + 1, i);
                dashItem = createItemView((int) itemRect.width(), (int) itemRect.height(), padding, mItemList.size(), 0);
                mItemList.add(dashItem);
                mItemRectList.add(itemRect);
                // set the dash item with data
                dashItem.setItemData(node.getNodeAt(i));
            }
            // add an empty "append" item unless the folder is fixed
            if (!node.isFixed()) {
                itemRect = calculateCellRect(width, height, padding, itemCount + 1, itemCount);
                dashItem = createItemView((int) itemRect.width(), (int) itemRect.height(), padding, mItemList.size(), 0);
                mItemList.add(dashItem);
                mItemRectList.add(itemRect);
            }
        } else {
            for (int i = 0; i < NCOUNTER; i++) {
                itemRect = calculateCellRect(width, height, padding, NCOUNTER, i);
                dashItem = createItemView((int) itemRect.width(), (int) itemRect.height(), padding, mItemList.size(), 0);
                mItemList.add(dashItem);
                mItemRectList.add(itemRect);
                dashItem.setItemData(node.getNodeAt(i));
            }
        }

        // free memory
        System.gc();
    }

    /**
     * Changes both the type and the label of the middle arrow, and the type decides what
     * onTouchAction does when it is tapped.
     */
    private void setMiddleArrowText(int mode, String text) {

        if (mMidArrowView != null) {
            mMidArrowView.setType(mode, text);
        }
    }

    private void setThirdArrowText(int mode, String text) {

        if (mThirdArrowView != null) {
            mThirdArrowView.setType(mode, text);
        }
    }

    /**
     * Rebuilds the grid for node at the current measured size, measures the new children, and
     * requests a layout pass. Before the first measure the size is 0 by 0, and the next onMeasure
     * corrects the rects.
     */
    private void showDashboardWorkspace(CellNode node) {
        Log.d(TAG, "showDashboardWorkspace");

        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();

        // create new array of data view
        createViewConfiguration(node, width, height, padding);

        // measure all items
        calculateAndMeasure(width, height);

        // A layout pass is needed because the children were replaced; onLayout then places them
        // using the rects just computed.
        requestLayout();

    }


    /**
     * Tells the user that no slots are free. The positive button only closes the dialog, and the
     * negative button opens a market details page. When the activity is full screen, the dialog
     * window gets FLAG_FULLSCREEN before it is shown.
     */
    private void showNewDlg() {

        AlertDialog alert = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.dlg_no_slots)
                .setMessage(R.string.dlg_no_slots_msg)
                .setPositiveButton(R.string.dlg_no_slots_no_pro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(R.string.dlg_no_slots_load_pro, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // open the PRO version in the market
                        Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valnozo.speedometerpro"));
                        // NO_HISTORY keeps the opened market page out of the back stack once the
                        // user leaves it.
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        mContext.startActivity(installIntent);
                    }
                })
                .create();
        if (((AppLauncherActivity) mContext).fullScreen) {
            alert.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        alert.show();
    }


    /******************************************* PUBLIC **************************************/
    public void addDashItemView(CellNode node) {
        // Uses the last measured size and the field padding, so the new cell matches the rest of
        // the grid.
        Log.d(TAG, "addDashItemView short");
        addDashItemView(node, this.getMeasuredWidth(), this.getMeasuredHeight(), this.padding);
    }

    /**
     * Turns an activity result into a shortcut through the hosting AppLauncherActivity, adds it to
     * the model under the current folder for the current model mode, saves the model and appends a
     * cell. A null intent, a null shortcut or a failed add changes nothing, and the model is saved
     * only after a successful add.
     */
    public void createAppShortcut(Intent data) {
        if (data == null)
            return;

        ShortcutNode shortcut = ((AppLauncherActivity) mContext).createAppShortcut(data);
        if (shortcut != null) {
            if (mModel.add(mModelMode, shortcut, mCurrentFolder.id)) {
                mModel.saveData(mModelMode);
                addDashItemView(shortcut);
            }
        }
    }


    /**
     * Same flow as createAppShortcut, but the node comes from the activity's createShortcut.
     */
    public void createShortcut(Intent data) {
        if (data == null)
            return;

        ShortcutNode shortcut = ((AppLauncherActivity) mContext).createShortcut(data);
        if (shortcut != null) {
            if (mModel.add(mModelMode, shortcut, mCurrentFolder.id)) {
                mModel.saveData(mModelMode);
                addDashItemView(shortcut);
            }
        }

    }

    /**
     * Each animation frame only redraws; cell views are not re-measured until onAnimationEnded.
     */
    @Override
    public void doAnimation(float ratio) {
        Log.d(TAG, "doAnimation");

        invalidate();
    }

    /**
     * Returns false at a root folder (one with no parent) or before any folder is set, which lets
     * arrow taps fall through to quitting. Otherwise it shows the parent folder and returns true.
     */
    public boolean goBack() {
        //Check current folder level
        if (mCurrentFolder == null || mCurrentFolder.getParent() == null)
            return false;

        mCurrentFolder = (FolderNode) mCurrentFolder.getParent();
        showDashboardWorkspace(mCurrentFolder);

        return true;
    }

    /**
     * Unlike onAnimationEnded, a cancel does not re-measure, so cells keep the bounds they had
     * when calculateAndMeasure last ran.
     */
    @Override
    public void onAnimationCancel() {
        Log.d(TAG, "onAnimationCancel");
        mRect2RectAnimationEnabled = false;
    }

    /**
     * Runs the measure pass that was skipped during the animation, then requests layout and a
     * redraw so cells settle at their final rects.
     */
    @Override
    public void onAnimationEnded() {
        Log.d(TAG, "onAnimationEnded");
        mRect2RectAnimationEnabled = false;
        calculateAndMeasure(getMeasuredWidth(), getMeasuredHeight());
        requestLayout();
        invalidate();
    }

    @Override
    public void onAnimationStarted() {
    }


    /**
     * Places each child at the rect last computed by calculateAndMeasure. It ignores the changed
     * flag and the bounds passed in, so a size change takes effect only through onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(TAG, "onLayout");
        View itemView;
        RectF itemRect;

        // layout all added DashItemViews
        if (mItemList != null && mItemList.size() > 0) {
            for (int i = mItemList.size() - 1; i >= 0; i--) {
                itemView = mItemList.get(i);
                itemRect = mItemRectList.get(i);
                if (itemView != null)
                    itemView.layout((int) itemRect.left, (int) itemRect.top, (int) itemRect.right, (int) itemRect.bottom);
            }
        }

        // ---------------------- layout back, middle and third arrow -------------------
        if (mBackArrowView != null) {
            mBackArrowView.layout((int) mBArrowRect.left, (int) mBArrowRect.top, (int) mBArrowRect.right, (int) mBArrowRect.bottom);
        }

        if (mMidArrowView != null) {
            mMidArrowView.layout((int) mMArrowRect.left, (int) mMArrowRect.top, (int) mMArrowRect.right, (int) mMArrowRect.bottom);
        }

        if (mThirdArrowView != null) {
            mThirdArrowView.layout((int) m3ArrowRect.left, (int) m3ArrowRect.top, (int) m3ArrowRect.right, (int) m3ArrowRect.bottom);
        }
    }

    /**
     * A long press on any arrow quits the launcher, whatever the arrow's type. On a cell holding a
     * node it gives haptic feedback and shows that node's context dialog; an empty cell does
     * nothing. Returning false reports the press as not consumed.
     */
    @Override
    public boolean onLongClick(View v) {

        if (v instanceof ArrowView) {
            quitAppLauncher();
        } else if (v instanceof DashItemView) {
            CellNode node = ((DashItemView) v).getItemData();
            if (node != null) {
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // create dialog with info
                if (mDlgManager == null)
                    mDlgManager = new AppDialogManager(mContext);

                // The dialog manager is created on first use and reused for later long clicks and
                // create dialogs.
                mDlgManager.getContextDialog(node).show();

            }
        }

        return false;
    }


    /**
     * Refreshes the screen size, decides the orientation from the size the parent offers, and
     * measures all children through calculateAndMeasure. Example: a spec of 480 by 800 on a
     * display reporting 800 by 480 sets layoutVertical and swaps the pair to 480 by 800, so
     * screenWidth matches the layout direction.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure");

        // Get the SCREEN size in pixel
        Display d = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = d.getWidth();
        screenHeight = d.getHeight();
        screenRatio = screenHeight > screenWidth ? screenHeight / (float) screenWidth : screenWidth / (float) screenHeight;

        final int w = MeasureSpec.getSize(widthMeasureSpec);
        final int h = MeasureSpec.getSize(heightMeasureSpec);

        // fall back to the screen size if no size is given
        int environmentWidth = w == 0 ? screenWidth : w;
        // A zero size from either spec falls back to the screen size on that axis, so the view
        // does not measure itself at zero.
        int environmentHeight = h == 0 ? screenHeight : h;

        if (environmentHeight > environmentWidth) {
            layoutVertical = true;
            if (screenWidth > screenHeight) {
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            }
        } else {
            layoutVertical = false;
            if (screenWidth < screenHeight) {
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            }
        }

        // The view takes the full offered size; the spec modes are not consulted.
        setMeasuredDimension(environmentWidth, environmentHeight);

        calculateAndMeasure(environmentWidth, environmentHeight);

        if (mBackArrowView != null) {
            // Arrows are told they are vertical in landscape, where they stack in a column at the
            // right, and horizontal in portrait, where they share a row at the bottom.
            mBackArrowView.setVertical(!layoutVertical);
        }
        if (mMidArrowView != null) {
            mMidArrowView.setVertical(!layoutVertical);
        }
        if (mThirdArrowView != null) {
            mThirdArrowView.setVertical(!layoutVertical);
        }

    }

    /**
     * Handles a tap. On a cell, a folder becomes the current folder and is shown; an app, shortcut
     * or preference node is executed, with launch errors shown as toasts; an empty cell opens the
     * create dialog. On an arrow, types 4 and 5 go back one level or quit at the root, and 6, 7
     * and 8 switch to communication, navigation and apps. Every tap is reported as handled.
     */
    @Override
    public boolean onTouchAction(View view) {

        if (view instanceof DashItemView) {
            CellNode node = ((DashItemView) view).getItemData();
            if (node != null) {
                if (node instanceof FolderNode) {
                    // change current dashboard to FolderNode one
                    mCurrentFolder = (FolderNode) node;
                    showDashboardWorkspace(mCurrentFolder);
                } else if ((node instanceof AppNode) || (node instanceof ShortcutNode) || (node instanceof PrefNode)) {

                    try {
                        node.execute(mContext, view);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mContext, "Unable to launch application", Toast.LENGTH_SHORT).show();
                    } catch (SecurityException e) {
                        // On Android 6.0 and later, a security error requests READ_PHONE_STATE
                        // with request code 1 instead of showing a toast; this method does not
                        // repeat the launch.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            mContext.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                        } else {
                            Toast.makeText(mContext, "Security exception during application launch", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(mContext, "General error during application launch", Toast.LENGTH_SHORT).show();
                    }

                    // close the launcher unless it is a true shortcut
                    if ((node instanceof ShortcutNode) && !((ShortcutNode) node).trueShortcut) {
                        ((AppLauncherActivity) mContext).finish();
                    }
                }
            } else {
                // empty cell: offer to create a new item
                if (mDlgManager == null)
                    mDlgManager = new AppDialogManager(mContext);

                // A null node marks the trailing empty cell, so tapping it is how the user starts
                // adding an item.
                mDlgManager.getCreateDialog().show();

            }
        } else if (view instanceof ArrowView) {
            int arrowType = ((ArrowView) view).getArrowType();
            switch (arrowType) {
                case 5:
                    if (!goBack()) {
                        quitAppLauncher();
                    }
                    break;
                case 4:
                    if (!goBack()) {
                        quitAppLauncher();
                    }
                    break;
                case 7:
                    setMode(MODE_NAVI);
                    break;
                case 6:
                    setMode(MODE_COMM);
                    break;
                case 8:
                    setMode(MODE_APPS);
                    break;
            }
        }
        return true;
    }


    /**
     * Finishes the hosting activity, then overrides its pending transition with the zoom
     * animations through the ApiFeatures adapter. The override comes right after finish so that it
     * applies to this exit.
     */
    public void quitAppLauncher() {
        mContext.finish();

        ApiFeatures.getInstance().getAdapter().overridePendingTransition(mContext, R.anim.zoom_enter, R.anim.zoom_exit);
    }


    /**
     * Removes the node from the model by id for the current model mode, saves, and rebuilds the
     * current folder's grid, so the removed cell disappears and the remaining rects are
     * recomputed.
     */
    public void removeShortcut(CellNode node) {
        mModel.remove(mModelMode, node.id);
        mModel.saveData(mModelMode);
        // update dashboard
        showDashboardWorkspace(mCurrentFolder);
    }

    /**
     * Switches among apps, communication and navigation. It picks the model mode index, relabels
     * the middle and third arrows so they offer the two other modes, sets the mode color, rebuilds
     * the grid from that mode's root folder, and saves newMode in preferences. A value outside the
     * three modes is stored in mMode but leaves the model mode, arrows and color unchanged.
     */
    public void setMode(int newMode) {
    	
        int oldMode = mMode;

        mMode = newMode;

        switch (newMode) {
            case MODE_APPS:
                mModelMode = 0;
                setMiddleArrowText(6, modeCommText);
                setThirdArrowText(7, modeNaviText);
                clrMode = clrApps;
                break;
            case MODE_COMM:
                mModelMode = 2;
                setMiddleArrowText(8, modeAppsText);
                setThirdArrowText(7, modeNaviText);
                clrMode = clrComm;
                break;
            case MODE_NAVI:
                mModelMode = 1;
                // In both branches the arrow not tapped keeps its label, and the slot that offered
                // navigation now offers the mode just left: apps when coming from apps,
                // communication when coming from communication.
                if (oldMode == MODE_APPS) {
                    setMiddleArrowText(6, modeCommText);
                    setThirdArrowText(8, modeAppsText);
                } else {
                    setMiddleArrowText(8, modeAppsText);
                    setThirdArrowText(6, modeCommText);
                }
                clrMode = clrNavi;
                break;
        }
        // update dashboard 
        mCurrentFolder = mModel.getRoot(mModelMode);
        showDashboardWorkspace(mCurrentFolder);

        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("PREF_DASHBOARD_MODE", newMode);
            // commit writes synchronously, so the mode is stored before this method returns. A
            // null preferences object skips saving.
            editor.commit();
        }
    }

    /**
     * Loads the base UI color, derives the navigation and communication colors from it with Kuler,
     * tells existing arrows to refresh, and reloads the localized mode labels. clrMode is set only
     * in setMode, so cells built before the next setMode keep the previous mode color, and the new
     * labels reach the arrows only when setMode relabels them.
     */
    public void updateVisualStyle() {
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
        if (prefs != null) {
            clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
        }

        kuler.setBase(clrUI);
        clrApps = clrUI;
        clrNavi = kuler.clrAdd1;
        clrComm = kuler.clrAdd2;

        if (mBackArrowView != null)
            mBackArrowView.updatePreferences();
        if (mMidArrowView != null)
            mMidArrowView.updatePreferences();
        if (mThirdArrowView != null)
            mThirdArrowView.updatePreferences();

        Resources res = getResources();
        modeAppsText = res.getString(R.string.dash_mode_applications);
        modeCommText = res.getString(R.string.dash_mode_communication);
        modeNaviText = res.getString(R.string.dash_mode_navigation);
    }


    ///////////////////////
    Handler updateHandler = new Handler();
    /**
     * Rebuilds the grid for the current folder. It is posted through updateHandler, which is bound
     * to the thread that built this view, so the rebuild runs there whichever thread delivers the
     * loaded callback.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            showDashboardWorkspace(mCurrentFolder);
        }
    };

    /**
     * Receives a loaded tree, makes it both the root and the current folder, and posts the rebuild
     * instead of running it directly. The root must be a FolderNode because of the cast.
     */
    protected DashboardObserver.DashboardDataLoadedListener mDashboardLoadedListener = new DashboardObserver.DashboardDataLoadedListener() {

        @Override
        public void onWorkspaceLoaded(CellNode workspace) {
            Log.d(TAG, "onWorkspaceLoaded");
            mRootFolder = workspace;
            // The current folder is replaced as well, so a user inside a subfolder returns to the
            // root when a new tree arrives.
            mCurrentFolder = (FolderNode) mRootFolder;

            updateHandler.post(updateRunnable);
        }
    };

    protected DashboardObserver.DashboardDataUpdatedListener mDashboardUpdatedListener = new DashboardObserver.DashboardDataUpdatedListener() {

        @Override
        public void onAppAdded(List<AppNode> appList, int mode) {
        }

        @Override
        public void onAppChanged(List<AppNode> appList, int mode) {
        }

        @Override
        public void onAppRemoved(List<AppNode> appList, int mode) {
        }

        @Override
        public void onAppsUpdated(List<AppNode> appList, int mode) {
        }

        @Override
        public void onShortcutUpdated(CellNode node) {
        }

        @Override
        public void onWorkspaceUpdated(CellNode workspace) {
        }

        @Override
        public void onShortcutsUpdated(List<AppNode> appList, int mode) {
        }
    };

}
