/*
 * Draws a 4-by-5 hexagonally staggered grid of round buttons on a translucent backdrop and turns
 * touches on them into action callbacks. Callers place buttons with setButton or
 * setButtonWithIcon, which map a shortcut number to a grid cell. setSize and setOrigin then
 * compute pixel centers through layoutCells. onTouchEvent hit-tests against those centers and
 * highlights the touched cell through the shared TouchButton instance. On release, or after the
 * long-press timeout, it reports the cell's action to the listener and fades the view out. Colors
 * come from the current profile preferences each time show runs, and night mode darkens them.
 */
package com.valnozo.core.widget.buttons;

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

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.applauncher.IconRenderer;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.GlowCache;
import com.valnozo.core.views.TouchButton;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.PairChangeListener;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

/**
 * Registers itself as listener of both fade animations so onAnimationEnd can make the view
 * invisible once the fade-out ends.
 */
public class ButtonGrid extends View implements Animation.AnimationListener {
	/**
	 * Parsed from the string SDK field; drawCell uses it to decide whether the glow cache may
	 * draw.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

	protected Context context;

	protected Typeface  typeface;

	protected Animation showAnimation;
	protected Animation hideAnimation;
	/**
	 * Optional bitmap painted at the top-left corner over the backdrop and before the buttons;
	 * null skips it.
	 */
	protected Bitmap background = null;

	Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected float density = 1f;

	protected float textHeight = 0;

	protected int unitColor = ColorDefaults.DEFAULT_COLOR, highlightColor = ColorDefaults.DEFAULT_COLOR, iconColor = ColorDefaults.DEFAULT_COLOR;		// цвет рисовалки
	protected int primaryColor, secondaryColor, tertiaryColor, accentColor, alertColor = Color.RED;
	protected int textColor = ColorDefaults.DEFAULT_COLOR, labelColor = ColorDefaults.DEFAULT_COLOR;

	protected ColorScheme colorScheme = new ColorScheme();

	protected String backLabel = "BACK";
	protected String [] labels = null;

	/**
	 * Distance in pixels the finger may drift from the down point before the long-press timer is
	 * cancelled; init sets it to twice the scaled scroll bar size.
	 */
	protected int touchSlop = 1;

	/**
	 * Shared by all instances and overwritten by every init with the system long-press delay in
	 * milliseconds.
	 */
	public static int longPressTimeout;
	private GlowCache glow = null;

	private int width = 0;
	private int height = 0;
	private boolean landscape = false;
	/**
	 * Hit and spacing radius, 0.93 of the cell size; a touch counts only when strictly closer than
	 * this to a cell center.
	 */
	private double buttonRadius = 0.0;
	/**
	 * Radius of the highlight drawn through TouchButton, 1.05 of the cell size, so the highlight
	 * is a little larger than the hit area.
	 */
	private double touchRadius = 0.0;
	/**
	 * Cell size last passed to setSize; it is zero until then, which makes every radius zero so
	 * that no hit test succeeds.
	 */
	private float size = 0;
	/**
	 * Starting at -1 makes the first setSize always lay out the cells.
	 */
	private int lastWidth = -1;
	private int lastHeight = -1;
	private int originX = 0;
	private int originY = 0;
	
	/**
	 * Evaluated while density is still 1; init recomputes it from the real density. drawIcon keeps
	 * this margin on each side of a caption.
	 */
	float padding = 5f * density;
	private Paint bitmapPaint = new Paint();

	/**
	 * Cell currently highlighted; onTouchEvent sets selectedColumn to -1 when the finger leaves
	 * every button.
	 */
	private int selectedColumn = 0;
	private int selectedRow = 0;

	/**
	 * Point used by the press and release hit tests: the down point for a long press, the lift
	 * point for a release.
	 */
	private float downX = 0, downY = 0;
	private Handler handler = new Handler();
	/**
	 * Set once the long-press runnable has run, so that the following ACTION_UP does not also send
	 * a release.
	 */
	private boolean longPressFired = false;

	protected boolean hapticFeedback = true;
	/**
	 * Posted on ACTION_DOWN over a button and removed on a move past the slop, on up or on cancel;
	 * if it runs, the cell under the down point gets a press action.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			longPressFired = true;
			dispatchPress(true);
		}
	};

	/**
	 * Scratch HSV buffer reused by loadPreferences.
	 */
	float hsv[] = {0f, 0f, 0f};
	private boolean nightMode = false;
	/**
	 * Static, so the dim factor read by one instance applies to all of them.
	 */
	private static float nightDim = 1.0f;

