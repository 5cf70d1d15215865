/*
 * Draws a weather panel on a canvas: a rounded gradient background, a row of page indicator dots,
 * the temperature with two smaller values and its unit, a condition glyph, and a description line.
 * The view registers as a WeatherReceiver. setWeather swaps in a reading, recomputes the layout
 * and posts a redraw; until then a placeholder reading holding -1000 values is shown. onMeasure
 * and loadPreferences fill the colors, paints and rectangles that drawContent reads, so
 * layoutRects must run after the paints have their typefaces and a size is known. Unit strings
 * chosen in preferences are written into the placeholder reading.
 */
package com.valnozo.core.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.valnozo.core.ColorRes;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.FontAwesome;
import com.valnozo.toolcore.utils.FormatUtils;
import com.valnozo.toolcore.utils.WeatherIcons;
import com.valnozo.toolcore.weather.CurrentWeather;
import com.valnozo.toolcore.weather.WeatherCondition;
import com.valnozo.toolcore.weather.WeatherProvider;
import com.valnozo.toolcore.weather.WeatherReading;
import com.valnozo.toolcore.weather.WeatherReceiver;

import java.util.ArrayList;

/**
 * View showing the current weather with page indicator dots.
 */
public class WeatherPanelView extends ControlView implements WeatherReceiver
{
	/**
	 * Starting size for the text size fields until layoutRects fits them to the measured
	 * rectangles; applyFonts also multiplies it by textScale for textPaint's first size.
	 */
	protected static final float defaultTextSize = 24; /*used for size estimations*/
	private float selectedDotRadius;
	private float dotRadius;
	private float dotSpacing;
	
	int defaultUiColor;
	int textColor;
	int dimTextColor;
	/**
	 * Layout rectangles in view pixels, filled by layoutRects: mainRect holds the large
	 * temperature, conditionRect the glyph, and summaryRect the description.
	 */
	RectF mainRect = new RectF();
	RectF conditionRect = new RectF();
	RectF tempRect = new RectF();
	RectF windRect = new RectF();
	RectF summaryRect = new RectF();
	
	/**
	 * Integer rectangles sized from sample text bounds in layoutRects; drawTemperature draws
	 * getMinTemperature in gustRect and getMaxTemperature in minRect, both right of speedRect.
	 */
	Rect gustRect = new Rect(); 
	Rect minRect = new Rect(); 
	Rect speedRect = new Rect(); 
	Rect unitRect = new Rect(); 
	Rect directionRect = new Rect();
	Rect pressureRect = new Rect();
	
	boolean grayscale = false;
	private boolean nightMode = false;
	/**
	 * Static, so the dim factor read by the last loadPreferences applies to every instance.
	 */
	private static float dimFactor = 1.0f;
	private String degreeSign = "\u00b0";
	private String celsiusUnit = "C";
	private String fahrenheitUnit = "F";
	private String hpaUnit = "hPa";
	private String barUnit = "bar";
	private String mmHgUnit = "mmHg";
	private String inHgUnit = "inHg";
	private String msUnit = "m/s";
	private String kphUnit = "k/h";
	private String mphUnit = "mph";

	Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	LinearGradient backgroundGradient = null;
	
	protected float cornerRadius = 0.f;

	// color control
	int baseColor = ColorDefaults.BASE_UI_COLOR;
	int digitColor = ColorDefaults.DIGIT_COLOR;

	private float referenceSize = 88.0f;
	private int gaugeMargin = 12;
	private int gaugeSpacing = 12;
	private int scaleFactor = 18;

	private float largeTextSize = defaultTextSize;
	private float mediumTextSize = defaultTextSize / 2;
	private float smallTextSize = defaultTextSize / 2;
	private float labelTextSize = defaultTextSize / 2;
	private float iconTextSize = defaultTextSize;
	
	public float baseTextSize = 14.0f;
	float textScale = 1.0f; // scale of base text size 
	
	float borderWidth = 7.0f;
	
	int unitColor = 0xFFFFFFFF;

	private Typeface boldTypeface = null;

