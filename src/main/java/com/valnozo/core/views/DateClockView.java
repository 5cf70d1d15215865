/*
 * Draws a rounded gradient panel with a menu glyph at its top-left, the current time beside the
 * glyph and today's date at the right edge. drawBigView paints each frame in this order: panel,
 * drawer glyph, clock, then date; the glyph's width shifts where the clock starts. Font sizes come
 * from the measured size in initGraphics, and colours come from preferences in initColors. Both
 * run on init, on every onMeasure, and when a preference change alters the UI colour or grayscale.
 * A touch inside the glyph's rectangle is consumed, and releasing it opens the activity's drawer.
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
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.R;
import com.valnozo.core.SpeedometerBaseActivity;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.UlysseImageButton;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.lib.Utils;
import com.valnozo.toolcore.utils.FontUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * view displaying current time and date
 */
public class DateClockView extends UlysseToolView {
	private static String TAG = "DateClockView";
	
	/**
	 * Scale for one device pixel, read from resources in init; until then sizes are computed with
	 * 1.
	 */
	private float onePix = 1;
	/**
	 * Border width from setBorderWidth; the panel is inset by half of it on every side.
	 */
	float blackBorder;
	private boolean isGrayscale = false;
	
	/** large size */
	protected int bigWidth = 0;
	protected int bigHeight = 0;	
	protected float radCorner = 0;	// radius of panel corner
	
	// rectangle occupied by the view
	protected RectF rcView = new RectF(); 

	Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // panel background color
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // text color

	Paint datePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // date color
	Paint monthPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // month color
	
	/**
	 * Static, so the value last computed by any instance's initColors (dimmed at night, gray in
	 * grayscale) is used by all instances.
	 */
	private static int WHITE = Color.WHITE;
	
	private Typeface mFace = null;
		
	LinearGradient shader = null;
	Typeface mTextFace = null;
	
	/**
	 * Start at the absolute defaults and are replaced by initGraphics once the view has a measured
	 * height.
	 */
	private float baseDigitSize = absDigitSize;
	private float baseTextSize = absTextSize;
	private float baseSecTextSize = absSecTextSize;
	private float baseTripTextSize = absTripTextSize;

	
	// drawer button
	private final String strDrawer = "\ue5d2";
	private final Rect rcDrawer = new Rect();
	Paint menuPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // text color
	
	// time & date
	Rect rcWork = new Rect(), rcDay = new Rect(), rcMonth = new Rect(), rcNum = new Rect();
	int clrUI = UlysseConstants.DEF_UI_COLOR;
	int clrDigit = UlysseConstants.DEF_DIGIT_COLOR;
	int clrUnits;
	
	private static final float absTextSize = 28; // base font size
	private static final float absSecTextSize = 24; // base font size
	private static final float absDigitSize = 34; // base font size
	private static final float absTripTextSize = 22; // base font size
	/**
	 * Each text size as a fraction of the digit size: 28/34 ≈ 0.82, 24/34 ≈ 0.71, 22/34 ≈ 0.65.
	 */
	private static final float absBaseTextRatio = absTextSize/absDigitSize;
	private static final float absSecTextRatio = absSecTextSize/absDigitSize;
	private static final float absTripTextRatio = absTripTextSize/absDigitSize;

	// if we use 24 or 12 hours format
	boolean use24 = true;
	private boolean isFrozen = false;
	private boolean nightMode = false;
	/**
	 * Static dim factor; onUpdatePreferences loads it from the profile with a default of 0.4.
	 */
	private static float nightColorDim = 1.0f;
	
	public DateClockView(Context context) {
		super(context);
		mContext = context;
		mFace = Typeface.create("sans", Typeface.BOLD);
		menuPaint.setTypeface(FontUtils.FontMaterialIcons.get(context));
		menuPaint.setStyle(Paint.Style.FILL);
	}
		
	@Override
	public void activateView(boolean activate) {
	}

