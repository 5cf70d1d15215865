/*
 * Draws a pop-up menu of hexagon-arranged cells over a dimmed view and turns taps on them into
 * listener callbacks. A constructor fills the MenuCell grid, and preInit loads metrics, fade
 * animations and preference colors. init then sets the cell radius and calcPlacement writes each
 * cell's pixel centre, while setMenuItem fills cells by menu position through the
 * menuIndexI/menuIndexJ tables. onTouchEvent hit-tests against those centres and highlights the
 * touched cell through TouchButton.get(). On release, or after the long-press delay, it calls the
 * listener with action 0 or 1 and fades the view out. A cell whose id is -1 is neither drawn nor
 * hit-tested.
 */
package com.valnozo.core.widget.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import com.valnozo.core.applauncher.Utilities;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.HexGlow;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.ICommandSink;
import com.valnozo.lib.Kuler;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.Utils;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to its own show and hide animations so the hide fade can end with the view made
 * invisible.
 */
public class HexMenu extends View implements Animation.AnimationListener {

	/**
	 * Shared by every instance; each preInit overwrites it with the system long-press timeout,
	 * which onTouchEvent uses to schedule doLongClick.
	 */
	public static int LONG_PRESS_TIMEOUT;
	
	private static String TAG = "HexMenu";
	
	public interface OnActionListener{
		/**
		 * Receives the menu, the cell id, action 0 for a click or 1 for a long click, and data,
		 * which this class always passes as 0.
		 */
		public boolean onAction(HexMenu sender, int id, int action, int data);
	}

	/**
	 * Static, so the night dimming factor read by any instance's onUpdatePreferences applies to
	 * all instances.
	 */
	private static float nightColorDim = 1.0f;
	
	/**
	 * Compared with 14 in drawCell to decide whether the glow may be drawn.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);

	// function button identifiers
	private static final int EXIT_BUTTON_ID = -2;
	
	/**
	 * One hexagon: cx and cy are its centre in view pixels, written by calcPlacement, and id is
	 * what the listener receives; id -1 keeps the cell out of drawing and hit-testing.
	 */
	public class MenuCell {
		/**
		 * Codes stored in color; getCellColor maps each to the current palette.
		 */
		public static final int UI_COLOR = 0;
		public static final int TOOL_COLOR  = 1;
		public static final int COMM_COLOR  = 2;
		public static final int NAVI_COLOR  = 3;
		public static final int EXIT_COLOR  = 4;
		public static final int ACCENT_COLOR = 5;
	
		public String title = null;
		public String text = null;
		public int id = -1;
		public int cx = 0;
		public int cy = 0;
		public boolean framed = false;
		public int color = UI_COLOR;
		/**
		 * Not used as a color: drawCell only checks whether it is zero (regular text color) or not
		 * (title color).
		 */
		public int textColor = 0;
		public Bitmap icon = null;
		
		public MenuCell(String tt, String txt, int ident, int x, int y, int color) {
			title = tt;
			text = txt;
			id = ident;
			cx = x;
			cy = y;
			this.color = color;			
			textColor = 0;
			icon = null;
			framed = false;
		}
		
		public void set(String tt, String txt, int ident, int x, int y, int color) {
			title = tt;
			text = txt;
			id = ident;
			cx = x;
			cy = y;
			this.color = color;			
			textColor = 0;
			icon = null;
			framed = false;
		}
		
		/**
		 * Keeps cx and cy, so a placed cell can be relabelled without recomputing its position;
		 * any icon is cleared.
		 */
		public void update(String tt, String txt, int ident, int color, int textColor) {
			title = tt;
			text = txt;
			id = ident;
			this.color = color;			
			this.textColor = textColor;
			icon = null;
			framed = false;
		}

		/**
		 * With a non-null icon, drawCell draws the picture and a caption instead of centred text.
		 */
		public void update(String tt, String txt, int ident, int color, int textColor, Bitmap ic) {
			title = tt;
			text = txt;
			id = ident;
			this.color = color;			
			this.textColor = textColor;
			icon = ic;
			framed = false;
		}
	}
	
	// predefined sets of buttons
	protected String [] buttonTextes = null;
	// main array of Cells - fixed size
	final int hSize;
	final int vSize;
	/**
	 * Indexed [column][row]; both sizes are fixed at construction and every slot is filled by
	 * either constructor.
	 */
	protected final MenuCell[][] grid;
	// index array for converting 1D ordered positions to the 2D aligned grid coordinates
	private static final int [] menuIndexI = {2, 2, 1, 0, 1, 2,  1, 0, 0, 0, 1, 2, 2, 1, 0, 3, 3, 3, 3, 3}; 
	/**
	 * Together with menuIndexI, maps a menu position to grid[I][J]; the 20 pairs cover each cell
	 * of a 4x5 grid once. Position 6 is grid[1][2], the centre, and positions 0 to 5 are its six
	 * neighbours going clockwise on screen from the right (right, lower right, lower left, left,
	 * upper left, upper right); 15 to 19 are column 3 top to bottom.
	 */
	private static final int [] menuIndexJ = {2, 3, 3, 2, 1, 1,  2, 3, 1, 0, 0, 0, 4, 4, 4, 0, 1, 2, 3, 4}; 
	