	/**
	 * Taken from the measure specs in onMeasure; visibleWidth is reset to measuredWidth there and
	 * can be narrowed later through setVisibleWidth.
	 */
	int measuredWidth = 0;
	int measuredHeight = 0;
	int visibleWidth = 0;

	private WeatherReading emptyWeather = null; // placeholder weather, also receives the unit settings
	private WeatherReading weather = null; // weather currently shown
	
	/**
	 * Wind direction glyphs indexed clockwise from north in 45 degree steps, read from resources
	 * in the constructor and picked by compassPoint.
	 */
	private final String compassPoints [] = {"", "", "", "", "", "", "", ""};
	private String stormIcon = "\uf001";
	private String barChartIcon = "\uf001";
	
	private Paint.Align textAlign = Paint.Align.LEFT;

    protected float contentWidth = 0;
    /**
     * Set by setDots; a dotCount below 2 draws no dots, and selectedDot picks the larger dot drawn
     * in unitColor.
     */
    private int dotCount = 0;
    private int selectedDot = 0;

	public WeatherPanelView(Context context) {
		super(context);
		Resources res = getResources(); 
		//Direction strings
		compassPoints[0] = res.getString(ResourceIds.wi_wind_north);
		compassPoints[1] = res.getString(ResourceIds.wi_wind_north_east);
		compassPoints[2] = res.getString(ResourceIds.wi_wind_east);
		compassPoints[3] = res.getString(ResourceIds.wi_wind_south_east);
		
		compassPoints[4] = res.getString(ResourceIds.wi_wind_south);
		compassPoints[5] = res.getString(ResourceIds.wi_wind_south_west);
		compassPoints[6] = res.getString(ResourceIds.wi_wind_west);
		compassPoints[7] = res.getString(ResourceIds.wi_wind_north_west);
		
		// empty weather
		ArrayList<WeatherCondition> emptyConditions = new ArrayList<WeatherCondition>();		
		emptyConditions.add(new WeatherCondition(801, res.getString(ResourceIds.looking_for_weather) ));
		// The placeholder holds -1000 in every numeric field; drawContent treats a temperature of
		// -1000 as "no data" and then draws only the dots and the summary text. It must exist
		// before loadPreferences, which writes units into it, and before layoutRects, which reads
		// weather.
		emptyWeather = weather = new CurrentWeather(0L, -1000.0f, -1000.0f, -1000.0f, -1000.0f,
				-1000, -1000.0f, emptyConditions,
				-1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f, -1000.0f); 
		
		loadPreferences();
		// Registration lasts until setPause(true) or recycle removes it; setPause(false) adds it
		// again.
		WeatherProvider.addReceiver(this);
	}
	
	
	/**
	 * Only the dots and background follow at once through invalidate; the rectangles move at the
	 * next layoutRects call, from onMeasure, setWeather, setVisibleWidth or loadPreferences.
	 */
	public void setAlign(Paint.Align align)
	{
		textAlign = align;
		invalidate();
	}

	public boolean canScroll(int delta, int x, int y, int vertical) {
		return false;
	}

	public void onReset() {
	}

	/**
	 * Draw icon of weather condition
	 * 
	 * @param canvas
	 */
	private void drawCondition(Canvas canvas)
	{
		iconPaint.setTypeface(WeatherIcons.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.CENTER);
		iconPaint.setTextSize(iconTextSize);
		iconPaint.setColor(textColor);

		// The glyph comes from the first condition's id; for the placeholder that id is 801.
		String stringIcon = weather.getWeatherIcon(weather.getConditionId(0));

		// drawText positions by baseline, so moving it 0.3 of the text size below the centre
		// places the glyph roughly centred in conditionRect.
		canvas.drawText(stringIcon, conditionRect.centerX(), conditionRect.centerY() + iconTextSize * 0.3f, iconPaint);
	}

