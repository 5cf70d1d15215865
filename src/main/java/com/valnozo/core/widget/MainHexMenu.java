/*
 * A full-screen Android view that draws a honeycomb of hexagonal menu cells around an origin point
 * and turns taps on them into numbered actions for a listener. init places the 5x5 gridHorizontal
 * cells and prepares a cached background bitmap: a darkened backdrop, a field of inactive hexes,
 * and the outlines of the active cells. onDraw copies that bitmap and then draws each active
 * cell's glow and label on top. onMeasure picks one of two cell layouts through updateGrid, and
 * onUpdatePreferences reloads colors and toggle labels from shared preferences. Touch handling
 * highlights the cell under the finger through the shared TouchButton, and on release processClick
 * forwards the cell's id to the OnActionListener.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("deprecation")
public class MainHexMenu extends View implements Animation.AnimationListener {

    private static String TAG = "MainHexMenu";
    
    // window parameters
    protected Object bgAccess = new Object();
    /**
     * Cached full-view bitmap holding the darkened backdrop, the inactive hex field and the active
     * cell outlines; onDraw and checkOrCreateBackground use or replace it while holding the
     * bgAccess lock.
     */
    protected Bitmap background = null;
    /**
     * Semi-transparent black fill (alpha 192 of 255, set in the constructor) that darkens whatever
     * lies behind the menu before the hexes are painted.
     */
    Paint backPaint = new Paint (Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Set in the constructor from the one_pixel_real dimension via Utils.getOnePixel, then used to
     * seed textSize.
     */
    protected float onePix = 1;       // real dimension for 1dp
    /**
     * Starts at 18 * onePix and is replaced by fsize / 3.8 on each init call; drawCell also uses
     * it for line offsets.
     */
    protected float textSize = 0;   // size of header text
    
    protected int clrUI = UlysseConstants.DEF_UI_COLOR;
    /**
     * Color of the empty background hexes; onUpdatePreferences sets it to clrUI with its HSV value
     * halved.
     */
    protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR;
    protected int clrUnit = UlysseConstants.DEF_UI_COLOR;
    protected int clrText = UlysseConstants.DEF_UI_COLOR;
    protected int clrTitle = UlysseConstants.DEF_UI_COLOR;
    /**
     * Derived in onUpdatePreferences from the Kuler accent, with hue rotated by 45 and saturation
     * scaled by 0.2; used for the MENU cell.
     */
    protected int clrAccent;
    protected int clrApps;
    /**
     * clrNavi and clrComm come from the Kuler palette built on clrUI.
     */
    protected int clrNavi;
    protected int clrComm;
    protected int clrExit = Color.RED;
    protected int clrAppWall = Color.CYAN;
    
    /**
     * Palette generator; onUpdatePreferences gives it clrUI as the base and reads its derived
     * colors.
     */
    protected Kuler kuler = new Kuler();
    
    protected Typeface mFace;      // header typeface

    /**
     * Default label texts; initGraphics overwrites them from string resources and uppercases some.
     * A '\n' inside a label makes drawCell split it over two lines.
     */
    protected String strKm = "KM/H";
    protected String strKn = "KNOTS";
    protected String strMl = "MPH";
    protected String setUnitsText = "set units";
    protected String strHUD = "HUD";
    protected String strDash = "DASH\nBOARD";
    protected String strResetMax = "reset\nMAX speed";
    protected String strSound = "sound";
    protected String strOn = "ON";
    protected String strOff = "OFF";
    protected String strBack = "BACK";
    protected String strSpeedEdge = "Speed Edge";
    protected String strComm = "COMM";
    protected String strNavi = "NAVI";
    protected String strApps = "APPS";
    protected String strExit = "EXIT";
    protected String strExitPark = "PARK\n& EXIT";
    protected String strAlarms = "ALARMS";
    protected String strUnits = "UNITS";
    protected String strUnitsAlarm = "UNITS\nALARMS";
    protected String strDay = "DAY\nMODE";
    protected String strNight = "NIGHT\nMODE";
    protected String strProfiles = "PROFILES";
    protected String strAppMenu = "MENU";
    
    /**
     * Distance in pixels a finger must travel from its down point before a move counts as a drag;
     * the constructor sets it to twice the scaled scroll bar size.
     */
    protected int moveSlope = 1;

    /**
     * When true, the centre-bottom cell [2][2] opens the app menu (APPMENU_ID); when false, it
     * resets the max speed.
     */
    private boolean useMainMenu = true;
    
    private Context mContext;
	private boolean soundAllowed = true;
	
    
    /**
     * Glow hex drawn under each active cell in drawCell; init rebuilds it when the cell size
     * changes.
     */
    private HexGlow circle = null;
    /**
     * Hex used to paint both the background field and the active cell outlines into the background
     * bitmap.
     */
    private HexGlow emptyCircle = null;
    
    /**
     * Size read from the measure specs in onMeasure; the background bitmap is kept at least this
     * large.
     */
    private int measuredWidth = 0;
    private int measuredHeight = 0;
    /**
     * True when the view is at least as wide as it is tall; onMeasure then loads the three-row
     * layout through updateGrid(false).
     */
    private boolean useVerticalHex = false;
    
    /**
     * Cell spacing radius, 0.93 of the init size. Centers in a row are 2 * bigRadius apart, and a
     * touch counts as a hit when it lands closer than bigRadius to a center.
     */
    private double bigRadius = 0;
    /**
     * Radius (1.05 of the init size) of the highlight button shown over the touched cell.
     */
    private double touchRadius = 0;
    
    // Listen for actions in this menu
    private OnActionListener mActionListener; 
    
    
    /**
     * Size and origin of the last init call, compared there to skip re-placing cells and redrawing
     * when nothing changed; the -1 origin forces the first layout.
     */
    private float initRadius = 0;
    private int mOriginX = -1;
    private int mOriginY = -1;
    
    private int orgX = 0;
    private int orgY = 0;
    
    private boolean backReady = false;
    /**
     * One-shot flag consumed by makeBackImage; getAndSet(false) lets the bitmap check run once
     * each time the flag is raised.
     */
    private AtomicBoolean makeBack = new AtomicBoolean(false);
    
    private Bitmap fakeBack = null;
    
	// Actions ID
	public static final int EXIT_BUTTON_ID = 0;
	/**
	 * Action ids are reported through OnActionListener.onAction; cells use -1 for empty.
	 * SET_UNITS_1_ID and SET_UNITS_2_ID pick the next unit from speedUnitsChange.
	 */
	public static final int SET_UNITS_1_ID = 1;
	public static final int SET_UNITS_2_ID = 2;
	public static final int SOUND_ID = 3;
	public static final int MAX_SPEED_ID = 4;
	public static final int HUD_ID = 5;
	/**
	 * Reported to the listener after a unit change was stored in preferences; no cell carries this
	 * id.
	 */
	public static final int SET_UNITS = 6;
	public static final int SPEED_EDGE_ID = 7;
	public static final int DASHBOARD_ID = 8;
	public static final int NAVI_ID = 9;
	public static final int COMM_ID = 10;
	public static final int APP_EXIT_ID = 13;
	public static final int APP_WALL_ID = 14;
	public static final int SPEED_UNITS_ID = 15;
	public static final int DAY_NIGHT_ID = 16;
	public static final int LIMITS_CONTROL_ID = 17;
	public static final int ALARMS_ID = 18;
	
	public static final int APPMENU_ID = 19;
	public static final int APP_EXIT_PARK_ID = 20;
	
	/**
	 * Ids 11 and 12 fall between COMM_ID and APP_EXIT_ID in numbering although they are declared
	 * last.
	 */
	public static final int PROFILES_ID = 11;
	public static final int RACING_ID = 12;

	
	/**
	 * Row index is the current unit (mSpeedUnits 0 to 2); column 0 is the next unit for
	 * SET_UNITS_1_ID and column 1 the one for SET_UNITS_2_ID. Each row lists the two units other
	 * than its own. Example: from unit 1, SET_UNITS_2_ID stores 0.
	 */
	private int[][] speedUnitsChange = {
		{1, 2}, 
		{2, 0}, 
		{1, 0}};
	
	/**
	 * Grid indices of the highlighted cell; ACTION_MOVE compares against them to detect entry into
	 * another cell, and onTouchEvent writes -1 into currTouchI when the finger leaves all cells.
	 */
	private int currTouchI = 0;
	private int currTouchJ = 0;
    /**
     * Down and up positions; the move slop check measures from the down point, and onClickDetected
     * hit-tests the up point through the two-argument getDistance.
     */
    private float touchX = 0;
    private float touchY = 0;
    
	/**
	 * Posts doLongClick LONG_PRESS_TIMEOUT ms after a down on a cell; a large move or the up event
	 * removes the pending post.
	 */
	private Handler mLongClickHandler = new Handler();
    /**
     * Static field, overwritten from ViewConfiguration by each constructor call.
     */
    public static int LONG_PRESS_TIMEOUT; // milliseconds
    private Runnable doLongClick = new Runnable() {
		@Override
		public void run() {
			onActionUpOrLongClick(true);
		}		
	};
	
	/**
	 * Build.VERSION.SDK is the deprecated string form of the API level; parseInt turns it into a
	 * number for the check in drawCell.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	// current speed units
    protected int mSpeedUnits = 1;    
    
    /**
     * Factor passed to Utils.reduceColorVal for each color while night mode is on; read from
     * PREF_NIGHT_COLOR_DIM with a default of 0.4. It is static, so all instances share it.
     */
    private static float nightColorDim = 1.0f;    
    /**
     * Scratch HSV array reused by onUpdatePreferences to derive clrNonactiveCell.
     */
    float[] hsvCurr = {0.0f, 0f, 0.0f};
 
    // true if Speed Edge in on
	private boolean isSpeedEdge = true;
	/**
	 * Selects the label of cell [3][1]: the dashboard text when true, HUD when false.
	 */
	private boolean isHUD = false;
	
	/**
	 * Read from global preferences; it picks the day/night toggle label and turns on dimming of
	 * all colors.
	 */
	private boolean nightMode = false;
	
	/**
	 * Read from PREF_HAPTIC_FEEDBACK; gates the haptic pulse on touching or entering a cell.
	 */
	protected boolean isTouchFeedback = true;
    
    public void setOrigin(int x, int y) {
    	orgX = x;
    	orgY = y;
    }
    
	/**
	 * Registers a callback to be invoked when an item in this MainHexMenu is
	 * clicked.
	 * 
	 * @param listener The callback that will be invoked.
	 */
	public void setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
	}
    
	protected Animation animShow;
	protected Animation animHide;


	public MainHexMenu(Context context) {
		
		super(context);
		mContext = context;
		
        Resources res = getResources();
         
        onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

        textSize = 18f * onePix;

		// initGraphics sets the label strings from resources, so it must run before the cells
		// below copy those strings.
		initGraphics(res);
		
		// fill menu matrix
		gridVertical = new MenuCell[5][5];
		gridHorizontal = new MenuCell[5][5];
		// fill horizontal  menu matrix
		gridHorizontal[0][0] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[1][0] = new MenuCell (null, "Speed/nunits", SPEED_UNITS_ID, 0, 0, 0);
		gridHorizontal[2][0] = new MenuCell (null, "Alarms", ALARMS_ID, 0, 0, 0);
		gridHorizontal[3][0] = new MenuCell (null, strNavi, NAVI_ID, 2, 1, MenuCell.NAVI_COLOR);
		gridHorizontal[4][0] = new MenuCell (null, null, -1, 2, 1, 0);
		
		gridHorizontal[0][1] = new MenuCell (null, null, -1, 0, 1, 0);
		gridHorizontal[1][1] = new MenuCell (strSpeedEdge, strOff, SPEED_EDGE_ID, 0, 1, 0);
		gridHorizontal[2][1] = new MenuCell (null, strBack, EXIT_BUTTON_ID, 1, 1, 0);
		gridHorizontal[3][1] = new MenuCell (null, strHUD, HUD_ID, 2, 1, 0);
		gridHorizontal[4][1] = new MenuCell (null, strComm, COMM_ID, 2, 1, MenuCell.COMM_COLOR);
		
		gridHorizontal[0][2] = new MenuCell (strExit, "EXIT", APP_EXIT_ID, 0, 2, MenuCell.EXIT_COLOR);
		gridHorizontal[1][2] = new MenuCell (null, null, -1, 0, 2, 0);
		if (!useMainMenu)
			gridHorizontal[2][2] = new MenuCell (null, strResetMax, MAX_SPEED_ID, 1, 2, 0);
		else 
			gridHorizontal[2][2] = new MenuCell (null, strAppMenu, APPMENU_ID, 1, 2, MenuCell.ACCENT_COLOR);
		gridHorizontal[3][2] = new MenuCell (null, strApps, DASHBOARD_ID, 1, 2, MenuCell.APPS_COLOR);
		gridHorizontal[4][2] = new MenuCell (null, null, -1, 1, 2, 0);
		
		gridHorizontal[0][3] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[1][3] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[2][3] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[3][3] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[4][3] = new MenuCell (null, null, -1, 0, 0, 0);
		
		gridHorizontal[0][4] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[1][4] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[2][4] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[3][4] = new MenuCell (null, null, -1, 0, 0, 0);
		gridHorizontal[4][4] = new MenuCell (null, null, -1, 0, 0, 0);
		
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor(Color.argb(192, 0, 0, 0));
		
		// Twice the scaled scroll bar size serves as the drag threshold for onTouchEvent.
		moveSlope = ViewConfiguration.get(context).getScaledScrollBarSize() * 2;
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
		// load animation
		animShow = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		// 200 ms fades that fill before and after; this view is their listener, so onAnimationEnd
		// runs when each one finishes.
		animShow.setDuration(200);
		animShow.setFillAfter(true);
		animShow.setFillBefore(true);
		animShow.setFillEnabled(true);
		animShow.setAnimationListener(this);
		
		animHide = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);

		
		// The background bitmap does not exist yet here, so the redraw steps inside this call find
		// it null and skip drawing.
		onUpdatePreferences();
	}
	
    /**
     * 5x5 cell matrices indexed [column][row].
     */
    final MenuCell[][] gridVertical;
    final MenuCell[][] gridHorizontal;
    
    /**
     * Repaints the background bitmap. It clears the bitmap, darkens it with backPaint, then tiles
     * emptyCircle hexes over the whole view so that one tile sits exactly on (origX, origY).
     * Horizontal pitch is 2 * bigRadius, vertical pitch is dY = cos 30° * 2 * bigRadius, and odd
     * rows shift by dX. It needs emptyCircle and bigRadius from init.
     */
    private void fillBackground(float size, int origX, int origY) {
    	
    	if (background == null)
    		return;
    	
        background.eraseColor(Color.argb(0, 0, 0, 0));

        Canvas c = new Canvas(background);
        c.drawRect(0, 0, measuredWidth, measuredHeight, backPaint);

        // sin 30° is 0.5, so dX equals bigRadius, which is half the horizontal pitch.
        double dX = Math.sin(Math.toRadians(30)) * bigRadius * 2;
        double dY = Math.cos(Math.toRadians(30)) * bigRadius * 2;

        // Whole columns and rows needed on each side of the origin, plus one so the edges are
        // covered. Example: bigRadius 50 and origX 230 give ql = (int)(230 / 100) + 1 = 3.
        int ql = (int)(origX / (bigRadius * 2)) + 1;
        int qr = (int)((measuredWidth - origX) / (bigRadius * 2)) + 1;
        int qt = (int)(origY / dY) + 1;
        int qb = (int)((measuredHeight - origY) / dY) + 1;

        // The top row starts a whole number of rows above the origin, which keeps one tile
        // centered on the origin.
        int oy = (int)(origY - qt*dY);
        
        
        for (int j = 0; j <= (qt + qb); j++) {
        	// odd rows are shifted left by half a cell
        	int ox = (int)(origX - ql*bigRadius*2 - (j%2)*dX);
        	for (int i = 0; i <= (ql + qr); i++) {
        		
        		int x = (int)(ox + i*bigRadius*2);
        		int y = (int)(oy + (j)*dY);
        		
        		emptyCircle.draw(c, x, y, 
        				clrNonactiveCell, 
        				false, 0, 0);
        	}
        }
  
    }
    
    /**
     * Maps a MenuCell color type to the current palette; UI_COLOR and any unknown type both give
     * clrUI.
     */
    private int getCellColor (int type) {
    	int clr = clrUI;
    	switch (type) {
    		case 	MenuCell.APPS_COLOR:
    			clr = clrApps;
    			break;

    		case 	MenuCell.COMM_COLOR:
    			clr = clrComm;
    			break;

    		case 	MenuCell.NAVI_COLOR:
    			clr = clrNavi;
    			break;

    		case 	MenuCell.EXIT_COLOR:
    			clr = clrExit;
    			break;

    		case 	MenuCell.APP_WALL_COLOR:
    			clr = clrAppWall;
    			break;

    		case 	MenuCell.ACCENT_COLOR:
    			clr = clrAccent;
    			break;

    		case 	MenuCell.UI_COLOR:
    			clr = clrUI;
    			break;
    	}
    	
    	return clr;
    }
    
    /**
     * Euclidean distance from cell (i, j)'s center to the stored touchX/touchY; onClickDetected
     * calls it after the up position has been saved.
     */
    private double getDistance(int i, int j) {
    	double dist = Math.sqrt(
				Math.pow((gridHorizontal[i][j].cx - touchX), 2) +
				Math.pow((gridHorizontal[i][j].cy - touchY), 2));
		return dist; 
    }
    
    /**
     * Same distance, measured to an explicit point taken from the current event.
     */
    private double getDistance(int i, int j, float tx, float ty) {
    	double dist = Math.sqrt(
				Math.pow((gridHorizontal[i][j].cx - tx), 2) +
				Math.pow((gridHorizontal[i][j].cy - ty), 2));
		return dist; 
    }

    /**
     * Copies the cached background, then draws each cell's glow and label with row j outer and
     * column i inner; drawCell returns early for id -1.
     */
    @Override
    protected void onDraw(Canvas c) {

    	if (background != null)
    		synchronized (bgAccess) {
    			c.drawBitmap(background, 0 , 0, null);   
    		}
    	
    	for (int j = 0; j < 5; j++)
    		for (int i = 0; i < 5; i++) {
    			drawCell(c, gridHorizontal[i][j].id, gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, 
    					getCellColor(gridHorizontal[i][j].color), 
    					gridHorizontal[i][j].text, gridHorizontal[i][j].title);
    		}    
   }

	
	/**
	 * Starts the fade-out, and onAnimationEnd sets INVISIBLE when it ends; highlight button 0 is
	 * removed at once.
	 */
	public void hide() {
		startAnimation(animHide);
		TouchButton.get().destroyTouchButton(0);
	}

	/**
	 * Hides with no fade and removes highlight button 0.
	 */
	public void hideFast() {
		TouchButton.get().destroyTouchButton(0);
		setVisibility(INVISIBLE);
	}
	
	/**
	 * Reloads preferences first so labels and colors are current when the fade-in starts.
	 */
	public void show() {           
        onUpdatePreferences();
        this.startAnimation(animShow);
    }

	/**
	 * Lays the menu out for cell size fsize around origin (ox, oy). HexGlow objects are rebuilt
	 * only when fsize changes and cell centers only when the origin changes; the background is
	 * redrawn when either changes. It needs measuredWidth and measuredHeight from onMeasure, since
	 * the background bitmap is created at that size.
	 */
	public void init (float fsize, int ox, int oy) {

		
		// Example: fsize 76 gives textSize 20.
		textSize = fsize/3.8f;
		
		headerPaint.setTextSize(textSize);
		
		if (initRadius != fsize) {

			// The two glows differ only in their fifth argument: the Utils.isPro result for the
			// active glow, and true for the empty tiles.
			circle = new HexGlow(
					(int)(fsize),
					(int)(fsize*0.3), 
					false, 
					Bitmap.Config.ARGB_8888,
					Utils.isPro(mContext, Utils.speedoProPattern),
					true,
					(int)(fsize * 0.16));

			emptyCircle = new HexGlow(
					(int)(fsize),
					(int)(fsize*0.3), 
					false, 
					Bitmap.Config.ARGB_8888,
					true,
					true,
					(int)(fsize * 0.16));
		}
		
		// Example: fsize 100 gives bigRadius 93 and touchRadius 105, so centers in a row are 186
		// px apart and dY is about 161.
		bigRadius = fsize*0.93;
		touchRadius = fsize*1.05;
		
		double dX = Math.sin(Math.toRadians(30)) * bigRadius * 2;
        double dY = Math.cos(Math.toRadians(30)) * bigRadius * 2;
		
		// Rows 0, 2 and 4 are shifted by dX (half a pitch) against rows 1 and 3, which gives the
		// honeycomb. Row 1 lies on the origin, so BACK at [2][1] is centered at (ox, oy). Row 0 is
		// one dY above, and rows 2, 3 and 4 are one, two and three dY below.
		if (mOriginX != ox || mOriginY != oy) {

			// place menu cells on the hex grid
			gridHorizontal[0][0].cx = (int)(ox - dX - bigRadius*2); 
			gridHorizontal[0][0].cy = (int)(oy - dY);
			
			gridHorizontal[1][0].cx = (int)(ox - dX); 
			gridHorizontal[1][0].cy = (int)(oy - dY);
			
			gridHorizontal[2][0].cx = (int)(ox + dX); 
			gridHorizontal[2][0].cy = (int)(oy - dY);
			
			gridHorizontal[3][0].cx = (int)(ox + dX + bigRadius*2); 
			gridHorizontal[3][0].cy = (int)(oy - dY);
			
			gridHorizontal[4][0].cx = (int)(ox + dX + bigRadius*4); 
			gridHorizontal[4][0].cy = (int)(oy - dY);
		
			gridHorizontal[0][2].cx = (int)(ox - dX - bigRadius*2); 
			gridHorizontal[0][2].cy = (int)(oy + dY);
			
			gridHorizontal[1][2].cx = (int)(ox - dX); 
			gridHorizontal[1][2].cy = (int)(oy + dY);
			
			gridHorizontal[2][2].cx = (int)(ox + dX); 
			gridHorizontal[2][2].cy = (int)(oy + dY);
			
			gridHorizontal[3][2].cx = (int)(ox + dX + bigRadius*2); 
			gridHorizontal[3][2].cy = (int)(oy + dY);
			
			gridHorizontal[4][2].cx = (int)(ox + dX + bigRadius*4); 
			gridHorizontal[4][2].cy = (int)(oy + dY);
		
			gridHorizontal[0][1].cx = (int)(ox - bigRadius*4); 
			gridHorizontal[0][1].cy = (int)(oy);
			
			gridHorizontal[1][1].cx = (int)(ox - bigRadius*2); 
			gridHorizontal[1][1].cy = (int)(oy);
			
			gridHorizontal[2][1].cx = (int)(ox); 
			gridHorizontal[2][1].cy = (int)(oy);
			
			gridHorizontal[3][1].cx = (int)(ox + bigRadius*2); 
			gridHorizontal[3][1].cy = (int)(oy);
			
			gridHorizontal[4][1].cx = (int)(ox + bigRadius*4); 
			gridHorizontal[4][1].cy = (int)(oy);
			
			gridHorizontal[0][3].cx = (int)(ox - bigRadius*4); 
			gridHorizontal[0][3].cy = (int)(oy + dY*2);
			
			gridHorizontal[1][3].cx = (int)(ox - bigRadius*2); 
			gridHorizontal[1][3].cy = (int)(oy + dY*2);
			
			gridHorizontal[2][3].cx = (int)(ox); 
			gridHorizontal[2][3].cy = (int)(oy + dY*2);
			
			gridHorizontal[3][3].cx = (int)(ox + bigRadius*2); 
			gridHorizontal[3][3].cy = (int)(oy + dY*2);
			
			gridHorizontal[4][3].cx = (int)(ox + bigRadius*4); 
			gridHorizontal[4][3].cy = (int)(oy + dY*2);
			
			gridHorizontal[0][4].cx = (int)(ox - dX - bigRadius*2); 
			gridHorizontal[0][4].cy = (int)(oy + dY*3);
			
			gridHorizontal[1][4].cx = (int)(ox - dX); 
			gridHorizontal[1][4].cy = (int)(oy + dY*3);
			
			gridHorizontal[2][4].cx = (int)(ox + dX); 
			gridHorizontal[2][4].cy = (int)(oy + dY*3);
			
			gridHorizontal[3][4].cx = (int)(ox + dX + bigRadius*2); 
			gridHorizontal[3][4].cy = (int)(oy + dY*3);
			
			gridHorizontal[4][4].cx = (int)(ox + dX + 4*bigRadius); 
			gridHorizontal[4][4].cy = (int)(oy + dY*3);
			
		}
		// redraw background
		if ( (mOriginX != ox || mOriginY != oy) || (initRadius != fsize) ) {
			checkOrCreateBackground();
			fillBackground(fsize, ox, oy);
			drawActiveCells();
		}
		// Stored last so the comparisons above see the previous call's values.
		mOriginX = ox;
		mOriginY = oy;
		initRadius = fsize;
	}
	
	/**
	 * Outlines each non-empty cell in its own color on the background bitmap, over the inactive
	 * tiles; it does nothing before init or without a bitmap.
	 */
	private void drawActiveCells() {
		if (background != null && emptyCircle != null) {
			Canvas c = new Canvas(background);
			for (int j = 0; j < 5; j++)
				for (int i = 0; i < 5; i++)
					if (gridHorizontal[i][j].id != -1)
						emptyCircle.draw(c, gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, 
								getCellColor(gridHorizontal[i][j].color), 
								false, 0, 0);  
		}
	}
	
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	

	/**
	 * Returns the center of the cell carrying the given id, or (0, 0) when no cell has it. The
	 * break leaves only the inner loop, so a match in a later row replaces one found in an earlier
	 * row.
	 */
	public Point getCellPos(int id) {
		Point centerPos = new Point();
		
		for (int j = 0; j < 5; j++)
    		for (int i = 0; i < 5; i++) {
    			if (gridHorizontal[i][j].id == id) {
    				centerPos.x = gridHorizontal[i][j].cx;
    				centerPos.y = gridHorizontal[i][j].cy;
    				break;
    			}
    		}  
		
		return centerPos;
		
	}
	
	
	/**
	 * Ensures, under bgAccess, that the background bitmap exists and is at least the measured
	 * size. An OutOfMemoryError during allocation leaves background null after a gc request;
	 * fillBackground, drawActiveCells and onDraw then skip the bitmap.
	 */
	private void checkOrCreateBackground()
    {
    	synchronized (bgAccess) {
	    	try {    	
	            if (background == null) {
	            	background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
	    		}
	    	}
	    	catch (OutOfMemoryError e) {
	    		System.gc();
	    	}
	    	
	        // A larger bitmap is kept, so shrinking the view never reallocates.
	        if (background != null)
	        if (background.getWidth() < measuredWidth || background.getHeight() < measuredHeight) {
		        Bitmap oldBack = background;
		        try {
		        	background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
		        }
		        catch (OutOfMemoryError e) {
		            System.gc();
		            background = null;
		        }
		        finally {
		            // Recycled in finally, so the old bitmap is released whether or not the new
		            // allocation succeeded.
		            oldBack.recycle();
		            System.gc();
		        }
	        }
    	}
    }
	
	/**
	 * Records the size and returns before choosing a layout when either side is under 10 px. A
	 * landscape or square view gets the three-row layout through updateGrid(false); a portrait
	 * view gets the five-row one.
	 */
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
    	super.onMeasure(widthSpec, heightSpec);

        measuredWidth = MeasureSpec.getSize(widthSpec); 
        measuredHeight = MeasureSpec.getSize(heightSpec);

        if (measuredWidth < 10)
        	return;
        
        if (measuredHeight < 10)
        	return;
        
        // decide vertical or horisontal grid
        if (measuredWidth >= measuredHeight)
        	useVerticalHex = true;
        else
        	useVerticalHex = false;
        
        
        checkOrCreateBackground();

        updateGrid(!useVerticalHex);
    }
	
	/**
	 * Finds the active cell within bigRadius of the event point. On ACTION_DOWN it selects that
	 * cell and shows highlight button 0 over it. On ACTION_MOVE it moves the highlight only when
	 * the finger has entered a different cell. It returns true only for a down or move on an
	 * active cell; other actions return false.
	 */
	protected boolean onTouchDetected(MotionEvent event) {
		float tx = event.getX();
		float ty = event.getY();
		
		for (int j = 0; j < 5; j++)
    		for (int i = 0; i < 5; i++) {
    			if (gridHorizontal[i][j].id != -1) {
			    	double d = getDistance(i, j, tx, ty);
	    			if (bigRadius > d) {
	    				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    					if (isTouchFeedback)
	    						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
	    					currTouchI = i;
	    					currTouchJ = j;
	
		        		
	    					// Slot 0 is the one highlight slot this view uses; hide, hideFast,
	    					// processClick and the up handling remove it.
	    					TouchButton.get().addTouchButton(
	    							0, 
	    							gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, 
	    							(float)touchRadius, gridHorizontal[i][j].title, gridHorizontal[i][j].text, 
	    							TouchButton.TYPE_HEX_VERTICAL, getCellColor(gridHorizontal[i][j].color), false);
	    					return true;
	    				}
	
	    				if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    					// moving to other field
	    					if (i != currTouchI || j != currTouchJ) {
	    						if (isTouchFeedback)
	    							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		        		
	    						TouchButton.get().destroyTouchButton(0);
	    						currTouchI = i;
	    						currTouchJ = j;
		        		
	    						TouchButton.get().addTouchButton(
		    							0, 
		    							gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, 
		    							(float)touchRadius, gridHorizontal[i][j].title, gridHorizontal[i][j].text, 
		    							TouchButton.TYPE_HEX_VERTICAL, getCellColor(gridHorizontal[i][j].color), false);
	    					}
	    					return true;
	    				}
	    			}
    			}
    		}
		
		return false;
	}
	
	/**
	 * Reassigns the labels, ids and colors of all 25 cells for one of two layouts and keeps cell
	 * centers unchanged. The true branch fills all five rows, while the false branch fills rows 0
	 * to 2 and blanks rows 3 and 4. Toggle labels follow nightMode and isHUD at call time.
	 * Example: PARK & EXIT sits at [2][4] in the true branch and at [0][0] in the false one.
	 */
	public void updateGrid(boolean horizontal) {
		if (horizontal) {

			gridHorizontal[0][0].set(null, null, -1, 0);
			gridHorizontal[1][0].set(null, (nightMode) ? strDay : strNight, DAY_NIGHT_ID, 0);
			gridHorizontal[2][0].set(null, strResetMax, MAX_SPEED_ID, 0);
			gridHorizontal[3][0].set(null, null, -1, 0);
			gridHorizontal[4][0].set(null, null, -1, 0);
			
			gridHorizontal[0][1].set(null, null, -1, 0);
			gridHorizontal[1][1].set(null, strProfiles, PROFILES_ID, 0);
			gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 0);
			gridHorizontal[3][1].set(null, (isHUD) ? strDash : strHUD, HUD_ID, 0);
			gridHorizontal[4][1].set(null, null, -1, 0);
			
			gridHorizontal[0][2].set(null, null, -1, 0);
			gridHorizontal[1][2].set(null, strUnitsAlarm, SPEED_UNITS_ID, 0);
			if (!useMainMenu)
				gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 0);
			else 
				gridHorizontal[2][2].set(null, strAppMenu, APPMENU_ID, MenuCell.ACCENT_COLOR);

			gridHorizontal[3][2].set(null, null, -1, 0);
			gridHorizontal[4][2].set(null, null, -1, 0);	
			
			gridHorizontal[0][3].set(null, null, -1, 0);
			gridHorizontal[1][3].set(null, strApps, DASHBOARD_ID, MenuCell.APPS_COLOR);
			gridHorizontal[2][3].set(null, strComm, COMM_ID, MenuCell.COMM_COLOR);
			gridHorizontal[3][3].set(null, strNavi, NAVI_ID, MenuCell.NAVI_COLOR);
			gridHorizontal[4][3].set(null, null, -1, 0);	
			
			gridHorizontal[0][4].set(null, null, -1, 0);
			gridHorizontal[1][4].set(null, strExit, APP_EXIT_ID, MenuCell.EXIT_COLOR);
			gridHorizontal[2][4].set(null, strExitPark, APP_EXIT_PARK_ID, MenuCell.EXIT_COLOR);
			gridHorizontal[3][4].set(null, null, -1, 0);
			gridHorizontal[4][4].set(null, null, -1, 0);			
			
		}
		else {
			gridHorizontal[0][0].set(null, strExitPark, APP_EXIT_PARK_ID, MenuCell.EXIT_COLOR);
			gridHorizontal[1][0].set(null, (nightMode) ? strDay : strNight, DAY_NIGHT_ID, 0);
			gridHorizontal[2][0].set(null, strAlarms, ALARMS_ID, 0);
			gridHorizontal[3][0].set(null, strNavi, NAVI_ID, MenuCell.NAVI_COLOR);
			gridHorizontal[4][0].set(null, null, -1, 0);
			
			gridHorizontal[0][1].set(null, strResetMax, MAX_SPEED_ID, 0);
			gridHorizontal[1][1].set(null, strProfiles, PROFILES_ID, 0);
			gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 0);
			gridHorizontal[3][1].set(null, (isHUD) ? strDash : strHUD, HUD_ID, 0);
			gridHorizontal[4][1].set(null, strComm, COMM_ID, MenuCell.COMM_COLOR);
			
			gridHorizontal[0][2].set(null, strExit, APP_EXIT_ID, MenuCell.EXIT_COLOR);
			gridHorizontal[1][2].set(null, strUnits, SPEED_UNITS_ID, 0);
			if (!useMainMenu)
				gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 0);
			else 
				gridHorizontal[2][2].set(null, strAppMenu, APPMENU_ID, MenuCell.ACCENT_COLOR);
			gridHorizontal[3][2].set(null, strApps, DASHBOARD_ID, MenuCell.APPS_COLOR);
			gridHorizontal[4][2].set(null, null, -1, 0);	

			gridHorizontal[0][3].set(null, null, -1, 0);
			gridHorizontal[1][3].set(null, null, -1, 0);
			gridHorizontal[2][3].set(null, null, -1, 0);
			gridHorizontal[3][3].set(null, null, -1, 0);
			gridHorizontal[4][3].set(null, null, -1, 0);	
			
			gridHorizontal[0][4].set(null, null, -1, 0);
			gridHorizontal[1][4].set(null, null, -1, 0);
			gridHorizontal[2][4].set(null, null, -1, 0);
			gridHorizontal[3][4].set(null, null, -1, 0);
			gridHorizontal[4][4].set(null, null, -1, 0);
		}
	}

	/**
	 * Draws one cell. The glow hex is drawn only below API 14 or when the view is not hardware
	 * accelerated; then the centered text follows. BACK (id 0) uses clrUI for its text and other
	 * cells use clrText. With a title, the title goes above in clrTitle and the text below.
	 */
	protected void drawCell(Canvas c, int id, int cx, int cy, int glowColor, String text, String title) {
		if (id == -1)
			return;
		
		if (circle != null) { 
			if (ANDROID_API_LEVEL < 14 || 
				!ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)) 
				{
				circle.draw(c, cx, cy, glowColor, false, 0, 0);
			}                        		
		}
		
		if (id == 0)
			headerPaint.setColor(clrUI);
		else
			headerPaint.setColor(clrText);

		
		if (title == null) {
			// simple or two-line text
			if (text == null || text.length() <= 0)
				return;
			
			// The search starts at 1, so a leading newline never produces an empty first line.
			// Example: "PARK\n& EXIT" splits at index 4 into PARK at cy - textSize/3 and "& EXIT"
			// at cy + textSize.
			int index2 = text.indexOf('\n', 1);
			if (index2 == -1)
				c.drawText(text, cx, cy + textSize/2, headerPaint);
			else {
				c.drawText(text, 0, index2, cx, cy - textSize/3, headerPaint);
				c.drawText(text, index2+1, text.length(), cx, cy + textSize, headerPaint);
			}
		} else {
			// Header + text
			c.drawText(text, cx, cy + textSize, headerPaint);
			headerPaint.setColor(clrTitle);
			c.drawText(title, cx, cy - textSize/3, headerPaint);
		}
	}
	
	/**
	 * Hook run by doLongClick after the long press timeout; it does nothing in this class.
	 */
	protected void onLongClickDetected() {

	}
	
	/**
	 * Hit-tests the saved up position against the active cells and passes a hit cell's id to
	 * processClick. Neighbouring centers are exactly 2 * bigRadius apart, so at most one cell can
	 * lie within bigRadius of the point.
	 */
	protected void onClickDetected() {

		for (int j = 0; j < 5; j++)
    		for (int i = 0; i < 5; i++) {
    			if (gridHorizontal[i][j].id != -1) {
			    	double d = getDistance(i, j);
	    			
	    			if (bigRadius > d) {
	    				processClick (gridHorizontal[i][j].id);
	    				break;
	    			}		    			
    			}
    		}
	}

	
    /**
     * Both the up event and the delayed long-press post end here, and the two paths synchronize on
     * the view instance.
     */
    private void onActionUpOrLongClick(boolean longClick) {
    	synchronized (this) {
        	if (longClick)
    			onLongClickDetected();
    		else
    			onClickDetected();
    	}
    }
    
    /**
     * Down stores the point and arms the long-press timer when it hits a cell. A move beyond
     * moveSlope on either axis cancels the timer and repeats hit testing, dropping the highlight
     * if the finger left every cell. Up cancels the timer, removes the highlight and reports a
     * click for the cell under the release point. Down returns true even off the cells, so later
     * events of the gesture still reach this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
	    	touchX = ev.getX();
	    	touchY = ev.getY();
	    	
			if (onTouchDetected(ev)) {
	    		mLongClickHandler.removeCallbacks(doLongClick);
	    		mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
	    	}
			return true;
		 case MotionEvent.ACTION_MOVE:
        	// detect big move
	    	if (Math.abs(touchX - ev.getX()) > moveSlope || Math.abs(touchY - ev.getY()) > moveSlope) {
	    		mLongClickHandler.removeCallbacks(doLongClick);
	    		if (!onTouchDetected(ev)) {
	    			TouchButton.get().destroyTouchButton(0);
	    			// Marks that no cell is selected, so re-entering any cell counts as a change
	    			// in onTouchDetected.
	    			currTouchI = -1;
	    		}
	    	}
			
			return true;
			
		case MotionEvent.ACTION_UP:		
	    	mLongClickHandler.removeCallbacks(doLongClick);

	    	touchX = ev.getX();
	    	touchY = ev.getY();
	    	
	    	TouchButton.get().destroyTouchButton(0);
	    	
	    	onActionUpOrLongClick(false);
	    	
	    	onTouchDetected(ev);
	    	
			return true;
		}
	
		return false;
    }
    
	private void setupUnits() {
	}

	/**
	 * Changes only the label and relies on both layouts keeping the day/night toggle at [1][0].
	 */
	private void setupDayNight() {
		gridHorizontal[1][0].text = (nightMode) ?strDay : strNight;
	}
	
	/**
	 * Both layouts keep the HUD toggle at [3][1], so only its label needs refreshing.
	 */
	private void setupHUD() {
		if (isHUD) {
			// show DASHBOARD
			gridHorizontal[3][1].text = strDash;
		} else {
			// show HUD
			gridHorizontal[3][1].text = strHUD;
		} 
	}
	
	private void setupSound() {
	}

	private void setupSpeedEdge() {
	}
	
	// Call listener for action
	public boolean dispatchOnActionEvent(int id, int dim, int clear) {
		// With no listener set, the action is reported as handled by returning true.
		if (mActionListener != null)
			return mActionListener.onAction(this, id, dim, clear);
		return true;
	}

	/**
	 * Loads base colors, localized labels and the header paint settings; several labels such as
	 * units, on/off and exit are uppercased.
	 */
	protected void initGraphics(Resources res) {
		clrUnit = res.getColor(R.color.unit_color);
		clrUI  = res.getColor(R.color.unit_color);
		clrText = res.getColor(R.color.text_color);
		clrTitle = clrUI;
		
		strKm = res.getString(R.string.speed_units_km).toUpperCase();
		strKn = res.getString(R.string.speed_units_knots).toUpperCase();
		strMl = res.getString(R.string.speed_units_ml).toUpperCase();
		setUnitsText = res.getString(R.string.set_units);
		strHUD = res.getString(R.string.menu_hud);
		strDash = res.getString(R.string.menu_touch_dashboard);
		strResetMax = res.getString(R.string.reset_max_speed);
		strSound = res.getString(R.string.sound);
		strOn = res.getString(R.string.list_on).toUpperCase();
		strOff = res.getString(R.string.list_off).toUpperCase();
		strBack = res.getString(R.string.back_menu);
		strSpeedEdge = res.getString(R.string.pref_speed_edge_title);
		strExit = res.getString(R.string.app_exit).toUpperCase();
		strExitPark = res.getString(R.string.app_exit_park).toUpperCase();
		strApps = res.getString(R.string.dash_mode_applications);
		strComm = res.getString(R.string.dash_mode_communication);
		strNavi = res.getString(R.string.dash_mode_navigation);
		strAlarms = res.getString(R.string.alarms_menu);
		strUnits = res.getString(R.string.units_menu);
		strDay = res.getString(R.string.nightmode_switch_day);
		strNight =res.getString(R.string.nightmode_switch_night);
		strUnitsAlarm = res.getString(R.string.units_alarm_menu);
		strProfiles = res.getString(R.string.profiles_menu);
		strAppMenu = res.getString(R.string.button_menu);
		
		mFace =Typeface.create("sans", Typeface.NORMAL);
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setTextSize(textSize);
        headerPaint.setColor(Color.GRAY);
        // Center alignment makes the x passed to drawText the cell's center cx.
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextScaleX(0.85f);
	}
	
	/**
	 * Reads night mode and the haptic flag from global preferences, then the per-profile settings;
	 * without profile preferences it returns before any color is recomputed. It derives the
	 * palette from PREF_BASE_UI_COLOR, dims every color in night mode, refreshes the toggle labels
	 * and repaints the background only when night mode flipped.
	 */
	public void onUpdatePreferences() {

    	// Keeps the previous mode so a switch can be detected at the end.
    	boolean isNewNightMode = nightMode;
	
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if (prefs != null) {
	    	nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
	    	isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if ( prefs == null ) {
			return;
		}

		// load night color dimming value
		nightColorDim = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

		soundAllowed = prefs.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
		
		// get value of Speed Edge
		isSpeedEdge = prefs.getBoolean("PREF_USE_SPEED_LIMITS", true);
		
		// get value of isHUD
		isHUD = prefs.getBoolean("PREF_IS_HUD_MODE", false);
		
		clrUI = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
		clrTitle = clrUI;

		// The value channel is halved and then restored in hsvCurr. Example: a value of 0.8 gives
		// inactive cells 0.4.
		Color.colorToHSV(clrUI, hsvCurr);

		float val = hsvCurr[2];
		hsvCurr[2] *= 0.5;
		clrNonactiveCell = Color.HSVToColor(hsvCurr);
		hsvCurr[2] = val;
		
		
		kuler.setBase(clrUI);
		clrApps = clrUI;
		clrNavi = kuler.clrAdd1;
		clrComm = kuler.clrAdd2;
 
		clrAccent = Kuler.rotateColor(kuler.clrAccent, 45);
		clrAccent = Kuler.mulSat(clrAccent, 0.2f);
		clrExit = Color.RED;
		clrAppWall = Color.CYAN;
			
		clrText = getResources().getColor(R.color.text_color);
				
		if (nightMode) {
			clrText = Utils.reduceColorVal(clrText, nightColorDim);
			clrUnit = Utils.reduceColorVal(clrUnit, nightColorDim);
			clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
			clrTitle = Utils.reduceColorVal(clrTitle, nightColorDim);
			clrNonactiveCell = Utils.reduceColorVal (clrNonactiveCell, nightColorDim);
			clrApps = Utils.reduceColorVal (clrApps, nightColorDim);
			clrNavi = Utils.reduceColorVal (clrNavi, nightColorDim);
			clrComm = Utils.reduceColorVal (clrComm, nightColorDim);
			clrAccent = Utils.reduceColorVal (clrAccent, nightColorDim);
			clrExit = Utils.reduceColorVal (clrExit, nightColorDim);
			clrAppWall = Utils.reduceColorVal (clrAppWall, nightColorDim);
		}
		
		// Stored as a string; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
		setupUnits();
		setupHUD();
		setupDayNight();
		
		// redraw background
		if (isNewNightMode != nightMode) {
			// Uses the origin of the last init, so the tile field stays aligned with the cell
			// centers.
			fillBackground (0, mOriginX, mOriginY);
			drawActiveCells();
		}
	}
	

	
    /**
     * Interface definition for a callback to be invoked when an action on an Item in this 
     * HexMenu has been selected. 
     */
    public interface OnActionListener {
        /**
         * Callback method to be invoked when a listed item has been selected in this HexMenu.
         *        
         * @param id
         * @param dim
         * @return true if the Listener handled the event and wants to consume the event (prevent Activity
         *         behavior). false if the the Activity should take the action.
         */
        boolean onAction(MainHexMenu view, int id, int dim, int clear);
    }
    
    /**
     * When makeBack is raised, clears it and makes sure the background bitmap exists and covers
     * the measured size, recycling a smaller one.
     */
    public void makeBackImage() {
		if (makeBack.getAndSet(false)) {
			if (background == null)
            	background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
			
    		if (background != null)
            if (background.getWidth() < measuredWidth || background.getHeight() < measuredHeight) {
    	        Bitmap oldBack = background;
    	        
            	background = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888);
    	        
    	        oldBack.recycle();
    	        System.gc();
            }
	    }
    }
     
    /**
     * Forwards a clicked id to the listener. DASHBOARD, NAVI, COMM, ALARMS, SPEED_UNITS and
     * APP_EXIT go with dim 1; the menu stays visible and only the highlight is removed. Every
     * other id goes with dim 0 and hides the menu at once. For the unit ids it first writes the
     * next unit to PREF_SPEED_UNITS and reports SET_UNITS instead.
     */
    protected void processClick(int id) {
		int dim = 1;

		switch (id) {
			
			case MainHexMenu.DASHBOARD_ID:
			case MainHexMenu.NAVI_ID:
			case MainHexMenu.COMM_ID:
			case MainHexMenu.ALARMS_ID:
			case MainHexMenu.SPEED_UNITS_ID:
			case MainHexMenu.APP_EXIT_ID:
				break;
			case MainHexMenu.SET_UNITS_1_ID:
			case MainHexMenu.SET_UNITS_2_ID: {
				dim = 0;
				// units stays 0 when mSpeedUnits is outside 0 to 2. Example: mSpeedUnits 2 with
				// SET_UNITS_1_ID stores speedUnitsChange[2][0] = 1.
				int units = 0;
				
				// follow unit change order
				SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
				if ( prefs != null ) {
				
					switch (mSpeedUnits) {
						case 0:
							if (id == MainHexMenu.SET_UNITS_1_ID) {
								units = speedUnitsChange[0][0];						
							}
							else {
								units = speedUnitsChange[0][1];
							}
							break;
						case 1:
							if (id == MainHexMenu.SET_UNITS_1_ID) {
								units = speedUnitsChange[1][0];						
							}
							else {
								units = speedUnitsChange[1][1];
							}
							break;
						case 2:
							if (id == MainHexMenu.SET_UNITS_1_ID) {
								units = speedUnitsChange[2][0];						
							}
							else {
								units = speedUnitsChange[2][1];
							}
							break;
					}
				
					SharedPreferences.Editor edit = prefs.edit();
					// store units in preferences
					edit.putString("PREF_SPEED_UNITS", String.valueOf(units));
					// commit writes synchronously, so the new unit is stored before the listener
					// is called.
					edit.commit();
					
					// apply changes
					id = MainHexMenu.SET_UNITS;
				}
			}
			
			break;
				
			default:
				dim = 0;
				break;
			}
		
		
		dispatchOnActionEvent(id, dim, 0);
		
		// dim 0 closes the menu without a fade; otherwise only the highlight goes away.
		if (dim == 0) {
			this.hideFast();					
		} else {
			TouchButton.get().destroyTouchButton(0);
		}
    	
    }

	/**
	 * Only the fade-out hides the view; fill-after holds the final state until this point, and
	 * clearing the animation then drops the retained transform.
	 */
	@Override
	public void onAnimationEnd(Animation anim) {
		if (anim == animHide)
			setVisibility(INVISIBLE);
		this.clearAnimation();
		setAnimation(null);
	}

	@Override
	public void onAnimationRepeat(Animation a) {
	}

	@Override
	public void onAnimationStart(Animation a) {
	}

	/**
	 * One hex slot. id -1 means empty, so the cell is neither drawn nor hit-tested; color is one
	 * of the type constants below, resolved by getCellColor; cx and cy are pixel centers set by
	 * init.
	 */
	private class MenuCell {
		public static final int UI_COLOR = 0;
		public static final int APPS_COLOR = 1;
		public static final int COMM_COLOR = 2;
		public static final int NAVI_COLOR = 3;
		public static final int EXIT_COLOR = 4;
		public static final int APP_WALL_COLOR = 5;
		public static final int ACCENT_COLOR = 6;

		public String title = null;
		public String text = null;
		public int id = -1;
		public int cx = 0;
		public int cy = 0;
		public boolean framed = false;
		public int color = 0;

		public MenuCell(String title, String text, int id, int cx, int cy, int color) {
			this.title = title;
			this.text = text;
			this.id = id;
			this.cx = cx;
			this.cy = cy;
			this.color = color;
			framed = false;
		}

		/**
		 * Changes the content but keeps the center, which updateGrid depends on when switching
		 * layouts.
		 */
		public void set(String title, String text, int id, int color) {
			this.title = title;
			this.text = text;
			this.id = id;
			this.color = color;
			framed = false;
		}

		public void set(String title, String text, int id, int cx, int cy, int color) {
			this.title = title;
			this.text = text;
			this.id = id;
			this.cx = cx;
			this.cy = cy;
			this.color = color;
			framed = false;
		}
	}
}