	/**
	 * Receives the widget, the touched cell's action code, 1 for a press or 0 for a release, and a
	 * type that this class always sends as 0.
	 */
	public interface OnActionListener {
		boolean onAction(ButtonGrid widget, int slot, int action, int type);
	}

	private OnActionListener onActionListener;
	
	private PairChangeListener commandSink = null;

	/**
	 * Fixed grid dimensions; layoutCells positions cells only for exactly 4 columns and 5 rows.
	 */
	final int columns = 4;
	final int rows = 5;
	
	/**
	 * Together with keyRows, this maps a shortcut number to its cell. Shortcut 0 goes to
	 * cells[2][2], 6 to cells[1][2] (the back button), and 15 to 19 fill column 3 from top to
	 * bottom. Both arrays have 20 entries, matching the labels array.
	 */
	private static final int [] keyColumns = 
		{ 2, 2, 1, 0, 1, 2, 1, 0, 0, 0, 1, 2, 2, 1, 0, 3, 3, 3, 3, 3 };

	private static final int [] keyRows = 
		{ 2, 3, 3, 2, 1, 1, 2, 3, 1, 0, 0, 0, 4, 4, 4, 0, 1, 2, 3, 4 };

	/**
	 * One button. An action of -1 hides it and makes it ignore touches, and -2 marks the back
	 * button; x and y are pixel centers filled by layoutCells, and slot picks the color in
	 * colorFor.
	 */
	public class Cell {
		public String primaryLabel, secondaryLabel;
		public int action, x, y, slot, style;	
		public Bitmap icon;
		public Cell(String priLabel, String secLabel, int act, int posX, int posY, int aSlot) {

			primaryLabel = priLabel;
			secondaryLabel = secLabel;
			action = act;
			x = posX;
			y = posY;
			slot = aSlot;
			style = 0;
			icon = null;
		}

		/**
		 * Replaces the content but keeps the position; clearing the icon makes drawCell draw text.
		 */
		public void set(String priLabel, String secLabel, int act, int aSlot, int aStyle) {
			primaryLabel = priLabel;
			secondaryLabel = secLabel;
			action = act;
			slot = aSlot;
			style = aStyle;
			icon = null;
		}

		public void setWithIcon(String priLabel, String secLabel, int act, int aSlot, int aStyle, Bitmap aIcon) {
			primaryLabel = priLabel;
			secondaryLabel = secLabel;
			action = act;
			slot = aSlot;
			style = aStyle;
			icon = aIcon;
		}
	};

	/**
	 * Indexed [column][row]; the constructor fills every entry.
	 */
	protected final Cell[][] cells = new Cell[columns][rows];

	public ButtonGrid(Context context) {
		super(context);
		
		// Twenty entries, one per shortcut number; only 0 to 8 get placeholder names here, and
		// loadColors replaces entry 6 with the localized back text.
		labels = new String[20];
		labels[0] = "Zero";
		labels[1] = "One";
		labels[2] = "Two";
		labels[3] = "Three";
		labels[4] = "Four";
		labels[5] = "Five";
		labels[6] = "Back";
		labels[7] = "Seven";
		labels[8] = "Eight";
		
		 // Positions given here are overwritten by layoutCells once a size or origin is set.
		 cells[0][0] = new Cell(null, null,			-1,	0, 0, 0);
		 cells[1][0] = new Cell (null, null,		-1,	0, 0, 0);
		 cells[2][0] = new Cell (null, null,		-1,	0, 0, 0);
		 cells[3][0] = new Cell (null, null,		-1,	0, 0, 0);

		 cells[0][1] = new Cell(null, null,			-1,	0, 0, 0);
		 cells[1][1] = new Cell(null, labels[4],		-1,	0, 0, 0);			// Четыре
		 cells[2][1] = new Cell(null, labels[5],		-1,	0, 0, 0);			// Пять
		 cells[3][1] = new Cell(null, null,			-1,	0, 0, 0);

		 cells[0][2] = new Cell(null, labels[3],		-1,	0, 1, 0);			// Три
		 // Every cell starts hidden with action -1 except this back button with -2. It takes the
		 // placeholder text now, and only reset later gives it the localized label from labels[6].
		 cells[1][2] = new Cell(null, labels[6],		-2,	0, 1, 0);		// back
		 cells[2][2] = new Cell(null, labels[0],		-1,	1, 1, 0);			// Ноль
		 cells[3][2] = new Cell(null, null,			-1,	1, 1, 0);

		 cells[0][3] = new Cell(null, null,			-1,	0, 2, 0);
		 cells[1][3] = new Cell(null, labels[2],		-1,	0, 2, 0);			// Два
		 cells[2][3] = new Cell(null, labels[1],		-1,	1, 2, 0);			// Один
		 cells[3][3] = new Cell(null, null,			-1,	1, 2, 0);

		 cells[0][4] = new Cell(null, null,			-1,	0, 2, 0);
		 cells[1][4] = new Cell(null, null,			-1,	0, 2, 0);
		 cells[2][4] = new Cell(null, null,			-1,	1, 2, 0);
		 cells[3][4] = new Cell(null, null,			-1,	1, 2, 0);

		
		init(context);
	}

