/*
 * Draws a full-screen overlay menu of round buttons packed in a honeycomb around a given center
 * point, and turns taps on them into numbered actions for a listener. updateLayout computes each
 * cell's pixel center from the button size and center, then paints a translucent backdrop, a grid
 * of dim circles and a glow for each active cell into a cached bitmap. onDraw blits that cache and
 * draws each cell's glow and text on top. onMeasure picks portrait or landscape contents for the
 * 5x5 cell grid through setButtonLabels, and loadPreferences pulls night mode, colors, HUD mode
 * and speed units from the current profile. A touch highlights the cell under the finger through
 * the shared TouchButton instance; the release point decides which action runs, after which the
 * menu either hides or stays open.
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
import com.valnozo.core.views.GlowCache;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.util.concurrent.atomic.AtomicBoolean;

public class HudMenuView extends View implements Animation.AnimationListener {

	/**
	 * Parsed once when the class loads; drawButton compares it with 14 to decide whether the large
	 * glow may be drawn.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	/**
	 * Static, so each constructed view overwrites it with the system long-press delay;
	 * onTouchEvent posts longPressTask with this delay after ACTION_DOWN.
	 */
	public static int longPressTimeout;

	/**
	 * Static and shared by every instance; loadPreferences reads it from the profile (0.4 when
	 * unset) and passes it to UtilityHelpers.darken for the palette when night mode is on.
	 */
	private static float nightDimFactor = 1.0f;
	private boolean nightMode = false;
	/**
	 * Read from PREF_HAPTIC_FEEDBACK; when false, handleTouchEvent skips the vibration on entering
	 * a button.
	 */
	protected boolean hapticEnabled = true;
	
	private Context context = null;
	private OnActionListener actionListener;

	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * ensureBitmap reallocates and recycles the cache under this lock, and onDraw blits it under
	 * the same lock, so a swap and a blit do not interleave.
	 */
	protected Object bitmapLock = new Object();

	/**
	 * Holds the pre-rendered backdrop, dim circle grid and button glows. It is null until
	 * ensureBitmap succeeds, and null again after a failed resize.
	 */
	protected Bitmap cacheBitmap = null;
	/**
	 * Set from the one-pixel dimension and used only to scale the default text size before
	 * updateLayout replaces it.
	 */
	protected float density = 1.0F;

	protected int unitColor = ColorDefaults.BASE_UI_COLOR, darkColor = ColorDefaults.BASE_UI_COLOR,
			iconColor = ColorDefaults.BASE_UI_COLOR;
	protected int textColor = ColorDefaults.BASE_UI_COLOR, altTextColor = ColorDefaults.BASE_UI_COLOR;
	/**
	 * Palette for colorForIndex indices 1, 2, 3 and 6, derived in loadPreferences from the base UI
	 * color through ColorScheme.
	 */
	protected int highlightColor, accentColor, secondaryColor, tertiaryColor;
	/**
	 * Red and cyan for palette indices 4 and 5.
	 */
	protected int redColor = 0xffff0000, cyanColor = 0xff00ffff;

	protected ColorScheme colorScheme = new ColorScheme();

	protected String hudLabel = "HUD";
	protected String dashboardLabel = "DASH\nBOARD";
	protected String resetLabel = "reset\nMAX speed";
	protected String offLabel = "OFF";

	protected String backLabel = "BACK";
	protected String speedEdgeLabel = "Speed Edge";
	protected String commLabel = "COMM";
	protected String naviLabel = "NAVI";
	protected String appsLabel = "APPS";
	protected String exitLabel = "EXIT";
	protected String parkExitLabel = "PARK\n& EXIT";
	protected String alarmsLabel = "ALARMS";
	protected String unitsLabel = "UNITS";
	protected String unitsAlarmsLabel = "UNITS\nALARMS";
	
	protected String dayModeLabel = "DAY\nMODE";
	protected String nightModeLabel = "NIGHT\nMODE";
	protected String profilesLabel = "PROFILES";
	protected String menuLabel = "MENU";

	/**
	 * Movement threshold in pixels, set by the constructor to twice the scaled scroll bar size;
	 * ACTION_MOVE within it on both axes is ignored.
	 */
	protected int scrollSlop = 1;

	/**
	 * Current PREF_SPEED_UNITS value; it selects the row of speedUnitMap when action 1 or 2 runs.
	 */
	protected int speedUnitsMode = 1;

	/**
	 * While set, cell [2][2] shows the MENU button (action 19, palette 6) instead of reset.
	 */
	private boolean isMainMenu = true;
	
	// GlowCache renderer
	private GlowCache largeRenderer = null;
	/**
	 * Draws the background circles and the per-cell glows baked into the cache; updateLayout
	 * rebuilds both renderers whenever the size changes.
	 */
	private GlowCache smallRenderer = null;
	/**
	 * Set when ensureBitmap allocates a new cache or when night mode flips; while true,
	 * updateLayout recomputes positions and repaints the cache even if size and center are
	 * unchanged.
	 */
	private boolean bitmapStale = false;

	/**
	 * Current view width
	 */
	private int viewWidth = 0;

	/**
	 * Current view height
	 */
	private int viewHeight = 0;

	/**
	 * True when the measured width is at least the height, so a square view counts as landscape;
	 * setButtonLabels receives the negation.
	 */
	private boolean landscape = false;

	/**
	 * Both the hit radius and half the spacing between neighbouring centers, 0.93 times the size
	 * passed to updateLayout; touchRadius (1.05 times) only sizes the highlight.
	 */
	private double buttonRadius = 0.0;
	private double touchRadius = 0.0;
	/**
	 * Previous updateLayout arguments, used to skip work when nothing changed. The initial -1 and
	 * 0 make the first call place every cell and build the renderers, and loadPreferences replays
	 * them to repaint.
	 */
	private float lastSize = 0.0f;
	private int lastWidth = -1;
	private int lastHeight = -1;
	
	private AtomicBoolean inAnimation = new AtomicBoolean(false);

	/**
	 * Indexed first by the current speedUnitsMode (rows 0 to 2), then by action 1 or 2 (columns 0
	 * and 1), giving the new PREF_SPEED_UNITS value; for example, mode 1 with action 2 yields 0.
	 */
	private int[][] speedUnitMap = new int[][] { { 1, 2 }, { 2, 0 }, { 1, 0 } };
	/**
	 * From PREF_IS_HUD_MODE; decides whether the toggle cell shows the HUD label or the dashboard
	 * label.
	 */
	private boolean hudMode = false;

	/**
	 * Pressed button description.
	 */
	private int pressedRow = 0;
	/**
	 * Pressed button description.
	 */
	private int pressedColumn = 0;

	/**
	 * Position of the ACTION_DOWN, from which ACTION_MOVE measures scrollSlop; ACTION_UP replaces
	 * it with the release point before activateNearestButton reads it.
	 */
	private float touchX = 0.0f;
	private float touchY = 0.0f;

	/**
	 * Created without a Looper argument, so it posts to the thread that constructed the view.
	 */
	private Handler handler = new Handler();
	/**
	 * Fires after longPressTimeout unless a move past scrollSlop, a release or a cancel removes it
	 * first; its only effect is the onLongPress hook.
	 */
	private Runnable longPressTask = new Runnable() {
		public void run() {		
			handlePressState(true);
		}
	};

	/**
	 * Class representing menu button.
	 * 
	 */
	private class MenuCell {

		/**
		 * setButtonLabels keeps label null and puts the visible text in subLabel; onDraw passes
		 * subLabel to drawButton as the main text.
		 */
		public String label = null;
		public String subLabel = null;

		/**
		 * -1 marks an empty cell, which gets no glow, no text and no hit area.
		 */
		public int action = -1;
		/**
		 * Pixel center written by updateLayout; the values given to the constructor hold only
		 * until its first call.
		 */
		public int x = 0, y = 0;
		/**
		 * Resolved by colorForIndex: 0 base, 1 highlight, 2 accent, 3 secondary, 4 red, 5 cyan, 6
		 * tertiary.
		 */
		public int colorIndex = 0;

		public MenuCell(String label, String subLabel, int action, int x, int y, int colorIndex) {
			this.label = label;
			this.subLabel = subLabel;
			this.action = action;
			this.x = x;
			this.y = y;
			this.colorIndex = colorIndex;
		}

		/**
		 * Changes content but not position, so an orientation switch keeps the geometry computed
		 * by updateLayout.
		 */
		public void setContent(String label, String subLabel, int action, int colorIndex) {
			this.label = label;
			this.subLabel = subLabel;
			this.action = action;
			this.colorIndex = colorIndex;

		}
	}

	// menu buttons grid
	final MenuCell[][] buttonGrid = new MenuCell[5][5];

	/**
	 * Menu action listener.
	 * 
	 * 
	 */
	public interface OnActionListener {
		/**
		 * activateButton passes dataA 1 when the menu stays open and 0 when it hides, and always
		 * passes dataB 0.
		 */
		boolean onAction(HudMenuView view, int id, int dataA, int dataB);
	}

	protected Typeface typeface = null;
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Text height in pixels: 18 density units until updateLayout sets it to size / 3.8, for
	 * example 20 for a size of 76.
	 */
	protected float textSize = 0f;

	/**
	 * Loads labels before building the grid, because the initial cells copy several label strings;
	 * setButtonLabels later replaces their contents on measure. The constructor then sets a
	 * translucent black backdrop paint, touch thresholds and 200 ms fade animations that report
	 * back to this view, and finally reads the profile preferences.
	 */
	@SuppressWarnings("deprecation")
	public HudMenuView(Context context) {
		super(context);

		this.context = context;
		Resources resources = getResources();

		float px = resources.getDimension(R.dimen.one_pixel_real);
		density = px;
		textSize = density * 18f; // default size

		loadLabels(resources);

		buttonGrid[0][0] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[1][0] = new MenuCell(null, "Speed/nunits", 15, 0, 0, 0);
		buttonGrid[2][0] = new MenuCell(null, "Alarms", 18, 0, 0, 0);
		buttonGrid[3][0] = new MenuCell(null, naviLabel, 9, 2, 1, 3); // NAVI
		buttonGrid[4][0] = new MenuCell(null, null, -1, 2, 1, 0);

		buttonGrid[0][1] = new MenuCell(null, null, -1, 0, 1, 0);
		buttonGrid[1][1] = new MenuCell(speedEdgeLabel, offLabel, 7, 0, 1, 0);
		buttonGrid[2][1] = new MenuCell(null, backLabel, 0, 1, 1, 0);
		buttonGrid[3][1] = new MenuCell(null, hudLabel, 5, 2, 1, 0);
		buttonGrid[4][1] = new MenuCell(null, commLabel, 10, 2, 1, 2); // COMM

		buttonGrid[0][2] = new MenuCell(exitLabel, "EXIT", 13, 0, 2, 4);
		buttonGrid[1][2] = new MenuCell(null, null, -1, 0, 2, 0);
		
		if(!isMainMenu) {
			buttonGrid[2][2] = new MenuCell(null, resetLabel, 4, 1, 2, 0);
		} else {
			buttonGrid[2][2] = new MenuCell(null, menuLabel, 19, 1, 2, 6);
		}
		
		buttonGrid[3][2] = new MenuCell(null, appsLabel, 8, 1, 2, 1); // APPS
		buttonGrid[4][2] = new MenuCell(null, null, -1, 1, 2, 0);

		buttonGrid[0][3] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[1][3] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[2][3] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[3][3] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[4][3] = new MenuCell(null, null, -1, 0, 0, 0);

		buttonGrid[0][4] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[1][4] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[2][4] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[3][4] = new MenuCell(null, null, -1, 0, 0, 0);
		buttonGrid[4][4] = new MenuCell(null, null, -1, 0, 0, 0);

		fillPaint.setStyle(Paint.Style.FILL);
		// An alpha of 192 out of 255 leaves roughly a quarter of the brightness of whatever lies
		// under the menu.
		fillPaint.setColor(Color.argb(192, 0, 0, 0));

		scrollSlop = 2 * ViewConfiguration.get(context).getScaledScrollBarSize();
		longPressTimeout = ViewConfiguration.getLongPressTimeout();

		showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		showAnimation.setDuration(200);
		// Fill before and after keep the faded alpha applied at both ends of the animation instead
		// of snapping back.
		showAnimation.setFillAfter(true);
		showAnimation.setFillBefore(true);
		showAnimation.setFillEnabled(true);

		showAnimation.setAnimationListener(this);

		hideAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		hideAnimation.setDuration(200);
		hideAnimation.setFillAfter(true);
		hideAnimation.setFillBefore(true);
		hideAnimation.setFillEnabled(true);

		hideAnimation.setAnimationListener(this);

		// cacheBitmap is still null here, so loadPreferences only sets colors and labels and does
		// not repaint.
		loadPreferences();

	}

	protected Animation showAnimation, hideAnimation;

	/**
	 * Create/Recreate bitmap cache with current view size. Sets stale flag
	 * if new bitmap was allocated.
	 * 
	 * @return - true if a new cache bitmap was allocated
	 */
	private boolean ensureBitmap() {
		// Starts true so that a successful resize reports a new bitmap; every other path reports
		// whether the first branch created one.
		boolean result = true;
	
		synchronized (bitmapLock) {
			boolean created = false;
			// First allocation at the measured size. On OutOfMemoryError the cache stays null and
			// the method returns false; drawGrid, updateLayout and onDraw all skip cache work
			// while it is null.
			if (cacheBitmap == null) {
				try {
					cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
					bitmapStale = true;
					created = true;
				} catch (OutOfMemoryError e) {
					System.gc();
				}		
			}
			
			// The cache only grows: one larger than the view is kept and drawn at the origin. For
			// example, an 800x600 cache after measuring 600x800 is replaced, because its height no
			// longer fits.
			if (cacheBitmap != null && (cacheBitmap.getWidth() < viewWidth || cacheBitmap.getHeight() < viewHeight)) {
				Bitmap temp = cacheBitmap;
				try {
					cacheBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
					bitmapStale = true;
				} catch (OutOfMemoryError e) {
					// After a failed resize the cache is dropped, and the result falls back to
					// whether the first branch allocated.
					result = created;
					System.gc();
					cacheBitmap = null;
				} finally {
					// the old, smaller bitmap is released in any case
					temp.recycle();
					System.gc();
				}
			} else {
				result = created;
			}
			
		}
		
		return result;
	}

	/**
	 * Paints the backdrop and a honeycomb of dim circles over the whole view, with a column near x
	 * = w and a row near y = h. The counts come from the distance to each edge. With buttonRadius
	 * 50, w 300 and h 400 on a 600x800 view, dY is about 86.6, xl and xr are 4, yt and yb are 5
	 * and yStart is -33, so the loops draw 11 rows of 9 circles, with odd rows shifted left by dX.
	 */
	private void drawGrid(float size, int w, int h) {
		
		// Returns quietly while no cache exists, as after a failed allocation in ensureBitmap.
		if (cacheBitmap == null) {
			return;
		}
		// Clears to transparent first, because the backdrop has partial alpha and would otherwise
		// stack on the previous contents.
		cacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
		
		Canvas tmpCanvas = new Canvas(cacheBitmap);

		tmpCanvas.drawRect(0, 0, viewWidth, viewHeight, fillPaint);

		double dX = 2 * buttonRadius * Math.sin(Math.toRadians(30));
		double dY = 2 * buttonRadius * Math.cos(Math.toRadians(30));
		int yStart = 0;
		int xl = (int) (w / (2 * buttonRadius)) + 1;
		int yt = (int) (h / dY) + 1;
		int xr = (int) ((viewWidth - w) / (2 * buttonRadius)) + 1;
		int yb = (int) ((viewHeight - h) / dY) + 1;

		yStart = (int) (h - yt * dY);

		int cWidth = xl + xr;
		int cHeight = yt + yb;

		int x = 0;

		for (int i = 0; i <= cHeight; i++) {

			x = (int) (w - xl * 2 * buttonRadius - (i % 2) * dX);
			for (int j = 0; j <= cWidth; j++) {
				smallRenderer.draw(tmpCanvas, (int) (x + j * 2 * buttonRadius), (int) (yStart + i * dY),
						darkColor, false, 0, 0);
			}

		}

	}

	/**
	 * Unknown indices fall back to unitColor; the colors are those of the last loadPreferences,
	 * night dimming included.
	 */
	private int colorForIndex(int cIndex) {
		int green = unitColor;
		switch (cIndex) {
		case 1:
			green = highlightColor;
			break;
		case 2:
			green = accentColor;
			break;
		case 3:
			green = secondaryColor;
			break;
		case 4:
			green = redColor;
			break;
		case 5:
			green = cyanColor;
			break;
		case 6:
			green = tertiaryColor;
			break;
		default:
			break;
		}

		return green;
	}

	/**
	 * Calculate distance from touch point to button center
	 * 
	 * @param row
	 *            - button row
	 * @param coll
	 *            - button column
	 * @return - distance in pixels
	 */
	private double distanceToButton(int row, int coll) {
		// Measures from the stored touch point, so touchX and touchY must be set first;
		// onTouchEvent sets them on down and up.
		double dX = buttonGrid[row][coll].x - touchX;
		double dY = buttonGrid[row][coll].y - touchY;
		return Math.sqrt(dX * dX + dY * dY);
	}

	/**
	 * Calculate distance from point to button center
	 * 
	 * @param row
	 *            - button row
	 * @param coll
	 *            - button column
	 * @param x
	 *            - point x
	 * @param y
	 *            point y
	 * @return distance in pixels
	 */
	private double distanceToPoint(int row, int coll, float x, float y) {
		// Lets handleTouchEvent test the event's current position without overwriting touchX and
		// touchY.
		double dX = buttonGrid[row][coll].x - x;
		double dY = buttonGrid[row][coll].y - y;
		return Math.sqrt(dX * dX + dY * dY);
	}

	/**
	 * Processes press state change.
	 * 
	 * @param value
	 *            - new state of press button
	 */
	private void handlePressState(boolean value) {
		// true comes from longPressTask and false from ACTION_UP; locking on the view keeps the
		// two paths from running at the same time.
		synchronized (this) {
			if (value == true)
				onLongPress();
			else
				activateNearestButton();
		}
	}

	/**
	 * Show next night mode value
	 */
	private void updateNightLabel() {
		// The toggle names the mode it switches to: night mode while in day mode, and day mode at
		// night.
		buttonGrid[1][0].subLabel = nightMode ? dayModeLabel: nightModeLabel;
	}

	/**
	 * Show next hud mode value
	 */
	private void updateHudLabel() {
		// Cell [3][1] holds the HUD toggle (action 5) in both orientations.
		if (hudMode) {
			buttonGrid[3][1].subLabel = dashboardLabel;
		} else {
			buttonGrid[3][1].subLabel = hudLabel;
		}
	}

	/**
	 * Notify action listener
	 * 
	 * @param actionCode
	 *            - menu action code
	 * @param dataA
	 *            - extra field 1
	 * @param dataB
	 *            - extra field 2
	 * @return output of action listener onAction(actionCode, dataA, dataB)
	 */
	public boolean notifyAction(int actionCode, int dataA, int dataB) {
		// Without a listener, the action counts as handled.
		if (actionListener != null) {
			return actionListener.onAction(this, actionCode, dataA, dataB);
		}
		return true;
	}

	/**
	 * Draw menu button
	 * 
	 * @param canvas
	 *            - canvas to draw on
	 * @param id
	 *            - action id
	 * @param x
	 *            - x coordinate of button center
	 * @param y
	 *            - y coordinate of button center
	 * @param colorIndex
	 *            - button color
	 * @param label
	 *            - main text
	 * @param subLabel
	 *            - optional caption drawn above the main text
	 */
	protected void drawButton(Canvas canvas, int id, int x, int y, int colorIndex, String label,
			String subLabel) {
		if (id == -1)
			return;

		// The large glow is drawn each frame only below SDK 14 or when this view is not hardware
		// accelerated; otherwise only the small glow baked into the cache shows.
		if ((largeRenderer != null) && (sdkVersion < 14 || (!ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this)))) {
			largeRenderer.draw(canvas, x, y, colorIndex, false, 0, 0);
		}

		// Action 0 is the BACK cell, whose text uses the base color instead of textColor.
		if (id == 0)
			textPaint.setColor(unitColor);
		else
			textPaint.setColor(textColor);

		if (subLabel == null) {

			if (label != null && label.length() > 0) {
				// The search starts at index 1, so a leading newline never splits the text. For
				// two-line text such as DAY over MODE, the first line sits textSize/3 above the
				// center and the second a full textSize below it, which keeps the pair roughly
				// centered.
				int pos = label.indexOf('\n', 1);

				if (pos == -1) {
					// Baseline half a text height below center, so the centered text sits about in
					// the middle of the button.
					canvas.drawText(label, x, y + (textSize / 2), textPaint);
				} else {
					canvas.drawText(label, 0, pos, x, y - textSize / 3, textPaint);
					canvas.drawText(label, pos + 1, label.length(), x, y + textSize,
							textPaint);
				}
			}

		} else {

			// With a caption, the main text goes below center and the caption above it in
			// altTextColor; the next call resets the paint color at its start.
			canvas.drawText(label, x, y + textSize, textPaint);
			textPaint.setColor(altTextColor);
			canvas.drawText(subLabel, x, y - textSize / 3, textPaint);

		}

	}

	/**
	 * Find coordinate of specified button
	 * 
	 * @param action
	 *            - search button action id
	 * @return Point object with coordinates
	 */
	public Point findButtonPosition(int action) {
		// Returns (0,0) when no cell carries the action. The break leaves only the inner loop, so
		// a match in a later row replaces an earlier one.
		Point result = new Point();

		for (int j = 0; j < 5; j++) {
			for (int i = 0; i < 5; i++) {
				if (buttonGrid[i][j].action == action) {
					result.x = buttonGrid[i][j].x;
					result.y = buttonGrid[i][j].y;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Makes the menu visible with the 200 ms fade-in and clears any leftover highlight.
	 */
	public void show() {
		setVisibility(View.VISIBLE);
		startAnimation(showAnimation);
		TouchButton.getInstance().removeButton(0);
	}

	public void hide() {
		// Hides at once, without a fade.
		TouchButton.getInstance().removeButton(0);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * (Re)loads UI context dependent resources and recalculates screen
	 * positions
	 * 
	 * @param size
	 *            - default button size
	 * @param w
	 *            - x coordinate of menu center in pixels
	 * @param h
	 *            - y coordinate of menu center in pixels
	 */
	public void updateLayout(float size, int w, int h) {
		// The text size is recomputed on every call. Both renderers are rebuilt only when size
		// changes, cells are placed only when the center moves or the cache is stale, and the
		// cache is repainted when any of these changed.
		textSize = size / 3.8f;
		textPaint.setTextSize(textSize);

		if (lastSize != size) {
			largeRenderer = new GlowCache((int) (size), (int) (size * 0.3), false,
					Bitmap.Config.ARGB_8888, UtilityHelpers.isProcessNamed(
							context, UtilityHelpers.appPackage), true, (int) (size * 0.16));
			smallRenderer = new GlowCache((int) (size), (int) (size * 0.3), false,
					Bitmap.Config.ARGB_8888, true, true, (int) (size * 0.16));
		}

		// Example: size 100 gives buttonRadius 93 and touchRadius 105. Then dX = 2r·sin 30° = 93
		// and dY = 2r·cos 30° ≈ 161, so neighbours in a row are 186 px apart and diagonal
		// neighbours are also 186 px away, packing the circles edge to edge.
		buttonRadius = size * 0.93;
		touchRadius = size * 1.05;

		double dX = 2 * buttonRadius * Math.sin(Math.toRadians(30));
		double dY = 2 * buttonRadius * Math.cos(Math.toRadians(30));

		if (lastWidth != w || lastHeight != h || bitmapStale) {

			// Rows 0, 2 and 4 (the second index) are shifted by dX against rows 1 and 3. Cell
			// [2][1] sits exactly on (w, h), and the rows step by dY from h - dY to h + 3dY.
			buttonGrid[0][0].x = (int) (w - dX - 2 * buttonRadius);
			buttonGrid[0][0].y = (int) (h - dY);

			buttonGrid[1][0].x = (int) (w - dX);
			buttonGrid[1][0].y = (int) (h - dY);

			buttonGrid[2][0].x = (int) (w + dX);
			buttonGrid[2][0].y = (int) (h - dY);

			buttonGrid[3][0].x = (int) (w + dX + 2 * buttonRadius);
			buttonGrid[3][0].y = (int) (h - dY);

			buttonGrid[4][0].x = (int) (w + dX + 4 * buttonRadius);
			buttonGrid[4][0].y = (int) (h - dY);

			buttonGrid[0][2].x = (int) (w - dX - 2 * buttonRadius);
			buttonGrid[0][2].y = (int) (h + dY);

			buttonGrid[1][2].x = (int) (w - dX);
			buttonGrid[1][2].y = (int) (h + dY);

			buttonGrid[2][2].x = (int) (w + dX);
			buttonGrid[2][2].y = (int) (h + dY);

			buttonGrid[3][2].x = (int) (w + dX + 2 * buttonRadius);
			buttonGrid[3][2].y = (int) (h + dY);

			buttonGrid[4][2].x = (int) (w + dX + 4 * buttonRadius);
			buttonGrid[4][2].y = (int) (h + dY);

			buttonGrid[0][1].x = (int) (w - 4 * buttonRadius);
			buttonGrid[0][1].y = h;

			buttonGrid[1][1].x = (int) (w - 2 * buttonRadius);
			buttonGrid[1][1].y = h;

			buttonGrid[2][1].x = w;
			buttonGrid[2][1].y = h;

			buttonGrid[3][1].x = (int) (w + 2 * buttonRadius);
			buttonGrid[3][1].y = h;

			buttonGrid[4][1].x = (int) (w + 4 * buttonRadius);
			buttonGrid[4][1].y = h;

			buttonGrid[0][3].x = (int) (w - 4 * buttonRadius);
			buttonGrid[0][3].y = (int) (h + 2 * dY);

			buttonGrid[1][3].x = (int) (w - 2 * buttonRadius);
			buttonGrid[1][3].y = (int) (h + 2 * dY);

			buttonGrid[2][3].x = w;
			buttonGrid[2][3].y = (int) (h + 2 * dY);

			buttonGrid[3][3].x = (int) (w + 2 * buttonRadius);
			buttonGrid[3][3].y = (int) (h + 2 * dY);

			buttonGrid[4][3].x = (int) (w + 4 * buttonRadius);
			buttonGrid[4][3].y = (int) (h + 2 * dY);

			buttonGrid[0][4].x = (int) (w - dX - 2 * buttonRadius);
			buttonGrid[0][4].y = (int) (h + 3 * dY);

			buttonGrid[1][4].x = (int) (w - dX);
			buttonGrid[1][4].y = (int) (h + 3 * dY);

			buttonGrid[2][4].x = (int) (w + dX);
			buttonGrid[2][4].y = (int) (h + 3 * dY);

			buttonGrid[3][4].x = (int) (w + dX + 2 * buttonRadius);
			buttonGrid[3][4].y = (int) (h + 3 * dY);

			buttonGrid[4][4].x = (int) (w + dX + 4 * buttonRadius);
			buttonGrid[4][4].y = (int) (h + 3 * dY);

		}

		// The order matters: ensureBitmap may replace the cache, drawGrid clears it and draws the
		// background, and then each non-empty cell's glow goes on top. Cells are judged by their
		// action at this moment, so setButtonLabels must already have run for the current
		// orientation.
		if ((lastWidth != w || lastHeight != h) || (lastSize != size) || (bitmapStale)) {

			ensureBitmap();
			drawGrid(size, w, h);

			if (cacheBitmap != null && smallRenderer != null) {

				Canvas tmpCanvas = new Canvas(cacheBitmap);

				for (int j = 0; j < 5; j++) {
					for (int i = 0; i < 5; i++) {

						if (buttonGrid[i][j].action != -1) {

							smallRenderer.draw(tmpCanvas, buttonGrid[i][j].x, buttonGrid[i][j].y,
									colorForIndex(buttonGrid[i][j].colorIndex), false, 0, 0);
						}

					}
				}
			}
		}

		// Stored last, so the comparisons above see the previous call's values.
		lastWidth = w;
		lastHeight = h;
		lastSize = size;

		return;

	}

	/**
	 * Obtains all needed resources
	 */
	protected void loadLabels(Resources r) {
		// Reads colors and localised strings, uppercasing some, and sets textPaint to centered
		// text at 85% width; updateLayout later overrides the text size.
		iconColor = r.getColor(R.color.unit_color);
		unitColor = r.getColor(R.color.unit_color);
		textColor = r.getColor(R.color.text_color);

		// Captions start in the base UI color; loadPreferences replaces it with the profile color.
		altTextColor = unitColor;

		String UNITS_KMPH = r.getString(R.string.speed_units_km).toUpperCase();
		String UNITS_KT = r.getString(R.string.speed_units_knots).toUpperCase();
		String UNITS_MIPH = r.getString(R.string.speed_units_ml).toUpperCase();
		String UNITS_SET = r.getString(R.string.set_units);

		hudLabel = r.getString(R.string.menu_hud);
		dashboardLabel = r.getString(R.string.menu_touch_dashboard);
		resetLabel = r.getString(R.string.reset_max_speed);
		String soundOn = r.getString(R.string.sound);
		String soundOn1 = r.getString(R.string.list_on).toUpperCase();
		offLabel = r.getString(R.string.list_off).toUpperCase();
		backLabel = r.getString(R.string.back_menu);
		speedEdgeLabel = r.getString(R.string.pref_speed_edge_title);

		exitLabel = r.getString(R.string.app_exit).toUpperCase();
		parkExitLabel = r.getString(R.string.app_exit_park).toUpperCase();
		appsLabel = r.getString(R.string.dash_mode_applications);
		commLabel = r.getString(R.string.dash_mode_communication);
		naviLabel = r.getString(R.string.dash_mode_navigation);
		
		alarmsLabel = r.getString(R.string.alarms_menu);
		unitsLabel = r.getString(R.string.units_menu);
		
		dayModeLabel = r.getString(R.string.nightmode_switch_day);		
		nightModeLabel = r.getString(R.string.nightmode_switch_night);
		
		unitsAlarmsLabel = r.getString(R.string.units_alarm_menu);
		
		profilesLabel = r.getString(R.string.profiles_menu);
		
		menuLabel = r.getString(R.string.button_menu);

		typeface = Typeface.create("sans", Typeface.NORMAL);

		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.85f);

	}

	
	private void refreshLabels() {
	}

	/**
	 * Find and activate menu button closest to touched point
	 */
	protected void activateNearestButton() {

		// Activates a cell whose center lies strictly within buttonRadius of the stored touch
		// point; a release between circles activates nothing.
		for (int j = 0; j < 5; j++) {
			for (int i = 0; i < 5; i++) {
				if ((buttonGrid[i][j].action != -1) && (buttonRadius > distanceToButton(i, j))) {
					activateButton(buttonGrid[i][j].action);
					break;

				}
			}
		}
	}

	public void onAnimationEnd(Animation animation) {

		// After the hide fade, the view is made invisible before the animation is cleared.
		if (animation == hideAnimation) {
			setVisibility(View.INVISIBLE);
		}

		clearAnimation();
		setAnimation(null);
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A newly allocated cache holds no menu drawing yet, so labels are reapplied for the
		// current orientation; its contents appear once updateLayout sees the stale flag.
		boolean haveCache = ensureBitmap();
		if(haveCache) {
			setButtonLabels(!landscape);
		}

		if (cacheBitmap != null) {

			synchronized (bitmapLock) {
				canvas.drawBitmap(cacheBitmap, 0, 0, null);
			}

		}

		// Each cell's subLabel is passed as drawButton's main text and its label as the caption.
		// With the null labels from setButtonLabels, each cell draws one centered text, split at a
		// line break.
		for (int j = 0; j < 5; j++) {
			for (int i = 0; i < 5; i++) {
				drawButton(canvas, buttonGrid[i][j].action, buttonGrid[i][j].x, buttonGrid[i][j].y,
						colorForIndex(buttonGrid[i][j].colorIndex), buttonGrid[i][j].subLabel,
						buttonGrid[i][j].label);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the spec sizes as given. Views under 10 px in either direction skip the
		// orientation and cache work, which avoids allocating a zero-sized bitmap.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if ((viewWidth >= 10) && (viewHeight >= 10)) {
			landscape = viewWidth >= viewHeight? true : false;
			ensureBitmap();
			setButtonLabels(!landscape);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Handled actions return true so the rest of the gesture keeps arriving; any other action
		// value returns false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX();
			touchY = event.getY();
			// The long press is armed only when the touch lands on a button; removing the task
			// first keeps a single one pending.
			if (handleTouchEvent(event)) {
				handler.removeCallbacks(longPressTask);
				handler.postDelayed(longPressTask, longPressTimeout);
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			// touchX and touchY stay at the down point during moves, so slop is measured from
			// there; once it is exceeded, the long press stays cancelled for the rest of the
			// gesture.
			if (Math.abs(touchX - event.getX()) > scrollSlop
					|| Math.abs(touchY - event.getY()) > scrollSlop) {
				handler.removeCallbacks(longPressTask);
				if (!handleTouchEvent(event)) {
					TouchButton.getInstance().removeButton(0);
					// Setting pressedRow to -1 makes a return to the same button count as entering
					// it again.
					pressedRow = -1;
				}
			}
			return true;

		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPressTask);
			// The release point, not the down point, picks the action, so sliding onto another
			// button and lifting there activates that one.
			touchX = event.getX();
			touchY = event.getY();
			TouchButton.getInstance().removeButton(0);
			handlePressState(false);
			handleTouchEvent(event);
			return true;

		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressTask);
			TouchButton.getInstance().removeButton(0);
			return true;

		default:
			return false;
		}

	}

	/**
	 * Processes touch events on menu view.
	 * 
	 * @param event
	 * @return true if point is inside some menu button, false otherwise
	 */
	protected boolean handleTouchEvent(MotionEvent event) {
		// For ACTION_DOWN and ACTION_MOVE, this highlights the cell under the point with a
		// triangle-shaped TouchButton in the cell's color at touchRadius, with haptic feedback.
		// Any other action matches no branch and returns false.
		float x = event.getX();
		float y = event.getY();

		for (int j = 0; j < 5; j++) {
			for (int i = 0; i < 5; i++) {
				if ((buttonGrid[i][j].action != -1) && (buttonRadius > distanceToPoint(i, j, x, y))) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (hapticEnabled) {
				            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						}
						pressedRow = i;
						pressedColumn = j;
						TouchButton.getInstance().addButton(0, buttonGrid[i][j].x,
								buttonGrid[i][j].y, (float) touchRadius, buttonGrid[i][j].label,
								buttonGrid[i][j].subLabel, TouchButton.shapeTriangle,
								colorForIndex(buttonGrid[i][j].colorIndex), false);

						return true;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						// Still inside the highlighted cell, so there is no new feedback or
						// highlight.
						if (i == pressedRow && j == pressedColumn) {
							return true;
						}

						if (hapticEnabled) {
				            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
						}

						// Every highlight uses id 0, so the old one is removed before the new one
						// is added.
						TouchButton.getInstance().removeButton(0);
						pressedRow = i;
						pressedColumn = j;
						TouchButton.getInstance().addButton(0, buttonGrid[i][j].x,
								buttonGrid[i][j].y, (float) touchRadius, buttonGrid[i][j].label,
								buttonGrid[i][j].subLabel, TouchButton.shapeTriangle,
								colorForIndex(buttonGrid[i][j].colorIndex), false);

						return true;

					}
				}
			}
		}

		return false;

	}

	/**
	 * Loads preferences: night mode, colors and speed units
	 */
	public void loadPreferences() {
		// Remembers the previous night mode so that a change can trigger a repaint below.
		boolean nightOld = nightMode;

		// When the profile yields no preferences, everything keeps its prior value.
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
			nightMode = sp.getBoolean("PREF_NIGHT_MODE", false);
			hapticEnabled = sp.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
			nightDimFactor = sp.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			sp.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			sp.getBoolean("PREF_USE_SPEED_LIMITS", true);
			hudMode = sp.getBoolean("PREF_IS_HUD_MODE",	false);

			// darkColor is the base color at half its HSV value; the buffer's value slot is
			// restored afterwards.
			unitColor = sp.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			altTextColor = unitColor;
			Color.colorToHSV(unitColor, hsvBuffer);
			float vOld = hsvBuffer[2];
			hsvBuffer[2] = 0.5f * hsvBuffer[2];
			darkColor = Color.HSVToColor(hsvBuffer);
			hsvBuffer[2] = vOld;

			// highlightColor equals unitColor, and secondary and accent come from the scheme;
			// tertiary is scheme color C passed through shiftHue with 45 and scaleSaturation with
			// 0.2.
			colorScheme.setBaseColor(unitColor);
			highlightColor = unitColor;
			secondaryColor = colorScheme.colorA;
			accentColor = colorScheme.colorB;
			tertiaryColor = ColorScheme.shiftHue(colorScheme.colorC, 45f);
			tertiaryColor = ColorScheme.scaleSaturation(tertiaryColor, 0.2f);

			// Red, cyan and textColor are reset on every load, so the night dimming below starts
			// from full values rather than already dimmed ones.
			redColor = 0xffff0000;
			cyanColor = 0xff00ffff;

			textColor = getResources().getColor(R.color.text_color);

			// Night mode darkens the palette and text colors by nightDimFactor.
			if(nightMode) {
				textColor = UtilityHelpers.darken(textColor, nightDimFactor);
				iconColor = UtilityHelpers.darken(iconColor, nightDimFactor);
				
				unitColor = UtilityHelpers.darken(unitColor, nightDimFactor);
				altTextColor = UtilityHelpers.darken(altTextColor, nightDimFactor);
				darkColor = UtilityHelpers.darken(darkColor, nightDimFactor);
				highlightColor = UtilityHelpers.darken(highlightColor, nightDimFactor);
				secondaryColor = UtilityHelpers.darken(secondaryColor, nightDimFactor);
				accentColor = UtilityHelpers.darken(accentColor, nightDimFactor);
				tertiaryColor = UtilityHelpers.darken(tertiaryColor, nightDimFactor);
				redColor = UtilityHelpers.darken(redColor, nightDimFactor);
				cyanColor = UtilityHelpers.darken(cyanColor, nightDimFactor);
			}
			
			// Must hold an integer string; anything else throws NumberFormatException here.
			speedUnitsMode = Integer.parseInt(sp.getString("PREF_SPEED_UNITS", "1"));

			// Refreshes the toggle captions so the HUD and night cells name the modes they switch
			// to.
			refreshLabels();
			updateHudLabel();
			updateNightLabel();
			
			// A night-mode change redraws the backdrop and button glows in the new colors, using
			// the last layout.
			if (nightOld != nightMode && cacheBitmap != null) {
				bitmapStale = true;
				updateLayout(lastSize, lastWidth, lastHeight);
			}

		}

	}

	/**
	 * Do action specified by button id
	 * 
	 * @param id
	 *            - action id
	 */
	protected void activateButton(int id) {
		// Actions 8, 9, 10, 13, 15 and 18 keep the menu open; falling through into default only
		// reaches its break.
		boolean keepOpen = false;

		switch (id) {
		case 8:
		case 9:
		case 10:
		case 13:
		case 15:
		case 18:
			keepOpen = true;
		default:
			break;
		}

		switch (id) {
		// Actions 1 and 2 store the next speed unit from speedUnitMap and are reported to the
		// listener as action 6. For example, speedUnitsMode 0 with action 1 stores 1, and an
		// unknown mode stores 0. Without preferences, the original id is reported.
		case 1:
		case 2: {
			SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
			if (sp != null) {
				int units;

				switch (speedUnitsMode) {
				case 0:
					if (id == 1) {
						units = speedUnitMap[0][0];
					} else {
						units = speedUnitMap[0][1];
					}
					break;
				case 2:
					if (id == 1) {
						units = speedUnitMap[2][0];
					} else {
						units = speedUnitMap[2][1];
					}
					break;
				case 1:
					if (id == 1) {
						units = speedUnitMap[1][0];
					} else {
						units = speedUnitMap[1][1];
					}
					break;
				default:
					units = 0;
					break;
				}

				SharedPreferences.Editor spe = sp.edit();
				spe.putString("PREF_SPEED_UNITS", String.valueOf(units));
				// commit writes synchronously, so the value is stored before the listener is
				// notified.
				spe.commit();
				id = 6;
			}
			break;
		}
		}
		
		// dataA tells the listener whether the menu stays open.
		notifyAction(id, keepOpen ? 1 : 0, 0);

		if (!keepOpen) {
			hide();
		} else {
			// While the menu stays open, only the highlight is cleared.
			TouchButton.getInstance().removeButton(0);
		}
	}

	/**
	 * Assign listener method to view
	 * 
	 * @param l
	 *            - action listener
	 */
	public void setOnActionListener(OnActionListener l) {
		actionListener = l;
	}

	/**
	 * Prepare menu show animation
	 */
	public void reopenMenu() {
		// Reloads preferences so colors and toggle captions are current, then replays the fade-in
		// without changing visibility.
		loadPreferences();
		startAnimation(showAnimation);
	}

	/**
	 * Handler for long press event.
	 */
	protected void onLongPress() {
	}

	
	/**
	 * Assigns each cell's text, action and palette index for the orientation; positions stay as
	 * updateLayout set them. Portrait uses all five rows, with units and alarms merged into action
	 * 15. Landscape fills only rows 0 to 2, with separate units (15) and alarms (18) cells, and
	 * puts park-and-exit, reset and exit in the left column. The toggle texts follow nightMode and
	 * hudMode as they are at this call.
	 */
	public void setButtonLabels(boolean portraitOrientation) {
		
		if(portraitOrientation) {
			
			buttonGrid[0][0].setContent(null, null, -1, 0);
			buttonGrid[1][0].setContent(null, nightMode ? dayModeLabel: nightModeLabel, 16, 0);
			buttonGrid[2][0].setContent(null, resetLabel, 4, 0);
			buttonGrid[3][0].setContent(null, null, -1, 0);
			buttonGrid[4][0].setContent(null, null, -1, 0);

			buttonGrid[0][1].setContent(null, null, -1, 0);
			buttonGrid[1][1].setContent(null, profilesLabel, 11, 0);
			buttonGrid[2][1].setContent(null, backLabel, 0, 0);
			buttonGrid[3][1].setContent(null, hudMode ? dashboardLabel : hudLabel, 5, 0);
			buttonGrid[4][1].setContent(null, null, -1, 0);
	
			buttonGrid[0][2].setContent(null, null, -1, 0);
			buttonGrid[1][2].setContent(null, unitsAlarmsLabel, 15, 0);
			if(!isMainMenu) {
				buttonGrid[2][2].setContent(null, resetLabel, 4, 0);
			} else {
				buttonGrid[2][2].setContent(null, menuLabel, 19, 6);
			}
			buttonGrid[3][2].setContent(null, null, -1, 0);
			buttonGrid[4][2].setContent(null, null, -1, 0);

			buttonGrid[0][3].setContent(null, null, -1, 0);
			buttonGrid[1][3].setContent(null, appsLabel, 8, 1);
			buttonGrid[2][3].setContent(null, commLabel, 10, 2); // COMM
			buttonGrid[3][3].setContent(null, naviLabel, 9, 3); // NAVI
			buttonGrid[4][3].setContent(null, null, -1, 0);

			buttonGrid[0][4].setContent(null, null, -1, 0);
			buttonGrid[1][4].setContent(null, exitLabel, 13, 4);
			buttonGrid[2][4].setContent(null, parkExitLabel, 20, 4);
			buttonGrid[3][4].setContent(null, null, -1, 0);
			buttonGrid[4][4].setContent(null, null, -1, 0);
			
		} else {
			
			buttonGrid[0][0].setContent(null, parkExitLabel, 20, 4);
			buttonGrid[1][0].setContent(null, nightMode ? dayModeLabel: nightModeLabel, 16, 0);
			buttonGrid[2][0].setContent(null, alarmsLabel, 18, 0);
			buttonGrid[3][0].setContent(null, naviLabel, 9, 3); // NAVI
			buttonGrid[4][0].setContent(null, null, -1, 0);

			buttonGrid[0][1].setContent(null, resetLabel, 4, 0);
			buttonGrid[1][1].setContent(null, profilesLabel, 11, 0);
			buttonGrid[2][1].setContent(null, backLabel, 0, 0);
			buttonGrid[3][1].setContent(null, hudMode ? dashboardLabel : hudLabel, 5, 0);
			buttonGrid[4][1].setContent(null, commLabel, 10, 2); // COMM
	
			buttonGrid[0][2].setContent(null, exitLabel, 13, 4);
			buttonGrid[1][2].setContent(null, unitsLabel, 15, 0);
			if(!isMainMenu) {
				buttonGrid[2][2].setContent(null, resetLabel, 4, 0);
			} else {
				buttonGrid[2][2].setContent(null, menuLabel, 19, 6);
			}
			buttonGrid[3][2].setContent(null, appsLabel, 8, 1);
			buttonGrid[4][2].setContent(null, null, -1, 0);

			buttonGrid[0][3].setContent(null, null, -1, 0);
			buttonGrid[1][3].setContent(null, null, -1, 0);
			buttonGrid[2][3].setContent(null, null, -1, 0);
			buttonGrid[3][3].setContent(null, null, -1, 0);
			buttonGrid[4][3].setContent(null, null, -1, 0);

			buttonGrid[0][4].setContent(null, null, -1, 0);
			buttonGrid[1][4].setContent(null, null, -1, 0);
			buttonGrid[2][4].setContent(null, null, -1, 0);
			buttonGrid[3][4].setContent(null, null, -1, 0);
			buttonGrid[4][4].setContent(null, null, -1, 0);
			
		}
		
	}

	/**
	 * Scratch buffer reused by loadPreferences for HSV conversion.
	 */
	float[] hsvBuffer = new float[] { 0f, 0f, 0f };

}