	/**
	 * draw current time at the top line
	 * @param canvas
	 * @param x
	 */
	private void drawClock(Canvas canvas, int x)
	{
		// Two-line layout (time with am/pm below) when the view is at least twice the secondary
		// size tall and width/20 does not exceed the text size. Example: 400x100 gives digit 40,
		// text ≈32.9, secondary ≈28.2; 100 ≥ 56.5 and 20 ≤ 32.9, so bigFont is true.
		boolean bigFont = !(getMeasuredHeight() < baseSecTextSize*2.0f || getMeasuredWidth()/20 > baseTextSize); 
		
		// time text
		textPaint.setTextSize(14*onePix);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setColor(clrDigit);
		
		// Local wall-clock time is derived by adding the zone offset for this instant to epoch
		// millis, then splitting the seconds; with a +1 h offset, 00:30 UTC yields hour 1.
		long dtNow = System.currentTimeMillis();
		TimeZone defTimeZone = TimeZone.getDefault();
		int dtOfs = defTimeZone.getOffset(dtNow);
		dtNow += dtOfs;
		dtNow /= 1000;
		int sec = (int)(dtNow % 60);
		int min = (int)((dtNow / 60) % 60);
		int hour = (int)((dtNow / 3600)%24);
		String msg = "";
		// Holds the month paint colour so it can be restored at the end after am/pm is drawn in
		// the units colour.
		int save_clr = clrDigit;
		
		boolean am = true;
		monthPaint.setColor(clrDigit);
		// 12-hour conversion: hour 0 becomes 12 (am), 12 stays 12 (pm), 13 becomes 1 (pm).
		if( !use24 ){
			am = hour < 12;
			if( hour < 1) hour = 12;
			else if( hour > 12 ) hour -= 12;
			save_clr = monthPaint.getColor();
			monthPaint.setColor(clrUnits);
			monthPaint.setTextAlign(Align.LEFT);
		}
		
		// The separator alternates between colon and dot each second as the view is redrawn;
		// Locale.US keeps ASCII digits.
		if( sec % 2 == 0 )
			msg = String.format(Locale.US, "%d:%02d", hour, min);
		else {
			msg = String.format(Locale.US, "%d.%02d", hour, min);				
		}
		
		if( bigFont ){
			textPaint.setTextSize(baseTextSize);
			textPaint.setTextAlign(Align.LEFT);
			// Baseline at one text height, so the time sits against the top of the view.
			canvas.drawText(msg, x, textPaint.getTextSize(), textPaint);
			if( !use24 ){
				monthPaint.setTextSize(textPaint.getTextSize()*0.7f);
				// am/pm goes on a second line, its baseline 1.2 of its own size below the time.
				if( am ) canvas.drawText("am", x, textPaint.getTextSize()+monthPaint.getTextSize()*1.2f, monthPaint);
				else canvas.drawText("pm", x, textPaint.getTextSize()+monthPaint.getTextSize()*1.2f, monthPaint);
			}
		} else {
			Calendar calendar = Calendar.getInstance();
			
			textPaint.setTextSize(baseDigitSize);
			datePaint.setTextSize(baseDigitSize);
			int width = getMeasuredWidth();
			monthPaint.setTextSize(baseDigitSize);			
			
			// "88:88" gives a fixed slot width, so the right-aligned time keeps its right edge at
			// x + slot width whatever digits are shown.
			textPaint.getTextBounds("88:88", 0, 5, rcWork);
			textPaint.setTextAlign(Align.RIGHT);
			canvas.drawText(msg, x + rcWork.width(), textPaint.getTextSize(), textPaint);
			if( !use24 ){
				monthPaint.setTextSize(textPaint.getTextSize()*0.7f);
				// am/pm sits to the right of the time slot, on the same baseline, at 70% size.
				if( am ) canvas.drawText("am", x+rcWork.width()+4*onePix, textPaint.getTextSize(), monthPaint);
				else canvas.drawText("pm", x+rcWork.width()+2*onePix, textPaint.getTextSize(), monthPaint);
			}
		}
		
		if( !use24 ){
			monthPaint.setColor(save_clr);			
		}
	}