	/**
	 * Lays out the cells around (x0, y0), which becomes the center of cells[1][2]. Even rows sit
	 * at multiples of twice buttonRadius, odd rows shift by axDist, and rows are ayDist apart.
	 * With size 30, buttonRadius is 27.9 and axDist equals it because sin 30° is 0.5; ayDist is
	 * about 48.3. So row 0 lies about 96 pixels above y0, and column 3 of row 2 about 111 pixels
	 * right of x0.
	 */
	protected void layoutCells(float size, int x0, int y0) {

		float cellSize = size;
		buttonRadius	= cellSize * 0.93;
		touchRadius		= cellSize * 1.05;
		double axDist	= buttonRadius * 2.0 * Math.sin(Math.toRadians(30.0));
		double ayDist	= buttonRadius * 2.0 * Math.cos(Math.toRadians(30.0));

		// staggered rows, hexagonal packing
		if( columns == 4 && rows == 5)
		{
			cells[0][0].x = (int)(x0 - buttonRadius * 2.0);
			cells[0][0].y = (int)(y0 - ayDist * 2.0);
			cells[1][0].x = x0;
			cells[1][0].y = (int)(y0 - ayDist * 2.0);
			cells[2][0].x = (int)(x0 + buttonRadius * 2.0);
			cells[2][0].y = (int)(y0 - ayDist * 2.0);
			cells[3][0].x = (int)(x0 + buttonRadius * 4.0);
			cells[3][0].y = (int)(y0 - ayDist * 2.0);

			cells[0][1].x = (int)(x0 - axDist - buttonRadius * 2.0);
			cells[0][1].y = (int)(y0 - ayDist);
			cells[1][1].x = (int)(x0 - axDist);
			cells[1][1].y = (int)(y0 - ayDist);
			cells[2][1].x = (int)(x0 + axDist);
			cells[2][1].y = (int)(y0 - ayDist);
			cells[3][1].x = (int)(x0 + axDist + buttonRadius * 2.0);
			cells[3][1].y = (int)(y0 - ayDist);

			cells[0][2].x = (int)(x0 - buttonRadius * 2.0);
			cells[0][2].y = y0;
			cells[1][2].x = x0;
			cells[1][2].y = y0;
			cells[2][2].x = (int)(x0 + buttonRadius * 2.0);
			cells[2][2].y = y0;
			cells[3][2].x = (int)(x0 + buttonRadius * 4.0);
			cells[3][2].y = y0;

			cells[0][3].x = (int)(x0 - axDist - buttonRadius * 2.0);
			cells[0][3].y = (int)(y0 + ayDist);
			cells[1][3].x = (int)(x0 - axDist);
			cells[1][3].y = (int)(y0 + ayDist);
			cells[2][3].x = (int)(x0 + axDist);
			cells[2][3].y = (int)(y0 + ayDist);
			cells[3][3].x = (int)(x0 + axDist + buttonRadius * 2.0);
			cells[3][3].y = (int)(y0 + ayDist);

			cells[0][4].x = (int)(x0 - buttonRadius * 2.0);
			cells[0][4].y = (int)(y0 + ayDist * 2.0);
			cells[1][4].x = x0;
			cells[1][4].y = (int)(y0 + ayDist * 2.0);
			cells[2][4].x = (int)(x0 + buttonRadius * 2.0);
			cells[2][4].y = (int)(y0 + ayDist * 2.0);
			cells[3][4].x = (int)(x0 + buttonRadius * 4.0);
			cells[3][4].y = (int)(y0 + ayDist * 2.0);

		}
	}

	
	protected void init(Context context) {
		this.context = context;
		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);

