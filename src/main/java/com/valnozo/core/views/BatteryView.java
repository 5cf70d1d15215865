/*
 * Draws a battery gauge as a custom control: a rounded battery outline sized to the view, filled
 * from the right in proportion to the charge, with a charging bolt, a full-charge indicator, the
 * percentage and an optional temperature label. Shapes are defined once in a fixed 110 by 46 unit
 * space, then copied and fitted to the measured size in onMeasure. Battery updates and preference
 * loads set needsRedraw, and the next drawContent re-renders the cached fill bitmap before drawing
 * outlines and text over it. Touching near the centre plays a configured alarm sound through the
 * shared AlarmPlayer.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import com.valnozo.core.ColorRes;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.widget.AlarmPlayer;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.io.IOException;

public class BatteryView extends ControlView {

	private static String logTag = "BatteryView";
	
	/**
	 * Thresholds are checked in order with a strict "greater than", and the first match picks the
	 * entry at the same index in levelColors and levelBlinking; a level of 0 or below matches none
	 * of them.
	 */
	private static final int[] levelThresholds = new int[]  {85, 65, 30, 15,  5,  0};
	/**
	 * Static, so it is shared by every instance; applyColors overwrites it on each call with the
	 * current mode's colors.
	 */
	private static       int[] levelColors =     new int[] {Color.GREEN, Color.GREEN, Color.GREEN, Color.YELLOW, Color.RED, Color.RED};
	private static final boolean[] levelBlinking = new boolean[] {true, true, true, false, false, false};

	/**
	 * Parsed from the string form of the SDK level; drawContent uses it to draw the full-charge
	 * indicator on versions below 14.
	 */
	static final int sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
	
	// battery body height in path coordinates
	private static final float bodyHeight = 46;
	
	private int       level          = -1;
	private int       status         = BatteryManager.BATTERY_STATUS_UNKNOWN;
	
	/**
	 * Raw reading in tenths of a degree Celsius; setBatteryState divides by 10 before comparing it
	 * with the threshold fields below.
	 */
	protected int     temperature    = 0;
	protected String  temperatureS   = "--";
	protected String  voltageS       = "-";
	protected float   lowTemp        = 15;
	protected float   normalTemp     = 25;
	protected float   warmTemp       = 35;
	protected float   highTemp       = 50;
	
	protected int     colorCold      = Color.WHITE;
	protected int     colorNormal    = Color.BLACK;
	protected int     colorWarm      = Color.BLACK;
	protected int     colorHigh      = Color.YELLOW;
	protected int     colorMax       = Color.RED;
	
	protected boolean celsius        = true;
	protected boolean showTemp       = true;
	
	protected String  celsiusLabel   = "C";
	protected String  fahrenheitLabel= "F";
	
	/**
	 * Size last passed to initSize; renderBattery uses it when it has to create the shadow bitmap
	 * itself.
	 */
	protected int     placementWidth  = 0;
	protected int     placementHeight = 0;
	
	protected float   userScale       = 1.0f;
	boolean           grayscale       = false;
	int               unitsColor      = Color.WHITE;
	int               unitsBaseColor  = Color.WHITE;
	
	Paint             outlinePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint             fillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint             textPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint             shadowPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint             gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Path              batteryPath   = new Path();
	Path              fullPath      = new Path();
	Path              innerPath     = new Path();
	
	Path              indicatorPath = new Path();
	Path              boltPath      = new Path();
	Path              basePath      = null;
	Path              scaledPath    = null;
	
	private Typeface  typeface      = null;
	// Colors for digits
	private int   colorOk           = Color.GREEN;
	private int   colorWarn         = Color.YELLOW;
	private int   colorAlert        = Color.RED;
	private int   digitColor        = Color.WHITE;
	private int   dimColor          = Color.LTGRAY;
	
	private static final int[]     gradientColors   = new int[] {Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT, Color.TRANSPARENT};
	Bitmap            shadowBitmap  = null;
	private Bitmap    cacheBitmap   = null;
	/**
	 * Set when level, status, temperature or night mode changes; drawContent then re-renders
	 * cacheBitmap and clears the flag.
	 */
	private boolean   needsRedraw   = false;
	private int       shadowColor   = Color.BLACK;
	private boolean   drawShadow    = true;
	private int       levelColor    = Color.WHITE;
	
	private String errIllegalArg   = "Illegal argument";
	private String errIllegalState = "Illegal state";
	private String errIo           = "IOException";
	
	private float     digitTextSize = 18;
	private float     unitTextSize  = 16;
	
	/**
	 * Scale from path units to pixels, kept from onMeasure for stroke widths and text baselines in
	 * drawing.
	 */
	float             scaleFactor   = 1;
	float             bodyWidth     = 1;
	float             bodyX         = 0;
	
	/**
	 * Half of the smaller view dimension; handleTouch only reacts to presses within this distance
	 * of the centre.
	 */
	private int       radius        = 0;
	
	private float     fahrenheitFactor = 1.8f;
	/**
	 * Temperature band from 0 (cold) to 4 (max) set in setBatteryState, so loadPreferences can
	 * re-pick levelColor after the palette changes.
	 */
	private int       tempBand      = 0;
	
	Paint             alarmPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private String percentSign = "%";
	int     digitX;
	int     degreeX;
	float   digitBaseline;
	float   unitBaseline;

	public BatteryView(Context context) {
		super(context);
		
		Resources res = getResources();
		errIllegalArg = res.getString(ResourceIds.sound_err_illegal_arg);
		errIllegalState = res.getString(ResourceIds.sound_err_illegal_state);
		errIo = res.getString(ResourceIds.sound_err_io);
	}
	
	/**
	 * Positions the label anchors so the widest reading, "100" plus the percent sign, is centred
	 * on the battery body; digits are drawn right-aligned at digitX and the sign left-aligned just
	 * after it.
	 */
	private void layoutLabels() {
		Rect bounds = new Rect();
		
		textPaint.setTextSize(digitTextSize);
		textPaint.getTextBounds("100", 0, 3, bounds);
		int fW = bounds.width();
		
		int unitsWidth = 0;
		textPaint.setTextSize(unitTextSize);
		// Matches the 0.8 horizontal scale drawLevelText uses for unit text, so the measured sign
		// width is the width actually drawn.
		textPaint.setTextScaleX(0.8f);
		textPaint.getTextBounds(percentSign, 0, percentSign.length(), bounds);
		unitsWidth += bounds.width();
		int textWidth = fW + unitsWidth;
		// Centre of the body plus half the text block, minus the sign width, leaves the digits'
		// right edge where the sign begins.
		digitX = (int)(bodyX + (bodyWidth / 2) + (textWidth / 2) - bounds.width());
		textPaint.setTextScaleX(1.0f);
		
		textPaint.setTextSize(digitTextSize);
		// The degree glyph is measured at digit size, so the temperature's right edge sits one
		// glyph width right of digitX.
		textPaint.getTextBounds("\u00b0", 0, 1, bounds);
		degreeX = digitX + bounds.width();
	}
	
	/**
	 * Draws the percentage at digitBaseline and, when enabled, the temperature above the body at
	 * unitBaseline; the paint's size, alignment, color and text scale change between draws and the
	 * scale is put back to 1.0 at the end.
	 */
	private void drawLevelText(Canvas canvas) {

		int displayLevel = level;
		
		// A full status always reads 100, whatever level was last reported.
		if (status == BatteryManager.BATTERY_STATUS_FULL)
			displayLevel = 100;
		
		String level_s = String.valueOf(displayLevel);
		textPaint.setTextSize(digitTextSize);
		textPaint.setTextAlign(Align.RIGHT);
		
		textPaint.setColor( digitColor );
		canvas.drawText(level_s, digitX, digitBaseline, textPaint);
		
		if (showTemp) {
			textPaint.setColor( dimColor );
			// Right-aligned at degreeX, so the unit letter drawn below with left alignment at the
			// same x follows it directly.
			canvas.drawText(temperatureS, degreeX, unitBaseline, textPaint);
		}
		
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSize(unitTextSize);
		
		textPaint.setColor( unitsColor );
		textPaint.setTextScaleX(0.8f);
		canvas.drawText(percentSign, digitX + 2, digitBaseline, textPaint );
		
		if (showTemp) {
			if (celsius)
				canvas.drawText( celsiusLabel, degreeX, unitBaseline, textPaint );
			else
				canvas.drawText( fahrenheitLabel, degreeX, unitBaseline, textPaint );
		}
		
		textPaint.setTextScaleX(1.0f);
	}
		
	/**
	 * Copies the scaled variant of the base outline; stays empty until buildBasePath has created
	 * it.
	 */
	protected void resetInnerPath() {

		innerPath.rewind();
		if (scaledPath != null)
			innerPath.set(scaledPath);
	}
	
	/**
	 * Covers the terminal nub (x 30 to 39, y 13 to 33 in path units), the same area the base
	 * outline draws as the nub.
	 */
	protected void buildIndicatorPath() {

		indicatorPath.rewind();
		
		RectF ol = new RectF();
		ol.top    = 13;
		ol.left   = 30;
		ol.bottom = 33;
		ol.right  = 39;
		indicatorPath.addRect(ol, Direction.CW);
		
	}

	/**
	 * Renders halo, optional temperature glow and charge fill into cacheBitmap, reusing it after
	 * clearing when it exists. Returns null if the bitmap cannot be allocated; the paths must
	 * already be fitted to the view by onMeasure.
	 */
	protected Bitmap renderBattery(int parentWidth, int parentHeight) {

		Canvas canvas;

		float scale = computeScale(parentWidth, parentHeight);
		// The body spans path x 39 to 110, so 71 units wide; offsetX is its left edge once the
		// 110-unit shape is centred horizontally.
		float lineWidth = 71 * scale;
		float offsetX = (parentWidth - 110 * scale) / 2 + 39 * scale;

		if (cacheBitmap == null) {
			try {
				cacheBitmap = Bitmap.createBitmap(parentWidth, parentHeight, Bitmap.Config.ARGB_8888);			
			}
			catch (OutOfMemoryError err) {
				cacheBitmap = null;
			}
		}
		else
			cacheBitmap.eraseColor(0);

		if (cacheBitmap == null)
			return null;

		canvas = new Canvas(cacheBitmap);

		// Three outline stroke widths (6 units each); used for the bolt halo and as the height of
		// each glow strip.
		float shadowWidth = scale * 6 * 3;
		// рисуем тень
		if ( drawShadow ) {
			gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			gradientPaint.setStrokeJoin(Join.ROUND);
			gradientPaint.setColor(shadowColor);
			gradientPaint.setStrokeWidth(shadowWidth);

			if (status == BatteryManager.BATTERY_STATUS_CHARGING)
				canvas.drawPath(boltPath, gradientPaint);

			// The body halo is a stroke four outline widths wide, centred on the path.
			gradientPaint.setStrokeWidth(scale * 6 * 4);
			canvas.drawPath(batteryPath, gradientPaint);
		}

		if (showTemp) {
			// Integer division turns tenths into whole degrees before the comparison with
			// warmTemp; a pending redraw also paints the glow.
			if (temperature / 10 >= warmTemp || needsRedraw) {
				int y0 = parentHeight / 2;
				// Right end of the glow strips; each strip extends 65 scaled units leftward from
				// here.
				float x0 = parentWidth - scale * 6 * 5 / 2;

				gradientPaint.setStyle(Paint.Style.FILL);

				// верхнее свечение
				float dly1 = y0 - scale * bodyHeight / 2.0f;
				float dly2 = dly1 - shadowWidth;

				// Gradient runs from levelColor at the body edge to black one shadowWidth away,
				// clamped beyond.
				gradientPaint.setShader( new LinearGradient(0,  dly1, 0, dly2, levelColor, Color.BLACK, TileMode.CLAMP) );
				canvas.drawRect(x0 - scale * 65, dly1, x0, dly2, gradientPaint);

				// нижнее свечение
				dly1 = y0 + scale * bodyHeight / 2.0f;
				dly2 = dly1 + shadowWidth;
				gradientPaint.setShader( new LinearGradient(0,  dly1, 0, dly2, levelColor, Color.BLACK, TileMode.CLAMP) );			
				canvas.drawRect(x0 - scale * 65, dly1, x0, dly2, gradientPaint);
				gradientPaint.setShader( null );	    
			}
		}

		// рисуем внутреннюю область
		Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bodyPaint.setColor(colorOk);
		canvas.save();
		// When not full, everything left of a vertical line is clipped away so only the right-hand
		// level percent of the body is filled. Example: level 40 with scale 1 gives clipFraction
		// 0.6, so the clip starts 0.6 × 71 = 42.6 units into the body.
		if (status != BatteryManager.BATTERY_STATUS_FULL && level < 100) {
			float percent = clipFraction(level);
			bodyPaint.setColor(colorForLevel(level));
			Rect clipRec = new Rect((int)(offsetX + lineWidth*percent), 0,
					parentWidth, parentHeight);
			canvas.clipRect(clipRec);
		}
		canvas.drawPath(batteryPath, bodyPaint);

		// Falls back to the initSize placement size when no shadow bitmap exists yet.
		if (shadowBitmap == null)
			shadowBitmap = renderShadow(batteryPath, placementWidth, placementHeight);

		// Drawn inside the same clip, so the shading only covers the filled part; canvas.restore
		// below removes the clip.
		if ( shadowBitmap != null && shouldShowShadow(level) ) {
			canvas.drawBitmap(shadowBitmap, 0, 0, null);
		}
		canvas.restore();
		
		return cacheBitmap;
	}

	/**
	 * Draws the path into a frame-sized bitmap with a vertical gradient that is clear at the top
	 * and bottom edges of the body and solid black in its middle band. Frames that are empty or
	 * larger than 1000 pixels on a side return null; allocation or drawing errors are swallowed
	 * and the current shadowBitmap is returned, which may be null.
	 */
	protected Bitmap renderShadow(Path paramPath, int frameW, int frameH) {

		if ( paramPath == null )
			return null;

		if ( ( frameW <= 0 ) || ( frameH <= 0 ) || ( frameW > 1000 ) || ( frameH > 1000 ) )
			return null;

		try {
			if (shadowBitmap == null)
				shadowBitmap = Bitmap.createBitmap(frameW, frameH, Bitmap.Config.ARGB_8888);			
			else
				shadowBitmap.eraseColor(0);

			Canvas canvas = new Canvas(shadowBitmap);

			// вычисляем коэффициент масштабирования
			// только высоту батареи
			float scale = computeScale(frameW, frameH);
			// The gradient spans exactly the scaled body height, centred vertically in the frame
			// like the fitted outline.
			float gradWidth = scale * bodyHeight;

			// Stops pair with gradientColors: transparent at 0 and 0.07, black from 11/30 to
			// 19/30, transparent again from 0.93 to 1.
			float positions[] = {0.0f, 0.07f, 11.0f/30.0f, 19.0f/30.0f, 0.93f, 1.f};
			Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

			fillPaint.setColor(Color.BLACK);
			fillPaint.setShader( new LinearGradient(0,  (frameH-gradWidth)/2, 0, (frameH+gradWidth)/2, gradientColors, positions, TileMode.CLAMP) );
			canvas.drawPath(paramPath, fillPaint);
		}
		catch(OutOfMemoryError err) 
		{ }
		catch(Exception err) 
		{ }

		return shadowBitmap;
	}

	/**
	 * Scans the thresholds in order; example: level 50 first exceeds 30 at index 2 and gets
	 * levelColors[2], while level 0 or -1 matches none and gets colorAlert.
	 */
	protected int colorForLevel(int level) {

		int     color = colorAlert;

		for ( int i=0; i<levelThresholds.length; i++ ) {
			if ( level > levelThresholds[i] ) {
				color = levelColors[i];
				break;
			}
		}

		return color;
	}
	
	/**
	 * Maps the 110 by 46 unit shape to the view: uniform scale from computeScale, then centring in
	 * both directions. Scale is applied before translation so the offsets are in pixels.
	 */
	protected Matrix createFitMatrix(int width, int height) {

		Matrix matrix = new Matrix();
		matrix.reset();
		
		float scale = computeScale(width, height);
		matrix.postScale(scale, scale);
		float diff = (width - 110*scale)/2;
		matrix.postTranslate(diff, (height - bodyHeight * scale)/2);
		return matrix;
	}
	
	/**
	 * Rebuilds every palette color from its base value before dimming, so repeated calls do not
	 * darken twice; night dimming runs before grayscale conversion. The result is copied into the
	 * static levelColors table and into fillPaint.
	 */
	protected void applyColors(Resources res) {
	    // Colors initialization
	    colorOk   = res.getColor(ColorRes.battery_green);
	    colorAlert= res.getColor(ColorRes.battery_red);
	    colorWarn = res.getColor(ColorRes.battery_yellow);
	    // Цвети для оторажения температуры
	    colorCold   = Color.WHITE;
	    colorNormal = Color.BLACK;
	    colorWarm   = Color.BLACK;
	    colorHigh   = Color.YELLOW;
	    colorMax    = Color.RED;
	    unitsColor  = unitsBaseColor;

	  //Night mode
	    if (nightMode) {
	    	unitsColor = UtilityHelpers.darken(unitsColor, nightDimFactor);
	    	this.colorOk = UtilityHelpers.darken(this.colorOk, nightDimFactor);
	    	colorAlert = UtilityHelpers.darken(colorAlert, nightDimFactor);
	    	colorWarn =  UtilityHelpers.darken(colorWarn, nightDimFactor);
		
	    	colorCold   = UtilityHelpers.darken(colorCold, nightDimFactor);
	    	colorNormal = UtilityHelpers.darken(colorNormal, nightDimFactor);
	    	colorWarm   = UtilityHelpers.darken(colorWarm, nightDimFactor);
	    	colorHigh   = UtilityHelpers.darken(colorHigh, nightDimFactor);
	    	colorMax    = UtilityHelpers.darken(colorMax, nightDimFactor);
	    }

	    if (grayscale) {
	    	unitsColor   = UtilityHelpers.toGrayscale(unitsColor);
	    	colorOk      = UtilityHelpers.toGrayscale(colorOk);
	    	colorAlert   = UtilityHelpers.toGrayscale(colorAlert);
	    	colorWarn    = UtilityHelpers.toGrayscale(colorWarn);
		
	    	colorCold    = UtilityHelpers.toGrayscale(colorCold);
	    	colorNormal  = UtilityHelpers.toGrayscale(colorNormal);
	    	colorWarm    = UtilityHelpers.toGrayscale(colorWarm);
	    	colorHigh    = UtilityHelpers.toGrayscale(colorHigh);
	    	colorMax     = UtilityHelpers.toGrayscale(colorMax);
	    	
	    	unitsColor   = UtilityHelpers.toGrayscale(unitsColor);
		}
		
		levelColors[0] = colorOk;
		levelColors[1] = colorOk;
		levelColors[2] = colorOk;
		levelColors[3] = colorWarn;
		levelColors[4] = colorWarn;
		levelColors[5] = colorAlert;
		
		fillPaint.setColor(colorOk);
	}
	
	protected void setupPaints(Resources res) {
	    // Stroke widths and text sizes scale with the measured size, so this must run after
	    // measurement to match the fitted paths.
	    float scale = computeScale(getMeasuredWidth(), getMeasuredHeight());
	    
	    outlinePaint.setColor(this.colorOk);
	    outlinePaint.setStyle(Style.STROKE);
	    outlinePaint.setStrokeWidth(6 * scale);
	    
	    fillPaint.setColor(this.colorOk);
	    fillPaint.setStrokeWidth(1.0f * userScale);
	    fillPaint.setStyle(Style.FILL_AND_STROKE);
		
		if (typeface == null)
			typeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(this.typeface);
	    textPaint.setColor(unitsColor);
	    // Text size is 24 units for digits and 19 for units, both also multiplied by userScale.
	    digitTextSize = 24 * userScale * scale;
	    unitTextSize  = 19 * userScale * scale;
	    textPaint.setTextSize(digitTextSize);
	    textPaint.setStyle(Style.FILL);
	    textPaint.setTextAlign(Align.CENTER);
	}
	
	/**
	 * Uses the same first-match threshold scan as colorForLevel; example: level 10 first exceeds 5
	 * at index 4, whose entry is false, so the shading is not drawn. Levels of 0 or below keep the
	 * default true.
	 */
	protected boolean shouldShowShadow(int level) {

		boolean showShadow = true;

		for ( int i=0; i<levelThresholds.length; i++ ) {
			if ( level > levelThresholds[i] ) {
				showShadow = levelBlinking[i];
				break;
			}
		}

		return showShadow;
	}
	
	
	//Public external setters
	
	public void setBatteryState( int level, int status, int health, long counter, int temperature, int voltage ) {

		// While paused, updates are dropped entirely, not queued.
		if (paused)
			return;
		
		// Only a change in level, status or temperature marks the cached bitmap stale; the view is
		// invalidated regardless.
		if (this.level != level || this.status != status || this.temperature != temperature) {
			needsRedraw = true;
			this.level = level;
		}
		
		this.status = status;
		this.temperature	= temperature;
		if (temperature > -1000) {
			// Example: 253 tenths gives 25°; in Fahrenheit 25 × 1.8 + 32 = 77°. Readings of -1000
			// or below leave the label and band unchanged.
			int temp = temperature/10;
	    	if (celsius)
	    		temperatureS = String.format("%d°", temp);
	    	else
	    		temperatureS = String.format("%d°", (int)(temp*fahrenheitFactor + 32)) ;
			
	    	// Bands use "at or below" each threshold; with defaults, 25 is band 1 (normal) and 36
	    	// is band 3 (high).
	    	if (temp <= lowTemp) {
    			levelColor = colorCold;
	    		tempBand = 0;
    		}
	    	else if (temp <= normalTemp) {
	    		levelColor = colorNormal;
	    		tempBand = 1;
    		}
    		else if (temp <= warmTemp) {
    			levelColor = colorWarm;
	    		tempBand = 2;
    		}
    		else if (temp <= highTemp) {
    			levelColor = colorHigh;
	    		tempBand = 3;
    		}
    		else {
    			levelColor = colorMax;
	    		tempBand = 4;
    		}
		}
		// Voltage arrives in millivolts; example: 4200 becomes "4.20". Values of -100 or below
		// leave the previous text.
		if (voltage > -100)
	    	this.voltageS = String.format("%.2f",voltage/1000.0f);
	    
	    invalidate();
	}

	protected void drawView(Canvas canvas) {

		drawContent(canvas);
	}

	@Override
	protected void drawContent(Canvas canvas) {

		// Background layer
		int parentWidth = getMeasuredWidth();
		int parentHeight = getMeasuredHeight();
		
		// Re-render only when stale or not yet created; otherwise the cached fill is blitted as
		// is.
		if ((needsRedraw) || (cacheBitmap == null)) {
			renderBattery(parentWidth, parentHeight);
			needsRedraw = false;
		}
		
		if (cacheBitmap != null)
			canvas.drawBitmap(cacheBitmap, 0, 0, null);

		// The outline takes the same level-based color as the fill.
		outlinePaint.setColor(colorForLevel(level));
		
		// While charging, the outline uses fullPath, the base outline left unclosed, and the bolt
		// is filled over it.
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			canvas.drawPath(fullPath, outlinePaint);
			canvas.drawPath(boltPath, fillPaint);
		}
		else {
			canvas.drawPath(batteryPath, outlinePaint);
		}

		// indicator for a full battery
		if (sdkVersion < 14 || !ApiFeatures.getInstance().getAdapter().isCanvasHardwareAccelerated(canvas))
		{
			if ((status == BatteryManager.BATTERY_STATUS_FULL) 
					|| (status == BatteryManager.BATTERY_STATUS_DISCHARGING && level == 100)) {
				alarmPaint.setColor(colorOk);
				alarmPaint.setStrokeWidth(6 * scaleFactor);
				alarmPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				canvas.drawPath(indicatorPath, alarmPaint);
			}
		}
		drawLevelText(canvas);
	}
	
	@Override
	public void setPause(boolean pause) {
		paused = pause;
	}
	
	@Override
	public void setBorderWidth(float borderWidth) {
	}

	/**
	 * Builds all shapes in raw path units (no fitting matrix here), renders the shadow and fill at
	 * the given size, then reloads colors and paints. buildBasePath has to run first, because
	 * every reset method copies from basePath. Always returns false.
	 */
	@Override
	public boolean initSize(int parentWidth, int parentHeight, 
									int oldParentWidth, int oldParentHeight) {
		
		this.placementWidth = parentWidth;
		this.placementHeight= parentHeight;
		
		this.layoutState = 1;
		
		buildBasePath();
		resetBodyPath();
		resetFullPath();
		resetInnerPath();
		buildBoltPath();
		buildIndicatorPath();
		
		renderShadow(batteryPath, parentWidth, parentHeight);
		renderBattery(parentWidth, parentHeight);

	    Resources res = getResources();
	    applyColors(res);
	    setupPaints(res);
		
		return false;
	}

	@Override
	protected void onStart() {
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Sizes from the measure specs are used directly; nothing runs while either is zero.
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    int width = MeasureSpec.getSize(widthMeasureSpec);
	    int height = MeasureSpec.getSize(heightMeasureSpec);

	    if (width > 0 && height > 0) {
	    	radius = (width < height) ? width / 2 : height / 2;
	    
		    float scale = computeScale(width, height);
		    scaleFactor = scale;
		    bodyWidth   = 71 * scale;
		    bodyX       = (width - 110 * scale)/2 + 39 * scale;
			
		    // Paths are re-copied from the unit-space shapes before transforming, so repeated
		    // measure passes do not compound the matrix.
		    resetBodyPath();
		    resetFullPath();
		    resetInnerPath();
		    
		    buildBoltPath();
			buildIndicatorPath();

			Matrix matrix = createFitMatrix(width, height);
			batteryPath.transform(matrix);
			fullPath.transform(matrix);
			boltPath.transform(matrix);
			indicatorPath.transform(matrix);
			innerPath.transform(matrix);
			
			// Shadow comes first so renderBattery can overlay the freshly sized bitmap.
			renderShadow(batteryPath, width, height);
			renderBattery(width, height);
			
		    Resources res = getResources();
		    applyColors(res);
		    setupPaints(res);
		    
		    // Baselines depend on digitTextSize, so they are computed after setupPaints; height/2
		    // is integer division.
		    digitBaseline  = height/2 + digitTextSize*0.35f;
		    // Places unit text one and a half outline widths above the top edge of the body.
		    unitBaseline =  height/2 - scaleFactor * bodyHeight / 2 - scaleFactor * 6 * 1.5f;
		    // Runs last because it needs bodyX, bodyWidth and the new text sizes.
		    layoutLabels();
	    }
	}
	
	@Override
	protected boolean handleTouch(MotionEvent event) {
		// Only a press within radius of the view centre with an alarm configured is consumed;
		// playback does not restart if already playing, and playback errors show a localized
		// toast.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			float dx = x - (getMeasuredWidth()/2);
			float dy = y - (getMeasuredHeight()/2);
			float distance = (float)Math.sqrt(dx*dx + dy*dy);

			if (distance < radius && alarmEnabled) {
				try {
					Log.d(logTag, "playAlarm");
					if (!alarmPlayer.isPlaying())
						alarmPlayer.play(alarmUri, alarmRepeat);
				}
				catch (IllegalArgumentException e) {
					Toast.makeText(context, errIllegalArg, Toast.LENGTH_SHORT).show();
				} 
				catch (IllegalStateException e) {
					Toast.makeText(context, errIllegalState, Toast.LENGTH_SHORT).show();
				} 
				catch (IOException e) {
					Toast.makeText(context, errIo, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			else
				return false;
		}
		return false;
	}
	

	// *****************************************************************************
	//
	//  Settings load methods
	//
	// *****************************************************************************
	
	private static float nightDimFactor = 1f; // night mode color dimming factor
	private boolean paused = false;
	private boolean nightMode = false;
	
	private AlarmPlayer alarmPlayer = AlarmPlayer.getInstance();
	private boolean alarmEnabled = false;
	private Uri alarmUri;
	private int alarmRepeat;
	
	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
			
	    loadPreferences();
	}
	
	/**
	 * Reads the parent's settings, then this view's colors, temperature thresholds, units,
	 * grayscale and alarm sound from the current profile, and reapplies palette and paints. A
	 * change in night mode marks the cache stale.
	 */
	@Override
	/**
	 * Loads the preferences of this view after the parent's common ones.
	 */
	public void loadPreferences()
	{
		super.loadPreferences();
		
		boolean oldNight = nightMode;
		SharedPreferences mainPrefs = ProfileManager.getCurrentSharedPreferences(context);
		if (mainPrefs != null) {
			nightMode = mainPrefs.getBoolean("PREF_NIGHT_MODE", false);
		}

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null)
		{
			digitColor     = prefs.getInt( "PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR );
			// The temperature label uses the digit color darkened by a fixed 0.2 factor.
			dimColor = UtilityHelpers.darken(digitColor, 0.2f);
			
		    unitsBaseColor = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);
		    unitsColor     = unitsBaseColor;

		    nightDimFactor = prefs.getFloat( "PREF_NIGHT_COLOR_DIM",	0.4f );
	    	// Thresholds are stored as strings; a value that is not an integer makes parseInt
	    	// throw NumberFormatException.
	    	lowTemp        = Integer.parseInt(prefs.getString("PREF_TEMP_LOW", "15"));
	    	normalTemp     = Integer.parseInt(prefs.getString("PREF_TEMP_NORMAL", "25"));
	    	warmTemp       = Integer.parseInt(prefs.getString("PREF_TEMP_WARM", "35"));
	    	highTemp       = Integer.parseInt(prefs.getString("PREF_TEMP_HIGH", "50"));
		    if (nightMode) {
		    	digitColor = UtilityHelpers.darken(digitColor, nightDimFactor);
				dimColor = UtilityHelpers.darken(dimColor, nightDimFactor);
		    }
			if (oldNight != nightMode) {
				needsRedraw = true;
			}
			
	    	grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);
	    	
	    	celsius = prefs.getBoolean("PREF_TEMP_CELSIUS", false);    	
	    	showTemp = prefs.getBoolean("PREF_SHOW_BATT_TEMP", false);
			
			alarmRepeat = prefs.getInt("PREF_BATT_CLING_SOUND_rp", alarmRepeat);
			String alarmUriString = prefs.getString("PREF_BATT_CLING_SOUND_sound", "silent");
			alarmEnabled = false;
			// The alarm is enabled only when a sound other than "silent" is set and the repeat
			// count is not zero.
			if (!"silent".equals(alarmUriString) && alarmRepeat != 0) {
				alarmEnabled = true;
				alarmUri = Uri.parse(alarmUriString);
				if (alarmUri == null) {
				    alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				}
			}
		}
		
		// now apply colors for this mode
		Resources res = getResources();
		applyColors(res);
		setupPaints(res);
		
		// levelColor was chosen with the old palette, so it is re-picked from the saved band with
		// the new colors.
		if (needsRedraw) {
			if (tempBand == 0)
				levelColor = colorCold;
			else if (tempBand == 1)
				levelColor = colorNormal;
			else if (tempBand == 2)
				levelColor = colorWarm;
			else if (tempBand == 3)
				levelColor = colorHigh;
			else
				levelColor = colorMax;
			invalidate();
		}
	}

	@Override
	public void recycle() {
		// Both bitmaps are freed and nulled, so the next render allocates new ones.
		if (shadowBitmap != null)
			shadowBitmap.recycle();
		shadowBitmap = null;
		if (cacheBitmap != null)
			cacheBitmap.recycle();
		cacheBitmap = null;
	}

	// *****************************************************************************
	//
	//  Paths building
	//
	// *****************************************************************************
	
	/**
	 * Базовый путь батареи.
	 * Расположен в левом верхнем углу (0,0) - поэтому его ширина и высота 
	 * отличаются от истинных.
	 * 1. Внешний контур - полная батарея
	 * 2. Внутренний контур - заряд батареи
	 */
	
	protected void buildBasePath () {
	    // Built only once per instance. The outline starts at the terminal nub (x 30 to 39, y 13
	    // to 33) and runs around a body from x 39 to 110 and y 0 to 46, whose corners are quarter
	    // arcs of radius 6.
	    if (basePath == null) {
	    	basePath = new Path();
	        RectF ol = new RectF();
	        basePath.setLastPoint( 30, 13);
	        basePath.lineTo      ( 39, 13);
	        basePath.lineTo      ( 39,  6);
	        ol.left   = 39;
	        ol.right  = 51;
	        ol.top    =  0;
	        ol.bottom = 12;
	        basePath.arcTo( ol, 180, 90 );
	        basePath.lineTo( 104, 0 );
	        ol.left   =  98;
	        ol.right  = 110;
	        ol.top    =   0;
	        ol.bottom =  12;
	        basePath.arcTo( ol, 270, 90 );
	        basePath.lineTo( 110, 40 );
	        ol.left   = 98;
	        ol.right  = 110;
	        ol.top    =   34;
	        ol.bottom =  46;
	        basePath.arcTo( ol, 0, 90 );
	        basePath.lineTo( 45, 46 );
	        ol.left   = 39;
	        ol.right  = 51;
	        ol.top    =  34;
	        ol.bottom =  46;
	        basePath.arcTo( ol, 90, 90 );
	        basePath.lineTo( 39, 33 );
	        basePath.lineTo( 30, 33 );
	        
	    	scaledPath = new Path();
	        Matrix smm = new Matrix();
	        smm.reset();
	    	// The scaled variant is stretched by 1.15 horizontally and about 1.359 vertically,
	    	// then shifted by these fixed offsets.
	    	smm.postScale(1.15f, 1.3590909f);
	    	smm.postTranslate(-8.25f, -8.25909f);
	    	scaledPath.set(basePath);
	    	scaledPath.transform(smm);
		}
	}
	
	/**
	 * Copied without closing, unlike batteryPath, and stroked as the outline while charging.
	 */
	protected void resetFullPath() {
		fullPath.rewind();
		if (basePath != null)
			fullPath.set(basePath);
	}
	
	/**
	 * A closed seven-point polygon in the same unit space as the outline, rebuilt from scratch on
	 * each call.
	 */
	protected void buildBoltPath() {
		
	    boltPath.rewind();
	    boltPath.setLastPoint( 10, 21 );
	    boltPath.lineTo(21,25);
	    boltPath.lineTo(20,13);
	    boltPath.lineTo(45,27);
	    boltPath.lineTo(25,21);
	    boltPath.lineTo(26,31);
	    boltPath.lineTo(11,29);
	    boltPath.close();	    	
	}

	/**
	 * Создание пути, отображающего тело батареи
	 */
	protected void resetBodyPath() {

		batteryPath.rewind();
		if (basePath != null)
			batteryPath.set(basePath);

		// Closing adds the segment from the nub's last point back to the start, so the stroke
		// joins at the nub.
		batteryPath.close();
	}

	// *****************************************************************************
	//
	//  Internal calculations
	//
	// *****************************************************************************
	
	protected float clipFraction(int level) {
		
		return ((float)(100 - level))/100.0f;
	}

	protected float computeScale(float width, float height) {
		// Fits the 110 by 46 shape at 80% of the limiting dimension. Example: 220 × 46 is wider
		// than 110:46, so 46 / 46 × 0.8 = 0.8; 110 × 100 is narrower, so 110 / 110 × 0.8 = 0.8.
		return (110.0f/46.0f < width/height) ? height / 46.0f * 0.8f : width / 110.0f * 0.8f;
	}
	
}