	/**
	 * draw date at the bottom line
	 * @param canvas
	 * @param x
	 */
	private void drawDate(Canvas canvas, int x, int width)
	{
		datePaint.setTextSize(baseTextSize/2.0f);
		datePaint.setTextAlign(Align.LEFT);		
		datePaint.setColor(clrDigit);
		
		Calendar calendar = Calendar.getInstance();

		datePaint.setTextAlign(Align.RIGHT);
		datePaint.setTextSize(baseSecTextSize);
		
		boolean doubleString = false;
		// Single-row layout when height is below 2.2 secondary sizes or the view is wide. This
		// threshold is slightly looser than drawClock's 2.0, so a view can use the large clock and
		// the single-row date together.
		if( getMeasuredHeight() < baseSecTextSize*2.2 || getMeasuredWidth()/20 > baseTextSize ){
			// both date and month on the same string under large time
			datePaint.setTextSize(baseDigitSize);
			doubleString = true;
		}		
		
		if( doubleString ){
			// In this layout the x and width arguments are ignored; items are placed right to left
			// from the view's right edge minus the border, less a 4 px margin.
			width = (int)(getMeasuredWidth() - blackBorder);			
			
			monthPaint.setTextSize(baseDigitSize);
			String dayNum = String.valueOf(calendar.get(Calendar.DATE));
			// The day number is measured at digit size with datePaint, which is also the paint
			// used to draw it.
			datePaint.getTextBounds(dayNum, 0, dayNum.length(), rcNum);

			monthPaint.setTextSize(baseSecTextSize);
			// %tb and %ta give the abbreviated month and weekday names in the default locale.
			String month = String.format("%tb", calendar);
			monthPaint.getTextBounds(month, 0, month.length(), rcMonth);
			
			monthPaint.setTextSize(baseSecTextSize);
			String week = String.format("%ta", calendar);
			monthPaint.getTextBounds(week, 0, week.length(), rcDay);

			// Each step moves the right edge left by the previous item's measured width plus a
			// gap. Example: edge 392, weekday 50 wide → month ends at 334; month 40 wide → day
			// ends at 288. All share the baseline heightD.
			width -= 4*onePix;
			int right = width;
			int heightD = (int)datePaint.getTextSize();
			monthPaint.setTextAlign(Align.RIGHT);

			datePaint.setTextAlign(Align.RIGHT);
			monthPaint.setColor(clrUnits);				
			canvas.drawText(week, right, heightD, monthPaint);
			
			width -= rcDay.width() + 8*onePix;
			right = width;
			monthPaint.setColor(WHITE);				
			canvas.drawText(month, right, heightD, monthPaint);
			
			monthPaint.setTextSize(baseDigitSize);
			width -= rcMonth.width() + 6*onePix;
			right = width;
			canvas.drawText(dayNum, right, heightD, datePaint);
		} else {
			// Two-line column: datePaint is still right-aligned from above, so the day number ends
			// at x and the month starts 4 px to its right.
			datePaint.setTextSize(baseTextSize);
			
			String msg = String.valueOf(calendar.get(Calendar.DATE));
			canvas.drawText(msg, x, datePaint.getTextSize(), datePaint);

			msg = String.format("%tb", calendar);
			// Month and weekday start at the trip size and are shrunk by findFontSize to fit the
			// column width minus 4 px.
			monthPaint.setTextSize(findFontSize(msg, baseTripTextSize, (int)(width - 4*onePix), monthPaint));
			monthPaint.setTextAlign(Align.LEFT);
			canvas.drawText(msg, x + 4*onePix, datePaint.getTextSize(), monthPaint);
			
			msg = String.format("%ta", calendar);
			monthPaint.setTextAlign(Align.RIGHT);
			monthPaint.setColor(clrUnits);
			monthPaint.setTextSize(findFontSize(msg, baseTripTextSize, (int)(width - 4*onePix), monthPaint));
			// The weekday is right-aligned to the column's right edge on a second line, 1.2 of its
			// size below the first baseline.
			canvas.drawText(msg, x + width, datePaint.getTextSize() + monthPaint.getTextSize() * 1.2f, monthPaint);
			// Restores WHITE because the weekday switched the shared month paint to the units
			// colour.
			monthPaint.setColor(WHITE);		
		}
	}
	
	/** 
	 * draw the drawer (menu) button
	 * @param canvas
	 * @return the width of the button 
	 */
	private int drawDrawerButton(Canvas canvas) {
		// Clears the shared scratch rectangle used for text measuring.
		rcWork.setEmpty();
		menuPaint.setTextSize(baseTextSize);
		menuPaint.setTextAlign(Align.LEFT);
		menuPaint.setColor(clrDigit);

		// Height of the touch rectangle: view height less two corner radii.
		int radius = (int)(getMeasuredHeight() - 2*radCorner);
		// initially position the button close to the left top corner
		float x = radCorner/2+blackBorder/2;
		float y = baseDigitSize;
		
		// The hit rectangle is rebuilt on each draw, so isInDrawerButton reflects the last frame.
		rcDrawer.set(0, 0, (int)baseTextSize, radius);
		
		menuPaint.setTextSize(baseTextSize);
		canvas.drawText(strDrawer, x, y, menuPaint);
		
		// The text size serves as the glyph's width when shifting the clock to the right.
		return (int)baseTextSize;
	}

	/**
	 * find the appropriate font size (less or equal to baseFontSize) 
	 * to fit text into maxWidth
	 */
	private float findFontSize(String text, float baseFontSize, int maxWidth, Paint paint) {
		// Scales linearly when the text overflows; example: base 20, measured 120, max 90 → 15. If
		// the text fits, including an exact fit, the base size is returned. Overwrites rcWork.
		paint.setTextSize(baseFontSize);
		paint.getTextBounds(text, 0, text.length(), rcWork);
		if (maxWidth < rcWork.width()) {
			return baseFontSize * maxWidth / rcWork.width();
		}
		return baseFontSize;
	}

