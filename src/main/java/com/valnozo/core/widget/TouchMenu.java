/*
 * Draws a honeycomb of hexagonal menu cells over a dimmed, pre-rendered background and turns taps
 * on those cells into numeric action ids for a listener. The 5x5 gridHorizontal holds the cells.
 * updateGrid picks labels and ids for landscape or portrait. init turns them into pixel centres
 * and paints the static hexes into the background bitmap, which onDraw copies before adding each
 * live cell's fill and text. onTouchEvent highlights the cell under the finger through TouchButton
 * and, on release, hands the hit cell's id to processClick. onUpdatePreferences, run at
 * construction and by show, refreshes colours and labels.
 */
package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.valnozo.core.R;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class TouchMenu extends View implements AnimationListener {

	private static String TAG = "TouchMenu";

	/**
	 * Build.VERSION.SDK is a string, so it is parsed once here; drawCell compares it with 14
	 * before asking whether this view is hardware accelerated.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	private Context mContext;

	/**
	 * Id dispatched in place of SET_UNITS_1_ID or SET_UNITS_2_ID once processClick has stored the
	 * new speed units, so the listener sees one id for either units button.
	 */
	public static final int SET_UNITS = 6;
	public static final int SET_UNITS_1_ID = 1;
	public static final int SET_UNITS_2_ID = 2;
	public static final int SOUND_ID = 3;
	public static final int MAX_SPEED_ID = 4;
	public static final int HUD_ID = 5;
	public static final int DASHBOARD_ID = 8;
	public static final int NAVI_ID = 9;
	public static final int COMM_ID = 10;
	public static final int PROFILES_ID = 11;
	public static final int RACING_ID = 12;
	public static final int APP_EXIT_ID = 13;
	public static final int APP_WALL_ID = 14;
	public static final int SPEED_EDGE_ID = 7;
	/**
	 * Id of the BACK cell; drawCell paints the text of id 0 in clrUI rather than clrText.
	 */
	private static final int EXIT_BUTTON_ID = 0;

	/**
	 * Lock held by checkOrCreateBackground while it swaps the background bitmap and by onDraw
	 * while it draws it.
	 */
	protected Object bgAccess = new Object();

	protected Bitmap background = null;
	Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Size of one pixel unit from the dimension resource; textSize is 18 of these.
	 */
	protected float onePix = 1.0f;
	protected float textSize = 0f;

	protected int clrUI = UlysseConstants.DEF_UI_COLOR;
	protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR;
	protected int clrUnit = UlysseConstants.DEF_UI_COLOR;
	protected int clrText = UlysseConstants.DEF_UI_COLOR;
	protected int clrTitle = UlysseConstants.DEF_UI_COLOR;
	protected int clrExit = Color.RED;
	protected int clrApps;
	protected int clrComm;
	protected int clrNavi;
	protected int clrAppWall = Color.CYAN;

	protected Typeface mFace;

	protected Kuler kuler = new Kuler();

	protected String strKm = "KM/H";
	protected String strKn = "KNOTS";
	protected String strMl = "MPH";
	protected String setUnitsText = "set units";
	protected String strHUD = "HUD";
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
	/**
	 * Distance in pixels a move must cover from the down point before onTouchEvent re-tests cells
	 * and cancels the long press; set to twice the scaled scroll bar size.
	 */
	protected int moveSlope = 1;
	/**
	 * Static and rewritten by each constructor from ViewConfiguration; used as the delay for the
	 * posted long-click runnable.
	 */
	public static int LONG_PRESS_TIMEOUT;

	/**
	 * One hexagon slot. An id of -1 marks an empty slot that onDraw, the background pass in init
	 * and both hit-tests skip. color is one of the *_COLOR selectors, turned into ARGB by
	 * getCellColor. cx and cy hold pixel centres only after init.
	 */
	private class MenuCell {
		public static final int UI_COLOR = 0;
		public static final int APPS_COLOR = 1;
		public static final int COMM_COLOR = 2;
		public static final int NAVI_COLOR = 3;
		public static final int EXIT_COLOR = 4;
		public static final int APP_WALL_COLOR = 5;
		
		public String title = null;
		public String text = null;
		public int id = -1;
		public int cx = 0;
		public int cy = 0;
		public boolean framed = false;
		public int color = 0;

		public MenuCell(String _title, String _text, int _id, int _cx, int _cy, int _color) {
			title = _title;
			text = _text;
			id = _id;
			cx = _cx;
			cy = _cy;
			color = _color;
			framed = false;
		}
		
		/**
		 * Works like the constructor; framed and the centre are reset too, so a cell set again
		 * after init loses its pixel position.
		 */
		public void set(String _title, String _text, int _id, int _cx, int _cy, int _color){
			title = _title;
			text = _text;
			id = _id;
			cx = _cx;
			cy = _cy;
			color = _color;
			framed = false;
		}
	}

	/**
	 * Mirrors PREF_ALLOW_LIMITS_SOUND; read only by setupSound.
	 */
	private boolean soundAllowed = true;
	/**
	 * circle is drawn for each live cell on every frame, emptyCircle only into the background
	 * bitmap; both stay null until init, and drawCell skips circle while it is null.
	 */
	private HexGlow circle = null;
	private HexGlow emptyCircle = null;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private boolean useVerticalHex = false;
	/**
	 * bigRadius is half the spacing between neighbouring centres and also the hit radius for taps;
	 * touchRadius is slightly larger and sizes the highlight drawn by TouchButton.
	 */
	private double bigRadius = 0, touchRadius = 0;
	private float smallRadius = 0;
	private int orgX = 0, orgY = 0;
	final MenuCell[][] gridVertical;
	final MenuCell[][] gridHorizontal;
	protected Animation animShow;
	protected Animation animHide;
	private boolean backReady = false;
	private AtomicBoolean makeBack = new AtomicBoolean(false);

	private Bitmap fakeBack = null;
	
	// new speed units for the current units, by units button (first or second)
	private int [][] speedUnitsChange = {
				{1, 2}, 
				{2, 0}, 
				{1, 0}};
	
	/**
	 * Indices of the cell currently highlighted; onTouchEvent sets currTouchI to -1 when the
	 * finger leaves all cells, so re-entering any cell counts as a change.
	 */
	private int currTouchI = 0;
	private int currTouchJ = 0;
	/**
	 * Last down or up point; ACTION_MOVE compares against it without updating it, and
	 * onClickDetected measures cell distances from it.
	 */
	private float touchX = 0;
	private float touchY = 0;
	
	private Handler mLongClickHandler = new Handler();
	/**
	 * Fires after LONG_PRESS_TIMEOUT unless a move past moveSlope, a release or a cancel removes
	 * it first; onLongClickDetected does nothing here, so the hook is left for subclasses.
	 */
	private Runnable doLongClick = new Runnable() {
		public void run() {
			onActionUpOrLongClick(true);
		}
	};

	/**
	 * Index of the current units, parsed from PREF_SPEED_UNITS. Pairing the setupUnits labels with
	 * the speedUnitsChange targets gives 0 for km/h, 1 for mph and 2 for knots.
	 */
	protected int mSpeedUnits = 1;

	/**
	 * Scratch array reused by onUpdatePreferences for the HSV conversion.
	 */
	float [] hsvCurr = new float[]{0, 0, 0};

	public TouchMenu(Context context) {
		super(context);
		mContext = context;
		Resources r = getResources();
		onePix = r.getDimension(R.dimen.one_pixel);
		// textSize must be set before initGraphics, which passes it to headerPaint.
		textSize = 18.0f * onePix;

		// Runs before the grid is built because the cells copy the localized strings it loads,
		// such as setUnitsText and strSound.
		initGraphics(r);

		// create grid
		gridVertical = new MenuCell[5][5];
		gridHorizontal = new MenuCell[5][5];

		// first row
		gridHorizontal[0][0] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		// "MPH" and the strOff texts are only initial values; onUpdatePreferences at the end of
		// the constructor rewrites them through setupUnits, setupSound and setupSpeedEdge.
		gridHorizontal[1][0] = new MenuCell(setUnitsText, "MPH", SET_UNITS_1_ID, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[2][0] = new MenuCell(strSound, strOff, SOUND_ID, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[3][0] = new MenuCell(null, strNavi, NAVI_ID, 2, 1, MenuCell.NAVI_COLOR);
		gridHorizontal[4][0] = new MenuCell(null, null, -1, 2, 1, MenuCell.UI_COLOR);
		// second row
		gridHorizontal[0][1] = new MenuCell(null, null, -1, 0, 1, MenuCell.UI_COLOR);
		gridHorizontal[1][1] = new MenuCell(strSpeedEdge, strOff, SPEED_EDGE_ID, 0, 1, MenuCell.UI_COLOR);
		gridHorizontal[2][1] = new MenuCell(null, strBack, EXIT_BUTTON_ID, 1, 1, MenuCell.UI_COLOR);
		gridHorizontal[3][1] = new MenuCell(null, strHUD, HUD_ID, 2, 1, MenuCell.UI_COLOR);
		gridHorizontal[4][1] = new MenuCell(null, strComm, COMM_ID, 2, 1, MenuCell.COMM_COLOR);
		// third row
		gridHorizontal[0][2] = new MenuCell(strExit, "EXIT", APP_EXIT_ID, 0, 2, MenuCell.EXIT_COLOR);
		gridHorizontal[1][2] = new MenuCell(setUnitsText, "KNOTS", SET_UNITS_2_ID, 0, 2, MenuCell.UI_COLOR);
		gridHorizontal[2][2] = new MenuCell(null, strResetMax, MAX_SPEED_ID, 1, 2, MenuCell.UI_COLOR);
		gridHorizontal[3][2] = new MenuCell(null, strApps, DASHBOARD_ID, 1, 2, MenuCell.APPS_COLOR);
		gridHorizontal[4][2] = new MenuCell(null, null, -1, 1, 2, MenuCell.UI_COLOR);
		// fourth row
		gridHorizontal[0][3] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[1][3] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[2][3] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[3][3] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[4][3] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		// fifth row
		gridHorizontal[0][4] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[1][4] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[2][4] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[3][4] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		gridHorizontal[4][4] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);

		backPaint.setStyle(Style.FILL);
		// Black at alpha 192 of 255, so whatever lies behind the menu still shows faintly.
		backPaint.setColor(Color.argb(192, 0, 0, 0));
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		moveSlope = vc.getScaledScrollBarSize()*2;
		LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		
		animShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		animShow.setDuration(200);
		// The fill settings keep the faded state after the animation ends until onAnimationEnd
		// clears it; both animations report to this view.
		animShow.setFillAfter(true);
		animShow.setFillBefore(true);
		animShow.setFillEnabled(true);
		animShow.setAnimationListener(this);
		
		animHide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);
		
		onUpdatePreferences();
	}
	
	protected void initGraphics(Resources r) {
		// clrUI from resources is only a starting value; onUpdatePreferences replaces it with the
		// stored base UI colour.
		clrUnit = r.getColor(R.color.unit_color);
		clrUI = r.getColor(R.color.unit_color);
		clrText = r.getColor(R.color.text_color);
		clrTitle = clrUI;

		strKm = r.getString(R.string.speed_units_km).toUpperCase();
		strKn = r.getString(R.string.speed_units_knots).toUpperCase();
		strMl = r.getString(R.string.speed_units_ml).toUpperCase();
		
		setUnitsText = r.getString(R.string.set_units);
		strHUD = r.getString(R.string.menu_hud);
		strResetMax = r.getString(R.string.reset_max_speed);
		
		strSound = r.getString(R.string.sound);
		strOn = r.getString(R.string.list_on).toUpperCase();
		strOff = r.getString(R.string.list_off).toUpperCase();
		strBack = r.getString(R.string.back_menu);
		strSpeedEdge = r.getString(R.string.pref_speed_edge_title);

		strExit = r.getString(R.string.app_exit).toUpperCase();
		strApps = r.getString(R.string.dash_mode_applications);
		strComm = r.getString(R.string.dash_mode_communication);
		strNavi = r.getString(R.string.dash_mode_navigation);
		
		mFace = Typeface.create("sans", Typeface.NORMAL);

		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Style.FILL);
		headerPaint.setTextSize(textSize);
		headerPaint.setColor(Color.GRAY);
		headerPaint.setTextAlign(Align.CENTER);
		// Text is centred on x and squeezed to 85% width so labels fit inside a hex.
		headerPaint.setTextScaleX(0.85f);
	}
	
	/**
	 * Uses the spec sizes directly and ignores sizes under 10 pixels. Width at least equal to
	 * height counts as landscape and selects updateGrid(false); portrait selects updateGrid(true).
	 * updateGrid resets every cell centre, so init must be called after measuring for the cells to
	 * sit at pixel positions.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		this.measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		if (measuredWidth >= 10 && measuredHeight >= 10) { 
			
			if ((measuredWidth >= measuredHeight))
				useVerticalHex = true;
			else
				useVerticalHex = false;
			
			checkOrCreateBackground();
			
			updateGrid(useVerticalHex? false: true);
		}
	}
		
	/**
	 * Allocates the background at the measured size on first use and replaces it when the view
	 * grows wider or taller; a larger bitmap is kept as it is. Bitmap.createBitmap rejects a zero
	 * size, so a measurement must come first. An OutOfMemoryError leaves background null, and
	 * onDraw and fillBackground then skip it.
	 */
	private void checkOrCreateBackground(){
		synchronized (bgAccess) {
			try {
				if (background == null) background = Bitmap.createBitmap(measuredWidth, measuredHeight, Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				System.gc();
			}
			if (background != null && (background.getWidth() < measuredWidth || background.getHeight() < measuredHeight)) {
				final Bitmap old = background;
				try {
					background = Bitmap.createBitmap(measuredWidth, measuredHeight, Config.ARGB_8888);
				} catch(OutOfMemoryError e){
					System.gc();
					background = null;
				} finally {
					// Because this is in finally, the old bitmap is recycled whether or not the
					// new one was allocated; after a failure background is null.
					old.recycle();
					System.gc();
				}
			}
		}
	}
	
	
	/**
	 * Expects onMeasure and updateGrid to have run already, since updateGrid would overwrite the
	 * centres set here. With cellRadius 100: bigRadius is 93, xVal2 = 2*93*sin 30° = 93 and yVal2
	 * = 2*93*cos 30° ≈ 161.07.
	 */
	public void init(float cellRadius, int originX, int originY) {

		circle = new HexGlow((int) cellRadius, (int)(cellRadius*0.3), false, Config.ARGB_8888, false, true, (int)(cellRadius*0.16));
		emptyCircle = new HexGlow((int) cellRadius, (int)(cellRadius*0.3), false, Config.ARGB_8888, true, true, (int)(cellRadius*0.16));

		bigRadius = cellRadius * 0.93;
		touchRadius = cellRadius * 1.05;

		double xVal2 = 2 * bigRadius * Math.sin(Math.toRadians(30));
		double yVal2 = 2 * bigRadius * Math.cos(Math.toRadians(30));

		// Rows 0, 2 and 4 sit at -3, -1, +1, +3 and +5 times bigRadius from originX, while rows 1
		// and 3 sit at -4, -2, 0, +2 and +4, so alternate rows are staggered by half a step. Rows
		// are yVal2 apart, starting one row above originY. For example [2][1] lies at the origin
		// and [2][0] at (+93, -161), about 186 pixels or 2*bigRadius away.
		gridHorizontal[0][0].cx = (int) (originX - xVal2 - 2 * bigRadius);
		gridHorizontal[0][0].cy = (int) (originY - yVal2);
		gridHorizontal[1][0].cx = (int) (originX - xVal2);
		gridHorizontal[1][0].cy = (int) (originY - yVal2);
		gridHorizontal[2][0].cx = (int) (originX + xVal2);
		gridHorizontal[2][0].cy = (int) (originY - yVal2);
		gridHorizontal[3][0].cx = (int) (originX + xVal2 + 2 * bigRadius);
		gridHorizontal[3][0].cy = (int) (originY - yVal2);
		gridHorizontal[4][0].cx = (int) (originX + xVal2 + 4 * bigRadius);
		gridHorizontal[4][0].cy = (int) (originY - yVal2);

		gridHorizontal[0][2].cx = (int) (originX - xVal2 - 2 * bigRadius);
		gridHorizontal[0][2].cy = (int) (originY + yVal2);
		gridHorizontal[1][2].cx = (int) (originX - xVal2);
		gridHorizontal[1][2].cy = (int) (originY + yVal2);
		gridHorizontal[2][2].cx = (int) (originX + xVal2);
		gridHorizontal[2][2].cy = (int) (originY + yVal2);
		gridHorizontal[3][2].cx = (int) (originX + xVal2 + 2 * bigRadius);
		gridHorizontal[3][2].cy = (int) (originY + yVal2);
		gridHorizontal[4][2].cx = (int) (originX + xVal2 + 4 * bigRadius);
		gridHorizontal[4][2].cy = (int) (originY + yVal2);

		gridHorizontal[0][1].cx = (int) (originX - 4 * bigRadius);
		gridHorizontal[0][1].cy = originY;
		gridHorizontal[1][1].cx = (int) (originX - 2 * bigRadius);
		gridHorizontal[1][1].cy = originY;
		gridHorizontal[2][1].cx = (int) originX;
		gridHorizontal[2][1].cy = originY;
		gridHorizontal[3][1].cx = (int) (originX + 2 * bigRadius);
		gridHorizontal[3][1].cy = originY;
		gridHorizontal[4][1].cx = (int) (originX + 4 * bigRadius);
		gridHorizontal[4][1].cy = originY;

		gridHorizontal[0][3].cx = (int) (originX - 4 * bigRadius);
		gridHorizontal[0][3].cy = (int) (originY + 2 * yVal2);
		gridHorizontal[1][3].cx = (int) (originX - 2 * bigRadius);
		gridHorizontal[1][3].cy = (int) (originY + 2 * yVal2);
		gridHorizontal[2][3].cx = (int) originX;
		gridHorizontal[2][3].cy = (int) (originY + 2 * yVal2);
		gridHorizontal[3][3].cx = (int) (originX + 2 * bigRadius);
		gridHorizontal[3][3].cy = (int) (originY + 2 * yVal2);
		gridHorizontal[4][3].cx = (int) (originX + 4 * bigRadius);
		gridHorizontal[4][3].cy = (int) (originY + 2 * yVal2);

		gridHorizontal[0][4].cx = (int) (originX - xVal2 - 2 * bigRadius);
		gridHorizontal[0][4].cy = (int) (originY + 3 * yVal2);
		gridHorizontal[1][4].cx = (int) (originX - xVal2);
		gridHorizontal[1][4].cy = (int) (originY + 3 * yVal2);
		gridHorizontal[2][4].cx = (int) (originX + xVal2);
		gridHorizontal[2][4].cy = (int) (originY + 3 * yVal2);
		gridHorizontal[3][4].cx = (int) (originX + xVal2 + 2 * bigRadius);
		gridHorizontal[3][4].cy = (int) (originY + 3 * yVal2);
		gridHorizontal[4][4].cx = (int) (originX + xVal2 + 4 * bigRadius);
		gridHorizontal[4][4].cy = (int) (originY + 3 * yVal2);

		checkOrCreateBackground();
		
			// Paints the dim base and the inactive tiling, then adds each live cell's hex in its
			// own colour, so onDraw only has to add fills and text.
			fillBackground(cellRadius, originX, originY);

			if (background != null && emptyCircle != null){
				Canvas canvas = new Canvas(background);
				for (int j = 0; j < 5; j++)
					for (int i = 0; i < 5; i++){
						if (gridHorizontal[i][j].id != -1)
							emptyCircle.draw(canvas, gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, getCellColor(gridHorizontal[i][j].color), false, 0, 0);
					}			
			}
	}

	/**
	 * Covers the whole view with hexes in clrNonactiveCell, laid out around the origin. It uses
	 * emptyCircle, which init creates just before calling it.
	 */
	private void fillBackground(float cellRadius, int originX, int originY) {
		
		if (background != null){
		
			background.eraseColor(Color.argb(0, 0, 0, 0));
	
			Canvas canvas = new Canvas(background);
	
			canvas.drawRect(0, 0, measuredWidth, measuredHeight, backPaint);
	
			bigRadius = cellRadius * 0.93;
	
			double bigRadius2 = 2 * bigRadius;
			double xVal2 = bigRadius2 * Math.sin(Math.toRadians(30));
			double yVal2 = bigRadius2 * Math.cos(Math.toRadians(30));
	
			// Counts the hex steps from the origin to each edge, plus one so the tiling runs past
			// the edge. For example originX 540 with bigRadius2 186 gives minXindx = (int)2.9 + 1
			// = 3, so the first column starts at 540 - 558 = -18.
			int minXindx = (int) (originX / bigRadius2) + 1;
			int maxXindx = (int) ((measuredWidth - originX) / bigRadius2) + 1;
			int minYindx = (int) (originY / yVal2) + 1;
			int maxYindx = (int) ((measuredHeight - originY) / yVal2) + 1;
	
			int currY = (int) (originY - minYindx * yVal2);
			int currX = 0;
	
			int n = minXindx + maxXindx;
			int m = minYindx + maxYindx;
	
			for (int j = 0; j <= m; j++) {
				// Odd rows shift left by xVal2, half a step, to stagger the tiling.
				currX = (int) (originX - minXindx * bigRadius2 - (j % 2) * xVal2);
				for (int i = 0; i <= n; i++)
					emptyCircle.draw(canvas, (int) (currX + i * bigRadius2), (int) (currY + j * yVal2), clrNonactiveCell, false, 0, 0);
			}
		}
	}
		
	public void setOrigin(int touchX, int touchY) {
		orgX = touchX;
		orgY = touchY;
	}

	/**
	 * The cached background is drawn under bgAccess; drawCell then skips empty cells itself.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		if (background != null) synchronized (bgAccess) {
			// read background
			canvas.drawBitmap(background, 0, 0, null);
		}
		
		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 5; i++){
				drawCell(canvas, gridHorizontal[i][j].id, gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, getCellColor(gridHorizontal[i][j].color), gridHorizontal[i][j].text, gridHorizontal[i][j].title);
			}
		
	}
	
	/**
	 * Maps a MenuCell colour selector to ARGB; UI_COLOR and any unknown value fall back to clrUI.
	 */
	private int getCellColor(int type){
		int res = clrUI;
		switch(type){
		case MenuCell.APPS_COLOR:
			res = clrApps;
			break;
		case MenuCell.COMM_COLOR:
			res = clrComm;
			break;
		case MenuCell.NAVI_COLOR:
			res = clrNavi;
			break;
		case MenuCell.EXIT_COLOR:
			res = clrExit;
			break;
		case MenuCell.APP_WALL_COLOR:
			res = clrAppWall;
			break;
		}
		return res;
	}

	public void makeBackImage() {
		if (makeBack.getAndSet(false)) {
			if (background == null) background = Bitmap.createBitmap(measuredWidth, measuredHeight, Config.ARGB_8888);
			if (background != null && (background.getWidth() < measuredWidth
					|| background.getHeight() < measuredHeight)) {
				Bitmap old = background;
				background = Bitmap.createBitmap(measuredWidth, measuredHeight, Config.ARGB_8888);
				old.recycle();
				System.gc();
			}
		}
	}

	
	protected void drawCell(Canvas canvas, int id, int cx, int cy, int currColor, String text, String title) {

		if (id == -1) return;

			// The fill is drawn only below API 14 or when the view is not hardware accelerated;
			// the short-circuit means the adapter is never queried below 14.
			if (circle != null && (ANDROID_API_LEVEL < 14 || ! ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this))) 
				circle.draw(canvas, cx, cy, currColor, false, 0, 0);
			// BACK (id 0) uses the UI colour and all other cells use clrText.
			if (id == 0) headerPaint.setColor(clrUI);
			else headerPaint.setColor(clrText);
			if (title == null){
				if (text != null && text.length() > 0){
					// The search starts at index 1, so a newline in the first position does not
					// split the text. For example "AB\nCD" gives pos 2, with "AB" drawn at cy -
					// textSize/3 and "CD" at cy + textSize.
					final int pos = text.indexOf('\n', 1); 
					if (pos == -1) 
						canvas.drawText(text, cx, (float) (cy + textSize/2f), headerPaint);
					else {
						// draw double line text
						canvas.drawText(text, 0, pos, cx, (float) (cy - textSize/3f), headerPaint);
						canvas.drawText(text, pos+1, text.length(), cx, (float) (cy + textSize), headerPaint);
					}
				}
			} else {
				// With a title, the text goes below the centre and the title above it in clrTitle,
				// so any cell that has a title also needs a text.
				canvas.drawText(text, cx, (float) (cy + textSize), headerPaint);
				headerPaint.setColor(clrTitle);
				canvas.drawText(title, cx, (float) (cy - textSize/3f), headerPaint);
			}
	}

	private OnActionListener mActionListener;

	public void setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
	}

	/**
	 * Returns true when no listener is set; processClick ignores the result.
	 */
	public boolean dispatchOnActionEvent(int id, int arg1, int arg2) {
		return (mActionListener != null ? mActionListener.onAction(this, id, arg1, arg2) : true);
	}

	public interface OnActionListener {
		boolean onAction(TouchMenu touchMenu, int id, int arg1, int arg2);
	}
	
	/**
	 * x and y are grid indices, not coordinates; the distance is measured from the stored touchX
	 * and touchY.
	 */
	private double getDistance(int x, int y){
		double xL = (gridHorizontal[x][y].cx - touchX);
		double yL = (gridHorizontal[x][y].cy - touchY);
		return Math.sqrt(xL*xL + yL*yL);
	}
	
	private double getDistance(int i, int j, float x, float y){
		double xL = (gridHorizontal[i][j].cx - x);
		double yL = (gridHorizontal[i][j].cy - y);
		return Math.sqrt(xL*xL + yL*yL);
	}
	
	/**
	 * Units buttons store the new units with a synchronous commit and are then reported as
	 * SET_UNITS. COMM, NAVI, DASHBOARD and APP_EXIT keep the menu up: they go out with arg1 1 and
	 * only the highlight is removed. All other ids go out with arg1 0 and the menu hides at once.
	 * arg2 is always 0.
	 */
	protected void processClick(int clickedID){
		boolean exit = true;
		int arg2 = 0;
		switch(clickedID) {
		case SET_UNITS_1_ID:
		case SET_UNITS_2_ID:
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			if (pref != null) {
				int newUnits = 0;
				// The row is the current units and the column is the button. With units 1, button
				// 1 stores speedUnitsChange[1][0] = 2 and button 2 stores 0. Units outside 0 to 2
				// leave newUnits at 0.
				switch(mSpeedUnits){
				case 0:
					if (clickedID == 1)
						newUnits = speedUnitsChange[0][0];
					else
						newUnits = speedUnitsChange[0][1];
					break;
				case 1:
					if (clickedID == 1)
						newUnits = speedUnitsChange[1][0];
					else
						newUnits = speedUnitsChange[1][1];
					break;
				case 2:
					if (clickedID == 1)
						newUnits = speedUnitsChange[2][0];
					else
						newUnits = speedUnitsChange[2][1];
					break;
				}
				
				// save new units
				Editor edit = pref.edit();
				edit.putString("PREF_SPEED_UNITS", String.valueOf(newUnits));
				edit.commit();
				
				// When no preferences are available, the original button id is dispatched instead.
				clickedID = SET_UNITS;
			}
			break;
		case COMM_ID:
		case NAVI_ID:
		case DASHBOARD_ID:
		case APP_EXIT_ID:
			exit = false;
			break;
		}
		
		dispatchOnActionEvent(clickedID, (exit? 0 : 1), arg2);
		if (exit) hideFast();
		else {
			TouchButton.get().destroyTouchButton(0);
		}
	}

	/**
	 * Hit-tests the last up point against every live cell; the break leaves only the inner loop,
	 * so the later rows are still scanned.
	 */
	protected void onClickDetected() {
		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 5; i++) {
				if (gridHorizontal[i][j].id == -1) continue;
				double distance = getDistance(i, j);
				if (bigRadius > distance) {
					processClick(gridHorizontal[i][j].id);
					break;
				}
			}
	}
	
	/**
	 * Highlights the live cell under the event, if there is one: always on ACTION_DOWN, and on
	 * ACTION_MOVE only when the finger reaches a different cell, replacing the previous highlight.
	 * Returns true only for a down or move over a live cell; any other action returns false.
	 */
	protected boolean onTouchDetected(MotionEvent event){
		final float X = event.getX();
		final float Y = event.getY();
		
		for (int j = 0; j < 5; j++)
			for (int i = 0; i < 5; i++) {
				if (gridHorizontal[i][j].id == -1) continue;
				double distance = getDistance(i, j, X, Y);
				if (bigRadius > distance) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						currTouchI = i;
						currTouchJ = j;
						TouchButton.get().addTouchButton(0,	gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, (float)touchRadius, gridHorizontal[i][j].title, gridHorizontal[i][j].text, TouchButton.TYPE_HEX_VERTICAL, getCellColor(gridHorizontal[i][j].color), false);
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE){
						if (i != currTouchI || j != currTouchJ){
							performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							TouchButton.get().destroyTouchButton(0);
							currTouchI = i;
							currTouchJ = j;
							TouchButton.get().addTouchButton(0,	gridHorizontal[i][j].cx, gridHorizontal[i][j].cy, (float)touchRadius, gridHorizontal[i][j].title, gridHorizontal[i][j].text, TouchButton.TYPE_HEX_VERTICAL, getCellColor(gridHorizontal[i][j].color), false);
						}
						return true;
					}
				}
			}

		return false;
	}

	protected void onLongClickDetected() {
		// do nothing
	}

	/**
	 * touchX and touchY change only on down and up, so the move test measures from the down point.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			touchX = event.getX();
			touchY = event.getY();
			
			// analyze touched point
			if (onTouchDetected(event)){
				// post long click action
				mLongClickHandler.removeCallbacks(doLongClick);
				// Pending callbacks are removed first so that no more than one long click is
				// queued; the runnable is posted only when the down lands on a live cell.
				mLongClickHandler.postDelayed(doLongClick,  LONG_PRESS_TIMEOUT);
			}
			
			break;
		}

		case MotionEvent.ACTION_UP: {
			
			// remove longclick action
			mLongClickHandler.removeCallbacks(doLongClick);
			touchX = event.getX();
			touchY = event.getY();
			
			TouchButton.get().destroyTouchButton(0);
			
			// A release always goes through click detection, even when the long-click runnable has
			// already fired.
			onActionUpOrLongClick(false);
			onTouchDetected(event);
			break;
		}
		
		case MotionEvent.ACTION_MOVE: {
			if (Math.abs(touchX - event.getX()) > moveSlope || Math.abs(touchY - event.getY()) > moveSlope){
				// remove longclick action
				mLongClickHandler.removeCallbacks(doLongClick);
				if (!onTouchDetected(event)){
					TouchButton.get().destroyTouchButton(0);
					currTouchI = -1;
				}
			}
			break;
		}
			
		case MotionEvent.ACTION_CANCEL: {
			// remove longclick action
			mLongClickHandler.removeCallbacks(doLongClick);
			TouchButton.get().destroyTouchButton(0);
			break;
		}

		// Other unhandled actions are not consumed.
		default: {
			return false;
		}
		}

		return true;
	}

	/**
	 * Synchronized on this view, so the long-click runnable and a release click do not run their
	 * handlers at the same time.
	 */
	private synchronized void onActionUpOrLongClick(boolean isLongClick) {
		if (isLongClick) {
			onLongClickDetected();
		} else {
			onClickDetected();
		}
	}
	
	/**
	 * Reloads the preferences before fading in so that colours and labels match the stored
	 * settings.
	 */
	public void show(){
		onUpdatePreferences();
		startAnimation(animShow);
	}
	
	public void hide(){
		startAnimation(animHide);
		TouchButton.get().destroyTouchButton(0);
	}
	
	/**
	 * Skips the fade-out and hides at once; processClick uses this after most clicks.
	 */
	public void hideFast(){
		TouchButton.get().destroyTouchButton(0);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Only the fade-out ends in INVISIBLE; both animations are cleared so the filled end state
	 * does not stay attached to the view.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == animHide)
			setVisibility(View.INVISIBLE);
		clearAnimation();
		setAnimation(null);
	}

	public void onAnimationRepeat(Animation animation) {
	}
	
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Each call also rewrites the units, sound and speed-edge labels. A PREF_SPEED_UNITS value
	 * that is not an integer makes parseInt throw.
	 */
	public void onUpdatePreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (pref != null) {

			soundAllowed = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
			
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			clrTitle = clrUI;
			Color.colorToHSV(clrUI, hsvCurr);
			// Inactive cells use the UI colour at half its HSV value, so a value of 0.8 becomes
			// 0.4; the old value is restored because hsvCurr is reused.
			float oldV = hsvCurr[2];
			hsvCurr[2] *= 0.5;
			clrNonactiveCell = Color.HSVToColor(hsvCurr);
			hsvCurr[2] = oldV;

				// Apps use the base colour, while navigation and communication take clrAdd1 and
				// clrAdd2, which kuler computes from that base.
				kuler.setBase(clrUI);
				clrApps = clrUI;
				clrNavi = kuler.clrAdd1;
				clrComm = kuler.clrAdd2;

			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
			setupUnits();
			setupSound();
			setupSpeedEdge();
		}
	}

	/**
	 * The label is the inverse of the stored flag: strOff while PREF_USE_SPEED_LIMITS is true and
	 * strOn while it is false. Cell [1][1] holds the speed-edge button in both layouts.
	 */
	private void setupSpeedEdge() {
		if (isSpeedEdge){
			gridHorizontal[1][1].text = strOff;
		} else {
			gridHorizontal[1][1].text = strOn;
		}
	}

	/**
	 * The same inversion applies to PREF_ALLOW_LIMITS_SOUND on cell [2][0].
	 */
	private void setupSound() {
		if (soundAllowed){
			gridHorizontal[2][0].text = strOff;
		} else {
			gridHorizontal[2][0].text = strOn;
		}
	}
	
	/**
	 * Each units button shows the unit it switches to. With units 1, cell [1][0] shows strKn and
	 * [1][2] shows strKm, matching the speedUnitsChange targets 2 and 0.
	 */
	private void setupUnits() {
		switch(mSpeedUnits){
		case 1:
			gridHorizontal[1][0].text = strKn;
			gridHorizontal[1][2].text = strKm;
			break;
		case 2:
			gridHorizontal[1][0].text = strMl;
			gridHorizontal[1][2].text = strKm;
			break;
		default:
			gridHorizontal[1][0].text = strMl;
			gridHorizontal[1][2].text = strKn;
			break;
		}
	}

	/**
	 * Mirrors PREF_USE_SPEED_LIMITS; read only by setupSpeedEdge.
	 */
	private boolean isSpeedEdge = true;
	
	/**
	 * true gives the portrait layout, which moves APPS, COMM and NAVI into row 3 and EXIT into row
	 * 4; false gives the landscape layout the constructor builds. Both keep the units, sound and
	 * speed-edge buttons at [1][0], [1][2], [2][0] and [1][1], where the setup methods expect
	 * them. Every centre and label is reset, so init and onUpdatePreferences must follow.
	 */
	public void updateGrid(boolean vOrH){
		if (vOrH){
			// first row
			gridHorizontal[0][0].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[1][0].set(setUnitsText, "MPH", SET_UNITS_1_ID, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[2][0].set(strSound, strOff, SOUND_ID, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[3][0] = new MenuCell(null, null, -1, 2, 1, MenuCell.UI_COLOR);
			gridHorizontal[4][0].set(null, null, -1, 2, 1, MenuCell.UI_COLOR);
			// second row
			gridHorizontal[0][1].set(null, null, -1, 0, 1, MenuCell.UI_COLOR);
			gridHorizontal[1][1].set(strSpeedEdge, strOff, SPEED_EDGE_ID, 0, 1, MenuCell.UI_COLOR);
			gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 1, 1, MenuCell.UI_COLOR);
			gridHorizontal[3][1].set(null, strHUD, HUD_ID, 2, 1, MenuCell.UI_COLOR);
			gridHorizontal[4][1] = new MenuCell(null, null, -1, 0, 1, MenuCell.UI_COLOR);
			// third row
			gridHorizontal[0][2].set(null, null, -1, 0, 2, MenuCell.UI_COLOR);
			gridHorizontal[1][2].set(setUnitsText, "KNOTS", SET_UNITS_2_ID, 0, 2, MenuCell.UI_COLOR);
			gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 1, 2, MenuCell.UI_COLOR);
			gridHorizontal[3][2] = new MenuCell(null, null, -1, 1, 2, MenuCell.UI_COLOR);
			gridHorizontal[4][2].set(null, null, -1, 1, 2, MenuCell.UI_COLOR);
			// fourth row
			gridHorizontal[0][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[1][3].set(null, strApps, DASHBOARD_ID, 1, 2, MenuCell.APPS_COLOR);
			gridHorizontal[2][3].set(null, strComm, COMM_ID, 2, 1, MenuCell.COMM_COLOR);
			gridHorizontal[3][3].set(null, strNavi, NAVI_ID, 2, 1, MenuCell.NAVI_COLOR);
			gridHorizontal[4][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			// fifth row
			gridHorizontal[0][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[1][4].set(null, strExit, APP_EXIT_ID, 0, 2, MenuCell.EXIT_COLOR);
			
			// The APP WALL cell appears only when Utils.isPro returns false; otherwise the slot
			// stays empty.
			if (Utils.isPro(mContext, Utils.speedoProPattern)) 
				gridHorizontal[2][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			else
				gridHorizontal[2][4].set(null, "APP WALL", APP_WALL_ID, 0, 0, MenuCell.APP_WALL_COLOR);
				
			
			gridHorizontal[3][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[4][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		} else {
			// first row
			if (Utils.isPro(mContext, Utils.speedoProPattern)) 
				gridHorizontal[0][0].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			else
				gridHorizontal[0][0].set(null, "APP WALL", APP_WALL_ID, 0, 0, MenuCell.APP_WALL_COLOR);
			gridHorizontal[1][0].set(setUnitsText, "MPH", SET_UNITS_1_ID, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[2][0].set(strSound, strOff, SOUND_ID, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[3][0].set(null, strNavi, NAVI_ID, 2, 1, MenuCell.NAVI_COLOR);
			gridHorizontal[4][0].set(null, null, -1, 2, 1, MenuCell.UI_COLOR);
			// second row
			gridHorizontal[0][1].set(null, null, -1, 0, 1, MenuCell.UI_COLOR);
			gridHorizontal[1][1].set(strSpeedEdge, strOff, SPEED_EDGE_ID, 0, 1, MenuCell.UI_COLOR);
			gridHorizontal[2][1].set(null, strBack, EXIT_BUTTON_ID, 1, 1, MenuCell.UI_COLOR);
			gridHorizontal[3][1].set(null, strHUD, HUD_ID, 2, 1, MenuCell.UI_COLOR);
			gridHorizontal[4][1] = new MenuCell(null, strComm, COMM_ID, 2, 1, MenuCell.COMM_COLOR);
			// third row
			gridHorizontal[0][2].set(null, strExit, APP_EXIT_ID, 0, 2, MenuCell.EXIT_COLOR);
			gridHorizontal[1][2].set(setUnitsText, "KNOTS", SET_UNITS_2_ID, 0, 2, MenuCell.UI_COLOR);
			gridHorizontal[2][2].set(null, strResetMax, MAX_SPEED_ID, 1, 2, MenuCell.UI_COLOR);
			gridHorizontal[3][2].set(null, strApps, DASHBOARD_ID, 1, 2, MenuCell.APPS_COLOR);
			gridHorizontal[4][2].set(null, null, -1, 1, 2, MenuCell.UI_COLOR);
			// fourth row
			gridHorizontal[0][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[1][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[2][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[3][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[4][3].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			// fifth row
			gridHorizontal[0][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[1][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[2][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[3][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
			gridHorizontal[4][4].set(null, null, -1, 0, 0, MenuCell.UI_COLOR);
		}
	}

}