		// load density
		Resources r = this.getResources();

		// Real size of one pixel unit from resources; text height and padding scale by it, though
		// setSize later replaces textHeight with a value derived from the cell size.
		density = r.getDimension(DimenIds.one_pixel_real);
		textHeight = 18.0f * density;
		padding = 5.0f * density;

		// get different needed colors
		loadColors(r);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.argb(192, 0, 0, 0));

		touchSlop = 2 * ViewConfiguration.get(context).getScaledScrollBarSize();
		longPressTimeout = ViewConfiguration.getLongPressTimeout();

		// Both fades last 200 ms and keep their end state.
		showAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		showAnimation.setDuration(200);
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
		
		// Preference colors override the resource colors loaded just above.
		loadPreferences();
	}


	/**
	 * Reads resource colors and the back label and sets up textPaint; labelColor starts equal to
	 * unitColor.
	 */
	protected void loadColors(Resources r) {
		iconColor = r.getColor(ColorRes.unit_color);
		unitColor = r.getColor(ColorRes.unit_color);
		textColor = r.getColor(ColorRes.text_color);
		labelColor = unitColor;

		// FONT purposes
		//get a typeface object to apply the appearance to text
		typeface = Typeface.create("sans", Typeface.NORMAL);
		textPaint.setTypeface(typeface);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textHeight);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextScaleX(0.85f);

		backLabel = r.getString(ResourceIds.back_menu);
		// Only the labels array changes here; the back cell's text is refreshed from it in reset.
		labels[6] = backLabel;
	}

	/**
	 * With no listener the action counts as handled and true is returned; otherwise the listener's
	 * result is passed back, though the callers here do not read it.
	 */
	public boolean notifyAction(int code, int action, int type) {
		if(onActionListener != null) {
			return onActionListener.onAction(this, code, action, type);
		}
		return true;
	}


	/**
	 * Euclidean distance in pixels between a cell center and a point.
	 */
	private double distanceToPoint(int column, int row, float x, float y)
	{
		double dx, dy;

		dx = cells[column][row].x - x;
		dy = cells[column][row].y - y;

		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Measures from the stored touch point, not from the current event.
	 */
	private double distanceToCell(int column, int row)
	{
		return distanceToPoint(column, row, downX, downY);
	}


	/**
	 * Reports action 0 for the code and then fades the whole grid out, so every hit on release
	 * closes the widget.
	 */
	protected void releaseAction(int action) {
		notifyAction(action, 0, 0);
		hide();
	}

	/**
	 * Reports action 1 for a long press, then hides the grid just as a release does.
	 */
	protected void pressAction(int action) {
		notifyAction(action, 1, 0);
		hide();
	}

	/**
	 * Runs the hit test under the instance lock; true comes from the long-press runnable, false
	 * from ACTION_UP.
	 */
	private void dispatchPress(boolean longPress) {
		synchronized (ButtonGrid.this) {
			if(longPress) {
				pressNearest();
			} else
				releaseNearest();
		}

	}
	/**
	 * Sends a release for a visible cell whose center lies within buttonRadius of downX/downY.
	 * Neighboring centers are exactly 2 × buttonRadius apart, so at most one cell can be in range.
	 */
	protected void releaseNearest() {
		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < columns; x++)
			{
				if (cells[x][y] != null && cells[x][y].action != -1) {
					double d = distanceToCell(x, y);

					if (buttonRadius > d) {
						releaseAction(cells[x][y].action);
						break;
					}
				}
			}
		}
	}

	/**
	 * Same scan as releaseNearest, but sends a press for the matched cell.
	 */
	protected void pressNearest() {
		for(int y = 0; y < rows; y++)
		{
			for(int x = 0; x < columns; x++)
			{
				if (cells[x][y] != null && cells[x][y].action != -1) {
					double d = distanceToCell(x, y);

					if (buttonRadius > d)
					{
						pressAction(cells[x][y].action);
						break;
					}
				}
			}
		}
	}

	/**
	 * Maps slots 1 to 5 to the preference-derived colors; slot 0 or any other value falls back to
	 * unitColor.
	 */
	private int colorFor(int slot) {
		switch(slot) {
		case 1:
			return this.primaryColor;
		case 2:
			return this.secondaryColor;
		case 3:
			return this.tertiaryColor;
		case 4:
			return this.alertColor;
		case 5:
			return this.accentColor;
		}
		return unitColor;
	}


	/**
	 * Hit-tests the event's own coordinates. On ACTION_DOWN over a visible cell, it vibrates if
	 * enabled, records the cell and shows the highlight. On ACTION_MOVE it swaps the highlight
	 * only when the cell differs from the recorded one. It returns true for a hit on down or move,
	 * and false otherwise, including for ACTION_UP.
	 */
	protected boolean handleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		double d;

		for(int yy = 0; yy < rows; yy++)
		{
			for(int xx = 0; xx < columns; xx++)
			{
				if (cells[xx][yy] != null && cells[xx][yy].action != -1) {
					d = distanceToPoint(xx, yy, x, y);

					if (buttonRadius > d) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if(hapticFeedback)
								performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							selectedColumn = xx;
							selectedRow = yy;						

							// Highlight id 0 is the only one this class uses, so the
							// removeButton(0) calls clear it; its caption is the primary label, or
							// the secondary one when there is none.
							TouchButton.getInstance().addAnimatedButton(0, cells[xx][yy].x, cells[xx][yy].y, 
									(float)touchRadius, null, cells[xx][yy].primaryLabel == null ? cells[xx][yy].secondaryLabel : cells[xx][yy].primaryLabel,
											TouchButton.shapeTriangle, colorFor(cells[xx][yy].slot), false, 0.5f);

							return true;							

						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							if(xx != selectedColumn || yy != selectedRow) {
								if(hapticFeedback)
									performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

								TouchButton.getInstance().removeButton(0);

								selectedColumn = xx;
								selectedRow = yy;						
								TouchButton.getInstance().addAnimatedButton(0, cells[xx][yy].x, cells[xx][yy].y, 
										(float)touchRadius, null, cells[xx][yy].primaryLabel == null ? cells[xx][yy].secondaryLabel : cells[xx][yy].primaryLabel,
												TouchButton.shapeTriangle, colorFor(cells[xx][yy].slot), false, 0.5f);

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
	protected void onDraw(Canvas canvas) {
		// Paints the whole view half-transparent black through textPaint, so textPaint's color
		// must be set again before any text, which drawCell and drawIcon do.
		textPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), textPaint);

		if(background != null)
			canvas.drawBitmap(background, 0.0f, 0.0f, null);

		for(int yy = 0; yy < rows; yy++)
		{
			for(int xx = 0; xx < columns; xx++)
			{
				if (cells[xx][yy] != null && cells[xx][yy].action != -1) {
					drawCell(canvas, cells[xx][yy].action, cells[xx][yy].x, cells[xx][yy].y, colorFor(cells[xx][yy].slot),
							cells[xx][yy].secondaryLabel, cells[xx][yy].primaryLabel, cells[xx][yy].style, cells[xx][yy].icon);
				}
			}

		}
	}

	@Override
	protected void onMeasure(int specWidth, int specHeight) {
		// Ignores specs under 10 pixels on either side; otherwise it reports orientation to
		// onOrientation with vertical true when height exceeds width, so a square counts as
		// landscape.
		super.onMeasure(specWidth, specHeight);
		width = MeasureSpec.getSize(specWidth);
		height = MeasureSpec.getSize(specHeight);

		if (width < 10 || height < 10)
			return;

		if (width >= height)
			landscape = true;
		else
			landscape = false;

		onOrientation(!landscape);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x, y;

		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			// A new gesture clears the long-press flag and stores the down point that a later long
			// press tests.
			longPressFired = false;
			downX = event.getX();
			downY = event.getY();

			// check direct hit
			if(handleTouch(event)) {
				// Removing before posting keeps at most one long press pending.
				handler.removeCallbacks(longPressRunnable);
				handler.postDelayed(longPressRunnable, longPressTimeout);
			}

			return true;

		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();

			// Moves within touchSlop of the down point keep the long-press timer running; beyond
			// it, the timer is cancelled for the rest of the gesture.
			if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
				handler.removeCallbacks(longPressRunnable);

				if(!handleTouch(event)) 
				{
					// выключаем
					TouchButton.getInstance().removeButton(0);
					// -1 matches no column, so entering any button again, including the previous
					// one, redraws the highlight.
					selectedColumn = -1;
				}
			}
			return true;

		case MotionEvent.ACTION_UP:

			handler.removeCallbacks(longPressRunnable);

			// The release is hit-tested at the lift point, so sliding onto another button and
			// lifting there selects that one.
			this.downX = event.getX();
			this.downY = event.getY();

			TouchButton.getInstance().removeButton(0);			

			// Simulate release
			if(!longPressFired)
				dispatchPress(false);

			// check direct hit
			handleTouch(event);

			return true;

		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacks(longPressRunnable);
			TouchButton.getInstance().removeButton(0);
			return true;
		}

		return false;
	}


	/**
	 * Skips cells with action -1. The glow is drawn first, only once setSize has built the cache
	 * and the platform is older than API 14 or the view is not hardware accelerated. A cell with
	 * an icon is drawn through drawIcon in a box twice the cell size; otherwise textPaint draws
	 * text centered on x. Here label is the cell's secondary text and num its primary text.
	 */
	protected void drawCell(Canvas canvas, int action, int x, int y, int color, String label, String num, int Style, Bitmap aIcon) {

        if(action != -1) {
	    	if (this.glow != null &&
	    		(sdkVersion < 14 || !ApiFeatures.getInstance().getAdapter().isViewHardwareAccelerated(this))) 
	        {
	    		this.glow.draw(canvas, x, y, color, true, Color.BLACK, (int) (density * 15.0f));
	    	}

	    	if(aIcon != null) {
				this.drawIcon(canvas, size * 2.0f, size * 2.0f, x, y, aIcon, label);
				return;
			}
	    	
	    	this.textPaint.setColor(this.unitColor);

	    	// With both texts, the primary sits above center at y - textHeight/3 in labelColor.
	    	// The secondary sits below at y + textHeight, in textColor for style 0 or labelColor
	    	// otherwise.
	    	if (label != null && num != null) {
	    		if(Style == 0)
	    			 this.textPaint.setColor(this.textColor);
				else
					this.textPaint.setColor(this.labelColor);
	    		
	    		canvas.drawText(label, x, y + this.textHeight, this.textPaint);
	    		this.textPaint.setColor(this.labelColor);
	    		canvas.drawText(num, x, y - this.textHeight / 3, this.textPaint);
	    		
	    	} else {
	    		// A non-empty primary text replaces the secondary one and picks its color by
	    		// style; otherwise the secondary is drawn in unitColor.
	    		if(num != null && num.length() > 0) 
	    		{
	    			if(Style == 0)
	    				 this.textPaint.setColor(this.textColor);
					else
						this.textPaint.setColor(this.labelColor);
	    			label = num;
	    		}	    
	    		
	    		// разберем кнопку на строки
	    		int newLineIndex = label.indexOf('\n', 1);
	    		if(newLineIndex == -1) {
	    	    	canvas.drawText(label, x, y + this.textHeight / 2, this.textPaint);	    			
	    		} else {
		    		int secondLine = newLineIndex + 1;
		    		int thirdLine = label.indexOf('\n', secondLine);
		    		if(thirdLine == -1) {
			    		canvas.drawText(label, 0, newLineIndex, x, y - this.textHeight / 3, this.textPaint);
			    		canvas.drawText(label, secondLine, label.length(), x, y + this.textHeight, this.textPaint);	    			
		    		} else {
			    		canvas.drawText(label, 0, newLineIndex, x, y - this.textHeight / 2, this.textPaint);
			    		canvas.drawText(label, secondLine, thirdLine, x, y + this.textHeight / 2, this.textPaint);
			    		canvas.drawText(label, thirdLine + 1, label.length(), x, y + this.textHeight * 1.5f, this.textPaint);	    			
		    		}
	    		}
	    	}        	
	    	
        }
	}

	/**
	 * When icon is null, a shortcut drawable is rendered instead. Small icons are scaled up: with
	 * a 60-pixel box, iconSize is 39, so a 24-pixel icon (36 < 39) becomes 39 × 39 centered on the
	 * cell. A 32-pixel icon (48 ≥ 39) is drawn at its own size, centered.
	 */
	protected void drawIcon(Canvas canvas, float boxHeight, float boxWidth, int x, int y, Bitmap icon, String label) {
		String text = label;
		Bitmap source;
		if (icon == null) {
			source = IconRenderer.createIcon(getResources().getDrawable(DrawableIds.app_shortcut), context);
		} else {
			source = icon;
		}

		int iconWidth = source.getWidth();
		int iconHeight = source.getHeight();
		float top = y - iconHeight / 2;
		float iconSize = Math.min(boxWidth, boxHeight) * 0.65f;

		// small icons are scaled up to fit the cell
		if (Math.max(iconWidth, iconHeight) * 1.5 < iconSize) {
			int scaledSize = (int) iconSize;
			float scale = scaledSize;
			Matrix matrix = new Matrix();
			matrix.postScale(scale / iconWidth, scale / iconHeight);
			Bitmap scaled = Bitmap.createBitmap(source, 0, 0, iconWidth, iconHeight, matrix, true);
			int half = scaledSize / 2;
			canvas.drawBitmap(scaled, x - half, y - half, bitmapPaint);
		} else {
			canvas.drawBitmap(source, x - iconWidth / 2, top, null);
		}

		float textX = x;
		// Caption baseline one text height below the top of the box.
		float textY = y - boxHeight / 2.0f + textHeight;
		int length = label.length();
		float[] widths = new float[length];
		textPaint.getTextWidths(label, widths);

		// cut the caption where it no longer fits
		int fit = 0;
		float total = 0.0f;
		for (; fit < length; fit++) {
			total += widths[fit];
			if (total > boxWidth - padding * 2.0f) {
				break;
			}
		}
		// If even the first character overflows, fit stays 0 and the full caption is drawn.
		if (fit > 0 && fit < length) {
			fit--;
			text = label.substring(0, fit).concat("..");
		}

		// Draws a stroked, shadowed black copy first as an outline, then the fill in textColor on
		// top; the shadow and style are reset afterwards because textPaint is shared with
		// drawCell.
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setColor(Color.BLACK);
		textPaint.setShadowLayer(density * 4.0f, 0.0f, 0.0f, Color.BLACK);
		canvas.drawText(text, textX, textY, textPaint);
		textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(textColor);
		canvas.drawText(text, textX, textY, textPaint);
	}

	public PairChangeListener getCommandSink() {
		return commandSink;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}
	
	/**
	 * Fades out and removes the highlight at once; onAnimationEnd makes the view invisible when
	 * the fade finishes.
	 */
	public void hide() {
		startAnimation(hideAnimation);
		TouchButton.getInstance().removeButton(0);			
	}

	/**
	 * Empty hook called from onMeasure with true when the view is taller than wide.
	 */
	public void onOrientation(boolean vertical) {
	}

	/**
	 * Stores the cell size and rebuilds what depends on it. textHeight becomes size / 3.8, so 38
	 * gives 10. The glow cache is rebuilt only when the size changed or none exists, and the cells
	 * are laid out again only when width or height changed. Those two values go to layoutCells as
	 * the center point, so setOrigin is needed to place the grid elsewhere.
	 */
	public void setSize(float size, int width, int height) {
		boolean calculateCircle = (lastWidth != width || lastHeight != height);
		boolean recalculateGlow = (this.size != size) || (glow == null);

		this.size = size;		
		this.lastWidth = width;
		this.lastHeight = height;

		textHeight = size / 3.8f;
		textPaint.setTextSize(textHeight);

		if(recalculateGlow) {
			this.glow = new GlowCache((int) size, 
					(int) (0.3 * size), 
					false, 
					Bitmap.Config.ARGB_8888, 
					false, true, (int)(0.16 * size));
		}

		if(calculateCircle) {
			layoutCells(size, width, height);
		}
	}
	
	public void setCommandSink(PairChangeListener aSink) {
		this.commandSink = aSink;
	}

	public void setOnActionListener(OnActionListener listener) {
		this.onActionListener = listener;
	}
	
	/**
	 * Hides every cell by setting its action to -1 and keeps only the back button, restored with
	 * action -2 and the current labels[6] text, so shortcuts must be set again afterwards.
	 */
	public void reset() {
		for(int yy = 0; yy < rows; yy++)
		{
			for(int xx = 0; xx < columns; xx++)
			{
				if (cells[xx][yy] != null)
					cells[xx][yy].action = -1;
			}
		}
		
		if (cells[1][2] != null)
			cells[1][2].set(null, labels[6], -2, 0, 0);

	}

	// BUTTONS PUBLIC INTERFACE

	public void setButton(int shortcutNo, int position, 
			String label, String title, 
			int action, int slot, int style) {
		// Shortcut numbers up to 19 are accepted and larger ones ignored; the title is kept in
		// labels and becomes the cell's secondary text, the label its primary text.
		if(shortcutNo < keyRows.length) {
			labels[shortcutNo] = title;
			this.cells[keyColumns[shortcutNo]][keyRows[shortcutNo]].set(label, title, action, slot, style);
		}
	}

	public void setButtonWithIcon(int shortcutNo, int position, 
			String label, String title, 
			int action, int slot, int style, Bitmap icon) {
		// Same mapping as setButton; the icon makes drawCell draw it with the title as caption.
		if(shortcutNo < keyRows.length) {
			labels[shortcutNo] = title;
			this.cells[keyColumns[shortcutNo]][keyRows[shortcutNo]].setWithIcon(label, title, action, slot, style, icon);
		}
	}

	/**
	 * Lays the cells out again around the new center using the size from setSize, whether or not
	 * width or height changed.
	 */
	public void setOrigin(int x0, int y0) {
		originX = x0;
		originY = y0;
		layoutCells(this.size, x0, y0);
	}
	
	/**
	 * Reloads preferences first so that color and night-mode changes apply before the fade-in.
	 */
	public void show() {
		loadPreferences();
		startAnimation(showAnimation);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the fade-out hides the view; both fades are then detached, so their kept end state
		// no longer applies.
		if (animation == hideAnimation) {
			setVisibility(View.INVISIBLE);
		}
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
	 * Reads the current profile's preferences; when none are available, the colors and flags keep
	 * their previous values.
	 */
	public void loadPreferences() {
		SharedPreferences p = ProfileManager.getCurrentSharedPreferences(context);
		
		if(p != null) {
			nightMode = p.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = p.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
		p = ProfileManager.getCurrentSharedPreferences(context);

		if(p != null) {
			boolean limitsSound = p.getBoolean("PREF_ALLOW_LIMITS_SOUND", true);
			boolean selectedLimitsSource = p.getBoolean("PREF_USE_SPEED_LIMITS", true);
			nightDim = p.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
			unitColor = p.getInt("PREF_BASE_UI_COLOR", ColorDefaults.DEFAULT_COLOR);
			
			labelColor = unitColor;
			
			// highlightColor keeps hue and saturation at half brightness, so a value of 0.8
			// becomes 0.4; hsv[2] is restored afterwards.
			Color.colorToHSV(unitColor, hsv);
			float vD = hsv[2];
			hsv[2] *= 0.5;
			highlightColor = Color.HSVToColor(hsv);
			hsv[2] = vD;
			
			// generate colors			
			colorScheme.setBaseColor(unitColor);

			primaryColor = unitColor;
			tertiaryColor = colorScheme.colorA;
			secondaryColor = colorScheme.colorB;
			accentColor = colorScheme.colorC;
			alertColor = Color.RED;
						
			Resources r = getResources();
			// Icon and text colors are read fresh from resources on each call, so repeated calls
			// in night mode do not darken them twice.
			iconColor = r.getColor(ColorRes.unit_color);
			textColor = r.getColor(ColorRes.text_color);
			
			// Night mode darkens every color, the red alert color included, by nightDim, which
			// defaults to 0.4.
			if(nightMode) {
				textColor = UtilityHelpers.darken(textColor, nightDim);
				
				iconColor = UtilityHelpers.darken(iconColor, nightDim);
				unitColor = UtilityHelpers.darken(unitColor, nightDim);
				labelColor = UtilityHelpers.darken(labelColor, nightDim);				
				highlightColor = UtilityHelpers.darken(highlightColor, nightDim);

				primaryColor =  UtilityHelpers.darken(primaryColor, nightDim); 
				tertiaryColor =  UtilityHelpers.darken(tertiaryColor, nightDim); 
				secondaryColor =  UtilityHelpers.darken(secondaryColor, nightDim); 
				accentColor =  UtilityHelpers.darken(accentColor, nightDim); 

				alertColor =  UtilityHelpers.darken(alertColor, nightDim); 
			}
			
			int newSpeedUnits = Integer.parseInt(p.getString("PREF_SPEED_UNITS", "1"));
		}
	}
	
}
