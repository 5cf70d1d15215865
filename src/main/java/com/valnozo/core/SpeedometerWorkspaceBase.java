/*
 * Lays out a dashboard of gauge tools and overlay menus, building each child the first time
 * updateMeasures runs and sizing it from the current size and the stable screen size. onMeasure
 * triggers that sizing, and onLayout calls updateLayout, which runs processHorizontalLayout or
 * processVerticalLayout depending on whether height exceeds width and then fixes the drawing order
 * so menus and touch layers sit above the gauges. Touches on the speedometer dial open the main
 * hex menu or a swipe multicontrol, and tool menu requests fill one shared HexMenu whose commands
 * return through onAction and onMenuCommand. The GPS and music shortcut lists are loaded from the
 * activity's AppStore models at construction and written back on selection and removal. Profile
 * preferences choose haptic feedback and which optional widgets show, and setViewMode switches
 * every tool between normal and HUD modes.
 */
package com.valnozo.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.valnozo.core.applauncher.AppDialogManager;
import com.valnozo.core.applauncher.AppStore;
import com.valnozo.core.appservices.CellNode;
import com.valnozo.core.appservices.ShortcutNode;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.tools.TimeTool;
import com.valnozo.core.views.AddressViewEx;
import com.valnozo.core.views.DateClockView;
import com.valnozo.core.views.PoiButtonView;
import com.valnozo.core.views.ShotButtonView;
import com.valnozo.core.views.SpeedometerView;
import com.valnozo.core.views.TouchButton;
import com.valnozo.core.views.TripStatView;
import com.valnozo.core.weather.WeatherView;
import com.valnozo.core.widget.AppMenu;
import com.valnozo.core.widget.MainHexMenu;
import com.valnozo.core.widget.TouchMulticontrol;
import com.valnozo.core.widget.menu.AlarmMenu;
import com.valnozo.core.widget.menu.HexMenu;
import com.valnozo.core.widget.menu.SpeedUnitsMenu;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.ToolScroller;
import com.valnozo.lib.UlysseMenuItem;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the listener interfaces of its own children, so tool views and menus report back
 * here. ICommandSink lets the shared hex menu deliver GPS and music shortcut commands to
 * onMenuCommand, and this object is handed to the AppDialogManager remove dialog, with
 * removeShortcut as its callback.
 */