	/**
	 * Drag distance in pixels, per axis, from the touch-down point before a move cancels the long
	 * press; preInit sets it to twice the scaled scroll bar size.
	 */
	protected int moveSlope = 1;
	protected int clrAccent;
	protected int clrApps;
	protected int clrNavi;
	protected int clrComm;
	protected String strBack = "BACK";
	/**
	 * Starts at 18*onePix in preInit; init replaces it with cellRadius/3.8.
	 */
	protected float mTextSize = 0f;
	/**
	 * Pixel scale read from resources in preInit; multiplies the fixed sizes.
	 */
	protected float onePix = 1f;
	protected Context mContext;
	
	// background bitmap
	protected Bitmap background = null;
	
	// UI colors
	protected int clrUI = UlysseConstants.DEF_UI_COLOR;		// background and splashing
	protected int clrNonactiveCell = UlysseConstants.DEF_UI_COLOR;	// background of non-active cells
	protected int clrUnit = UlysseConstants.DEF_UI_COLOR;
	protected int clrText = UlysseConstants.DEF_UI_COLOR;		// regular text
	protected int clrTitle = UlysseConstants.DEF_UI_COLOR;	// title and value
	protected int clrExit = Color.RED;

	private boolean soundAllowed = true;

	// drawing objects
	Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shared by the dimming rectangle and all cell text, so each user sets its color before
	 * drawing.
	 */
	Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	protected Typeface mFace;

	// animations
	protected Animation animShow;
	protected Animation animHide;
	
	// base color
	protected Kuler kuler = new Kuler();

	
	
	// circle glow image
	private HexGlow circle = null; 

	
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	
	// orientation of hexagons relative to coordinate system
	private boolean useVerticalHex = false;

	// active and touch radius
	private double bigRadius = 0;
	/**
	 * bigRadius (0.93 of the cell radius) is half the spacing between neighbouring centres and
	 * also the hit-test radius; touchRadius (1.05 of it) sizes the TouchButton highlight.
	 */
	private double touchRadius = 0;
	
	// displayed hexagon radius
	private float cellRadius = 0;
	
	// placement of menu relative its root view
	private int mOriginX = -1;
	/**
	 * Last centre passed to init; starting at -1 makes the first init recompute placement.
	 */
	private int mOriginY = -1;
	
	// overall menu placement
	private int orgX = 0;
	/**
	 * Centre set by setOrigin, which relays out with it but leaves mOriginX/mOriginY unchanged.
	 */
	private int orgY = 0;

	// buffered image of background
	private boolean backReady = false;
	private AtomicBoolean makeBack = new AtomicBoolean(false);
	private Bitmap fakeBack = null;
	
	// a number of scaled metrics
	float mInDistance = 5f*onePix;    // initial distance in components
	float mOffset = 0f;
	
	private Paint bitmapPaint = new Paint();

	/**
	 * Cell last highlighted; set to -1 when a drag leaves all cells, so entering any cell counts
	 * as a change.
	 */
	private int currTouchI = 0;
	private int currTouchJ = 0;
	/**
	 * Set by doLongClick and cleared on each touch-down; while set, the release does not also fire
	 * a click.
	 */
	private boolean longClickFired = false;
	
	private float touchX = 0f;
	private float touchY = 0f;
	
	// callback
	private OnActionListener mActionListener;
	
	/**
	 * Bound to the looper of the thread that constructs the view, so doLongClick runs on that
	 * thread.
	 */
	private Handler mLongClickHandler = new Handler();
	/**
	 * Runs LONG_PRESS_TIMEOUT after a touch-down on a cell unless release, cancel or a drag
	 * removes it; the flag is set first so the later ACTION_UP skips the click.
	 */
	private Runnable doLongClick = new Runnable() {
		public void run() {
			longClickFired = true;
			onActionUpOrLongClick(true);
		}
	};
	

	protected int mSpeedUnits = 1;
	/**
	 * Scratch HSV array reused by onUpdatePreferences.
	 */
	float[] hsvCurr = {0, 0, 0};
	private boolean isSpeedEdge = true;
	private boolean nightMode = false;
	protected boolean isTouchFeedback = true; // true if user wants to get haptic feedback

	private ICommandSink mSink = null;

