/*
 * Draws a rounded gradient panel with a title and two rows of moving time, current and today, each
 * as a label followed by an hours and minutes value. setMovingTime stores the times and requests a
 * redraw. The gradient depends on the measured height, so onMeasure rebuilds colors and paints on
 * every measure pass. updatePreferences also sets the pixel scale and the column width that places
 * each value against its label.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;

import java.util.Locale;

/**
 * Unused hooks from UlysseToolView are left as empty overrides: the small view, image generation,
 * the border, activation, unbinding, long click and touch, which returns false.
 */
public class TimeView extends UlysseToolView {
	private static String TAG = "TimeView";
	/**
	 * Scale factor for all text sizes and the corner radius. It stays 1 until updatePreferences
	 * sets it.
	 */
	float onePix = 1;

	protected int bigWidth = 0;
	protected int bigHeight = 0;
	protected float radCorner = 0;
	protected RectF rcView = new RectF();
	int clrText = Color.WHITE;
	int clrSecondText = Color.GRAY;
	int clrUnit = Color.WHITE;
	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Typeface mFace = null;

	LinearGradient shader = null;
	Typeface mTextFace = null;

	String strTime = "time";
	String strCurrent = "curr";
	String strToday = "today";
	String strRefuel = "refuel";
	String strYestoday = "yestoday";
	
	/**
	 * Distance from the start of a row's label to the right edge of its value, set in
	 * updatePreferences.
	 */
	private int colWidth = 0;

	long currMovingTimeInSec = 0;
	long currStayTimeInSec = 0;
	long todayMovingTimeInSec = 0;
	
	private boolean moving = false;
	
	Rect rcWork1 = new Rect();
	Rect rcWork2 = new Rect();
	
	private Paint.Align dataAlign = Paint.Align.LEFT;
	
	private boolean nightMode = false;

	Context mContext;
	
	public TimeView(Context context) {
		super(context);
		mContext = context;
		mFace = Typeface.create("sans", Typeface.BOLD);
	}
	
	/**
	 * Measures both strings into the shared scratch rects rcWork1 and rcWork2, overwriting them,
	 * and returns the sum of their widths.
	 */
	private int calcColumnWidth(String title, String field, Paint titlePaint, Paint textPaint) {
		titlePaint.getTextBounds(title, 0, title.length(), rcWork1);
		textPaint.getTextBounds(field, 0, field.length(), rcWork2);
		return rcWork1.width() + rcWork2.width();
	}
	
	public void setAlign (Paint.Align align) {
		dataAlign = align;
		invalidate();
	}
	
	@Override
	public void setNightMode (boolean night) {
		nightMode = night;
		onUpdatePreferences();
	}

	@Override
	public boolean init(int w, int h, int x, int y) {
		bigWidth = w;
		bigHeight = h;
		updatePreferences();
		viewType = 1;
		return true;
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}

	@Override
	protected void drawSmallView(Canvas canvas) {
	
	}

	@Override
	protected void generateSmallImage() {
		
	}
	
	@Override
	protected void drawBigView(Canvas canvas) {
		int W = getMeasuredWidth();
		int H = getMeasuredHeight();
		int W2 = W/2;
		int H2 = H/2;
		
		rcView.set(0, 0, W, H);
		// Fills the whole view with panelPaint, which carries the gradient shader from initColors.
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
		
		textPaint.setTextSize(14 * onePix);
		unitPaint.setTextSize(14 * onePix);
		unitPaint.setColor(clrText);
		
		// The title moves with dataAlign: RIGHT starts it one column width from the right edge,
		// CENTER centers it on W2 and restores the paint's previous alignment afterwards, and any
		// other value starts it at radCorner.
		if (dataAlign == Paint.Align.RIGHT)
			canvas.drawText(strTime, W-radCorner-colWidth, radCorner/2+unitPaint.getTextSize(), unitPaint);
		else
		if (dataAlign == Paint.Align.CENTER) {
			Paint.Align oldAlign = unitPaint.getTextAlign();
			unitPaint.setTextAlign(Align.CENTER);
			canvas.drawText(strTime, W2, radCorner/2+unitPaint.getTextSize(), unitPaint);
			unitPaint.setTextAlign(oldAlign);
		}
		else
			canvas.drawText(strTime, radCorner, radCorner/2+unitPaint.getTextSize(), unitPaint);
		
		unitPaint.setTextSize(12 * onePix);
		unitPaint.setColor(clrUnit);
		
		// textPaint is 14*onePix at this point, so this starting line equals the title baseline.
		int ySec = (int) (radCorner/2 + textPaint.getTextSize());
		
		// Rows start at radCorner for both LEFT and CENTER; only RIGHT moves them toward the right
		// edge.
		int xPos0 = (int)(radCorner);
		if (dataAlign == Paint.Align.RIGHT)
			xPos0 =  (int) (W - radCorner - colWidth);
		
		textPaint.setTextSize(24 * onePix);
		// Values are right-aligned, so each ends at xPos0+colWidth whatever its digit count.
		textPaint.setTextAlign(Align.RIGHT);
		// Only the current row turns clrText while moving; the today row below always uses
		// clrSecondText.
		if (moving)
			textPaint.setColor(clrText);
		else
			textPaint.setColor(clrSecondText);
		
		// Hours wrap at 24. Example: 3725 s gives s=5, m=2, h=1, and odd seconds select the dot,
		// so the text is "1.02".
		long s = currMovingTimeInSec % 60;
		long m = (currMovingTimeInSec / 60) % 60;
		long h = (currMovingTimeInSec / 3600) % 24; 
		String txt;
		// the separator blinks with the seconds
		if ((s % 2) == 0)
			txt = String.format(Locale.US,"%d:%02d", h, m);
		else
			txt = String.format(Locale.US,"%d.%02d", h, m);
		
		// Each row sits one value height (24*onePix) below the previous baseline.
		ySec = (int) (ySec + textPaint.getTextSize());
		canvas.drawText(strCurrent, xPos0, ySec, unitPaint);
		canvas.drawText(txt, xPos0+colWidth, ySec, textPaint);
		
		s = todayMovingTimeInSec % 60;
		m = (todayMovingTimeInSec / 60) % 60;
		h = (todayMovingTimeInSec / 3600) % 24;
		if ((s % 2) == 0)
			txt = String.format(Locale.US,"%d:%02d", h, m);
		else
			txt = String.format(Locale.US,"%d.%02d", h, m);
		ySec = (int) (ySec + textPaint.getTextSize());
		textPaint.setColor(clrSecondText);
		canvas.drawText(strToday, xPos0, ySec, unitPaint);
		canvas.drawText(txt, xPos0+colWidth, ySec, textPaint);
	}