	@Override
	protected void drawBigView(Canvas canvas) {
		// While frozen, nothing is drawn, not even the panel.
		if( isFrozen ) return;
				
		// Despite its name, centerH is half the view width.
		int centerH = getMeasuredWidth();
		centerH /= 2;
		
		// bigview background
		rcView.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		float deltaBorder = blackBorder/2;
		rcView.inset(deltaBorder, deltaBorder);
		canvas.drawRoundRect(rcView, radCorner, radCorner, panelPaint);
				
		// The clock starts after the inset corner radius plus the glyph's width.
		int startX = (int)(radCorner+deltaBorder);
		startX += drawDrawerButton(canvas);
		
		drawClock(canvas, startX);
		
		// For a 400 px wide view: centerH 200, date column 50 px wide, starting at 400 − 58 = 342.
		int dateColW = (int)(centerH*0.25f);
		int startDateX = (int)(centerH*2 - centerH*0.29f); 
		drawDate(canvas, startDateX, dateColW);	
	}

	@Override
	protected void drawSmallView(Canvas canvas) {
		drawBigView(canvas);
	}
	
	@Override
	public void freezeView(boolean frozen) {	
		isFrozen = frozen;
	}
		
	@Override
	protected void generateBigImage() {
	}

	@Override
	protected void generateSmallImage() {
	}

	@Override
	public boolean init(int bigX, int bigY, int smallX, int smallY) {
		bigWidth = bigX;
		bigHeight = bigY;
		
		Resources res = getResources();

		// Converts the resource dimension into the pixel scale used for margins and the corner
		// radius.
		onePix = Utils.getOnePixel(res.getDimension(R.dimen.one_pixel_real));

		// initColors runs before initGraphics, so the gradient height uses the corner radius left
		// by the previous initGraphics call (0 on the first).
		initColors(res);
		initGraphics(res);

		viewType = 1;
		return true;
	}

	protected void initColors(Resources res) {
		// load units color from preferences
		clrUnits = res.getColor(R.color.unit_color);
		
		// A profile value replaces the resource colour only when profile preferences are
		// available.
		SharedPreferences sharedPref = ProfileManager.getCurrentSharedPreferences(mContext);
		
		if( sharedPref != null ){
			clrUnits = sharedPref.getInt("PREF_UNITS_COLOR", UlysseConstants.DEF_UNITS_COLOR); 
		}
				
		// Reset to pure white each time, so dimming or graying is not applied on top of an earlier
		// result.
		WHITE = Color.WHITE;
		if( nightMode ) {
			clrUnits = Utils.reduceColorVal(clrUnits, nightColorDim);
			WHITE = Utils.reduceColorVal(WHITE, nightColorDim);
		}
		
		if( isGrayscale ){
			WHITE = Utils.rgb2Gray(WHITE);
			
			clrDigit = Utils.rgb2Gray(clrDigit); 
			clrUI = Utils.rgb2Gray(clrUI);
			
			clrUnits = Utils.rgb2Gray(clrUnits);
		}
		
		// gradient
		shader = null;
		// The vertical gradient runs from the UI colour at the top to black at the height minus
		// two corner radii; CLAMP keeps black below that.
		shader = new LinearGradient(0, 0, 0, getMeasuredHeight()-radCorner*2, clrUI, Color.BLACK, Shader.TileMode.CLAMP);
		panelPaint.setShader(shader);
	}
		