	/**
	 * Draw main measurement
	 * @param canvas
	 */
	private void drawTemperature(Canvas canvas)
	{
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		// draw main temperature
		textPaint.setTextSize(largeTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		canvas.drawText( weather.getTemperature(), speedRect.right, speedRect.bottom, textPaint);
 
		// draw the two smaller values beside it
		textPaint.setTextSize(largeTextSize * 0.33f);
		textPaint.setColor(dimTextColor);
		canvas.drawText( weather.getMinTemperature(), gustRect.right, gustRect.bottom, textPaint);
		canvas.drawText( weather.getMaxTemperature(), minRect.right, minRect.bottom, textPaint);

		// temperature unit with degree sign
		textPaint.setTextSize(mediumTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(unitColor);
		// The degree sign ends and the unit starts at gustRect.right, both on the large number's
		// baseline, so they read as one label.
		canvas.drawText(degreeSign, gustRect.right, speedRect.bottom, textPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(weather.getTemperatureUnit(), gustRect.right, speedRect.bottom, textPaint);
	}
	
	/**
	 * Draw wind direction and wind speed
	 * @param canvas
	 */
	private void drawDirection(Canvas canvas)
	{
		iconPaint.setTypeface(WeatherIcons.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.CENTER);
		// layoutRects makes directionRect a square as tall as windRect, so the glyph scales with
		// that row.
		float fontSize = directionRect.height() * 0.8f;
		iconPaint.setTextSize(fontSize);
		iconPaint.setColor(baseColor);
		
		int dirCode = weather.getWindDirection();
		// Out-of-range values, including the -1000 placeholder, fall back to 0 so compassPoint
		// gets a direction within 0..360.
		if (dirCode == -1000 || dirCode < 0 || dirCode > 360)
			dirCode = 0;
		String dir = compassPoint(dirCode);

		canvas.drawText(dir, directionRect.centerX(), directionRect.centerY() + fontSize * 0.5f, iconPaint);
		
		// draw separator
		canvas.drawLine(directionRect.right, windRect.top, windRect.right, windRect.top, linePaint);

		textPaint.setTextSize(labelTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		// The speed ends a tenth of the label size left of pressureRect.right, where its unit
		// begins, leaving a small gap.
		canvas.drawText(weather.getWindSpeed(), pressureRect.right - labelTextSize * 0.1f, pressureRect.bottom, textPaint);


		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(unitColor);
		textPaint.setTextSize(labelTextSize * 0.7f);
		canvas.drawText(weather.getSpeedUnit(), pressureRect.right, pressureRect.bottom, textPaint);		
	}
	
	/**
	 * Adding 22.5 degrees makes each compass point cover 45 degrees centred on its heading: 100
	 * becomes 122.5 and gives index 2 (east); 337.4 becomes 359.9 and gives index 7; 350 becomes
	 * 372.5, is folded to 0 and gives north.
	 */
	private String compassPoint(float direction)
	{
		direction = (direction % 360) + 22.5f;
		// Without this fold a sum of 360 or more would give index 8, past the end of the
		// eight-entry array.
		if (direction >= 360.f)
			direction = 0.f;
		int index = (int) (direction / 45.f);
		return compassPoints[index];
	}

	/**
	 * Draw pressure
	 * @param canvas
	 */
	private void drawPressure(Canvas canvas)
	{
		iconPaint.setTypeface(FontAwesome.getTypeface(context));
		iconPaint.setTextAlign(Paint.Align.LEFT);
		float fontSize = labelTextSize * 0.9f;
		iconPaint.setTextSize(fontSize);
		iconPaint.setColor(baseColor);
		
		// The chart glyph shares directionRect's vertical centre and sits a quarter of its size in
		// from tempRect.left.
		canvas.drawText(barChartIcon, tempRect.left + fontSize * 0.25f, directionRect.centerY() + fontSize * 0.5f, iconPaint);
		
		// The separator starts after the glyph width plus a small gap and runs along tempRect's
		// top to its right edge.
		canvas.drawLine(tempRect.left + fontSize + labelTextSize * 0.45f, tempRect.top, tempRect.right, tempRect.top, linePaint);
	      
		textPaint.setTextSize(labelTextSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setColor(textColor);
		// Value and unit share a baseline 0.3 of the label size below tempRect's centre; the value
		// ends just left of unitRect.left, where the unit starts.
		canvas.drawText(weather.getPressure(), unitRect.left - labelTextSize * 0.1f, tempRect.centerY() + labelTextSize * 0.3f, textPaint);

		
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setColor(unitColor);
		textPaint.setTextSize(labelTextSize * 0.7f);
		canvas.drawText(weather.getPressureUnit(), unitRect.left, tempRect.centerY() + labelTextSize * 0.3f, textPaint);		
	}

	/**
	 * Draw text description
	 * @param canvas
	 */
	private void drawSummary(Canvas canvas)
	{
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(dimTextColor);
		String summary = weather.getConditionDescription(0);

		// Fitting to 90% of summaryRect's width makes long descriptions shrink instead of reaching
		// the edges.
		int width = (int) (summaryRect.width() * 0.9f);
		float fontSize = FormatUtils.fitTextSize(summary, labelTextSize, width, textPaint);
		textPaint.setTextSize(fontSize);
		
		// isCompact returns false, so the baseline goes 1.1 font sizes below summaryRect's top
		// rather than at its centre.
		if (isCompact())
			canvas.drawText(summary, summaryRect.centerX(), summaryRect.centerY() + fontSize * .3f, textPaint);
		else
			canvas.drawText(summary, summaryRect.centerX(), summaryRect.top + fontSize * 1.1f, textPaint);
	}
	
	private boolean isCompact()
	{
		return false;
	}

	/**
	 * Adjust colors according to the current state
	 * @param res
	 */
	protected void applyColors(Resources res)
	{		
		// Resource colors are reloaded on each call, so night darkening and grayscale start from
		// fresh values for these four colors.
		defaultUiColor  = res.getColor(ColorRes.def_ui_color);
		textColor = res.getColor(ColorRes.text_color);
		dimTextColor = UtilityHelpers.darken(textColor, 0.3f);
		unitColor = res.getColor(ColorRes.unit_color);

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		// A stored PREF_UNITS_COLOR replaces the resource unit color; without profile preferences
		// the resource value stays.
		if (prefs != null)
			unitColor  = prefs.getInt("PREF_UNITS_COLOR", ColorDefaults.UNITS_COLOR);

		// if night mode - darken all colors
		if (nightMode)
		{
			defaultUiColor = UtilityHelpers.darken(defaultUiColor, dimFactor);
			textColor = UtilityHelpers.darken(textColor, dimFactor);
			unitColor = UtilityHelpers.darken(unitColor, dimFactor);
			dimTextColor = UtilityHelpers.darken(dimTextColor, dimFactor);
		}
		
		// use grayscale color transformation, if grayscale flag is set
		if (grayscale)
		{
			defaultUiColor = UtilityHelpers.toGrayscale(defaultUiColor);		
			textColor = UtilityHelpers.toGrayscale(textColor);
			dimTextColor = UtilityHelpers.toGrayscale(dimTextColor);
			unitColor = UtilityHelpers.toGrayscale(unitColor);
			digitColor = UtilityHelpers.toGrayscale(digitColor);
			baseColor  = UtilityHelpers.toGrayscale(baseColor);
		}
		
		backgroundGradient = null;
		// The gradient runs from baseColor at the top to opaque black over the measured height
		// less twice cornerRadius, so it needs onMeasure to have set both; below its end the clamp
		// mode repeats black.
		LinearGradient gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - 2 * cornerRadius, baseColor, 0xFF000000, Shader.TileMode.CLAMP);
		backgroundGradient = gradient;
		backgroundPaint.setShader(backgroundGradient);
	}

	/**
	 * Setup base fonts
	 * @param res
	 */
	protected void applyFonts(Resources res)
	{
		textPaint.setColor(0xFFFFFFFF);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(2);		
		
		// use bold base font
		if (boldTypeface == null)
			boldTypeface = Typeface.create("sans", Typeface.BOLD);

		// layoutRects measures text with this typeface, so applyFonts must run before it for
		// fitted sizes to match the drawn text.
		textPaint.setTypeface(boldTypeface);

		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(defaultTextSize * textScale);
		textPaint.setSubpixelText(true);
		
		// paint for miniature icons
		iconPaint.setTypeface(WeatherIcons.getTypeface(context));
		iconPaint.setStyle(Paint.Style.FILL);

		dotPaint.setColor(unitColor);
		dotPaint.setStyle(Paint.Style.FILL);

		// stormIcon is the sample glyph layoutRects fits into conditionRect to size every
		// condition icon; barChartIcon is drawn by drawPressure.
		stormIcon = res.getString(ResourceIds.wi_day_storm_showers);
		
		barChartIcon = res.getString(ResourceIds.fa_bar_chart_o);
	}

	/**
	 * Set number of indicator dots and the highlighted one
	 * @param count
	 * @param selected
	 */
	public void setDots(int count, int selected)
	{
		// No redraw is requested; the values show at the next draw, when computeDotSizes also
		// recomputes contentWidth for the new count.
		dotCount = count;
		selectedDot = selected;
	}


    protected void layoutRects()
	{
		// With visibleWidth 300 and measuredHeight 200 in the non-compact case: summaryWidth 186,
		// summaryHeight 124, rowHeight 76, compactRowHeight 38; mainRect covers x 0..186 from
		// cornerRadius down to 124, conditionRect x 186..300 over 0..124, summaryRect the full
		// width over 124..200, each then inset by 2.
		float totalWidth = visibleWidth;
		float summaryWidth = totalWidth * 0.62f;
		
		float summaryHeight = measuredHeight * 0.5f;
		if (!isCompact())
			summaryHeight = measuredHeight * 0.62f;
		
		float rowHeight = measuredHeight - summaryHeight;
		float compactRowHeight = rowHeight * 0.5f;
		
		float rigtStart = 0;
		
		// right alignment moves the content to the right edge
		if (textAlign == Paint.Align.RIGHT)
		{
			// The content block ends at measuredWidth; with measuredWidth 300 and visibleWidth
			// 296, rigtStart is 4.
			rigtStart = measuredWidth - totalWidth;
		}

		mainRect.set(rigtStart, cornerRadius, rigtStart + summaryWidth, summaryHeight);
		conditionRect.set(rigtStart + summaryWidth, 0, rigtStart + totalWidth, summaryHeight);
		
		if (isCompact())
		{
			tempRect.set(rigtStart, measuredHeight - rowHeight,   rigtStart + summaryWidth, summaryHeight + compactRowHeight);
			windRect.set(rigtStart + summaryWidth, measuredHeight - rowHeight, rigtStart + totalWidth, summaryHeight + compactRowHeight);	
			summaryRect.set(rigtStart, summaryHeight + compactRowHeight, rigtStart + totalWidth, measuredHeight);
		}
		else
		{
			tempRect.set(rigtStart, summaryHeight + compactRowHeight,   rigtStart + summaryWidth, summaryHeight + compactRowHeight);
			windRect.set(rigtStart + summaryWidth, summaryHeight + compactRowHeight, rigtStart + totalWidth, summaryHeight + compactRowHeight);
			summaryRect.set(rigtStart, measuredHeight - rowHeight, rigtStart + totalWidth, measuredHeight);
		}
		
		mainRect.inset(2, 2);
		conditionRect.inset(2, 2);
		tempRect.inset(2, 2);
		windRect.inset(2, 2);
		summaryRect.inset(2, 2);
		
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.LEFT);
		
		// compute text sizes
		largeTextSize = FormatUtils.fitTextSize("-8881", mainRect.height() * 0.95f, (int) mainRect.width(), textPaint);
		smallTextSize = largeTextSize * 0.33f;
		mediumTextSize = largeTextSize * 0.6f;
		
		// The sample glyph is fitted to conditionRect and then cut to 65%, leaving margin around
		// each icon.
		iconTextSize = FormatUtils.fitTextSize(stormIcon, conditionRect.height(), (int) conditionRect.width(), iconPaint) * 0.65f;

		// The label size depends on the reading's pressure unit, one reason setWeather and
		// loadPreferences rerun this method.
		labelTextSize = FormatUtils.fitTextSize("8888.88" + weather.getPressureUnit(), summaryRect.height(), (int) tempRect.width(), textPaint);

		textPaint.setTextSize(largeTextSize);
		speedRect.set(0, 0, 1, 1);
		// getTextBounds overwrites the rectangle with bounds relative to the baseline; offsetTo
		// keeps only the size and centres the sample vertically in mainRect.
		textPaint.getTextBounds("-88", 0, 3, speedRect);
		speedRect.offsetTo((int)mainRect.left, (int)mainRect.top + (int)(mainRect.height() / 2) - speedRect.height() / 2);

		
		textPaint.setTextSize(smallTextSize);
		gustRect.set(0, 0, 1, 1);
		// The longer of the two strings sizes gustRect, so both side values fit one shared width.
		String maxString = weather.getMinTemperature();
		String minString = weather.getMaxTemperature();
		
		if (maxString.length() < minString.length())
			maxString = minString;

		textPaint.getTextBounds(maxString, 0, maxString.length(), gustRect);
		
		// add extra width
		gustRect.inset((int)(-smallTextSize * 0.25f), 0);
		
		minRect.set(gustRect); // update min rect to use the same size
		// minRect takes the top of speedRect's right edge and gustRect the bottom, stacking the
		// two side values beside the large number.
		minRect.offsetTo(speedRect.right, speedRect.top);
		
		gustRect.offsetTo(speedRect.right, speedRect.bottom - gustRect.height());
		
		
		
		unitRect.set(0, 0, 1, 1);
		textPaint.setTextSize(labelTextSize * 0.7f);
		String unitString = weather.getPressureUnit();
		textPaint.getTextBounds(unitString, 0, unitString.length(), unitRect);
		// The unit box ends 10% of its width before tempRect.right and is centred vertically in
		// tempRect; drawPressure draws the value to its left.
		unitRect.offsetTo((int)(tempRect.right - unitRect.width() * 1.1f), (int)tempRect.top + (int)(tempRect.height() / 2) - unitRect.height() / 2);
		
				
		
		pressureRect.set(0, 0, 1, 1);
		textPaint.setTextSize(labelTextSize);
		textPaint.getTextBounds("1188.8", 0, 6, pressureRect);
		// Sized from a six-character sample at label size, left-aligned in windRect and centred
		// vertically; directionRect is then placed directly above it.
		pressureRect.offsetTo((int)windRect.left, (int)windRect.top + (int)(windRect.height() / 2) - pressureRect.height() / 2);
		
		directionRect.set(0, 0, (int)windRect.height(), (int)windRect.height());
		directionRect.offsetTo((int)windRect.left, pressureRect.top - directionRect.height());
		

		
		
		// Math.min of two ints divided by 2 is integer division. With visibleWidth 300, height 200
		// and borderWidth 7, (100 - 7 + 1) / 88 is about 1.068, scale about 1.602, and
		// smallTextSize becomes about 28.8, replacing the 0.33 ratio set above.
		float innerSize = (Math.min(visibleWidth, measuredHeight) / 2 - borderWidth + 1) / referenceSize;
		float scale = innerSize * 1.5f; 
		smallTextSize = scaleFactor * scale;

		textPaint.setTextSize(largeTextSize);
	}

    /**
     * With baseTextSize 14, dotSize is 7: selected radius 3.5, other radii 2.8, spacing 2.1; for
     * three dots contentWidth is 7 + 4.2 + 11.2 = 22.4.
     */
    private void computeDotSizes() {
		float dotSize = 0.5f * baseTextSize;
		selectedDotRadius = dotSize * 0.5f;
		dotRadius = dotSize * 0.4f;
		dotSpacing = dotSize * 0.3f;
		contentWidth = 2 * selectedDotRadius + dotSpacing * (dotCount - 1) + 2 * dotRadius * (dotCount - 1);
    }

    /**
	 * Draw background by gradient
	 * @param canvas
	 */
    private void drawBackground(Canvas canvas)
	{
		// The rectangle spans the measured size, then gives up cornerRadius at the top and on the
		// side opposite the text alignment.
		RectF rect = new RectF();
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

		if (textAlign == Paint.Align.RIGHT)
			rect.left += cornerRadius;
		else
			rect.right -= cornerRadius;
		
		rect.top    += cornerRadius;	

		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint);
	}

	private void drawDots(Canvas canvas, int left, int top, float scale) {

		if (dotCount < 2) return;

		float drawX = left;

		for (int i = 0; i < dotCount; i++) {
			float currentDotRadius = (i == selectedDot) ? selectedDotRadius: dotRadius;
			float currentDotDiameter = 2f * currentDotRadius;

			// A black disc of twice the radius goes under each colored disc, leaving a dark ring
			// around every dot.
			dotPaint.setColor(Color.BLACK);
			canvas.drawCircle(drawX + currentDotRadius * 1.3f, top + 0, currentDotDiameter, dotPaint);

			if (i == selectedDot) {
				currentDotRadius = selectedDotRadius;
				dotPaint.setColor(unitColor);
			} else {
				dotPaint.setColor(dimTextColor);
			}
			canvas.drawCircle(drawX + currentDotRadius * 1.3f, top + 0, currentDotRadius, dotPaint);

			// The step uses the dot's own radius, so the gap after the larger selected dot is
			// wider; radius 2.8 with spacing 2.1 gives 2.8 times 2.6 plus 2.1, about 9.38 pixels.
			drawX += (currentDotRadius * 1.3f * 2f + dotSpacing) * scale;
		}
	}

	@Override
	protected void drawContent(Canvas canvas)
	{
		// Background and dots come before the null check, so they show even without a reading.
		drawBackground(canvas);

		computeDotSizes();

		float top = cornerRadius;
		if (textAlign == Paint.Align.RIGHT) {
			// With width 300, contentWidth 22.4 and cornerRadius 14 the dots start at 235, the int
			// cast of 235.6.
			int drawX = getMeasuredWidth() - (int) (contentWidth + 3 * cornerRadius);

			drawDots(canvas, drawX, (int) top, 1);
		} else {
			int drawX = (int) cornerRadius;
			drawDots(canvas, drawX, (int) top, 1);
		}

		if (weather == null) return;

		linePaint.setColor(baseColor);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(labelTextSize * 0.1f);
		
		// A temperature of -1000 marks the placeholder; then only the summary is drawn, showing
		// the looking-for-weather text.
		if(weather.getTemperatureValue() != -1000.0f)
		{		
			drawTemperature(canvas);
			drawCondition(canvas);
			
			if (isCompact())
			{
				drawPressure(canvas);
				drawDirection(canvas);
			}
		}

		drawSummary(canvas);
	}

	protected void drawStatic(Canvas canvas)
	{
		drawContent(canvas);
	}

	@Override
	public void setPause(boolean paused)
	{
		// While paused the view is off WeatherProvider's receiver list; resuming adds it back.
		if (paused)
			WeatherProvider.removeReceiver(this);
		else
			WeatherProvider.addReceiver(this);
	}

		
	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		
		measuredWidth = MeasureSpec.getSize(widthSpec);
        measuredHeight = MeasureSpec.getSize(heightSpec);
		
        // A zero width or height skips this work, keeping the earlier colors and layout.
        if (measuredWidth > 0 && measuredHeight > 0)
		{
			Resources res = getResources();
			
			// A 300 by 200 view gets cornerRadius 14; it is set first because applyColors uses it
			// for the gradient height and layoutRects for mainRect's top.
			cornerRadius =  Math.min(measuredWidth, measuredHeight) * 0.07f;
			
			applyColors(res);
			applyFonts(res);
			
			// This restores the full width, discarding any earlier setVisibleWidth value.
			visibleWidth = measuredWidth;
			
			layoutRects();
		}
	}

	@Override
	protected boolean handleTouch(MotionEvent event) {
		return false;
	}

	
	@Override
	public void setBorderWidth(float borderWith)
	{
		// borderWidth is read only by layoutRects when deriving smallTextSize, so it takes effect
		// at the next layout.
		borderWidth = borderWith;
	}
	
	
	@Override
	public void setNightMode(boolean newMode)
	{
		nightMode = newMode;
		loadPreferences();
	}

	public void setVisibleWidth(int width)
	{
		
		// A quarter of cornerRadius is removed: width 300 with cornerRadius 14 gives 296. Layout
		// reruns, but no redraw is requested.
		visibleWidth = (int) (width - cornerRadius / 4);
		layoutRects();
	}

	@Override
	public void setWeather(WeatherReading currentWeather) {
		// Text sizes and the side rectangles depend on the reading's strings and pressure unit,
		// hence the relayout; postInvalidate lets this run off the UI thread.
		weather = currentWeather;
		layoutRects();
		postInvalidate();
	}
	
	@Override
	public void loadPreferences() {
		// Without current profile preferences, colors, units and layout keep their earlier values
		// and only the superclass load runs.
		SharedPreferences globalPrefs = ProfileManager.getCurrentSharedPreferences(context);
		if (globalPrefs != null) {
			// global color theme
			nightMode = globalPrefs.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = globalPrefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
			digitColor = prefs.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.DIGIT_COLOR);
			dimFactor = prefs.getFloat("PREF_NIGHT_COLOR_DIM", 0.4f); // night mode dim factor
			// Darkening starts from the freshly read colors, so repeated calls do not darken
			// twice.
			if (nightMode) {
				baseColor = UtilityHelpers.darken(baseColor, dimFactor);
				digitColor = UtilityHelpers.darken(digitColor, dimFactor);
			}

			grayscale = prefs.getBoolean("PREF_GRAYSCALE", false);

			// fill units
			boolean isCelsius = prefs.getBoolean("PREF_TEMP_CELSIUS", false);
			// Units are written only into the placeholder reading; code 0 pairs with celsiusUnit
			// and 1 with fahrenheitUnit.
			if (isCelsius) {
				emptyWeather.setTemperatureUnit(0, celsiusUnit);
			} else {
				emptyWeather.setTemperatureUnit(1, fahrenheitUnit);
			}

			// refresh speed units
			int speedUnit = prefs.getInt("PREF_WIND_UNIT", 0);
			// Codes 0, 1 and 2 select msUnit, kphUnit and mphUnit; any other code leaves the
			// placeholder's speed unit as it was.
			switch (speedUnit) {
				case 0:
					emptyWeather.setSpeedUnit(speedUnit, msUnit);
					break;
				case 1:
					emptyWeather.setSpeedUnit(speedUnit, kphUnit);
					break;
				case 2:
					emptyWeather.setSpeedUnit(speedUnit, mphUnit);
					break;
				default:
					break;
			}

			// refresh pressure units
			int pressureUnit = prefs.getInt("PREF_PRESSURE_UNIT", 2);
			// Codes 0 to 3 select mmHgUnit, inHgUnit, hpaUnit and barUnit, with 2 as the default;
			// other codes keep the previous unit.
			switch (pressureUnit) {
				case 0:
					emptyWeather.setPressureUnit(pressureUnit, mmHgUnit);
					break;
				case 1:
					emptyWeather.setPressureUnit(pressureUnit, inHgUnit);
					break;
				case 2:
					emptyWeather.setPressureUnit(pressureUnit, hpaUnit);
					break;
				case 3:
					emptyWeather.setPressureUnit(pressureUnit, barUnit);
					break;
				default:
					break;
			}

			Resources res = getResources();
			// Colors are rebuilt before layout, and layoutRects reruns because the placeholder's
			// pressure unit sizes labelTextSize.
			applyColors(res);
			layoutRects();
		}
		super.loadPreferences();
	}

	@Override
	public void recycle() {
		// Leaving WeatherProvider's receivers stops readings from reaching a recycled view.
		WeatherProvider.removeReceiver(this);
	}
}