	@Override
	protected void generateBigImage() {
		
	}
	
	protected void initColors(Resources resources) {
		shader = null;
		// The gradient runs vertically from blue to black, ending at the measured height minus two
		// corner radii and clamped below. It uses whatever radCorner holds at the time of the
		// call.
		LinearGradient l = new LinearGradient((float)0, (float)0, (float)0, getMeasuredHeight()-radCorner*2, 
				Color.rgb(0, 120, 171), 
				Color.BLACK, 
				Shader.TileMode.CLAMP);
		shader = l;
		panelPaint.setShader(shader);
		
		clrUnit  = resources.getColor(R.color.unit_color);
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			// A stored units color overrides the resource color, which also serves as the default.
			clrUnit = prefs.getInt("PREF_UNITS_COLOR", clrUnit);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Resources resources = getResources();
    	
    	// Colors come first so the gradient picks up the new measured height.
    	initColors(resources);
		initGraphics(resources);
	}
	
	@Override
	public void setBorderWidth(float newWidth) {
	}

	@Override
	public void activateView(boolean active) {
	}

	@Override
	public void unbindDrawables() {
	}

	@Override
	protected void onLongClickDetected() {
	}

	@Override
	protected boolean onTouchDetected(MotionEvent ev) {
		return false;
	}
	
	protected void initGraphics(Resources resources) {
		panelPaint.setColor(Color.WHITE);
		panelPaint.setStyle(Style.FILL);
		panelPaint.setStrokeWidth(2);
		
		// Recreates the bold face only if it is missing; the constructor normally sets it.
		if(mFace == null) mFace = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(mFace);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(10 * onePix);
		
		unitPaint.setStyle(Style.FILL);
		unitPaint.setTextSize(12 * onePix);
		unitPaint.setColor(clrUnit);
		unitPaint.setTextAlign(Align.LEFT);
		
		radCorner = 7*onePix;
	}
	
	public void updatePreferences() {
		Resources resources = getResources();
    	// The pixel scale must be set before initGraphics, which multiplies every size by it.
    	onePix = Utils.getOnePixel(resources.getDimension(R.dimen.one_pixel_real));
    	initColors(resources);
		initGraphics(resources);
		
		// Picks the label with the most characters, keeping the earlier one on a tie. With the
		// defaults, "refuel" (6) beats "today" (5) and "curr" (4).
		String longerWidth = strRefuel;
		if (strToday.length() > longerWidth.length())
			longerWidth = strToday;
		if (strCurrent.length() > longerWidth.length())
			longerWidth = strCurrent;
			
		textPaint.setTextSize(24 * onePix);
    	// The column is the label's width at the unit size plus the width of "1888.8" at
    	// 24*onePix, so any value fits right-aligned after its label.
    	colWidth = calcColumnWidth(longerWidth, "1888.8", unitPaint, textPaint);
	}
	
	public void setMovingTime(long currMovingTime, long currStayTime, long todayMovingTime, boolean moving) {
		this.moving = moving;
		// Inputs are in milliseconds and integer division drops the remainder, so 1999 ms becomes
		// 1 s.
		currMovingTimeInSec = currMovingTime/1000;
		currStayTimeInSec = currStayTime/1000;
		todayMovingTimeInSec = todayMovingTime/1000;
		invalidate();
	}
}