	protected void initGraphics(Resources res) {
		
		int h = getMeasuredHeight();			

		// Three tiers by height. Below 47.6 px (28×1.7), digits are h/1.4, e.g. h 40 → 28.6.
		// Otherwise an aspect ratio below 5.5 gives h/2.5 for two lines, and a wider view gives
		// h/1.5, e.g. 600x60 → 40.
		if( h < absTextSize*1.7 ){
			// very small view
			baseDigitSize = h/1.4f;
			baseTextSize = baseDigitSize * absTextSize / absDigitSize; 
			baseSecTextSize = baseDigitSize *  absSecTextSize / absDigitSize; 
			baseTripTextSize = baseDigitSize * absTripTextSize / absDigitSize; 
		} else {
			float wRatio = (float)getMeasuredWidth()/h; 
			if( wRatio < 5.5 ){
				// dual line
				baseDigitSize = h/2.5f;
			} else {
				baseDigitSize = h/1.5f;
			}
			
			baseTextSize = baseDigitSize * absBaseTextRatio; 
			baseSecTextSize = baseDigitSize * absSecTextRatio; 
			baseTripTextSize = baseDigitSize * absTripTextRatio; 
		}
		    	        
        panelPaint.setColor(WHITE);
        panelPaint.setStyle(Paint.Style.FILL);
        panelPaint.setStrokeWidth(2);
	       
        if (mFace == null) {
        	mFace = Typeface.create("sans", Typeface.BOLD);
        }
		textPaint.setTypeface(mFace);
		textPaint.setColor(WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.LEFT);
        textPaint.setTextSize(baseTextSize);

		if (mFace == null) {
        	mFace = Typeface.create("sans", Typeface.BOLD);
        }
		datePaint.setTypeface(mFace);
		datePaint.setColor(WHITE);
		datePaint.setStyle(Paint.Style.FILL);
		datePaint.setTextAlign(Align.LEFT);
        datePaint.setTextSize(baseTextSize);
        
        monthPaint.setTypeface(mFace);
        monthPaint.setColor(WHITE);
		monthPaint.setStyle(Paint.Style.FILL);
		monthPaint.setTextAlign(Align.LEFT);
        
		// Set last, and read by the next initColors and by every draw.
		radCorner = 7*onePix;
	}
	
	public boolean isInDrawerButton(int x, int y) { 
		// Returns false until the glyph has been drawn once, because rcDrawer starts empty.
		return rcDrawer.contains(x, y);
	}
	
	@Override
	protected void onLongClickDetected() {
	}
	
	@Override
	protected void onMeasure(int width, int height) {
		super.onMeasure(width, height);
		Resources res = getResources();
		// Sizes and the gradient depend on the measured dimensions, so both are recomputed on
		// every measure pass.
		initColors(res);
		initGraphics(res);
	}

	@Override
	protected boolean onTouchDetected(MotionEvent event) {
		int action = event.getAction();
		// Every event inside the glyph is consumed; the drawer opens only on ACTION_UP. Requires
		// mContext to be a SpeedometerBaseActivity.
		if( isInDrawerButton((int) event.getX(), (int) event.getY()) ) {
			
			if( action == MotionEvent.ACTION_UP ){
				((SpeedometerBaseActivity)mContext).openDrawer();				
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void onUpdatePreferences() {
		SharedPreferences sharedPref = null;
		sharedPref = ProfileManager.getGlobalSharedPreferences(mContext);
		if( sharedPref != null ){
			// Night mode comes from global preferences, and the colours come from the current
			// profile.
			nightMode = sharedPref.getBoolean("PREF_NIGHT_MODE", false);
		}
		
		sharedPref = ProfileManager.getCurrentSharedPreferences(mContext);
		if( sharedPref != null ){
			final int oldUI = clrUI; 
			clrDigit = sharedPref.getInt("PREF_UI_DIGIT_COLOR", UlysseConstants.DEF_DIGIT_COLOR);
			// The stored base UI colour is reduced by a factor of 0.2 before night dimming is
			// applied.
			clrUI = Utils.reduceColorVal(sharedPref.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR), 0.2f);
			nightColorDim = sharedPref.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f);
			
			final boolean oldGrayscale = isGrayscale;
			isGrayscale = sharedPref.getBoolean("PREF_GRAYSCALE", false); 
						
			if( nightMode ){
				clrUI = Utils.reduceColorVal(clrUI, nightColorDim);
				clrDigit = Utils.reduceColorVal(clrDigit, nightColorDim);
			}

			// Rebuilds only when the UI colour or grayscale changed; clrDigit is read at draw
			// time, so a digit colour change shows on the next redraw.
			if( oldUI != clrUI || oldGrayscale != isGrayscale) {
				Resources res = getResources();
				initColors(res);
				initGraphics(res);
			}
		}
		super.onUpdatePreferences();
	}

	@Override
	public boolean prepareAuxButton(UlysseImageButton button) {
		return false;
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		blackBorder = borderWidth;
	}

	@Override
	public void setNightMode(boolean night) {
		// onUpdatePreferences then overwrites nightMode from global preferences when they are
		// available.
		nightMode = night;
		onUpdatePreferences();
	}
	
	/**
     * Cleanup drawn resources
     */
    @Override
    public void unbindDrawables() {
    	// currently nothing to do
    }

	public void use24Format(boolean set) {
		use24 = set;
		// Requests a redraw so the new hour format shows immediately.
		this.invalidate();
	}
}