	/**
	 * Builds a 4x5 grid where only grid[1][2], the back cell, has an id, so it is the only cell
	 * drawn and hit-tested until setMenuItem gives others an id.
	 */
	public HexMenu(Context ctx) {
		super(ctx);
		hSize = 4;
		vSize = 5;
		
		buttonTextes = new String[20];
		buttonTextes[0] = "Zero";
		buttonTextes[1] = "One";
		buttonTextes[2] = "Two";
		buttonTextes[3] = "Three";
		buttonTextes[4] = "Four";
		buttonTextes[5] = "Five";
		buttonTextes[6] = "Back";
		buttonTextes[7] = "Seven";
		buttonTextes[8] = "Eight";
		
		grid = new MenuCell[hSize][vSize];
		int i = 0;
		int j = 0;
		// The cx and cy given here are replaced by calcPlacement once init runs.
		grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[3],  -1, 0, 1, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 2, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 2, MenuCell.UI_COLOR);
        
        i = 1;
        j = 0;
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[4],  -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[6],  EXIT_BUTTON_ID, 0, 1, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[2],  -1, 0, 2, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 2, MenuCell.UI_COLOR);
 
        i = 2;
        j = 0;
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[5],  -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[0],  -1, 1, 1, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             buttonTextes[1],  -1, 1, 2, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 1, 2, MenuCell.UI_COLOR);

        i = 3;
        j = 0;
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 0, 0, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 1, 1, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 1, 2, MenuCell.UI_COLOR);
        grid[i][j++] = new MenuCell(null,             null,             -1, 1, 2, MenuCell.UI_COLOR);
      
		preInit(ctx);
	}
	
	
	
	/**
	 * Every cell starts with id -1, so nothing is drawn or hit until setMenuItem or reset;
	 * calcPlacement positions only a 4x5 grid, so with other sizes all cells stay at (0,0) unless
	 * a subclass overrides it.
	 */
	public HexMenu(Context ctx, int hsize, int vsize) {
		super(ctx);			
		hSize = hsize;
		vSize = vsize;
		
		// Sized to the number of menu positions so setMenuItem can record text for any valid
		// position.
		buttonTextes = new String[menuIndexI.length];
		buttonTextes[0] = "Zero";
		buttonTextes[1] = "One";
		buttonTextes[2] = "Two";
		buttonTextes[3] = "Three";
		buttonTextes[4] = "Four";
		buttonTextes[5] = "Five";
		buttonTextes[6] = "Back";
		
		grid = new MenuCell[hSize][vSize];
		for (int j = 0; j < vSize; j++){
        	for (int i = 0; i < hSize; i++){
        		grid[i][j] = new MenuCell(null, null, -1, 0, 0, MenuCell.UI_COLOR);
        	}
        }
		
		preInit(ctx);
	}


	/**
	 * Unknown codes, for example 9, fall through the default label to the UI color.
	 */
	private int getCellColor(int color) {
		switch (color) {
		default:
		case MenuCell.UI_COLOR:	return clrUI;
		case MenuCell.TOOL_COLOR:   return clrApps;
		case MenuCell.COMM_COLOR:   return clrComm;
		case MenuCell.NAVI_COLOR:   return clrNavi;
		case MenuCell.EXIT_COLOR:   return clrExit;
		case MenuCell.ACCENT_COLOR: return clrAccent;
		}
	}

	/**
	 * Measures from a cell centre to touchX/touchY, which onTouchEvent stores on touch-down and on
	 * release.
	 */
	private double getDistance(int i, int j){
		double dx = grid[i][j].cx - touchX;
		double dy = grid[i][j].cy - touchY;
		return Math.sqrt(dx*dx +dy*dy);
	}

	private double getDistance(int i, int j, float cx, float cy){
		double dx = grid[i][j].cx - cx;
		double dy = grid[i][j].cy - cy;
		return Math.sqrt(dx*dx +dy*dy);
	}
	
	/**
	 * Both the release path and doLongClick come here; the lock on the view serialises the two hit
	 * tests.
	 */
	private void onActionUpOrLongClick(boolean longClick){
		synchronized (this) {
			if(longClick)
				onLongClickDetected();
			else
				onClickDetected();
		}
	}

	/**
	 * Neighbouring centres are 2*bigRadius apart both along a row and diagonally, because dx
	 * equals bigRadius and dy is bigRadius*sqrt(3). For rad 100 at (500, 500): bigRadius is 93 and
	 * dy about 161.08, so grid[1][2] sits at (500, 500), grid[0][2] at (314, 500) and grid[0][1]
	 * at (221, 338) after truncation.
	 */
	protected void calcPlacement(float rad, int cx, int cy){
		// common radius of large and small circles
		double radius = rad;
		bigRadius = radius * 0.93;
		touchRadius = radius * 1.05;

		double dx = bigRadius * 2 * Math.sin(Math.toRadians(30));
		double dy = bigRadius * 2 * Math.cos(Math.toRadians(30));
		
		// placement is only defined for the 4x5 grid; first index is the column, second the row
		if ( hSize == 4 && vSize == 5) {
			int i = 0;
			int j = 0;

			// row 0
			grid[i][j].cx = (int) (cx - bigRadius * 2);
			grid[i++][j].cy = (int) (cy - dy * 2);

			grid[i][j].cx = cx;
			// The other cells of a row copy the row's y from column 0, which is computed once per
			// row.
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + bigRadius * 2);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + bigRadius * 4);
			grid[i][j].cy = grid[0][j].cy;

			i = 0;
			j = 1;

			// row 1
			grid[i][j].cx = (int) (cx - dx - bigRadius * 2);
			// Odd rows are offset by dx, half a cell, which interlocks them with the even rows.
			grid[i++][j].cy = (int) (cy - dy);

			grid[i][j].cx = (int) (cx - dx);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + dx);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + dx + bigRadius * 2);
			grid[i][j].cy = grid[0][j].cy;

			i = 0;
			j = 2;

			// row 2
			grid[i][j].cx = (int) (cx - bigRadius * 2);
			grid[i++][j].cy = cy;

			// grid[1][2], the back cell, lands exactly on the passed centre.
			grid[i][j].cx = cx;
			grid[i++][j].cy = cy;

			grid[i][j].cx = (int) (cx + bigRadius * 2);
			grid[i++][j].cy = cy;

			grid[i][j].cx = (int) (cx + bigRadius * 4);
			grid[i][j].cy = cy;

			i = 0;
			j = 3;

			// row 3
			grid[i][j].cx = (int) (cx - dx - bigRadius * 2);
			grid[i++][j].cy = (int) (cy + dy);

			grid[i][j].cx = (int) (cx - dx);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + dx);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + dx + bigRadius * 2);
			grid[i][j].cy = grid[0][j].cy;

			i = 0;
			j = 4;

			// row 4
			grid[i][j].cx = (int) (cx - bigRadius * 2);
			grid[i++][j].cy = (int) (cy + dy * 2);

			grid[i][j].cx = cx;
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + bigRadius * 2);
			grid[i++][j].cy = grid[0][j].cy;

			grid[i][j].cx = (int) (cx + bigRadius * 4);
			grid[i][j].cy = grid[0][j].cy;
		}
	}
	
	/**
	 * Returns the listener's answer, or true when no listener is set; the click handlers ignore
	 * the result and hide the menu either way.
	 */
	public boolean dispatchOnActionEvent(int id, int action, int data){
		if(mActionListener != null)
			return mActionListener.onAction(this, id, action, data);
		return true;
	}

	protected void drawCell(Canvas canvas, int id, int cx, int cy, int color, String text, String title, int textColor, Bitmap icon){
		// no hex if id == -1
		if (id == -1) return;
		// The glow is drawn only below API 14 or when the ApiFeatures adapter reports the view as
		// not hardware accelerated.
		if( circle != null )
			if( ANDROID_API_LEVEL < 14 || !ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this))
				circle.draw(canvas, cx, cy, color, true, Color.BLACK, (int)(15f*onePix));
		// icon
		if (icon != null) {                   		
			drawIcon(canvas, cellRadius * 2, cellRadius * 2, cx, cy, icon, text);  
		}                            // text, may be split into lines
		else {                        
			headerPaint.setColor(clrUI);

			// With both title and text, the title goes above centre and the text below; textColor
			// only chooses between clrText (zero) and clrTitle (non-zero).
			if (title != null && text != null) {
				if (textColor == 0) {
					headerPaint.setColor(clrText);
				} else {
					headerPaint.setColor(clrTitle);
				}
				// and draw
				canvas.drawText(text, cx, cy + mTextSize, headerPaint);
				headerPaint.setColor(clrTitle);
				canvas.drawText(title, cx, cy - mTextSize/3, headerPaint);
			}else{
				// Only a non-empty title is used; otherwise the text is drawn in clrUI, the color
				// set just above.
				String fullText = title;
				if (title != null && title.length() > 0){
					if (textColor == 0) {
						headerPaint.setColor(clrText);
					} else {
						headerPaint.setColor(clrTitle);
					}
				}else fullText = text;
				// The search starts at index 1, so a newline as the first character does not
				// split; e.g. Nav, newline, Map breaks at index 3 into two lines.
				int firstLineBreak = fullText.indexOf('\n', 1);
				// Baselines, with T as mTextSize: one line at cy + T/2, two lines at cy - T/3 and
				// cy + T, three lines at cy - T/2, cy + T/2 and cy + 1.5T.
				if (firstLineBreak == -1) {
					canvas.drawText(fullText, cx, cy + mTextSize/2, headerPaint);
				} else {
					// Any text after a third newline stays in the last line.
					int secondLineBreak = fullText.indexOf('\n', firstLineBreak + 1);
					if (secondLineBreak == -1) {
						canvas.drawText(fullText, 0, firstLineBreak, cx,
								cy - mTextSize/3, headerPaint);
						canvas.drawText(fullText, firstLineBreak + 1, fullText.length(),
								cx, cy + mTextSize, headerPaint);	                			
					} else {
						canvas.drawText(fullText, 0, firstLineBreak, cx,
								cy - mTextSize/2, headerPaint);
						canvas.drawText(fullText, firstLineBreak + 1, secondLineBreak,
								cx, cy + mTextSize/2, headerPaint);
						canvas.drawText(fullText, secondLineBreak + 1, fullText.length(),
								cx, cy + 1.5f * mTextSize, headerPaint);                			
					}
				}
			}
		}

	}

	/**
	 * hh and ww are the cell height and width, twice cellRadius from drawCell; the icon is centred
	 * on the cell and the caption sits near its top.
	 */
	protected void drawIcon(Canvas canvas, float hh, float ww, int cx, int cy, Bitmap icon, String txt){
		Bitmap bm;
 		String text = txt;
		
		if (icon == null) {
			// Falls back to the app shortcut drawable when no icon is given, although drawCell
			// only calls this with a non-null icon.
			bm = Utilities.createIconBitmap(getResources().getDrawable(R.drawable.app_shortcut), mContext);
		} else
			bm = icon;

		// sources
		int bw = bm.getWidth();
		int bh = bm.getHeight();
		
		// destination
		float ty = cy - bh/2;

		// 1 - picture much smaller than the cell gets stretched
		float cs;
		cs = Math.min(hh, ww) * 0.65f;
		
		// An icon is enlarged to a cs-by-cs square only if its larger side times 1.5 is below cs,
		// which is 65% of the smaller cell side; width and height scale separately. With
		// cellRadius 76, cs is 98.8, so a 64-pixel icon (96) is scaled to 98 pixels and a 66-pixel
		// one (99) is drawn unscaled.
		if (Math.max(bw, bh) * 1.5 < cs) {
			// create stretched bitmap
			int csi = (int)cs;
			float scaleWidth = (float)csi/bw;
			float scaleHeight = (float)csi/bh;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bw, bh, matrix, true);

			// and draw
			canvas.drawBitmap(resizedBitmap, cx - csi/2, cy - csi/2, bitmapPaint);
		} else
			// or draw as is
			canvas.drawBitmap(bm, cx - bw/2, ty, null);
		
		// 2 - textual title
		float tx = cx;
		// top aligned
		ty = cy - hh/2 + mTextSize;
		
		float[] widthsIn = new float[text.length()];
		headerPaint.getTextWidths(text, widthsIn);
		float summWidth = 0;
		int len;
		// Adds glyph widths until they pass the cell width minus mInDistance on each side; len is
		// then the index of the character that overflowed.
		for (len = 0; len < widthsIn.length; len++){
			summWidth += widthsIn[len];
			if (summWidth > ww - mInDistance * 2) break;
		}
		// A cut keeps the first len-1 characters and appends two dots, e.g. an overflow at index
		// 10 keeps characters 0 to 8; if even the first character overflows (len 0) or everything
		// fits, the text stays whole.
		if (len > 0 && len < widthsIn.length){
			String shortenTxt = text.substring(0, len-1);
			shortenTxt = shortenTxt.concat("..");
			text = shortenTxt;
		}
		
		// Draws the caption twice: first in black, stroked and shadowed as an outline, then filled
		// in clrText on top; shadow and style are reset in between so the second pass is plain.
		headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		headerPaint.setColor(Color.BLACK);
		headerPaint.setShadowLayer(4 * onePix, 0 * onePix, 0, Color.BLACK);
		canvas.drawText(text, tx, ty, headerPaint);
		headerPaint.setShadowLayer(0 * onePix, 0 * onePix, 0, Color.BLACK);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setColor(clrText);
		canvas.drawText(text, tx, ty, headerPaint);	    
	}
	public ICommandSink getCommandSink(){
		return mSink;
	}
	public int getOriginX(){
		return orgX;
	}
	public int getOriginY(){
		return orgY;
	}
	/**
	 * The view becomes invisible only when onAnimationEnd sees animHide finish.
	 */
	public void hide(){
		startAnimation(animHide);
		TouchButton.get().destroyTouchButton(0);
	}
	/**
	 * Takes the cell radius and centre point. Because setOrigin never updates mOriginX/mOriginY, a
	 * later init with the earlier origin and radius keeps setOrigin's layout.
	 */
	public void init(float radius, int cx, int cy){
		// The glow bitmap is rebuilt only on the first call or when the radius changes, and
		// placement is recomputed when the origin or the radius changes. For example, radius 76 gives
		// mTextSize 20.
		boolean isEdge = (mOriginX != cx || mOriginY != cy) ? true : false;
		boolean isRadius = (cellRadius != radius || circle == null) ? true : false;
		cellRadius = radius; 
		mOriginX = cx;
		mOriginY = cy;
		// calc parameters
		mTextSize = cellRadius/3.8f;
		// The paint needs the new size here because drawIcon measures captions with it.
		headerPaint.setTextSize(mTextSize);

		if ( isRadius )
			circle = new HexGlow((int)cellRadius, (int)(cellRadius*0.3), false, Bitmap.Config.ARGB_8888, false, true, (int)(cellRadius*0.16) );
		if ( isEdge || isRadius ){	
			calcPlacement(cellRadius, mOriginX, mOriginY);
		}
	}
	/**
	 * Runs inside preInit before onUpdatePreferences, which replaces clrUI, clrTitle and clrText;
	 * what lasts is the paint setup and the localized back label.
	 */
	protected void initGraphics(Resources res){
		clrUnit = res.getColor(R.color.unit_color);
		clrUI = res.getColor(R.color.unit_color);
		clrText = res.getColor(R.color.text_color);
		clrTitle = clrUI;

        // prepare text paint
		mFace = Typeface.create( "sans", Typeface.NORMAL);
		// get text sizes
		headerPaint.setTypeface(mFace);
		headerPaint.setStyle(Paint.Style.FILL);
		headerPaint.setTextSize(mTextSize);			
		headerPaint.setColor(Color.GRAY);
		// Center alignment makes every drawText x coordinate the cell centre.
		headerPaint.setTextAlign(Paint.Align.CENTER);
		
		headerPaint.setTextScaleX(0.85f);

		strBack = res.getString(R.string.back_menu);
		// The back cell built by the default constructor still holds the earlier text; reset
		// copies this localized one into it.
		buttonTextes[6] = strBack;	
	}
	/**
	 * Hiding sets INVISIBLE before clearing, since removing the fill-after state would otherwise
	 * show the view again at full opacity; after a show, clearing leaves the view visible.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if ( animation == animHide )
			setVisibility(View.INVISIBLE);
		clearAnimation();
		setAnimation(null);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {	
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	/**
	 * Tests the stored release point against each active cell; the break ends only the column
	 * loop, so later rows are still tested. A release outside every hit circle dispatches nothing
	 * and leaves the menu shown.
	 */
	protected void onClickDetected() {	
		// Check if we hit a button
		for (int j = 0; j < vSize; j++){
			for (int i = 0; i < hSize; i++){
				if (grid[i][j] != null && grid[i][j].id != -1) {
					double r = getDistance(i, j);
					if (bigRadius > r) {
   						processClick(grid[i][j].id);
						break;
					}
				}
			}
		}
	}
	/**
	 * Dims the whole view with half-transparent black, draws the optional background bitmap, then
	 * draws every cell that has an id, row by row.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// dim the whole view
		headerPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), headerPaint);
		if (background != null) {	
			canvas.drawBitmap(background, 0.0f, 0.0f, null );
		}

		for (int j = 0; j < vSize; j++){
			for (int i = 0; i < hSize; i++){
				if (grid[i][j] != null && grid[i][j].id != -1) {

					drawCell(canvas, grid[i][j].id, grid[i][j].cx, grid[i][j].cy, getCellColor(grid[i][j].color), 
							grid[i][j].text, grid[i][j].title, grid[i][j].textColor, grid[i][j].icon);
				}
			}
		}
	}
	/**
	 * touchX/touchY still hold the touch-down point because moves never update them, so a long
	 * press acts on the cell first pressed.
	 */
	protected void onLongClickDetected(){
		// Check if we hit a button
		for (int j = 0; j < vSize; j++){
			for (int i = 0; i < hSize; i++){
				if (grid[i][j] != null && grid[i][j].id != -1) {
					double r = getDistance(i, j);
					if (bigRadius > r) {
						processLongClick(grid[i][j].id);
						break;
					}
				}
			}
		}
	}
	/**
	 * Sizes below 10 pixels skip the orientation update; otherwise a width at least equal to the
	 * height calls updateGrid(false), and a taller view calls updateGrid(true).
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		if(measuredWidth < 10 || measuredHeight < 10)
			return;

		// первый случай - прямоугольник шире, чем высокий
		if (measuredWidth >= measuredHeight){
			useVerticalHex = true;
		}else
			useVerticalHex = false;		

		updateGrid(!useVerticalHex);
	}
	
	/**
	 * Does nothing here; subclasses can override it to rearrange cells when the orientation
	 * changes.
	 */
	public void updateGrid(boolean vertical) {
		
	}
	
	/**
	 * Keeps the highlight on the cell under the finger: a down always registers touch button 0,
	 * and a move replaces it only when the cell changes. Returns true for a down or move inside a
	 * cell and false otherwise, including for an up.
	 */
	protected boolean onTouchDetected(MotionEvent event){
		float cx = event.getX();
		float cy = event.getY();
		for (int j = 0; j < vSize; j++){
			for (int i = 0; i < hSize; i++){
				if (grid[i][j] != null && grid[i][j].id != -1) {
					double r = getDistance(i, j, cx, cy);
					if (bigRadius > r) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(isTouchFeedback)
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							currTouchI = i;
							currTouchJ = j;
							TouchButton.get().addTouchButton(0, grid[i][j].cx, grid[i][j].cy, (float)touchRadius, null, 
									grid[i][j].title == null ? grid[i][j].text : grid[i][j].title, TouchButton.TYPE_HEX_VERTICAL, getCellColor(grid[i][j].color), false, 0.5f);
							return true;
						}else if(event.getAction() == MotionEvent.ACTION_MOVE){
							// Comparing with the last highlighted cell gives one highlight and
							// haptic tick per cell entered, not one per move event.
							if( i != currTouchI || j != currTouchJ){
								if(isTouchFeedback)
									performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
								TouchButton.get().destroyTouchButton(0);
								currTouchI = i;
								currTouchJ = j;
								TouchButton.get().addTouchButton(0, grid[i][j].cx, grid[i][j].cy, (float)touchRadius, null, 
										grid[i][j].title == null ? grid[i][j].text : grid[i][j].title, TouchButton.TYPE_HEX_VERTICAL, getCellColor(grid[i][j].color), false, 0.5f);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			longClickFired = false;
			touchX = event.getX();
			touchY = event.getY();
			
			// delay for a long press
			if (onTouchDetected(event)){
				mLongClickHandler.removeCallbacks(doLongClick);
				mLongClickHandler.postDelayed(doLongClick, LONG_PRESS_TIMEOUT);
			}
			break;
		case MotionEvent.ACTION_UP:
			mLongClickHandler.removeCallbacks(doLongClick);
			// The click uses the release point, so after a drag the selection is the cell where
			// the finger lifts.
			touchX = event.getX();
			touchY = event.getY();
			TouchButton.get().destroyTouchButton(0);
			if (!longClickFired)
				onActionUpOrLongClick(false);
			onTouchDetected(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves within moveSlope of the touch-down point on both axes are ignored and keep the
			// long press alive; e.g. with moveSlope 20, a 15-pixel wobble changes nothing.
			if(    Math.abs(touchX - event.getX()) > moveSlope
					|| Math.abs(touchY - event.getY()) > moveSlope){
				mLongClickHandler.removeCallbacks(doLongClick);
				if(onTouchDetected(event) == false) {
					TouchButton.get().destroyTouchButton(0);
					currTouchI = -1;
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mLongClickHandler.removeCallbacks(doLongClick);
			TouchButton.get().destroyTouchButton(0);
			break;
		default:
			// Other actions, including multi-touch pointer events, are not consumed.
			return false;
		}
		return true;
	}
	/**
	 * Updates the local application member variables used to represent user preferences.
	 */
	public void onUpdatePreferences() {

		// Night mode and haptics come from the global preferences and the rest from the current
		// profile; a store that returns null leaves its fields as they were.
		SharedPreferences prefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if(prefs != null){
			nightMode = prefs.getBoolean("PREF_NIGHT_MODE", false);
			isTouchFeedback = prefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(mContext);
		if (pref != null ) {

			// Do we sound the voice alert if the limit is changed?
			soundAllowed = pref.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			isSpeedEdge = pref.getBoolean("PREF_USE_SPEED_LIMITS", true);
			// Color dimming factor for night mode
			nightColorDim = pref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);

			// Update our color and dimensionalization values
			clrUI = pref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);
			clrTitle = clrUI;
			
			// clrNonactiveCell is the undimmed UI color at half its HSV value, e.g. 0.8 becomes
			// 0.4; hsvCurr's value is restored afterwards.
			Color.colorToHSV(clrUI, hsvCurr);
			float tmpV = hsvCurr[2];
			hsvCurr[2] *= 0.5;
			clrNonactiveCell = Color.HSVToColor(hsvCurr);
			hsvCurr[2] = tmpV;
			
			// The navi, comm and accent colors are taken from the Kuler built on the UI color.
			kuler.setBase(clrUI);
			
	        clrApps = clrUI;
	        clrNavi = kuler.clrAdd1;
	        clrComm = kuler.clrAdd2;
	        clrAccent = kuler.clrAccent;

	        // text colors from resources
    		Resources res = getResources();
	        clrUnit = res.getColor(R.color.unit_color);
	        clrText = res.getColor(R.color.text_color);
	        clrExit = Color.RED;
	        
			// Every color dimmed here was re-read or recomputed above in this same call, so
			// repeated calls, as show makes, do not darken the colors further.
			if (nightMode){
				clrText   = Utils.reduceColorVal(clrText,   nightColorDim);
				clrUnit   = Utils.reduceColorVal(clrUnit,   nightColorDim);
				clrUI     = Utils.reduceColorVal(clrUI,     nightColorDim);
				clrTitle  = Utils.reduceColorVal(clrTitle,  nightColorDim); 
				clrNonactiveCell = Utils.reduceColorVal(clrNonactiveCell,  nightColorDim);
				
		        clrApps = Utils.reduceColorVal(clrApps, nightColorDim);
		        clrNavi = Utils.reduceColorVal(clrNavi, nightColorDim);
		        clrComm = Utils.reduceColorVal(clrComm, nightColorDim);
		        clrAccent = Utils.reduceColorVal(clrAccent, nightColorDim);
				clrExit = Utils.reduceColorVal(clrExit, nightColorDim);
			} 
			
			// Get the speed units.
			mSpeedUnits = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
		}
	}

	/**
	 * Order matters: onUpdatePreferences at the end needs mContext, the sizes below need onePix,
	 * and initGraphics passes mTextSize to the paint.
	 */
	protected void preInit(Context ctx){
		mContext = ctx;
		// Requests a software layer for the view.
		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
        // Get application resources
		Resources res = getResources();
		onePix = Utils.getOnePixel( res.getDimension(R.dimen.one_pixel_real) );
		mTextSize = 18f*onePix;
		mOffset = 1f + onePix;
		// Recomputed because the field initializer ran while onePix was still 1.
		mInDistance = 5f * onePix;
		initGraphics(res);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setColor( Color.argb(192, 0, 0, 0) );		

		ViewConfiguration vc = ViewConfiguration.get(ctx);	

        moveSlope = vc.getScaledScrollBarSize() * 2;
        // Writes the static field, so the most recently constructed menu sets it for all
        // instances.
        LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
		// prepare animation
		animShow = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in );
		animShow.setDuration(200);
		// Fill-after keeps the end alpha once a fade finishes; both animations report to this
		// view's onAnimationEnd.
		animShow.setFillAfter(true);
		animShow.setFillBefore(true);
		animShow.setFillEnabled(true);	
		animShow.setAnimationListener(this);

		animHide = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out );
		animHide.setDuration(200);
		animHide.setFillAfter(true);
		animHide.setFillBefore(true);
		animHide.setFillEnabled(true);
		animHide.setAnimationListener(this);
		
		onUpdatePreferences();
	}
	// trigger click action
	protected void processClick(int id){
		// Action 0 marks a plain click; the menu hides whatever the listener returns.
		dispatchOnActionEvent(id, 0, 0);
    	hide();
	}
	
	// trigger long click action
	protected void processLongClick(int id){
		// Action 1 marks a long click.
		dispatchOnActionEvent(id, 1, 0);
    	hide();

	}
	
	/**
	 * Disables every cell but keeps its texts, then makes grid[1][2] the back cell again with
	 * EXIT_BUTTON_ID and the UI color code; this needs a grid of at least 2 columns and 3 rows.
	 */
	public void reset(){
		for (int j = 0; j < vSize; j++){
        	for (int i = 0; i < hSize; i++){
        		if (grid[i][j] != null)
        			grid[i][j].id = -1;
        	}
        }
		if (grid[1][2] != null)
			grid[1][2].update(null, buttonTextes[6], EXIT_BUTTON_ID, 0, 0);
	}
	
	public void setCommandSink(ICommandSink sink){
		mSink = sink;
	}
	
	/**
	 * Places an item by menu position; a position past the tables, or one that maps outside a
	 * smaller grid, is ignored, e.g. position 1 maps to row 3 and is skipped on a 4x3 grid. The
	 * position must not be negative, and an id of -1 hides the cell.
	 */
	public void setMenuItem(int position, int iconId, String title, String text, int id, int color, int textColor){
		if (position < menuIndexI.length && menuIndexI[position] < hSize && menuIndexJ[position] < vSize) {
			buttonTextes[position] = text;
			grid[menuIndexI[position]][menuIndexJ[position]].update(title, text, id, color, textColor);
		}
	}
	/**
	 * Same, with a bitmap that replaces the centred text when drawn.
	 */
	public void setMenuItem(int position, int iconId, String title, String text, int id, int color, int textColor, Bitmap icon){
		if (position < menuIndexI.length && menuIndexI[position] < hSize && menuIndexJ[position] < vSize) {
			buttonTextes[position] = text;
			grid[menuIndexI[position]][menuIndexJ[position]].update(title, text, id, color, textColor, icon);
		}
	}
	
	public void setOnActionListener(OnActionListener listener){
		mActionListener = listener;
	}
	/**
	 * Lays out all cells around the point using the last radius from init; before init the radius
	 * is 0, which puts every cell on the point and makes none hittable.
	 */
	public void setOrigin(int x, int y){
		orgX = x;
		orgY = y;
		calcPlacement(cellRadius, orgX, orgY);
	}
	
	/**
	 * Re-reads preferences first, so color and feedback settings changed while hidden apply to
	 * this showing, then fades the view in.
	 */
	public void show(){
		onUpdatePreferences();

		setVisibility(View.VISIBLE);
		startAnimation(animShow);
	}
}