public class SpeedometerWorkspaceBase extends ViewGroup implements
		View.OnClickListener, UlysseToolView.OnTouchActionListener, Animation.AnimationListener,
		MainHexMenu.OnActionListener, UlysseToolView.OnTouchEventListener,
		TouchMulticontrol.OnTouchActionListener, UlysseToolView.OnToolMenuListener,
		HexMenu.OnActionListener, ICommandSink, AppDialogManager.IRemoveCommandSink {

	protected static String TAG = "WorkspaceBase";
	
	/**
	 * Parsed from the string field Build.VERSION.SDK; doOneSecUpdate compares it with 13.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Highest hex-menu cell used by the GPS shortcut list; onToolMenu places item i at base - i,
	 * so in landscape three items fill cells 5, 4 and 3, and in portrait 4, 3 and 2.
	 */
	private static final int MENU_BASE_GPS_HORIZONTAL = 5;
	private static final int MENU_BASE_GPS_VERTICAL = 4;
	/**
	 * The music list reuses the landscape base in both orientations, so music items fill cells 5,
	 * 4 and 3 whatever layoutVertical says.
	 */
	private static final int MENU_BASE_MUSIC = MENU_BASE_GPS_HORIZONTAL;
	
	public static final int shortAdInterval = 90;
	protected static final int longAdInterval = 6000;
	/**
	 * Command ids below this value index mItemData directly; ids from it upward index mMusicData
	 * after subtracting it, so id 71 selects the second music pack.
	 */
	private static final int nMediaMenuBase = 70;

	public static final int NORMAL_MODE = 0;
	public static final int HUD_MODE = 1;
	
	// view IDs
	public static final int ID_VIEW_TIME = 20;
	/**
	 * onToolMenu and onTouchEvent branch on these ids, and onToolMenu treats ids 100 to 299 as
	 * trip-computer pages, a range these constants stay below.
	 */
	public static final int ID_VIEW_GPS = 21;
	public static final int ID_VIEW_COMPASS = 22;
	public static final int ID_VIEW_SPEED = 23;
	public static final int ID_VIEW_ODOMETER1 = 24;
	public static final int ID_VIEW_ODOMETER2 = 25;
	public static final int ID_VIEW_ADDRESS = 26;
	public static final int ID_VIEW_LEVEL = 27;
	public static final int ID_VIEW_CLOCK = 28;
	public static final int ID_VIEW_DATE = 29;

	public static final int ID_TOUCH_MENU = 30;
	public static final int ID_TOUCH_BUTTON = 31;
	public static final int ID_TOUCH_CONTROL = 32;
	public static final int ID_HEX_MENU = 33;
	public static final int ID_SPEED_UNITS_MENU = 34;
	public static final int ID_ALARM_MENU = 35;
	public static final int ID_APP_MENU = 36;
	public static final int ID_VIEW_MEDIA_CONTROL = 37;
	public static final int ID_VIEW_PARK = 38;
	public static final int ID_VIEW_WEATHER = 39;
	public static final int ID_VIEW_SHOT = 40;
	public static final int ID_VIEW_BATTERY = 41;

	protected static final float TOOLS_RATIO = 1.57f;

	protected Animation animAd;

	/**
	 * Defaults that initWorkspace replaces with dimension resources; the small sizes are passed to
	 * every tool's createView call.
	 */
	protected int smallViewWidth = 80;
	protected int smallViewHeight = 90;
	protected int bigViewWidth = 135;
	protected int bigViewHeight = 135;
	protected int topOffset = 5;
	/**
	 * Heights in density units, multiplied by onePix wherever they are used, so 53 becomes 106 px
	 * when onePix is 2.
	 */
	protected int adHeight = 53;
	protected int adressHeight = 64;
	/**
	 * initWorkspace recomputes this as 7 * onePix, or 2 on screens whose longer side is at most
	 * 400 px.
	 */
	protected int padding = 7;
	protected float onePix = 1.0f;

	protected float screenRatio = 1.0f;

	protected int defAuxAnimationDuration = 500;

	protected SpeedometerBaseActivity mContext;

	protected UlysseToolView mSpeedometerView = null;

	protected UlysseToolView mGpsView = null;
	protected ToolScroller mTripComputerView1 = null;
	protected UlysseToolView mMultiView = null;
	protected UlysseToolView mWeatherView = null;

	protected AddressViewEx mAddressView = null;

	protected UlysseToolView mCompassView = null;
	protected ToolScroller mTripComputerView2 = null;

	protected UlysseToolView mClockView = null;
	protected UlysseToolView mDateView = null;
	protected DateClockView mDateClockView = null;
	protected UlysseToolView mBatteryView = null;
	protected UlysseToolView mShotView = null;
	protected UlysseToolView mParkView = null;
	protected boolean showBattery = true;
	protected boolean showPark = true;
	protected boolean showShot = false;

	protected MainHexMenu mMainMenu = null;
	protected View mTouchButtonView = null;
	protected TouchMulticontrol mTouchControl = null;
	protected HexMenu mHexMenu = null;

	private String strNewSpeedcall = "Tap to add\na new item";

	/**
	 * Monitor held while mAddressView is created, measured or laid out, and while onAnimationEnd
	 * changes its visibility.
	 */
	protected Object adViewAccess = new Object();

	/**
	 * Read once from the activity at construction; when true, updateMeasures creates and sizes the
	 * park button and both layout passes place it.
	 */
	protected boolean isParkingSaved = false;

	/**
	 * Set from display metrics in initWorkspace and replaced in every onMeasure from the measure
	 * specs; updateMeasures divides by them, and onMeasure only calls it when both exceed 50.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Squared distance in pixels, compared with dx*dx + dy*dy in onTouchEvent so no square root is
	 * needed; initWorkspace sets it to (1.5 * scaled touch slop) squared.
	 */
	private long mCheckTouchSlop = 25;
	
	public boolean isTablet = false;
	
	/**
	 * Bounds passed to the most recent onLayout call.
	 */
	private int oldL = -1;
	private int oldT = -1;
	private int oldR = -1;
	private int oldB = -1;

	/**
	 * True when the last onMeasure saw height greater than width; every orientation-dependent
	 * branch reads it.
	 */
	public boolean layoutVertical = false;

	// need drawing rectange to check the speedometer dial touches
	protected Rect rcSpeed4Touch = new Rect();
	// hex menu cell size
	protected float hexCellRadius = 1.0f;
	// temporary rectangle of speedo view
	protected Rect rcMainView = new Rect();

	private boolean isTouchFeedback = true;
	
	private boolean showWeather = true;

	/**
	 * adVisible is switched by showAd and hideAd; onAnimationEnd reads it to hide the address view
	 * once any animation other than the park fade ends.
	 */
	protected boolean adVisible = true;
	protected boolean need2Hide = false;

	protected int viewMode = NORMAL_MODE;

	protected SpeedUnitsMenu mSpeedMenu = null;
	protected AlarmMenu mAlarmMenu = null;
	protected AppMenu mAppMenu = null;

	private Animation animHide = null;

	/**
	 * Each flag is set true by its show helper and false by its hide helper; touchMenuVisible is
	 * also cleared by onAction when the menu reports status 0.
	 */
	public boolean touchMenuVisible = false;
	public boolean speedMenuVisible = false;
	public boolean alarmMenuVisible = false;
	public boolean appMenuVisible = false;
	public boolean hexMenuVisible = false;

	/**
	 * Atomic so onTouchEvent can test and set it in one step: getAndSet(true) on ACTION_DOWN shows
	 * the multicontrol only when it was hidden, and onTouchAction clears it when the control
	 * reports UP or CANCEL.
	 */
	protected AtomicBoolean touchControlVisible = new AtomicBoolean(false);

	/**
	 * Position of the last ACTION_DOWN inside the dial; ACTION_MOVE measures drift from here.
	 */
	protected int touchX = 0;
	protected int touchY = 0;
	// if the user presses the button and move,
	// we need to ignore this "click"
	protected boolean moveDetected = false;

	protected boolean useMulticontrol = false;

	protected UlysseMenuItem gpsAppItem0 = new UlysseMenuItem(0, "App 1");
	protected UlysseMenuItem gpsAppItem1 = new UlysseMenuItem(1, "App 2");
	protected UlysseMenuItem gpsAppItem2 = new UlysseMenuItem(2, "App 3");
	
	/**
	 * Caps the GPS shortcuts in mItemData, and initWorkspace also uses it as the bound when
	 * reading both the GPS and music stores.
	 */
	protected int maxGpsItems = 3;
	protected LinkedList<CellNode> mItemData = new LinkedList<CellNode>();
	
	/**
	 * Caps mMusicData in addMusicPackToMenu and the music cells offered in onToolMenu.
	 */
	protected int maxMusicPacks = 3;
	protected LinkedList<CellNode> mMusicData = new LinkedList<CellNode>();

	/**
	 * Created on the first nonzero-status command in onMenuCommand and reused afterwards.
	 */
	AppDialogManager mDlgManager = null;
	
	/**
	 * All three constructors cast the context to SpeedometerBaseActivity, so the workspace can
	 * only be built inside that activity type; any other context throws ClassCastException before
	 * initWorkspace runs.
	 */
	public SpeedometerWorkspaceBase(Context context) {
		super(context);
		// Must be assigned before initWorkspace, which reads parking state, models and tools
		// through mContext.
		mContext = (SpeedometerBaseActivity) context;
		initWorkspace(context);
	}

	public SpeedometerWorkspaceBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (SpeedometerBaseActivity) context;
		initWorkspace(context);
	}

	public SpeedometerWorkspaceBase(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = (SpeedometerBaseActivity) context;
		initWorkspace(context);
	}

	/**
	 * Builds the 200 ms fade-out used by hideParkButton; fill-after keeps the faded state once it
	 * ends, and registering this listener lets onAnimationEnd recognise it by identity and detach
	 * it from the park view.
	 */
	private void createHideAnimation() {
		animHide = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_out);
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);
	}
	
	/**
	 * Tests a point in the speedometer's own coordinates against the circle inscribed in its
	 * measured box. For a 400x400 view the centre is (200, 200) and the radius 200: (390, 200) is
	 * 190 away and counts, while (10, 10) is about 269 away and does not, so onTouchEvent returns
	 * false for it.
	 */
	private boolean isInSpeedo(int x, int y) {
		int mx = mSpeedometerView.getMeasuredWidth() / 2;
		int my = mSpeedometerView.getMeasuredHeight() / 2;
		
		float dx = mx - x;
		float dy = my - y;

		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		
		return dist < Math.min(mx, my);
	}	

	// mirrors the view's hit rectangle vertically around aTop
	private void mirrorView(View view, int aLeft, int aTop, Rect rtmp) {
		// Worked example with aTop 100: a hit rect from top 10 to bottom 50 maps to 90 and 50, the
		// two are swapped, and the view is laid out from 50 to 90 with left and right unchanged.
		view.getHitRect(rtmp);
		rtmp.top = aTop - rtmp.top;
		rtmp.bottom = aTop - rtmp.bottom;
		if (rtmp.top > rtmp.bottom) {
			int t = rtmp.top;
			rtmp.top = rtmp.bottom;
			rtmp.bottom = t;
		}
		view.layout(rtmp.left, rtmp.top, rtmp.right, rtmp.bottom);
	}
	
	/**
	 * Called from the main-menu handler, which calls unfreezeView right after, so the gauges keep
	 * updating beneath this submenu.
	 */
	private void showAlarmMenu() {
		// update settings for view menu
		mAlarmMenu.onUpdatePreferences();
		mAlarmMenu.setVisibility(View.VISIBLE);
		mAlarmMenu.show();
		alarmMenuVisible = true;		
	}

	/**
	 * Opened either from main-menu action 19 or from showAppMenuEx; the caller sets origin and
	 * orientation first.
	 */
	private void showAppMenu() {
		// update settings for view menu
		mAppMenu.onUpdatePreferences();
		mAppMenu.setVisibility(View.VISIBLE);
		mAppMenu.show();
		appMenuVisible = true;

		// bringChildToFront moves a child to the top of the drawing order, so raising the app menu
		// first and the touch layers after keeps the touch button and multicontrol above it.
		bringChildToFront(mAppMenu);
		bringChildToFront(mTouchButtonView);
		bringChildToFront(mTouchControl);
	}

	/**
	 * Used by onToolMenu after the origin and command sink are set; unlike the main menu it
	 * neither freezes nor unfreezes the gauges.
	 */
	private void showHexMenu() {
		mHexMenu.setVisibility(View.VISIBLE);
		mHexMenu.show();
		hexMenuVisible = true;		
	}
	
	/**
	 * Opened from main-menu action 15 at that cell's position.
	 */
	private void showSpeedMenu() {
		mSpeedMenu.setVisibility(View.VISIBLE);
		mSpeedMenu.show();
		speedMenuVisible = true;
	}

	/**
	 * Opens the main menu and freezes the tool views until onAction or hideTouchMenu unfreezes
	 * them; in mirrored HUD mode it returns before freezing, so nothing changes.
	 */
	private void showTouchMenu() {
		if (mSpeedometerView != null) {
			// disable menu call in hud-mirrored mode
			if (((SpeedometerView) mSpeedometerView).getViewMode() == HUD_MODE
					&& ((SpeedometerView) mSpeedometerView).isHudMirrored()) {
				return;
			}
			((SpeedometerView) mSpeedometerView).setAnnounceTrigger();
		}
		freezeView();
		mMainMenu.setVisibility(View.VISIBLE);
		mMainMenu.show();
		touchMenuVisible = true;
	}

	/**
	 * Sizes every child from w x h and the stable screen size, creating missing children first;
	 * onMeasure and setViewMode call it. sizec is the shorter screen side, reduced when the aspect
	 * ratio is under 1.6: 1024x768 gives sr 1.333 and sizec 768 * 0.833 = 640, while 800x480 keeps
	 * 480. decView is the height taken by decorations (screenHeight - h), and landscape also
	 * subtracts the ad strip to give sizeAvail.
	 */
	private synchronized void updateMeasures(int w, int h) {

		// Nothing is created or measured when either side cannot even hold the padding twice.
		if (w <= padding * 2 || h <= padding * 2)
			return;

		// Border width is 2% of the shorter side, so 480 px gives 9.6 px for every tool.
		final float strokeWidth = 0.02f * (float) Math.min(w, h);

		float sw = w / (float) screenWidth;
		float sh = h / (float) screenHeight;

		float sm = Math.max(screenWidth, screenHeight);
		float ss = Math.min(screenWidth, screenHeight);
		float sr = sm / ss;
		int sizec = Math.min(screenWidth, screenHeight);
		if (sr < 1.6)
			sizec = (int) (sizec * (sr / 1.6));

		// With an 800x480 landscape screen, no decorations and onePix 1, decView is 0 and
		// sizeAvail is 480 - 53 = 427, so compassScale becomes 0.52 * 427 = 222 and multiScale
		// 0.33 * 427 = 140.
		int decView = screenHeight - h;
		float adSize = adHeight * onePix;

		// space left for the tools
		int sizeAvail = sizec - decView;
		if (!layoutVertical)
			sizeAvail = (int) (sizeAvail - adSize);

		float compassScale = (layoutVertical ? (decView == 0 ? 0.45f : 0.50f)
				: (decView == 0 ? 0.52f : 0.62f))
				* (float) (sizeAvail);
		float scaleMenu = 0.62f * (float) (sizec);
		float gpsScale = 0.33f * (float) (sizec);
		float multiScale = (layoutVertical ? (decView == 0 ? 0.30f : 0.32f)
				: 0.33f)
				* (float) (sizeAvail);

		// Screens whose longer side is under 400 px use larger fractions of the same bases; in
		// landscape with decorations sizec and sizeAvail then grow by 20%, which only affects the
		// speedometer and trip sizes computed after this block. Screens up to 480 px change only
		// the GPS and multitool fractions.
		if (Math.max(screenWidth, screenHeight) < 400) {
			compassScale = (layoutVertical ? (decView == 0 ? 0.53f : 0.58f)
					: (decView == 0 ? 0.63f : 0.75f))
					* (float) (sizeAvail);
			scaleMenu = 0.75f * (float) (sizec);
			multiScale = (layoutVertical ? (decView == 0 ? 0.35f : 0.37f)
					: (decView == 0 ? 0.37f : 0.42f))
					* (float) (sizeAvail);
			gpsScale = 0.42f * (float) (sizec);

			if (!layoutVertical && decView != 0) {
				sizec = (int) (sizec * 1.2f);
				sizeAvail = (int) (sizeAvail * 1.2f);
			}
		} else if (Math.max(screenWidth, screenHeight) <= 480) {
			multiScale = (layoutVertical ? (decView == 0 ? 0.30f : 0.32f)
					: (decView == 0 ? 0.33f : 0.39f))
					* (float) (sizeAvail);
			gpsScale = 0.39f * (float) (sizec);
		}

		if (layoutVertical) {
			sw = w / (float) screenWidth;
			sh = h / (float) screenHeight;
		}

		// minScale sizes what is measured now; maxScale feeds only the early size check and the
		// creation sizes, which the create methods clamp to a share of the screen.
		float minScale = Math.min(sw, sh);
		float maxScale = Math.max(sw, sh);

		// Bottom edge available to the gauges: above the ad strip and padding normally, the full
		// height in HUD mode.
		float speedY = h - adSize - padding;

		if (viewMode == HUD_MODE) {
			speedY = h;
		}

		// Until the speedometer exists, nothing is built when the dial or GPS would be under 10
		// px; once it exists this check no longer applies.
		if (mSpeedometerView == null
				&& ((sizec - 2 * padding) < 10 || (gpsScale * maxScale) < 10))
			return;

		// Overlays are created before the gauges, on the first pass only; each create method adds
		// its child to this group.
		if (mTouchButtonView == null)
			createTouchButton(w, h);
		if (mMainMenu == null)
			createTouchMenu(w, h);
		if (mSpeedMenu == null)
			createSpeedMenu(w, h);
		if (mAlarmMenu == null)
			createAlarmMenu(w, h);
		if (mAppMenu == null)
			createAppMenu(w, h);
		if (mTouchControl == null)
			createTouchControl(w, h);
		if (mHexMenu == null)
			createHexMenu(w, h);

		if (mSpeedometerView == null) {
			int tVal = (int) ((sizec - 2 * padding) * maxScale);
			createSpeedometer(tVal, tVal);
		}

		int speedWidth = sizec;

		mSpeedometerView.setBorderWidth(strokeWidth);

		// Portrait: the dial is a square of (sizec - 2*padding) * minScale, recorded at the origin
		// in rcSpeed4Touch for processVerticalLayout to centre, and HUD fills the whole view.
		// Landscape: the dial is a square of sizeAvail - padding, and speedWidth follows it for
		// the date-clock width.
		if (layoutVertical) {
			if (viewMode == HUD_MODE) {
				mSpeedometerView.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			} else {
				int tVal = (int) ((sizec - 2 * padding) * minScale);
				mSpeedometerView.measure(
						MeasureSpec.makeMeasureSpec(tVal, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(tVal, MeasureSpec.EXACTLY));
			}
			rcSpeed4Touch.set(0, 0, (int) ((sizec - 2 * padding) * minScale),
					(int) ((sizec - 2 * padding) * minScale));
		} else {
			if (viewMode == HUD_MODE) {
				mSpeedometerView.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (speedY),
								MeasureSpec.EXACTLY));
			} else {

				mSpeedometerView
						.measure(MeasureSpec.makeMeasureSpec(
								(sizeAvail - padding) * (int) (1), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec((sizeAvail - padding)
										* (int) (1), MeasureSpec.EXACTLY));
			}
			speedWidth = sizeAvail;
		}

		// The compass is 98% of compassScale * minScale, or 90% on small portrait screens; the
		// 800x480 example with minScale 1 gives 217 px.
		if (mCompassView == null)
			createCompass((int) (scaleMenu * maxScale),
					(int) (scaleMenu * maxScale));

		mCompassView.setBorderWidth(strokeWidth);

		if (Math.max(screenWidth, screenHeight) < 400 && layoutVertical)
			mCompassView.measure(MeasureSpec.makeMeasureSpec(
					(int) (compassScale * minScale * 0.9), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							(int) (compassScale * minScale * 0.9),
							MeasureSpec.EXACTLY));
		else
			mCompassView.measure(MeasureSpec.makeMeasureSpec(
					(int) (compassScale * minScale * 0.98), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
							(int) (compassScale * minScale * 0.98),
							MeasureSpec.EXACTLY));

		// The multitool shares compassScale; only portrait screens of 400 px or more shrink it to
		// 92%.
		if (mMultiView == null)
			createMultitool((int) (scaleMenu * maxScale),
					(int) (scaleMenu * maxScale));

		mMultiView.setBorderWidth(strokeWidth);

		if (layoutVertical) {
			if (Math.max(screenWidth, screenHeight) < 400)
				mMultiView.measure(MeasureSpec.makeMeasureSpec(
						(int) (compassScale * minScale), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (compassScale * minScale),
								MeasureSpec.EXACTLY));
			else
				mMultiView.measure(MeasureSpec.makeMeasureSpec(
						(int) (compassScale * minScale * 0.92),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (compassScale * minScale * 0.92),
						MeasureSpec.EXACTLY));
		} else {
			mMultiView.measure(
					MeasureSpec.makeMeasureSpec(
							(int) (compassScale * minScale), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (compassScale * minScale),
							MeasureSpec.EXACTLY));
		}

		// GPS and battery share one square of multiScale * minScale, 140 px in the landscape
		// example.
		if (mGpsView == null)
			createGps((int) (gpsScale * maxScale), (int) (gpsScale * maxScale));
		mGpsView.setBorderWidth(strokeWidth);
		mGpsView.measure(
				MeasureSpec.makeMeasureSpec((int) (multiScale * minScale),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (multiScale * minScale), MeasureSpec.EXACTLY));

		if (mBatteryView == null)
			createBattery((int) (gpsScale * maxScale), (int) (gpsScale * maxScale));
		mBatteryView.setBorderWidth(strokeWidth);
		mBatteryView.measure(
				MeasureSpec.makeMeasureSpec((int) (multiScale * minScale),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (multiScale * minScale), MeasureSpec.EXACTLY));

		// The park button exists only when parking was saved at construction, and is measured at
		// 80% of the GPS size.
		if (isParkingSaved) {
			if (mParkView == null)
				createPark((int) (gpsScale * maxScale * 0.8), (int) (gpsScale * maxScale * 0.8));
			if (mParkView != null) {
				mParkView.setBorderWidth(strokeWidth);
				mParkView.measure(MeasureSpec.makeMeasureSpec(
						(int) (multiScale * minScale * 0.8), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (multiScale * minScale * 0.8), MeasureSpec.EXACTLY));
			}
		}
		
		// The trip area starts at 98% of the speedometer's height, or 95% on screens up to 480 px,
		// so it overlaps the dial's lower edge slightly.
		float dimFactor = 0.98f;
		if (Math.max(screenWidth, screenHeight) > 480) {
		} else {
			dimFactor = 0.95f;
		}

		// Scratch rectangle for the trip column: from padding down to the dial's lower part and as
		// wide as what is left after the multitool; each scroller and the weather view get half
		// its height minus weatherStep.
		Rect rtmp = new Rect();
		rtmp.left = padding;
		rtmp.top = (int) (mSpeedometerView.getMeasuredHeight() * dimFactor);
		rtmp.right = padding + (int) ((sizeAvail - padding - multiScale) * minScale);
		rtmp.bottom = (int) speedY;

		// A quarter of padding, or an eighth on small screens; integer division makes it 0 once
		// padding is under 4 or 8.
		int weatherStep = padding / 4;
		if (Math.max(screenWidth, screenHeight) > 480) {
		} else {
			weatherStep = padding / 8;
		}

		// Both trip scrollers are created together, and only while neither exists.
		if (mTripComputerView1 == null && mTripComputerView2 == null)
			createTripComputer(rtmp.width(), (int) (rtmp.height() / 2));
		if (mTripComputerView1 != null)
			mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(
					rtmp.width(), MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec((int) (rtmp.height() / 2 - weatherStep),
							MeasureSpec.EXACTLY));

		if (mTripComputerView2 != null)
			mTripComputerView2.measure(MeasureSpec.makeMeasureSpec(
					rtmp.width(), MeasureSpec.EXACTLY), MeasureSpec
					.makeMeasureSpec((int) (rtmp.height() / 2 - weatherStep),
							MeasureSpec.EXACTLY));

		// Created after the trip scrollers because it inserts itself into mTripComputerView2; the
		// trip computer then restores its active tools.
		if (mWeatherView == null) {
			createWeatherView(rtmp.width(), (int) (rtmp.height() / 2));
			mContext.mTripComputer.restoreActiveTools();
		}
		if (mWeatherView != null)
			mWeatherView.measure(
					MeasureSpec.makeMeasureSpec(rtmp.width(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (rtmp.height() / 2
							- weatherStep), MeasureSpec.EXACTLY));
		
		// date-time
		if (mDateClockView != null) {
			// The date-clock spans the speedometer width, three quarters of multiScale high in
			// portrait and half in landscape; the layout passes re-measure its width but keep this
			// height.
			if (layoutVertical) {
				mDateClockView.measure(
						MeasureSpec.makeMeasureSpec(
								(int) (speedWidth), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(
										(int) (multiScale * 0.75f), MeasureSpec.EXACTLY));
			} else {
				mDateClockView.measure(
						MeasureSpec.makeMeasureSpec(
								(int) (speedWidth), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(
										(int) (multiScale * 0.5f), MeasureSpec.EXACTLY));
			}
		}

		// date
		if (mDateView != null) {
			mDateView.measure(
					MeasureSpec.makeMeasureSpec(
							(int) (multiScale), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (multiScale * 0.75f), MeasureSpec.EXACTLY));
		}
		// clock
		if (mClockView != null) {
			mClockView.measure(
					MeasureSpec.makeMeasureSpec(
							(int) (multiScale), MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (multiScale * 0.75f), MeasureSpec.EXACTLY));
		}
		
		// ADs
		adViewUpdateMeasures(w);

		// Menus and touch layers are measured to cover the whole workspace.
		mMainMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mSpeedMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mAlarmMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mAppMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

		mTouchButtonView
				.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mTouchControl
				.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		mHexMenu.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

	}
	
	/**
	 * Landscape placement of the address strip and battery. In HUD mode the address view is moved
	 * right of the workspace by w and made invisible, and the battery keeps its old position;
	 * otherwise the address view is centred on mx along the bottom and the battery sits at the
	 * right edge, laid out with four fifths of its measured height and its bottom at h.
	 */
	protected void adViewHorizontalLayout(final int h, final int w, final int mx) {
		synchronized (adViewAccess) {
			if (viewMode == HUD_MODE) {
				// layout address view if visible
				if (mAddressView != null) {
					mAddressView.layout(
							w + mx,
							h - mAddressView.getMeasuredHeight(),
							w + mx + mAddressView.getMeasuredWidth(), h);
					mAddressView.setVisibility(View.INVISIBLE);
				}
			} else {
				if (mAddressView != null) {
					mAddressView.layout(
							mx - mAddressView.getMeasuredWidth() / 2,
							h - mAddressView.getMeasuredHeight(),
							mx + mAddressView.getMeasuredWidth() / 2, h);
					mAddressView.setVisibility(View.VISIBLE);
				}
				mBatteryView.layout(
						w - mBatteryView.getMeasuredWidth(),
						h - mBatteryView.getMeasuredHeight() * 4 / 5, 
						w, h);
			}
		}
	}

	/**
	 * Both branches do the same: create the address view on first use, then measure it at the full
	 * width and adressHeight * onePix.
	 */
	protected void adViewUpdateMeasures(final int w) {
		if (layoutVertical) {
			synchronized (adViewAccess) {
				if (mAddressView == null) {
					createAddress(w, (int) (adressHeight * onePix));
				}
				mAddressView
						.measure(MeasureSpec.makeMeasureSpec(w,
								MeasureSpec.EXACTLY), MeasureSpec
								.makeMeasureSpec(
										(int) (adressHeight * onePix),
										MeasureSpec.EXACTLY));
			}
		} else {
			synchronized (adViewAccess) {
				if (mAddressView == null) {
					createAddress(w, (int) (adressHeight * onePix));
				}
				mAddressView
						.measure(MeasureSpec.makeMeasureSpec(w,
								MeasureSpec.EXACTLY), MeasureSpec
								.makeMeasureSpec(
										(int) (adressHeight * onePix),
										MeasureSpec.EXACTLY));
			}
		}
	}

	/**
	 * Portrait placement: address view centred along the bottom and the battery at the right edge
	 * directly above it, again four fifths of its measured height; the battery is placed only when
	 * the address view exists.
	 */
	protected void adViewVerticalLayout(final int h, final int w, final int mx) {

		synchronized (adViewAccess) {
			// layout address view if visible
			if (mAddressView != null) {
				mAddressView.layout(
						mx - mAddressView.getMeasuredWidth() / 2,
						h - mAddressView.getMeasuredHeight(),
						mx + mAddressView.getMeasuredWidth() / 2,
						h);
				mBatteryView.layout(
						w - mBatteryView.getMeasuredWidth(), 
						h - mBatteryView.getMeasuredHeight() * 4 / 5 - mAddressView.getMeasuredHeight(),
						w, h - mAddressView.getMeasuredHeight());
			}
		}
	}
	
	/**
	 * Appends a GPS shortcut unless the list already holds maxGpsItems; extra items are dropped
	 * and nothing is saved here.
	 */
	public void addApplicationToMenu(ShortcutNode item) {
		if (mItemData.size() < maxGpsItems) {
			mItemData.add(item);
		}
	}

	/**
	 * Appends a music pack when there is room and makes it the active player; a null item is
	 * ignored.
	 */
	public void addMusicPackToMenu(ShortcutNode item) {
		if (mMusicData.size() < maxMusicPacks && item != null) {
			mMusicData.add(item);
			// 1. init music view
			mAddressView.setMusicPlayer(item.packageName);
			// 2. clear music menu
			for (CellNode node : mMusicData) {
				node.selected = false;
			}
			item.selected = true;
		}
	}
	
	/**
	 * Re-reads preferences, then adds or removes the weather view as child 0 of the second trip
	 * scroller to match showWeather. When that scroller has no children nothing changes; both
	 * layout passes expect child 0 to be the weather view whenever showWeather is on.
	 */
	public void checkConfig() {
		updatePreferences();
		if (mTripComputerView2 == null) {
			return;
		}

		View v = mTripComputerView2.getChildAt(0);
		if (v != null) {
			if (showWeather) {
				if (v instanceof WeatherView) {
					// weather view is already there
					// do nothing
				} else {
					// insert the weather view
					mTripComputerView2.addView(mWeatherView, 0);
				}
			} else {
				if (v instanceof WeatherView) {
					// remove the weather view
					mTripComputerView2.removeViewAt(0);
				}
			}
		}
	}

	public synchronized void destroyAd() {
	}

	public void createAdView() {
	}

	/**
	 * Built only when the activity supplies an address tool; the tool view is added together with
	 * ID_VIEW_MEDIA_CONTROL, the id onToolMenu treats as the music menu.
	 */
	protected void createAddress(int w, int h) {

		if (mContext.mAddressTool != null) {
			mAddressView = new AddressViewEx(mContext);
			mAddressView.setId(ID_VIEW_ADDRESS);
			UlysseToolView atv = (UlysseToolView) mContext.mAddressTool
					.createView(mContext, w, h, smallViewWidth, smallViewHeight);
			mAddressView.addAddressView(atv, ID_VIEW_MEDIA_CONTROL);
			mAddressView.setOnToolMenuListener(this);

			addView(mAddressView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Menus are added hidden, loaded with their settings and wired to this workspace; the show
	 * helpers make them visible later. The app, hex, speed-units and main menus follow the same
	 * pattern.
	 */
	protected void createAlarmMenu(int w, int h) {
		mAlarmMenu = new AlarmMenu(mContext);
		if (mAlarmMenu != null) {
			mAlarmMenu.setId(ID_ALARM_MENU);
			addView(mAlarmMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mAlarmMenu.setVisibility(View.INVISIBLE);
			mAlarmMenu.onUpdatePreferences();
			mAlarmMenu.setOnActionListener(this);
		}
		System.gc();
	}

	protected void createAppMenu(int w, int h) {
		mAppMenu = new AppMenu(mContext);
		if (mAppMenu != null) {
			mAppMenu.setId(ID_APP_MENU);
			addView(mAppMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mAppMenu.setVisibility(View.INVISIBLE);
			mAppMenu.onUpdatePreferences();
			mAppMenu.setOnActionListener(this);
		}
		System.gc();
	}

	/**
	 * Visibility follows showBattery, which initWorkspace has already read through
	 * updateVisualStyle.
	 */
	protected void createBattery(int w, int h) {

		if (mContext.mBatteryTool != null) {
			mBatteryView = (UlysseToolView) mContext.mBatteryTool.createView(
					mContext, w, h, smallViewWidth, smallViewHeight);
			mBatteryView.setId(ID_VIEW_BATTERY);
			mBatteryView.setOnClickListener(this);
			mBatteryView.setOnTouchActionListener(this);
			addView(mBatteryView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mBatteryView.setViewMode(viewMode);
			mBatteryView.onUpdatePreferences();
			if (showBattery) {
				mBatteryView.setVisibility(View.VISIBLE);
			} else {
				mBatteryView.setVisibility(View.INVISIBLE);
			}
			System.gc();
		}
	}

	/**
	 * Both sides are clamped to half the shorter screen side, so on 480x800 a 300 px request
	 * becomes 240; createGps and createMultitool use the same cap, createSpeedometer the full
	 * shorter side.
	 */
	protected void createCompass(int w, int h) {

		if (mContext.mCompassTool != null) {
			int maxCompassHeight = Math.min(screenWidth, screenHeight) / 2;
			if (w > maxCompassHeight)
				w = maxCompassHeight;
			if (h > maxCompassHeight)
				h = maxCompassHeight;
			mCompassView = (UlysseToolView) mContext.mCompassTool.createView(
					mContext, w, h, smallViewWidth, smallViewHeight);
			mCompassView.setId(ID_VIEW_COMPASS);
			mCompassView.setOnClickListener(this);
			mCompassView.setOnTouchActionListener(this);
			addView(mCompassView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mCompassView.setViewMode(viewMode);
			System.gc();
		}
	}

	protected void createGps(int w, int h) {

		if (mContext.mGpsTool != null) {
			int maxGpsHeight = Math.min(screenWidth, screenHeight) / 2;
			if (w > maxGpsHeight)
				w = maxGpsHeight;
			if (h > maxGpsHeight)
				h = maxGpsHeight;
			mGpsView = (UlysseToolView) mContext.mGpsTool.createView(mContext,
					w, h, smallViewWidth, smallViewHeight);
			mGpsView.setId(ID_VIEW_GPS);
			mGpsView.setOnClickListener(this);
			mGpsView.setOnTouchActionListener(this);
			mGpsView.setOnToolMenuListener(this);
			addView(mGpsView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mGpsView.setViewMode(viewMode);
			System.gc();
		}
	}

	protected void createHexMenu(int w, int h) {
		mHexMenu = new HexMenu(mContext);
		if (mHexMenu != null) {
			mHexMenu.setId(ID_HEX_MENU);
			addView(mHexMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mHexMenu.setVisibility(View.INVISIBLE);
			mHexMenu.onUpdatePreferences();
			mHexMenu.setOnActionListener(this);
		}
		System.gc();
	}

	protected void createMultitool(int w, int h) {
		if (mContext.mMultiTool != null) {
			int maxHeight = Math.min(screenWidth, screenHeight) / 2;
			if (w > maxHeight)
				w = maxHeight;
			if (h > maxHeight)
				h = maxHeight;
			mMultiView = (UlysseToolView) mContext.mMultiTool.createView(
					mContext, w, h, smallViewWidth, smallViewHeight);
			mMultiView.setId(ID_VIEW_LEVEL);
			mMultiView.setOnClickListener(this);
			mMultiView.setOnTouchActionListener(this);
			addView(mMultiView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mMultiView.setViewMode(viewMode);
			System.gc();
		}
	}

	/**
	 * Built directly rather than from an activity tool; visibility follows showPark.
	 */
	protected void createPark(int w, int h) {
		mParkView = new PoiButtonView(mContext);
		if (mParkView != null) {
			mParkView.init(w, h, smallViewWidth, smallViewHeight);
			mParkView.setId(ID_VIEW_PARK);
			mParkView.setOnClickListener(this);
			mParkView.setOnTouchActionListener(this);
			addView(mParkView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mParkView.setViewMode(viewMode);
			mParkView.onUpdatePreferences();
			if (showPark) {
				mParkView.setVisibility(View.VISIBLE);
			} else {
				mParkView.setVisibility(View.INVISIBLE);
			}
		}
		System.gc();
	}

	/**
	 * Visibility follows showShot, which starts false.
	 */
	protected void createScreenshot(int w, int h) {
		mShotView = new ShotButtonView(mContext);
		if (mShotView != null) {
			mShotView.init(w, h, smallViewWidth, smallViewHeight);
			mShotView.setId(ID_VIEW_SHOT);
			mShotView.setOnClickListener(this);
			mShotView.setOnTouchActionListener(this);
			addView(mShotView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mShotView.setViewMode(viewMode);
			mShotView.onUpdatePreferences();
			if (showShot) {				
				mShotView.setVisibility(View.VISIBLE);
			} else {
				mShotView.setVisibility(View.INVISIBLE);
			}
		}
		System.gc();
	}

	protected void createSpeedMenu(int w, int h) {
		mSpeedMenu = new SpeedUnitsMenu(mContext);
		if (mSpeedMenu != null) {
			mSpeedMenu.setId(ID_SPEED_UNITS_MENU);
			addView(mSpeedMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mSpeedMenu.setVisibility(View.INVISIBLE);
			mSpeedMenu.onUpdatePreferences();
			mSpeedMenu.setOnActionListener(this);
		}
		System.gc();
	}
	
	/**
	 * Only the speedometer registers for raw touch events, which onTouchEvent turns into the dial
	 * menu and multicontrol.
	 */
	protected void createSpeedometer(int w, int h) {

		if (mContext.mSpeedometerTool != null) {
			int maxSpeedoHeight = Math.min(screenWidth, screenHeight);
			if (w > maxSpeedoHeight)
				w = maxSpeedoHeight;
			if (h > maxSpeedoHeight)
				h = maxSpeedoHeight;

			mSpeedometerView = (UlysseToolView) mContext.mSpeedometerTool
					.createView(mContext, w, h, smallViewWidth, smallViewHeight);
			mSpeedometerView.setId(ID_VIEW_SPEED);
			mSpeedometerView.setOnClickListener(this);
			mSpeedometerView.setOnTouchActionListener(this);
			mSpeedometerView.setOnTouchEventListener(this);

			addView(mSpeedometerView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mSpeedometerView.setViewMode(viewMode);
			System.gc();
		}
	}

	protected void createTimeTool(int w, int h) {
		TimeTool tm = mContext.mTimeTool;
	}

	// create the touchable button to activate the menu
	protected void createTouchButton(int w, int h) {
		// Built on the application context; killAd removes it and the next updateMeasures creates
		// it again because it checks for null.
		mTouchButtonView = TouchButton.get().createView(
				mContext.getApplicationContext());
		if (mTouchButtonView != null) {
			mTouchButtonView.setId(ID_TOUCH_BUTTON);
			addView(mTouchButtonView, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			TouchButton.get().onUpdatePreferences();
		}
		System.gc();
	}

	/**
	 * Starts invisible and reports its own UP and CANCEL through onTouchAction, which hides it
	 * again.
	 */
	protected void createTouchControl(int w, int h) {
		mTouchControl = new TouchMulticontrol(mContext);
		if (mTouchControl != null) {
			mTouchControl.setId(ID_TOUCH_CONTROL);
			mTouchControl.setOnTouchActionListener(this);
			addView(mTouchControl, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mTouchControl.setVisibility(View.INVISIBLE);
		}
	}

	protected void createTouchMenu(int w, int h) {
		mMainMenu = new MainHexMenu(mContext);
		if (mMainMenu != null) {
			mMainMenu.setId(ID_TOUCH_MENU);
			addView(mMainMenu, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			mMainMenu.setVisibility(View.INVISIBLE);
			mMainMenu.onUpdatePreferences();
			mMainMenu.setOnActionListener(this);
		}
		System.gc();
	}

	/**
	 * Builds three views from the activity's trip computer: a scroller from createView, a
	 * multi-page scroller that can host the weather view, and the date-clock view, adding each to
	 * this group.
	 */
	protected void createTripComputer(int w, int h) {
		if (mContext.mTripComputer != null) {
			mTripComputerView1 = (ToolScroller) mContext.mTripComputer
					.createView(mContext, w, h, smallViewWidth, smallViewHeight);
			
			if (mTripComputerView1 != null) {
				mTripComputerView1.setId(ID_VIEW_ODOMETER1);
				mTripComputerView1.setOnToolMenuListener(this);
				addView(mTripComputerView1, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			
			mTripComputerView2 = (ToolScroller) mContext.mTripComputer
					.createMultiView(mContext, w, h, smallViewWidth,
							smallViewHeight);

			mTripComputerView2.setId(ID_VIEW_ODOMETER2);
			mTripComputerView2.setOnToolMenuListener(this);
			addView(mTripComputerView2, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mTripComputerView2.setVisibility(View.VISIBLE);

			mDateClockView = (DateClockView) mContext.mTripComputer
					.createClockView(mContext, w, h, smallViewWidth, smallViewHeight);

			mDateClockView.setId(ID_VIEW_DATE);
			mDateClockView.setOnClickListener(this);
			mDateClockView.setOnTouchActionListener(this);
			addView(mDateClockView, new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mDateClockView.setVisibility(View.VISIBLE);

			System.gc();
		}
	}
	
	/**
	 * Runs once; the view gets the given size as both its real and small size and, when
	 * showWeather is on, becomes the first page of mTripComputerView2, so createTripComputer must
	 * have run. With weather off it stays detached until checkConfig adds it.
	 */
	protected void createWeatherView(int w, int h) {
		if (mWeatherView == null) {
			// trying to create WeatherView
			WeatherView wview = new WeatherView(mContext);

			if (wview != null) {
				wview.init(w, h, w, h);
				mWeatherView = wview;
				mWeatherView.setId(ID_VIEW_WEATHER);

				mWeatherView.setViewMode(viewMode);
				mWeatherView.onUpdatePreferences();
				mWeatherView.setVisibility(View.VISIBLE);
				
				if (showWeather) {
					mTripComputerView2.addView(mWeatherView, 0);
				}

			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	/**
	 * The one-second tick reaches the trip scrollers only on API levels above 13 or when this view
	 * is hardware accelerated; otherwise it is dropped.
	 */
	public void doOneSecUpdate() {
		if (ANDROID_API_LEVEL > 13
				|| ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) {
			if (mTripComputerView1 != null)
				mTripComputerView1.doOneSecUpdate();
			if (mTripComputerView2 != null)
				mTripComputerView2.doOneSecUpdate();
		}
	}
	
	/**
	 * Freezes the tool views while the main menu is up; unfreezeView reverses it. The core views
	 * are called without null checks, so this must only run after updateMeasures has created them.
	 */
	protected void freezeView() {
		mSpeedometerView.freezeView(true);
		mGpsView.freezeView(true);
		if (mWeatherView != null) mWeatherView.freezeView(true);
		mMultiView.freezeView(true);
		onFreezeAddressView(true);
		mCompassView.freezeView(true);
		mDateClockView.freezeView(true);
		mBatteryView.freezeView(true);
		if (mParkView != null) mParkView.freezeView(true);
		if (mShotView != null) mShotView.freezeView(true);

	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Marks the ad hidden when it was visible; onAnimationEnd then hides the address view when the
	 * next non-park animation ends.
	 */
	public void hideAd() {
		if (adVisible) {
			adVisible = false;
			need2Hide = false;
		} else if (adVisible)
		{
			need2Hide = true;
		}
	}

	/**
	 * Each submenu hide unfreezes the gauges first, matching the freeze made when the main menu
	 * opened.
	 */
	public void hideAlarmMenu() {
		unfreezeView();
		alarmMenuVisible = false;
		if (mAlarmMenu != null) {
			mAlarmMenu.hide();
		}
	}

	public void hideAppMenu() {
		unfreezeView();
		appMenuVisible = false;
		if (mAppMenu != null) {
			mAppMenu.hide();
		}
	}

	/**
	 * No unfreeze here, since showHexMenu never froze anything.
	 */
	public void hideHexMenu() {		
		hexMenuVisible = false;
		if (mHexMenu != null) {
			mHexMenu.hide();
		}
	}
	
	/**
	 * Attaches the fade-out to the park view, creating it on first use; onAnimationEnd detaches it
	 * when it finishes.
	 */
	public void hideParkButton() {
		if (animHide == null)
			createHideAnimation();
		mParkView.setAnimation(animHide);
	}

	public void hideSpeedMenu() {
		unfreezeView();
		speedMenuVisible = false;
		if (mSpeedMenu != null) {
			mSpeedMenu.hide();
		}
	}

	public void hideTouchMenu() {
		unfreezeView();
		touchMenuVisible = false;
		if (mMainMenu != null) {
			mMainMenu.hide();
		}
	}

	/**
	 * Runs from every constructor: reads device traits and dimension resources, derives padding
	 * and the touch slop threshold, applies preferences through updateVisualStyle and copies
	 * stored shortcuts into mItemData and mMusicData.
	 */
	protected void initWorkspace(Context context) {
		setBackgroundColor(0xFF000000);

		isTablet = Utils.isTabletDevice();
		isParkingSaved = mContext.isParkingSaved();

		// If the scaled touch slop is 16 px, max_move is 24 and the stored squared threshold 576.
		float max_move = 1.5f * ViewConfiguration.get(getContext())
				.getScaledTouchSlop();
		mCheckTouchSlop = (long) (max_move * max_move);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Longer side over shorter, never below 1: 800x480 gives 1.667, above 1.6, so the big view
		// sizes grow by 10% below.
		screenRatio = (screenHeight > screenWidth) ? screenHeight
				/ (float) screenWidth : screenWidth / (float) screenHeight;

		final Resources resources = getResources();

		strNewSpeedcall = resources.getString(R.string.new_speedcall);

		int scale = dm.widthPixels / 320;
		
		// read main elements size
		smallViewWidth = (int) resources
				.getDimensionPixelSize(R.dimen.compass_small_width);
		smallViewHeight = (int) resources
				.getDimensionPixelSize(R.dimen.compass_small_height);
		// Big view sizes are half of their resource values.
		bigViewWidth = (int) resources
				.getDimensionPixelSize(R.dimen.compass_big_width) / 2;
		bigViewHeight = (int) resources
				.getDimensionPixelSize(R.dimen.compass_big_height) / 2;
		topOffset = (int) resources
				.getDimensionPixelSize(R.dimen.compass_top_offset);

		onePix = Utils.getOnePixel(resources
				.getDimension(R.dimen.one_pixel_real));

		// read paddings
		padding = (int) (7.0f * onePix);
		if (Math.max(screenWidth, screenHeight) <= 400)
			padding = 2;

		if (screenRatio > 1.6) {
			bigViewWidth = (int) (bigViewWidth * 1.1);
			bigViewHeight = (int) (bigViewHeight * 1.1);
		}

		updateVisualStyle();
		
		// Takes at most the first three store entries; null entries are skipped but still use a
		// slot, so [A, null, B, C] yields A and B.
		if (mItemData != null) {
			AppStore model = mContext.mModel;
			if (model != null) {
				model.loadData();
				List<CellNode> items = model.getData();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < maxGpsItems; i++) {
						if (i >= items.size()) break;
						CellNode cn = items.get(i);
						if (cn != null) {
							mItemData.add(cn);
						}
					}
				}
			}
		}

		// The music store is read the same way, with the same bound of maxGpsItems.
		if (mMusicData != null) {
			AppStore model = mContext.mMusicPacks;
			if (model != null) {
				model.loadData();
				List<CellNode> items = model.getData();
				if (items != null && items.size() > 0) {
					for (int i = 0; i < maxGpsItems; i++) {
						if (i >= items.size()) break;
						CellNode cn = items.get(i);
						if (cn != null) {
							mMusicData.add(cn);
						}
					}
				}
			}
		}
	}

	/**
	 * Removes the touch button view; updateMeasures recreates it on its next run.
	 */
	public void killAd() {
		// remove touch button
		if (mTouchButtonView != null) {
			removeView(mTouchButtonView);
			mTouchButtonView = null;
		}
	}

	/**
	 * Handles a main hex menu selection by action number and always returns false. Whatever the
	 * action, the gauges are unfrozen afterwards and a zero status marks the touch menu closed, so
	 * submenus opened here by actions 15, 18 and 19 run over unfrozen gauges.
	 */
	@Override
	public boolean onAction(MainHexMenu view, int action, int status, int extra) {
		switch (action) {
		// Toggles read the current profile's flag, write its inverse with a synchronous commit and
		// then have the activity push the new values to its service; the read default matches the
		// one used elsewhere.
		case 3: {
			SharedPreferences pref = ProfileManager
					.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				boolean soundAlarms = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("PREF_ALLOW_LIMITS_SOUND", !soundAlarms);
				editor.commit();
				mContext.updateServicePreferences();
			}
			break;
		}
		case 4:
			if (mSpeedometerView != null)
				((SpeedometerView) mSpeedometerView).resetMaxSpeedValue();
			break;
		case 5:
			// change HUD mirroring mode
			if (mContext.isHUDmode) {
				mContext.resetHUDMode();
			} else {
				mContext.setHUDMode();
			}
			break;
		// Re-reads preferences and refreshes the speedometer and compass before pushing them to
		// the service.
		case 6:
			updatePreferences();
			if (mSpeedometerView != null) {
				mSpeedometerView.onUpdatePreferences();
			}
			if (mCompassView != null) {
				mCompassView.onUpdatePreferences();
			}
			mContext.updateServicePreferences();
			break;
		case 7: {
			SharedPreferences pref = ProfileManager
					.getCurrentSharedPreferences(mContext);
			if (pref != null) {
				boolean useLimits = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("PREF_USE_SPEED_LIMITS", !useLimits);
				editor.commit();
				mContext.updateServicePreferences();
			}
			break;
		}
		case 8:
		case 9:
		case 10:
			mContext.runDashboard(action);
			break;
		// Builds a single-choice list with the localised default name in slot 0 followed by every
		// non-empty profile from index 1 on. For a list {x, "Car", "", "Bike"} with "Bike" active,
		// profCount is 3, the names are {default, Car, Bike} and checkedItem is 2.
		case 11: {
			Resources resources = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.select_profile_title);

			String[] profileList = ProfileManager.getProfileList(mContext);
			int profCount = 1;
			for (int i = 1; i < profileList.length; i++) {
				if (profileList[i] != null && profileList[i].length() > 0)
					profCount++;
			}

			String[] profileNames = new String[profCount];

			String usingProfile = ProfileManager.getCurrentProfileName();
			int checkedItem = 0;

			int j = 1;
			profileNames[0] = resources.getString(R.string.profile_default_name);
			for (int i = 1; i < profileList.length; i++) {
				if (profileList[i] != null && profileList[i].length() > 0) {
					if (usingProfile.contentEquals(profileList[i])) {
						profileNames[j] = profileList[i];
						checkedItem = j;
					} else {
						profileNames[j] = profileList[i];
					}
					j++;
				}
			}
			builder.setSingleChoiceItems(profileNames, checkedItem,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The activity is told before and after the switch, and the dialog
							// closes on every tap.
							if (whichButton < profileNames.length) {
								mContext.onBeginProfileChange();
								ProfileManager.setCurrentProfile(profileNames[whichButton]);
								mContext.onProfileChanged();
							}
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.dialog_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int which) {
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

			break;
		}
		case 13:
			mContext.extFinish(true);
			break;
		case 14:
			mContext.runAppWall();
			break;
		// Submenus open at the screen position of the cell that was tapped.
		case 15:
			if (mSpeedMenu != null) {
				Point origin = view.getCellPos(15);
				mSpeedMenu.setOrigin(origin.x, origin.y);
				showSpeedMenu();
			}
			break;
		// Night mode lives in the global preferences, not the current profile's, and is re-read
		// locally after the service update.
		case 16: {
			SharedPreferences prefe = ProfileManager
					.getGlobalSharedPreferences(mContext);
			if (prefe != null) {
				boolean ntm = prefe.getBoolean("PREF_NIGHT_MODE", false);
				ntm = !ntm;
				SharedPreferences.Editor editor = prefe.edit();
				editor.putBoolean("PREF_NIGHT_MODE", ntm);
				editor.commit();
				mContext.updateServicePreferences();
				updatePreferences();
			}
			break;
		}
		case 18:
			if (mAlarmMenu != null) {
				Point origin = view.getCellPos(18);
				mAlarmMenu.setOrigin(origin.x, origin.y);
				showAlarmMenu();
			}
			break;
		// Without PREF_BIKERS_MENU the activity's drawer opens; with it the app menu opens at cell
		// 19 in portrait or cell 0 in landscape.
		case 19: {
			SharedPreferences pref = ProfileManager
					.getCurrentSharedPreferences(mContext);
			boolean bikers = pref != null ? pref.getBoolean("PREF_BIKERS_MENU",
					false) : false;
			if (!bikers) {
				mContext.openDrawer();
			} else if (mAppMenu != null) {
				Point origin;
				if (layoutVertical) {
					origin = view.getCellPos(19);
				} else {
					origin = view.getCellPos(0);
				}
				mAppMenu.setOrigin(origin.x, origin.y);
				mAppMenu.setOrientation(layoutVertical);
				showAppMenu();
			}
			break;
		}
		case 20:
			mContext.extFinishAndParking(true);
			break;
		default:
			break;
		}

		// restore widget state
		unfreezeView();
		if (status == 0) {
			touchMenuVisible = false;
		}
		return false;
	}

	/**
	 * Handles commands from the shared tool hex menu. Actions 51 to 61 map to activity menu items
	 * and return at once, except 57, which has no case and continues below. Any action other than
	 * -2 goes to the command sink chosen in onToolMenu or, without one, edits speed units and
	 * limit flags in the current profile; the sink is then cleared, so each opening must set it
	 * again.
	 */
	@Override
	public boolean onAction(HexMenu view, int action, int status, int extra) {

		if (action >= 51 && action <= 61) {
			switch (action) {
			case 51:
				return mContext.processMenuItem(R.id.settings);
			case 52:
				return mContext.processMenuItem(R.id.meters);
			case 53:
				return mContext.processMenuItem(R.id.orient);
			case 54:
				if (mSpeedometerView != null)
					((SpeedometerView) mSpeedometerView).resetMaxSpeedValue();
				return true;
			case 55:
				return mContext.processMenuItem(R.id.help);
			case 56:
				return mContext.processMenuItem(R.id.contact);
			case 58:
				return mContext.processMenuItem(R.id.tracks);
			case 59:
				return mContext.processMenuItem(R.id.purchase);
			case 60:
				return mContext.processMenuItem(R.id.exit);
			case 61:
				return mContext.processMenuItem(R.id.shots);
			default:
				break;
			}
		}

		if (action != -2) {
			ICommandSink cmds = view.getCommandSink();
			if (cmds != null) {
				// Only command 1 asks for write access to external storage first; the command is
				// forwarded without waiting for the user's answer.
				if (action == 1) {
					// this command needs access to the external storage
					ActivityCompat
						.requestPermissions(mContext,
								new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								101);
				}
				
				cmds.onMenuCommand(action, status);
			} else {
				// default hex menu action - profile settings
				SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);

				if (pref != null) {
					boolean ntm = false;
					
					// Actions 10, 11 and 12 store speed units "0", "1" and "2" as a string,
					// refresh the speedometer and compass, update the service and close the touch
					// menu.
					if (action >= 10 && action <= 12) {
						int idx;
						switch (action) {
						case 10:
							idx = 0;
							break;
						case 11:
							idx = 1;
							break;
						case 12:
							idx = 2;
							break;
						default:
							idx = 0;
							break;
						}
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("PREF_SPEED_UNITS",
								String.valueOf(idx));
						editor.commit();

						updatePreferences();

						if (mSpeedometerView != null) {
							mSpeedometerView.onUpdatePreferences();
						}
						if (mCompassView != null) {
							mCompassView.onUpdatePreferences();
						}
						mContext.updateServicePreferences();
						hideTouchMenu();
					} else if (action >= 13 && action <= 14) {
						if (action == 13) {
							ntm = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("PREF_ALLOW_LIMITS_SOUND", !ntm);
							editor.commit();
							mContext.updateServicePreferences();
						} else if (action == 14) {
							ntm = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("PREF_USE_SPEED_LIMITS", !ntm);
							editor.commit();
							mContext.updateServicePreferences();
						}
						hideTouchMenu();
					}
				}
			}

			view.setCommandSink(null);
		}

		return false;
	}

	/**
	 * The park fade is recognised by identity and detached; any other finished animation hides the
	 * address view while the ad is marked hidden.
	 */
	@Override
	public void onAnimationEnd(Animation anim) {
		if (anim == animHide) {
			mParkView.clearAnimation();
			mParkView.setAnimation(null);
		} else {
			if (!adVisible) {
				synchronized (adViewAccess) {
					if (mAddressView != null) {
						mAddressView.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}

	@Override
	public void onClick(View v) {
	}
	
	protected void onFreezeAddressView(boolean flag) {
		if (mAddressView != null) mAddressView.freezeView(flag);
	}

	/**
	 * Delegates placement to updateLayout while keeping each trip scroller's current page across
	 * it, then resynchronises the address view's tools and records the bounds; setViewMode repeats
	 * the same save and restore in normal mode.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int currOdometer1 = (mTripComputerView1 != null) ? mTripComputerView1.getCurrentTool() : -1;
		int currOdometer2 = (mTripComputerView2 != null) ? mTripComputerView2.getCurrentTool() : -1;

		updateLayout();

		if (mTripComputerView1 != null && currOdometer1 != -1) {
			mTripComputerView1.setCurrentTool(currOdometer1);
		}
		if (mTripComputerView2 != null && currOdometer2 != -1) {
			mTripComputerView2.setCurrentTool(currOdometer2);
		}
		if (mAddressView != null) {
			mAddressView.synchronizeTools();
		}		
		oldL = l;
		oldT = t;
		oldR = r;
		oldB = b;
	}

	/**
	 * Takes the screen size from the measure specs; a spec of 0 falls back to the same values. The
	 * swaps keep screenWidth the longer side in landscape and the shorter in portrait, and
	 * updateMeasures runs only when both exceed 50 px, so its divisions by them see nonzero
	 * values.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay();
		screenWidth = MeasureSpec.getSize(widthMeasureSpec);
		screenHeight = MeasureSpec.getSize(heightMeasureSpec);

		screenRatio = (screenHeight > screenWidth) ? screenHeight
				/ (float) screenWidth : screenWidth / (float) screenHeight;

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (w == 0)
			w = screenWidth;
		if (h == 0)
			h = screenHeight;

		rcMainView.set(0, 0, w, h);

		if (h > w) {
			layoutVertical = true;
			// take the stable parameters not from current dimensions
			if (screenWidth > screenHeight) {
				int tv = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tv;
			}
		} else {
			layoutVertical = false;
			if (screenWidth < screenHeight) {
				int tv = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tv;
			}
		}

		setMeasuredDimension(w, h);
		if (screenWidth > 50 && screenHeight > 50)
			updateMeasures(w, h);
	}

	/**
	 * Receives hex-menu commands for the GPS and music lists. Status 0 runs the shortcut or
	 * selects the music player; any other status gives haptic feedback if enabled and opens a
	 * remove dialog for the item. An id with no item behind it, such as the new-item cell, opens
	 * the activity's app or media picker: id 72 with two music packs gives index 2, so the media
	 * list opens.
	 */
	@Override
	public void onMenuCommand(int action, int status) {
		boolean requestUpdate = false;
		if (action < nMediaMenuBase) {
			if (action < mItemData.size()) {
				CellNode item = mItemData.get(action);
				if (item != null) {
					if (status == 0) {
						item.execute(mContext, null);
					} 
					// vibrate the device
					else {
						if (isTouchFeedback)
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						if (mDlgManager == null)
							mDlgManager = new AppDialogManager(mContext);
						mDlgManager.getRemoveDialog(item, this).show();
					}
					requestUpdate = true;
				}
			}
			if (!requestUpdate) 
				mContext.showAppsList();
		} else {
			action -= nMediaMenuBase;
			if (action < mMusicData.size()) {
				CellNode item = mMusicData.get(action);
				if (item != null) {
					if (status == 0) {
						String pkg = ((ShortcutNode) item).packageName;
						// A tap on the already active player launches its app; a missing launch
						// intent is turned into NameNotFoundException, so it and an unknown
						// package both end in the same toast.
						if (mAddressView.isActiveMusicPlayer(pkg)) {
							// the player is already found - activate it
							PackageManager pm = mContext.getPackageManager();
							Intent aIntent = null;
							try {
								aIntent = pm.getLaunchIntentForPackage(pkg);
								if (aIntent == null) {
									throw new PackageManager.NameNotFoundException();
								}
								aIntent.addCategory(Intent.CATEGORY_LAUNCHER);
								mContext.startActivity(aIntent);
							} catch (PackageManager.NameNotFoundException e) {
								// Toast if activity not found
								Toast.makeText(mContext,
										R.string.activity_not_found,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Otherwise the tapped pack becomes the active player, the selection
							// flags move to it and the music store is saved.
							mAddressView.setMusicPlayer(pkg);
							for (CellNode itm : mMusicData) {
								itm.selected = false;
							}
							item.selected = true;
							AppStore model = mContext.mMusicPacks;
							if (model != null) {
								model.saveData();
							}
						}
					}
					// vibrate the device
					else {
						if (isTouchFeedback)
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						if (mDlgManager == null)
							mDlgManager = new AppDialogManager(mContext);
						mDlgManager.getRemoveDialog(item, this).show();
					}
					requestUpdate = true;
				}
			}
			if (!requestUpdate) 
				mContext.showMediaList();
		}
	}

	protected void onSetAddressVisibility(int flag) {
		if (mAddressView != null)
			mAddressView.setVisibility(flag);
	}

	/**
	 * Fills the shared hex menu for the tool that asked and opens it near that tool. The tool's
	 * own items fill cells 0 upward; for the GPS and media tools the shortcut list is then written
	 * downward from its base cell with a new-item cell after the last entry when there is room,
	 * and menuItems becomes the list's cap so the menu always opens for them. Always returns true.
	 */
	@Override
	public boolean onToolMenu(UlysseToolView tool, float x, float y) {
		mHexMenu.reset();
		int id = tool.getId();

		int menuItems = tool.getMenuNumber();

		// first initialize menu items
		for (int i = 0; i < menuItems; i++) {
			UlysseMenuItem mi = tool.getMenuItem(i);
			mHexMenu.setMenuItem(i, 0, mi.mText, null, mi.mId, 0xFF0000FF, 0);
		}

		// GPS shortcut cells carry command ids 0 to 2 and music cells 70 to 72, which
		// onMenuCommand maps back to list indices.
		if (id == ID_VIEW_GPS) {
			int base = layoutVertical ? MENU_BASE_GPS_VERTICAL : MENU_BASE_GPS_HORIZONTAL;
			int i = 0;
			for (CellNode node : mItemData) {
				mHexMenu.setMenuItem(base - i, 0, null, node.title, i,
						0xFF0000FF, 0, node.iconBitmap);
				i++;
			}
			if (i < maxGpsItems) {
				mHexMenu.setMenuItem(base - i, 0, null, strNewSpeedcall, i,
						0xFF0000FF, 0);
			}
			menuItems = maxGpsItems;
		} else if (id == ID_VIEW_MEDIA_CONTROL) {
			int i = 0;
			for (CellNode node : mMusicData) {
				mHexMenu.setMenuItem(MENU_BASE_MUSIC - i, 0, null, node.title, nMediaMenuBase + i,
						node.selected ? 4 : 0xFF0000FF, 0, node.iconBitmap);
				i++;
			}
			if (i < maxMusicPacks) {
				mHexMenu.setMenuItem(MENU_BASE_MUSIC - i, 0, null, strNewSpeedcall, nMediaMenuBase + i,
						0xFF0000FF, 0);
			}
			menuItems = maxMusicPacks;
		}
		
		if (menuItems != 0) {
			// ids of the trip computer pages
			if (id >= 100 && id < 300) {
				// Pages with ids 100 to 199 belong to the first trip scroller and 200 to 299 to
				// the second; the menu is anchored two cell radii inside the scroller's left edge
				// at mid-height, and commands go to the tool itself rather than to this workspace.
				if (id >= 100 && id < 200) {
					x = mTripComputerView1.getLeft() + 2 * hexCellRadius;
					y = mTripComputerView1.getTop()
							+ mTripComputerView1.getHeight() / 2;
				} else if (id >= 200 && id < 300) {
					x = mTripComputerView2.getLeft() + 2 * hexCellRadius;
					y = mTripComputerView2.getTop()
							+ mTripComputerView2.getHeight() / 2;
				}
				// set menu parameters
				mHexMenu.setCommandSink(tool);
			} else if (id == ID_VIEW_MEDIA_CONTROL) {
				x += mAddressView.getLeft() - hexCellRadius / 2;
				y = mAddressView.getTop() + mAddressView.getHeight() / 2 - hexCellRadius / 2;
				mHexMenu.setCommandSink(this);
			} else {
				x = tool.getLeft() + tool.getWidth() / 2;
				y = tool.getTop() + tool.getHeight() / 2;
				mHexMenu.setCommandSink(this);
			}
			mHexMenu.setOrigin((int) x, (int) y);
			showHexMenu();
		}
		return true;
	}

	@Override
	public boolean onTouchAction(View v, int action, int x, int y) {
		// touch from control button
		if (v.getId() == ID_TOUCH_CONTROL) {
			// The multicontrol is hidden and the flag cleared on UP or CANCEL, so the next DOWN on
			// the dial can show it again; the event is never consumed here.
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				touchControlVisible.set(false);
				if (mTouchControl != null) {
					mTouchControl.hide();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouchAction(UlysseToolView view) {

		return false;
	}

	/**
	 * Handles raw touches on the speedometer; any other view gets false. Touches outside the
	 * inscribed dial circle return false and all others return true. With useMulticontrol off, a
	 * release opens the main menu unless it falls in the max-speed rectangle, which calls
	 * toogleMaxShot and pushes preferences instead.
	 */
	@Override
	public boolean onTouchEvent(UlysseToolView view, MotionEvent event) {
		// process touches on speedometer view
		if (view.getId() == ID_VIEW_SPEED) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			if (!isInSpeedo(x, y)) return false;
			
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The first DOWN records the start point and shows the overlay with three hint
				// lines; while touchControlVisible is already set, a later DOWN only resets the
				// start point and moveDetected.
				if (useMulticontrol) {
					touchX = x;
					touchY = y;
					moveDetected = false;
					if (!touchControlVisible.getAndSet(true)) {
						if (mSpeedometerView != null) {
							// disable menu call in hud-mirrored mode
							if (((SpeedometerView) mSpeedometerView)
									.getViewMode() == HUD_MODE
									&& ((SpeedometerView) mSpeedometerView)
									.isHudMirrored()) {
								return false;
							}
							((SpeedometerView) mSpeedometerView).setAnnounceTrigger();
						}
						mTouchControl.setVisibility(View.VISIBLE);
						mTouchControl.onEmulatedTouch(MotionEvent.ACTION_DOWN,
								x, y, 50);
						mTouchControl.addTextLine(TouchMulticontrol.Icon.TAP,
								"tap - SWITCHBOARD");
						mTouchControl.addTextLine(TouchMulticontrol.Icon.LEFTRIGHT,
								"left/right - VOLUME");
						mTouchControl.addTextLine(TouchMulticontrol.Icon.UPDOWN,
								"up/down - BRIGHTNESS");

						mTouchControl.invalidate();
						mTouchControl.show();
					}
				}
				break;
			// UP is forwarded to the visible overlay, and the main menu opens only if the finger
			// never left the slop circle, so a swipe does not open it.
			case MotionEvent.ACTION_UP:
				boolean showMeth = false;

				if (useMulticontrol) {
					if (touchControlVisible.get()) {
						// let's the multicontrol handle the event by itself
						mTouchControl.onEmulatedTouch(action, x, y, 50);
					}
					if (!moveDetected) {
						showMeth = true;
					}
				} else {
					if (view instanceof SpeedometerView) {
						SpeedometerView sview = (SpeedometerView) view;
						if (sview.getMaxSpeedRect().contains(x, y)) {
							sview.toogleMaxShot();
							mContext.updateServicePreferences();
						} else {
							showMeth = true;
						}
					} else {
						showMeth = true;
					}
				}

				if (showMeth) {
					showTouchMenu();
				}

				break;
			// A move counts only once squared drift exceeds mCheckTouchSlop: with 576, a drift of
			// (20, 16) gives 656 and sets moveDetected, which stays set until the next DOWN; only
			// then are moves forwarded to the overlay.
			case MotionEvent.ACTION_MOVE:

				if (useMulticontrol) {
					final int dx = x - touchX;
					final int dy = y - touchY;
					long slope = dx * dx + dy * dy;

					if (slope > mCheckTouchSlop) {
						moveDetected = true;
					}

					if (mTouchControl != null
							&& touchControlVisible.get()
							&& moveDetected) {
						mTouchControl.onEmulatedTouch(action, x, y, 50);
						mTouchControl.invalidate();
					}
				}
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}
	
	protected void onUnbindAddressView() {
		if (mAddressView != null) mAddressView.unbindDrawables();
	}

	/**
	 * Landscape placement: speedometer centred at the top, compass at the lower left, GPS ending
	 * at the speedometer's right edge above the ad strip, multitool at the lower right, date-clock
	 * across the top and two trip columns either side of the dial. Sizes come from updateMeasures,
	 * and the trip views and date-clock are re-measured here to fit.
	 */
	protected void processHorizontalLayout() {

		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		int mx = w / 2;

		// Baseline for the compass: 60% of the ad height above the bottom on phones, the full ad
		// height plus padding on tablets, and the bottom edge in HUD mode.
		float speedY = h - adHeight * onePix * 0.6f;
		if (isTablet) {
			speedY = h - adHeight * onePix - padding;
		}
		int decView = padding;

		if (viewMode == HUD_MODE) {
			decView = 0;
			speedY = h;
		}

		// layout speedometer
		int left = mx - mSpeedometerView.getMeasuredWidth() / 2;
		int top = decView;
		int right = mx + mSpeedometerView.getMeasuredWidth() / 2;
		int bottom = padding + mSpeedometerView.getMeasuredHeight();

		Rect rtmp = new Rect(left, top, right, bottom);

		if (viewMode == HUD_MODE) {
			rtmp.left = 0;
			rtmp.right = w;
		}
		mSpeedometerView.layout(rtmp.left, rtmp.top, rtmp.right, rtmp.bottom);

		// layout compass at left bottom position
		Rect compassRect = new Rect();
		compassRect.left = padding;

		if (Math.max(screenWidth, screenHeight) < 400) {
			compassRect.top = (int) (speedY - mCompassView
					.getMeasuredHeight());
		} else {
			compassRect.top = (int) (speedY - mCompassView
					.getMeasuredHeight() * 0.95f);
			compassRect.left = 0;
		}

		compassRect.right = compassRect.left + mCompassView.getMeasuredWidth();
		compassRect.bottom = compassRect.top
				+ mCompassView.getMeasuredHeight();

		// In HUD mode side tools are shifted right by w, outside the workspace, while setViewMode
		// also hides them.
		if (viewMode == HUD_MODE)
			compassRect.offset(w, 0);
		mCompassView.layout(compassRect.left, compassRect.top,
				compassRect.right, compassRect.bottom);

		// All four menus share one cell radius, 85% of half the compass width, centred on the
		// speedometer horizontally and on the workspace vertically.
		if (mMainMenu != null) {
			mMainMenu.init(compassRect.width() / 2 * 0.85f,
					rtmp.centerX(), h / 2);
		}
		if (mSpeedMenu != null) {
			mSpeedMenu.init(compassRect.width() / 2 * 0.85f,
					rtmp.centerX(), h / 2);
		}
		if (mAlarmMenu != null) {
			mAlarmMenu.init(compassRect.width() / 2 * 0.85f,
					rtmp.centerX(), h / 2);
		}
		if (mAppMenu != null) { 
			mAppMenu.init(compassRect.width() / 2 * 0.85f,
					rtmp.centerX(), h / 2);
		}

		// layout gps at right
		Rect gpsRect = new Rect();
		gpsRect.right = rtmp.right;
		gpsRect.left = gpsRect.right - mGpsView.getMeasuredWidth();
		gpsRect.bottom = (int) (h - adHeight * onePix - this.padding);
		gpsRect.top = gpsRect.bottom - mGpsView.getMeasuredHeight();

		if (viewMode == HUD_MODE)
			gpsRect.offset(w, 0);
		mGpsView.layout(gpsRect.left, gpsRect.top, gpsRect.right,
				gpsRect.bottom);

		// update radius of gps tool
		if (mHexMenu != null) {
			// The hex cell radius follows the GPS height, so a 140 px GPS gives about 77.8 px; the
			// menu's origin is kept.
			hexCellRadius = gpsRect.height() / 1.8f;
			mHexMenu.init(hexCellRadius, mHexMenu.getOriginX(), mHexMenu
					.getOriginY());
		}

		// layout multifunction tool at right bottom
		Rect multiRect = new Rect();
		multiRect.right = w - this.padding;
		if (Math.max(screenWidth, screenHeight) >= 400) {
			multiRect.right = w;
		}

		multiRect.left = multiRect.right - mMultiView.getMeasuredWidth();
		multiRect.top = compassRect.top;
		multiRect.bottom = multiRect.top + mMultiView.getMeasuredHeight();
		if (viewMode == HUD_MODE)
			multiRect.offset(w, 0);
		mMultiView.layout(multiRect.left, multiRect.top, multiRect.right,
				multiRect.bottom);

		// layout date at left top
		Rect statRect = new Rect();

		if (mDateClockView != null) {
			int deltaY = mDateClockView.getMeasuredHeight();
			mDateClockView.measure(MeasureSpec.makeMeasureSpec(
					(int) (w - 2 * this.padding), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (deltaY),
							MeasureSpec.EXACTLY));

			if (viewMode == HUD_MODE) {
				mDateClockView.layout(w + this.padding, this.padding / 2, w
						- this.padding + w, this.padding
						+ mDateClockView.getMeasuredHeight()
				);
			} else {
				mDateClockView.layout(this.padding, this.padding / 2, w
						- this.padding,
						this.padding + mDateClockView.getMeasuredHeight()
				);
			}
			statRect.top = this.padding + mDateClockView.getMeasuredHeight();
		} else {
			statRect.top = this.padding;
		}

		statRect.left = this.padding;
		statRect.right = w - this.padding;
		statRect.bottom = multiRect.top;

		if (viewMode == HUD_MODE)
			statRect.offset(0, h);

		// Column width: with w 800, a 420 px dial and padding 7, chw is 400 - 140 - 7 = 253 and
		// constrait 190 - 7 = 183; the right column then runs from 540 to 793, the same 253 px.
		int chw = mx - rtmp.width() / 3 - this.padding;
		int chr = statRect.bottom - statRect.top;

		// adding constraint on the odometer width -
		// left(speedo) <-> WidthOfColumn <-> right(gps)
		int constrait = rtmp.left - this.padding;

		if (constrait > 0) {

			if (mWeatherView != null) {
				mWeatherView.measure(MeasureSpec.makeMeasureSpec((int) (chw),
						MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
						(int) (chr - this.padding), MeasureSpec.EXACTLY));
				mWeatherView.layout(this.padding, statRect.top, this.padding
						+ chw, statRect.bottom - this.padding);
				((WeatherView) mWeatherView).setVisibleWidth(constrait);
			}

			if (mTripComputerView1 != null) {
				mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(
						(int) (chw), MeasureSpec.EXACTLY), MeasureSpec
						.makeMeasureSpec((int) (chr), MeasureSpec.EXACTLY));
				mTripComputerView1.layout(this.padding, statRect.top,
						this.padding + chw, statRect.bottom);

				int count = mTripComputerView1.getChildCount();

				for (int i = 0; i < count; i++) {
					TripStatView child = (TripStatView) mTripComputerView1
							.getChildAt(i);
					if (child != null) {
						child.setAlign(Paint.Align.LEFT);
						child.setVisibleWidth(constrait);
					}
				}
			}

			if (mTripComputerView2 != null) {
				mTripComputerView2.measure(MeasureSpec.makeMeasureSpec(
						(int) (chw), MeasureSpec.EXACTLY), MeasureSpec
						.makeMeasureSpec((int) (chr), MeasureSpec.EXACTLY));
				mTripComputerView2.layout(rtmp.width() / 3 + mx,
						statRect.top,
						statRect.right, statRect.bottom);
				int count = mTripComputerView2.getChildCount();

				int start = 0;
				int cnt = 0;
				// With weather on, child 0 is the weather view and the stat loop starts at 1, so
				// the TripStatView cast never meets it; setNavigationPos numbers all pages 0 to
				// count-1 in order, and the weather view copies the first stat page's title text
				// size.
				if (showWeather) {
					// the first child is reserved for the weather view
					start = 1;
					View v = mTripComputerView2.getChildAt(0);
					if (v instanceof WeatherView) {
						WeatherView tsv = (WeatherView) v;
						if (tsv != null) {
							tsv.setAlign(Paint.Align.RIGHT);
							tsv.setVisibleWidth(constrait);
							tsv.setNavigationPos(count, cnt++);
							
							TripStatView statView = (TripStatView) mTripComputerView2.getChildAt(1);
							if (statView != null) {
								tsv.titleTextSize = statView.titleTextSize;
							}
						}
					}
				}
				
				for (int i = start; i < count; i++) {
					TripStatView child = (TripStatView) mTripComputerView2.getChildAt(i);
					if (child != null) {
						child.setAlign(Paint.Align.RIGHT);
						child.setVisibleWidth(constrait);
						child.setNavigationPos(count, cnt++);
					}
				}				
			}
		}

		// After the columns are placed, multitool and compass are moved so their tops sit padding
		// above the second scroller's bottom, keeping their x; the park and shot buttons then
		// share the compass's bottom and start 1.8 border widths left of its right edge.
		Rect pxy = new Rect();

		pxy.set(mMultiView.getLeft(), mMultiView.getTop(), mMultiView
				.getRight(), mMultiView.getBottom());
		pxy.offsetTo(pxy.left, mTripComputerView2.getBottom() - this.padding);
		mMultiView.layout(pxy.left, pxy.top, pxy.right, pxy.bottom);

		pxy.set(mCompassView.getLeft(), mCompassView.getTop(), mCompassView
				.getRight(), mCompassView.getBottom());
		pxy.offsetTo(pxy.left, mTripComputerView2.getBottom() - this.padding);
		mCompassView.layout(pxy.left, pxy.top, pxy.right, pxy.bottom);

		if (isParkingSaved) {
			Rect parkRect = new Rect(0, 0, mParkView.getMeasuredWidth(), mParkView
					.getMeasuredHeight());
			parkRect.offsetTo((int) (pxy.right
					- ((PoiButtonView) mParkView).getBorderWidth() * 1.8f), pxy.bottom
					- parkRect.height());
			mParkView.layout(parkRect.left, parkRect.top, parkRect.right, parkRect.bottom);
		}

		if (mShotView != null) {
			Rect shotRect = new Rect(0, 0, mShotView.getMeasuredWidth(), mShotView
					.getMeasuredHeight());
			shotRect.offsetTo((int) (pxy.right
					- ((PoiButtonView) mShotView).getBorderWidth() * 1.8f), pxy.bottom
					- shotRect.height());
			mShotView.layout(shotRect.left, shotRect.top, shotRect.right, shotRect.bottom);
		}

		// Overlays cover the whole workspace and are told the layout is landscape.
		adViewHorizontalLayout(h, w, mx);

		if (mMainMenu != null)
			mMainMenu.layout(0, 0, w, h);
		if (mSpeedMenu != null) {
			mSpeedMenu.layout(0, 0, w, h);
			mSpeedMenu.setOrientation(false);
		}
		if (mAlarmMenu != null) {
			mAlarmMenu.layout(0, 0, w, h);
			mAlarmMenu.setOrientation(false);
		}
		if (mAppMenu != null) {
			mAppMenu.layout(0, 0, w, h);
			mAppMenu.setOrientation(false);
		}
		if (mHexMenu != null)
			mHexMenu.layout(0, 0, w, h);
		if (mTouchButtonView != null)
			mTouchButtonView.layout(0, 0, w, h);
		if (mTouchControl != null)
			mTouchControl.layout(0, 0, w, h);
	}

	/**
	 * Portrait placement: speedometer centred at the top, GPS, compass and multitool stacked at
	 * the lower right, the trip column on the left starting near the dial's bottom, the date-clock
	 * along the top and the address strip with the battery at the bottom.
	 */
	protected void processVerticalLayout() {

		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		int mx = w / 2;

		float bottom = h - adHeight * onePix - padding;
		int decView = padding * 2;

		// layout speedometer
		int left = mx - mSpeedometerView.getMeasuredWidth() / 2;
		int top = decView;
		int right = mx + mSpeedometerView.getMeasuredWidth() / 2;
		int bottom1 = padding * 2 + mSpeedometerView.getMeasuredHeight();

		Rect rtmp = new Rect(left, top, right, bottom1);

		// Rect.offset is relative, so this relies on updateMeasures having reset rcSpeed4Touch to
		// the origin since the last layout.
		rcSpeed4Touch.offset(mx - rcSpeed4Touch.width() / 2, padding * 2);

		if (viewMode == HUD_MODE) {
			rtmp.set(0, 0, w, h);
		}
		mSpeedometerView.layout(rtmp.left, rtmp.top, rtmp.right, rtmp.bottom);

		// layout compass at right
		Rect compassRect = new Rect();
		compassRect.left = w - padding - mCompassView.getMeasuredWidth();
		compassRect.right = compassRect.left + mCompassView.getMeasuredWidth();

		// layout gps at right
		Rect gpsRect = new Rect();
		gpsRect.left = w - padding - mGpsView.getMeasuredWidth();
		gpsRect.right = gpsRect.left + mGpsView.getMeasuredWidth();

		// layout multicontrol
		Rect multiRect = new Rect();
		multiRect.right = gpsRect.left + mGpsView.getMeasuredWidth() / 2;
		multiRect.left = multiRect.right - mMultiView.getMeasuredWidth();
		multiRect.top = (int) (bottom - mMultiView.getMeasuredHeight());
		multiRect.bottom = (int) bottom;

		// layout GPS
		gpsRect.bottom = (int) (multiRect.top + mGpsView.getMeasuredHeight() / 2 * 1.2f);
		gpsRect.top = gpsRect.bottom - mGpsView.getMeasuredHeight();

		// layout compass
		compassRect.bottom = gpsRect.top + mGpsView.getMeasuredHeight() / 2;
		compassRect.top = compassRect.bottom - mCompassView.getMeasuredHeight();

		// set deltas for multiplying menus
		if (mMainMenu != null) {
			// interleaved with compass
			mMainMenu.init(compassRect.width() / 2 * 0.85f,
					rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
		}
		if (mSpeedMenu != null) {
			// interleaved with compass
			mSpeedMenu.init(compassRect.width() / 2 * 0.85f,
					rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
		}
		if (mAlarmMenu != null) {
			// interleaved with compass
			mAlarmMenu.init(compassRect.width() / 2 * 0.85f,
					rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
		}
		if (mAppMenu != null) {
			// interleaved with compass
			mAppMenu.init(compassRect.width() / 2 * 0.85f,
					rcSpeed4Touch.centerX(), rcSpeed4Touch.centerY());
		}

		// 2. Adjust position in case of small size
		if (Math.max(screenWidth, screenHeight) < 400) {
			// On small screens the compass drops by half a GPS height, the GPS by 70% of its
			// height and the multitool moves left by 30% of the GPS width; the menus were already
			// set from the compass width, which these shifts leave unchanged.
			compassRect.offset(0, (int) (gpsRect.height() * 0.5));
			gpsRect.offset(0, (int) (gpsRect.height() * 0.7));
			multiRect.offset((int) (-gpsRect.width() * 0.3), 0);
		}

		// 3. Implemenet GPS layout and all its invervention
		mGpsView.layout(gpsRect.left, gpsRect.top, gpsRect.right, gpsRect.bottom);

		// update radius of gps tool
		if (mHexMenu != null) {
			hexCellRadius = gpsRect.height() / 1.8f;
			mHexMenu.init(hexCellRadius, mHexMenu.getOriginX(), mHexMenu.getOriginY());
		}

		// 3. Implement park view interventions (if any)
		if (isParkingSaved) {
			// The park button is the GPS rect shrunk by 10% on each side, moved left by 80% of the
			// GPS width and up by 30% of its height: a GPS spanning 560 to 700 gives a button from
			// 462 to 574.
			Rect parkRect = new Rect(gpsRect);
			parkRect.inset((int) (gpsRect.width() * 0.1f), (int) (gpsRect.height() * 0.1f));
			parkRect.offset((int) (-gpsRect.width() * 0.8f), (int) (-gpsRect.height() * 0.3f));
			mParkView.layout(parkRect.left, parkRect.top, parkRect.right, parkRect.bottom);
		}

		// layout compass
		mCompassView.layout(compassRect.left, compassRect.top,
				compassRect.right, compassRect.bottom);

		// layout multitool window
		mMultiView.layout(multiRect.left, multiRect.top, multiRect.right,
				multiRect.bottom);

		// layout trip odometers overlaped with speedometer
		float dimFactor = 0.98f;
		if (Math.max(screenWidth, screenHeight) > 480) {
		} else {
			dimFactor = 0.95f;
		}

		Rect statRect = new Rect();
		statRect.left = padding / 2;
		statRect.top = (int) (
				mSpeedometerView.getMeasuredHeight() * dimFactor);
		statRect.right = padding / 2 + compassRect.left
				+ compassRect.width() / 2;
		statRect.bottom = (int) bottom;

		int left2 = multiRect.left;
		int right2 = (multiRect.right - multiRect.left) / 2;
		int left3 = statRect.left;

		if (Math.max(screenWidth, screenHeight) < 400)
			statRect.right = mx;

		// adding constraint on the odometer width -
		// left(speedo) <-> WidthOfColumn <-> right(gps)
		int constrait = compassRect.left - statRect.left - padding;
		int constrait2 = multiRect.left - statRect.left - padding;

		// Visible widths: first-scroller pages may run to the compass's left edge, weather and
		// second-scroller pages to the multitool's left edge, each minus padding from the column
		// start.
		if (mWeatherView != null) {
			{
				mWeatherView.measure(MeasureSpec.makeMeasureSpec(
						(int) (statRect.width()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (mWeatherView.getMeasuredHeight()),
								MeasureSpec.EXACTLY));
				mWeatherView.layout(statRect.left, statRect.top, statRect.left
						+ statRect.width(), statRect.top
						+ mWeatherView.getMeasuredHeight());
				((WeatherView) mWeatherView).setVisibleWidth(constrait2);
			}
		}

		if (mTripComputerView1 != null) {
			{
				mTripComputerView1.measure(MeasureSpec.makeMeasureSpec(
						(int) (statRect.width()), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
								(int) (mTripComputerView1.getMeasuredHeight()),
								MeasureSpec.EXACTLY));
				mTripComputerView1.layout(statRect.left, statRect.top,
						statRect.left + statRect.width(), statRect.top
								+ mTripComputerView1.getMeasuredHeight());

				int count = mTripComputerView1.getChildCount();

				for (int i = 0; i < count; i++) {
					TripStatView child = (TripStatView) mTripComputerView1
							.getChildAt(i);
					if (child != null) {
						child.setAlign(Paint.Align.LEFT);
						child.setVisibleWidth(constrait);
					}
				}
			}
		}

		if (mTripComputerView2 != null) {

			int mesW = statRect.width();
			// On screens over 400 px the second scroller ends at the multitool's horizontal centre
			// instead of the column width, and it sits on the column's bottom edge.
			if (Math.max(screenWidth, screenHeight) > 400) {
				mesW = multiRect.left
						+ (multiRect.right - multiRect.left) / 2 - statRect.left;
			}
			mTripComputerView2
					.measure(MeasureSpec.makeMeasureSpec((int) (mesW),
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (mTripComputerView2.getMeasuredHeight()),
							MeasureSpec.EXACTLY));
			mTripComputerView2.layout(statRect.left, statRect.bottom
					- mTripComputerView2.getMeasuredHeight(), statRect.left
					+ mesW, statRect.bottom);

			int count = mTripComputerView2.getChildCount();
			int start = 0;
			int cnt = 0;
			// Child 0 is cast to WeatherView directly here, so it must be the weather view
			// whenever showWeather is set, as checkConfig maintains.
			if (showWeather) {
				// the first child is reserved for the weather view
				start = 1;
				WeatherView tsv = (WeatherView) mTripComputerView2.getChildAt(0);
				if (tsv != null) {
					tsv.setAlign(Paint.Align.LEFT);
					tsv.setVisibleWidth(constrait2);
					tsv.setNavigationPos(count, cnt++);
					
					TripStatView statView = (TripStatView) mTripComputerView2.getChildAt(1);
					if (statView != null) {
						tsv.titleTextSize = statView.titleTextSize;
					}
				}
			}
			for (int i = start; i < count; i++) {
				TripStatView child = (TripStatView) mTripComputerView2
						.getChildAt(i);
				if (child != null) {
					child.setAlign(Paint.Align.LEFT);
					child.setVisibleWidth(constrait2);
					child.setNavigationPos(count, cnt++);
				}
			}
		}

		// The date-clock spans from the column's left edge to half a padding from the right,
		// keeping the height chosen in updateMeasures.
		if (mDateClockView != null) {
			int deltaY = mDateClockView.getMeasuredHeight();

			mDateClockView.measure(MeasureSpec.makeMeasureSpec(
					(int) (w - padding / 2 - statRect.left),
					MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (deltaY),
							MeasureSpec.EXACTLY));

			mDateClockView.layout(
					statRect.left,
					padding / 2,
					w - padding / 2,
					padding + mDateClockView.getMeasuredHeight()
					);
		}

		// Separate clock at the top left and date at the top right, each laid out only when it
		// exists.
		if (mClockView != null) {

			mClockView.layout(
					statRect.left,
					padding,
					statRect.left
						+ mClockView.getMeasuredWidth(),
					padding + mClockView.getMeasuredHeight());
		}

		if (mDateView != null) {

			mDateView.layout(
					w - padding / 2
							- mDateView.getMeasuredWidth(),
					padding,
					w - padding / 2,
					padding + mClockView.getMeasuredHeight());
		}

		adViewVerticalLayout(h, w, mx);

		{
			if (mMainMenu != null)
				mMainMenu.layout(0, 0, w, h);
			if (mSpeedMenu != null) {
				mSpeedMenu.layout(0, 0, w, h);
				mSpeedMenu.setOrientation(true);
			}
			if (mAlarmMenu != null) {
				mAlarmMenu.layout(0, 0, w, h);
				mAlarmMenu.setOrientation(true);
			}
			if (mAppMenu != null) {
				mAppMenu.layout(0, 0, w, h);
				mAppMenu.setOrientation(true);
			}
			if (mHexMenu != null)
				mHexMenu.layout(0, 0, w, h);
			if (mTouchButtonView != null)
				mTouchButtonView.layout(0, 0, w, h);
			if (mTouchControl != null)
				mTouchControl.layout(0, 0, w, h);
		}

	}

	/**
	 * Callback from the remove dialog: finds the node by identity in the GPS list, then the music
	 * list, removes it and deletes it from its store by id before saving. Each loop breaks
	 * straight after remove, so the for-each iterator is not advanced over the changed list. A GPS
	 * node found while mModel is null leaves result false, so the music list is searched as well.
	 */
	@Override
	public void removeShortcut(CellNode node) {

		boolean result = false;
		for (CellNode itm : mItemData) {
			if (itm == node) {
				// remove this from gps menu
				mItemData.remove(node);
				AppStore model = mContext.mModel;
				if (model != null) {
					model.remove(node.id);
					model.saveData();
					result = true;
				}
				break;
			}
		}
		
		if (!result) {
			for (CellNode itm : mMusicData) {
				if (itm == node) {
					// remove this from music menu
					mMusicData.remove(node);
					AppStore model = mContext.mMusicPacks;
					if (model != null) {
						model.remove(node.id);
						model.saveData();
					}
					break;
				}
			}
		}
	}	
	
	/**
	 * Stores the mode, re-measures at the current size and re-lays out, keeping trip pages when
	 * returning to normal, then passes the mode to each tool and sets visibilities.
	 */
	public void setViewMode(int mode) {
		viewMode = mode;

		// update measured parameters
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		updateMeasures(w, h);

		if (viewMode == NORMAL_MODE) {
			int currOdometer1 = (mTripComputerView1 != null) ? mTripComputerView1
					.getCurrentTool() : -1;
			int currOdometer2 = (mTripComputerView2 != null) ? mTripComputerView2
					.getCurrentTool() : -1;

			updateLayout();

			if (mTripComputerView1 != null && currOdometer1 != -1) {
				mTripComputerView1.setCurrentTool(currOdometer1);
			}
			if (mTripComputerView2 != null && currOdometer2 != -1) {
				mTripComputerView2.setCurrentTool(currOdometer2);
			}
			if (mAddressView != null)
				mAddressView.synchronizeTools();

		} else
		{
			updateLayout();
		}

		// HUD hides every tool except the speedometer; battery, park and shot change only when
		// their show flag is on, so a widget hidden by preference stays hidden when leaving HUD.
		int visibility = (viewMode == HUD_MODE) ? View.INVISIBLE : View.VISIBLE;

		if (mSpeedometerView != null) {
			mSpeedometerView.setViewMode(mode);
		}

		if (mGpsView != null) {
			mGpsView.setViewMode(mode);
			mGpsView.setVisibility(visibility);
		}
		if (mCompassView != null) {
			mCompassView.setViewMode(mode);
			mCompassView.setVisibility(visibility);
		}
		if (mMultiView != null) {
			mMultiView.setViewMode(mode);
			mMultiView.setVisibility(visibility);
		}
		if (mBatteryView != null) {
			mBatteryView.setViewMode(mode);
			if (showBattery)
				mBatteryView.setVisibility(visibility);
		}
		if (mParkView != null) {
			mParkView.setViewMode(mode);
			if (showPark)
				mParkView.setVisibility(visibility);
		}

		if (mShotView != null) {
			mShotView.setViewMode(mode);
			if (showShot) mShotView.setVisibility(visibility);
		}
		
		if (mTripComputerView1 != null) {
			mTripComputerView1.setVisibility(visibility);
		}
		if (mTripComputerView2 != null) {
			mTripComputerView2.setVisibility(visibility);
		}
		onSetAddressVisibility(visibility);
		if (mDateClockView != null) {
			mDateClockView.setViewMode(mode);
			mDateClockView.setVisibility(visibility);
		}

		if (mClockView != null) {
			mClockView.setViewMode(mode);
			mClockView.setVisibility(visibility);
		}

		if (mDateView != null) {
			mDateView.setViewMode(mode);
			mDateView.setVisibility(visibility);
		}
	}

	public void showAd() {
		if (!adVisible) {
			adVisible = true;
			need2Hide = false;
		}
	}

	// show the app menu at the position of the main menu cell
	public void showAppMenuEx() {
		Point origin;
		if (layoutVertical) {
			origin = mMainMenu.getCellPos(19);
		} else {
			origin = mMainMenu.getCellPos(0);
		}
		mAppMenu.setOrigin(origin.x, origin.y);
		mAppMenu.setOrientation(layoutVertical);
		showAppMenu();
	}

	/**
	 * Releases drawables in each child that exists; every call is null-checked, so it can run
	 * before all children were created.
	 */
	public void unbindDrawables() {
		if (mSpeedometerView != null) mSpeedometerView.unbindDrawables();
		if (mGpsView != null) mGpsView.unbindDrawables();
		if (mCompassView != null) mCompassView.unbindDrawables();
		if (mMultiView != null) mMultiView.unbindDrawables();
		if (mBatteryView != null) mBatteryView.unbindDrawables();
		if (mParkView != null) mParkView.unbindDrawables();
		if (mShotView != null) mShotView.unbindDrawables();
		if (mWeatherView != null) mWeatherView.unbindDrawables();
		if (mTripComputerView1 != null) mTripComputerView1.unbindDrawables();
		if (mTripComputerView2 != null) mTripComputerView2.unbindDrawables();
		onUnbindAddressView();
		if (mDateClockView != null) mDateClockView.unbindDrawables();
		if (mClockView != null) mClockView.unbindDrawables();
		if (mDateView != null) mDateView.unbindDrawables();
	}

	/**
	 * Null-checked counterpart of freezeView, so the hide helpers may call it before every view
	 * exists.
	 */
	protected void unfreezeView() {
		if (mSpeedometerView != null) mSpeedometerView.freezeView(false);
		if (mGpsView != null) mGpsView.freezeView(false);
		if (mWeatherView != null) mWeatherView.freezeView(false);
		if (mMultiView != null) mMultiView.freezeView(false);
		onFreezeAddressView(false);
		if (mCompassView != null) mCompassView.freezeView(false);
		if (mDateClockView != null) mDateClockView.freezeView(false);
		if (mBatteryView != null) mBatteryView.freezeView(false);
		if (mParkView != null) mParkView.freezeView(false);
		if (mShotView != null) mShotView.freezeView(false);
	}

	/**
	 * Runs the orientation's placement, then raises children in a fixed sequence; each call moves
	 * its child to the top, so from back to front the order ends clock, weather, trip scrollers,
	 * speedometer, compass, park, shot, multitool, GPS, battery, the five menus and finally the
	 * touch layers.
	 */
	protected void updateLayout() {
		if (layoutVertical) {
			processVerticalLayout();
		} else {
			processHorizontalLayout();
		}

		// setup Z order for elements
		bringChildToFront(mClockView);
		if (mWeatherView != null) {
			bringChildToFront(mWeatherView);
		}
		if (mTripComputerView1 != null) {
			bringChildToFront(mTripComputerView1);
		}
		if (mTripComputerView2 != null) {
			bringChildToFront(mTripComputerView2);
		}

		bringChildToFront(mSpeedometerView);
		bringChildToFront(mCompassView);

		if (mParkView != null) bringChildToFront(mParkView);
		if (mShotView != null) bringChildToFront(mShotView);
		
		bringChildToFront(mMultiView);
		bringChildToFront(mGpsView);
		bringChildToFront(mBatteryView);
		bringChildToFront(mHexMenu);
		bringChildToFront(mMainMenu);
		bringChildToFront(mSpeedMenu);
		bringChildToFront(mAlarmMenu);
		bringChildToFront(mAppMenu);
		if (mTouchButtonView != null) bringChildToFront(mTouchButtonView);
		if (mTouchControl != null) bringChildToFront(mTouchControl);
	}

	/**
	 * Reads the current profile's widget flags, lets each activity tool reload its own preferences
	 * and applies the battery, park and shot flags to visibility outside HUD mode, where
	 * setViewMode keeps them hidden. Without a preferences object the previous flags stay in
	 * force.
	 */
	protected void updatePreferences() {

		SharedPreferences pref = ProfileManager
				.getCurrentSharedPreferences(mContext);

		if (pref != null) {
			isTouchFeedback = pref.getBoolean("PREF_HAPTIC_FEEDBACK", true);
			showBattery = pref.getBoolean("PREF_SHOW_BATTERY", true);
			showPark = pref.getBoolean("PREF_SHOW_PARK", true);
			showWeather = pref.getBoolean("PREF_SHOW_WEATHER", true);
		}

		if (mContext.mCompassTool != null)
			mContext.mCompassTool.onUpdatePreferences();
		if (mContext.mTimeTool != null)
			mContext.mTimeTool.onUpdatePreferences();
		if (mContext.mGpsTool != null)
			mContext.mGpsTool.onUpdatePreferences();
		if (mContext.mTripComputer != null)
			mContext.mTripComputer.onUpdatePreferences();
		if (mContext.mAddressTool != null)
			mContext.mAddressTool.onUpdatePreferences();

		if (mContext.mMultiTool != null)
			mContext.mMultiTool.onUpdatePreferences();
		if (mContext.mSpeedometerTool != null)
			mContext.mSpeedometerTool.onUpdatePreferences();
		if (mContext.mBatteryTool != null) {
			mContext.mBatteryTool.onUpdatePreferences();
			if (viewMode != HUD_MODE && mBatteryView != null) {
				if (showBattery) {
					mBatteryView.setVisibility(View.VISIBLE);
				} else {
					mBatteryView.setVisibility(View.INVISIBLE);
				}
			}
		}

		if (mParkView != null) {
			mParkView.onUpdatePreferences();
			if (viewMode != HUD_MODE) {
				if (showPark) {
					mParkView.setVisibility(View.VISIBLE);
				} else {
					mParkView.setVisibility(View.INVISIBLE);
				}
			}
		}

		if (mShotView != null) {
			mShotView.onUpdatePreferences();
			if (viewMode != HUD_MODE) {
				if (showShot) {				
					mShotView.setVisibility(View.VISIBLE);
				} else {
					mShotView.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		if (mWeatherView != null) {
			mWeatherView.onUpdatePreferences();
		}
	}

	/**
	 * Applies preferences first, then lets each created menu and the touch button reload their own
	 * settings; menus not yet created are skipped.
	 */
	public void updateVisualStyle() {
		updatePreferences();

		if (mMainMenu != null)
			mMainMenu.onUpdatePreferences();
		if (mSpeedMenu != null)
			mSpeedMenu.onUpdatePreferences();
		if (mAlarmMenu != null)
			mAlarmMenu.onUpdatePreferences();
		if (mAppMenu != null)
			mAppMenu.onUpdatePreferences();
		TouchButton.get().onUpdatePreferences();
	}

}
