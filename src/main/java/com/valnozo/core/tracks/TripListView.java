/*
 * Draws one trip as a list row: a title, FROM and TO start and stop times with day, weekday, month
 * and year, a DIST. value with one decimal and units, an elapsed TIME value, and an icon whose
 * area reacts to touch. Paints, text sizes, colors, gradients, row rectangles and unit settings
 * are static and shared by every instance. Only the view with list id 0 recomputes them in
 * loadPreferences, onMeasure and computeLayout; other instances reuse those results. onMeasure
 * must run before onDraw, because it fills the shared row rectangles that drawing reads.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.GlowCache;
import com.valnozo.core.widget.TimedQueue;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ColorScheme;
import com.valnozo.lib.UtilityHelpers;

import java.util.Calendar;
import java.util.Locale;

/**
 * 
 * View that displays the status of one trip.
 *
 */
public class TripListView extends View implements View.OnTouchListener, TripActionListener {
	
	/**
	 * Trip whose title, times, distance and elapsed time are drawn; while null, onDraw shows only
	 * the background and the title text.
	 */
	protected TripStatus status = null;
	protected Context context = null;
	/**
	 * Title drawn by drawStatusText while no status is set.
	 */
	protected String emptyText = "---";

	/**
	 * Refilled by drawBackground on every draw with the full measured size of the view.
	 */
	protected RectF bounds = new RectF();
	
	private static String logTag = "TripListView"; 
	
	private boolean ready;
	private float density = 0;
	
	int measuredWidth = 0;
	/**
	 * Set by an ACTION_DOWN inside touchRect, then read and replaced by swapTouched.
	 */
	private boolean touched = false;
	
	/**
	 * Read by every instance in loadPreferences, unlike the shared settings, and checked before
	 * the long-press vibration in onTouch.
	 */
	protected boolean hapticEnabled = true;

	/**
	 * Scratch rectangle for text measurements, reused by drawTimeAndDate, computeLayout and
	 * ColumnText.layoutWithUnits, so its contents hold only until the next measuring call.
	 */
	Rect tmpRect = new Rect();

	public TripListView(Context context, int listId) {
		super(context);

		new TimedQueue(200L);
		
		ready = true;
		
		this.context = context;
		// Builds the shared paints, typeface, color scheme and icon under the static lock, and
		// only while backgroundPaint is still null, so the first view constructed does this once
		// for all views.
		synchronized (lock) { 
            if (backgroundPaint == null) {
                backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                weekdayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                
    			DisplayMetrics dm = new DisplayMetrics();

                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

                wm.getDefaultDisplay().getMetrics(dm);
    			
    			typeface = Typeface.create("sans", Typeface.BOLD);
    			colorScheme.setBaseColor(baseColor);
    			colorScheme.setSteps(7);
    			colorScheme.setColors(ColorDefaults.baseColor, ColorDefaults.accentColor, 1);

    			// The icon's width is kept free on the right in computeLayout and sets the
    			// placement of iconRect and touchRect.
    			icon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_save);
            }
        }
		this.listId = listId;
		// Constructing a view with id 0 restarts the shared count, so after it instanceCount is 1.
		if (listId == 0)
			instanceCount = 0;
		instanceCount++;
		
		// Touches on this view go to onTouch below.
		setOnTouchListener(this);
	}
	
	/**
	 * Sets the shared portrait flag for the primary list only; a square display counts as
	 * portrait, so 1080x1920 and 1000x1000 give portrait and 1920x1080 gives landscape.
	 */
	private void updateOrientation(Context context) {
		if (!isPrimaryList(initLayout))
			return;
		
		DisplayMetrics dm = new DisplayMetrics();

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        Display disp = wm.getDefaultDisplay();
		disp.getMetrics(dm);
		if (dm.widthPixels > dm.heightPixels)
			portrait = false;
		else
			portrait = true;
	}
	
	
	/**
	 * Draws hours and minutes right-aligned so they end at valueRect.right, then smaller, raised
	 * seconds starting at that point; a negative time is drawn as zero. Example: 3725000 ms gives
	 * s = 5, m = 62 % 60 = 2, h = 1, drawn as "1:02" followed by ":05".
	 */
	private void drawElapsedTime(Canvas canvas, long etime, Rect labelRect, Rect valueRect, Rect dateRect) {
		long elapsedTime = (etime < 0L ? 0L : etime);
		
		valuePaint.setTextSize(valueTextSize);
		long s = (elapsedTime/1000L) % 60L;
		long m = (elapsedTime/(1000L*60L)) % 60L;
		long h = elapsedTime/(1000L*60*60L);
		
		String text = String.format(Locale.US, "%d:%02d", h, m);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(text, valueRect.right, valueRect.bottom, valuePaint);
		
		text = String.format(Locale.US, ":%02d", s);
		valuePaint.setTextSize(smallTextSize * 0.7f);
		valuePaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, valueRect.right, valueRect.bottom - (valueTextSize - smallTextSize * 0.75f) + valueTextSize * 0.12f, valuePaint);
	}

	/**
	 * Draws a clock time in tcolor, the day of month in scolor at the right end of valueRect, and
	 * the weekday above the month and year in dateRect in dcolor. The time is drawn in its own
	 * rectangle inside valueRect so that the day number does not overlap it.
	 */
	private void drawTimeAndDate(Canvas canvas, Calendar cal, 
						Rect labelRect, Rect valueRect, Rect dateRect, int tcolor, int scolor, int dcolor) {
		float ds;
		float s = 0;

		// measure the time area
		ds = valueTextSize * 1.2f;
		Rect r = tmpRect;
		valuePaint.setTextSize(ds);
		// Only the first three characters are measured at 1.2 times the value size; r.right then
		// becomes valueRect.right minus that width, which leaves three large digits of room for
		// the day number.
		valuePaint.getTextBounds("88888", 0, 3, r);
		r.offsetTo(valueRect.left, valueRect.bottom - r.height());
		r.right = valueRect.width() - r.width() + valueRect.left;
		
		valuePaint.setTextSize(valueTextSize);
		long secs = (long) cal.get(Calendar.SECOND);
		long mins = (long) cal.get(Calendar.MINUTE);
		// In 12-hour mode Calendar.HOUR is 0 at noon and midnight; both are shown as 12.
		long hours = (long) (use24Hour ? cal.get(Calendar.HOUR_OF_DAY) : (cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR)));
		String text = String.format(Locale.US, "%d:%02d", hours, mins); 
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		valuePaint.setColor(tcolor); 
		canvas.drawText(text, r.right, r.bottom, valuePaint);
		
		text = String.format(Locale.US, ":%02d", secs);
		valuePaint.setTextSize(smallTextSize * 0.7f);
		valuePaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(text, r.right, r.bottom - (valueTextSize - smallTextSize * 0.75f) + valueTextSize * 0.12f, valuePaint);
		
		if (!use24Hour) {
			// AM_PM 0 is AM; the marker uses unitPaint and sits on the value baseline after the
			// minutes.
			text = (cal.get(Calendar.AM_PM) == 0 ? amLabel : pmLabel);
			canvas.drawText(text, r.right, valueRect.bottom, unitPaint);
		}

		valuePaint.setColor(scolor);
		valuePaint.setTextSize(valueTextSize);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		int day = (int) cal.get(Calendar.DAY_OF_MONTH);
		text = String.valueOf(day);
		canvas.drawText(text, valueRect.right, valueRect.bottom, valuePaint);
		
		// draw weekday
		if (ds > dateRect.height())
			ds = dateRect.height();
		valuePaint.setColor(dcolor);
		text = String.format("%tA", cal).toUpperCase();
		// The size returned by UtilityHelpers.fitTextSize, started at 45% of ds and given the date
		// area width, sets the weekday paint; its baseline sits s minus the descent share below
		// dateRect.top, so the weekday hangs from the top edge.
		s = UtilityHelpers.fitTextSize(text, ds * 0.45f, dateRect.width(), valuePaint);
		weekdayPaint.setTextSize(s);
		weekdayPaint.setColor(dcolor);
		canvas.drawText(text, dateRect.left, dateRect.top + s - s*descentRatio, weekdayPaint);
		
		// draw month and year
		text = String.format("%tb %tY", cal, cal).toUpperCase();
		valuePaint.setTextAlign(Paint.Align.LEFT);
		valuePaint.setTextSize(ds * 0.8f);
		canvas.drawText(text, dateRect.left, dateRect.bottom, valuePaint);
	}

	@Override
	public void onSave() {
	}

	@Override
	public void onDelete() {
	}

	@Override
	public void onReset() {
	}

	@Override
	public void onRename() {
	}

	@Override
	public void onSetDistance() {
	}	
	
	@Override
	public void onSend() {
	}	
	
	
	// label+value+date compound element
	public class ColumnText {
		public final Rect textRect = new Rect();
		public String text = "---";
		/**
		 * When set, displayText is used only for measuring, so rows given the same displayText get
		 * equally wide labels while still drawing their own text.
		 */
		public String displayText = null;
		
		final Rect boxRect = new Rect();
		final Rect valueRect = new Rect();
		final Rect dateRect = new Rect();
 
		public ColumnText(String text) {
			this.text = text;
		}
		
		/**
		 * Resets textRect to a 1x1 box so that a label that measures empty still has a size, then
		 * moves the measured bounds to the origin.
		 */
		private void measure() {
			textRect.set(0, 0, 1, 1);
			labelPaint.setTextSize(labelTextSize);
			if (displayText == null)
				labelPaint.getTextBounds(text, 0, text.length(), textRect);
			else
				labelPaint.getTextBounds(displayText, 0, displayText.length(), textRect);
			textRect.offsetTo(0, 0);
		}

		/**
		 * Lays out the label, value and date rectangles.
		 */
		public void layoutValue(int left, int top, int bottom, Paint.Align align, boolean align_bottom) {
			if (textRect == null || boxRect == null || text == null)
				return;
			
			measure();
			if (align_bottom) {
				// Bottom alignment puts the box to the right of the label, half a padding apart;
				// otherwise the box starts below the label.
				boxRect.set(textRect.right + (int)(padding * 0.5f), (int)(padding * 0.5f), (int)(left - padding), (int)(padding * 0.5f + valueTextSize * 1.05f));
			}
			else {
				boxRect.set(textRect.left, (int)(textRect.bottom + padding * 0.25f), (int)(left - padding), (int)(textRect.bottom + padding * 0.5f + valueTextSize * 1.05f));
			}
			
			valuePaint.setTextSize(valueTextSize);
			// The value area is as wide as eleven large characters, which leaves room for both the
			// time and the day number.
			valuePaint.getTextBounds("888888888.8", 0, 11, valueRect);
			valueRect.offsetTo(boxRect.left, (int)(boxRect.top + padding));
			
			valuePaint.setTextSize(valueTextSize * 0.96f);
			dateRect.set(0, 0, 1, 1);
			// The date area width comes from the first five characters, a three-letter month, a
			// space and one digit, measured at 96% of the value size.
			valuePaint.getTextBounds("MAR 2022", 0, 5, dateRect);
			dateRect.offsetTo((int)(valueRect.right + valueRect.height() * 0.2f), valueRect.top);
			// The box widens to take in the date area, which sits to the right of the value at a
			// gap of 20% of the value height.
			boxRect.right = dateRect.right;
			
			if (align_bottom) {
				// Moves the label so its bottom lines up with the bottom of the value, then widens
				// the box to the left to take in the label.
				textRect.offset(0, valueRect.bottom - textRect.height());
				boxRect.left = textRect.left;
			}
			else {
				if (align == Paint.Align.CENTER) {
					textRect.offset((int)(boxRect.width()/2 - textRect.width()/2), 0);
				}
				else if (align == Paint.Align.RIGHT) {
					textRect.offset(boxRect.width() - textRect.width(), 0);
				}
			}

			// The same shift moves all four rectangles, so their relative placement is kept.
			boxRect.offset(top, bottom);
			valueRect.offset(top, bottom);
			dateRect.offset(top, bottom);
			if (align_bottom) {
				textRect.offset(top, bottom);
			}
			else {
				// In stacked mode the label is centered over the box horizontally and its top is
				// set to top.
				textRect.offsetTo(boxRect.centerX() - textRect.width()/2, top);
			}
		}   

		/**
		 * Lays out the label, value and units rectangles.
		 */
		public void layoutWithUnits(int left, int top, int bottom, Paint.Align align, String units, boolean align_bottom) {
			measure();
			
			if (align_bottom) {
				boxRect.set(textRect.right + (int)(padding * 0.5f), (int)(padding * 0.5f), (int)(left - padding), (int)(padding * 0.5f + valueTextSize * 1.05f));
			}
			else {
				boxRect.set(textRect.left, (int)(textRect.bottom + padding * 0.25f), (int)(left - padding), (int)(textRect.bottom + padding * 0.5f + valueTextSize * 1.05f));
			}
			
			valuePaint.setTextSize(decimalTextSize);
			valuePaint.getTextBounds(".0", 0, 2, tmpRect);
			// decimalWidth is the width of a point and a digit at the decimal size; drawDistance
			// ends the integer part this far before valueRect.right and draws the fraction in the
			// space.
			decimalWidth = tmpRect.width();

			valuePaint.setTextSize(valueTextSize);
			int maxLen = 8;
			if (portrait)
				maxLen += 1;
			// The value is eight large characters wide, or nine in portrait, for example
			// "88888888" in landscape.
			valuePaint.getTextBounds("888888888.8", 0, maxLen, valueRect);
			valueRect.offsetTo(boxRect.left, (int)(boxRect.top + padding));
			
			unitPaint.getTextBounds(units, 0, units.length(), dateRect);
			// The units text is bottom-aligned with the value so both sit on the same baseline.
			dateRect.offsetTo((int)(valueRect.right + valueRect.height() * 0.2f), valueRect.bottom - dateRect.height());
			boxRect.right = dateRect.right;
			
			if (align_bottom) {
				textRect.offset(0, valueRect.bottom - textRect.height());
				boxRect.left = textRect.left;
			}
			else {
				if (align == Paint.Align.CENTER) {
					textRect.offset(boxRect.width()/2 - textRect.width()/2, 0);
				}
				else if (align == Paint.Align.RIGHT) {
					textRect.offset(boxRect.width() - textRect.width(), 0);
				}
			}			
			
			boxRect.offset(top, bottom);

			valueRect.offset(top, bottom);
			dateRect.offset(top, bottom);
			
			if (align_bottom) {
				textRect.offset(top, bottom);
			}
			else {
				// In stacked mode the label is centered over the units rectangle, not over the
				// box.
				textRect.offsetTo((int)(dateRect.centerX() - textRect.width()/2), top);
			}
		}   
		
		/**
		 * Moves every rectangle of the row by the same amount; computeLayout uses this to
		 * re-center the FROM and TO rows.
		 */
		public void shift(int dx, int dy) {
			boxRect.offset(dx, dy);
			textRect.offset(dx, dy);
			valueRect.offset(dx, dy);
			dateRect.offset(dx, dy);
		}
		
		/**
		 * Multiplies each coordinate, including the offsets from the view origin, and truncates
		 * toward zero; for example, scale 0.9 turns left 105 into 94.
		 */
		public void scale(float scale) {
			boxRect.left = (int) (boxRect.left * scale);
			boxRect.right = (int) (boxRect.right * scale);
			boxRect.top = (int) (boxRect.top * scale);
			boxRect.bottom = (int) (boxRect.bottom * scale);

			textRect.left = (int) (textRect.left * scale);
			textRect.right = (int) (textRect.right * scale);
			textRect.top = (int) (textRect.top * scale);
			textRect.bottom = (int) (textRect.bottom * scale);
			
			valueRect.left = (int) (valueRect.left * scale);
			valueRect.right = (int) (valueRect.right * scale);
			valueRect.top = (int) (valueRect.top * scale);
			valueRect.bottom = (int) (valueRect.bottom * scale);

			dateRect.left = (int) (dateRect.left * scale);
			dateRect.right = (int) (dateRect.right * scale);
			dateRect.top = (int) (dateRect.top * scale);
			dateRect.bottom = (int) (dateRect.bottom * scale);
			
		}		
	}
	
	/**
	 * Position of the view in its list; 0 marks the primary view that recomputes the shared state.
	 */
	private int listId = 0;
	                         
	protected static int valueColor = 0xFFFFFFFF;
	protected static int colorGray = 0xFFAAAAAA; 
	protected static int unitColor = 0xFFFFFFFF;
    protected static Typeface typeface = null;
    protected static int baseColor = ColorDefaults.baseColor;
	
	protected static Paint backgroundPaint = null;
    protected static Paint valuePaint = null;
    protected static Paint weekdayPaint = null;
    protected static Paint unitPaint = null;
    protected static Paint labelPaint = null;
    protected static Paint accentPaint = null;
    
    /**
     * Number of views created since the last one with list id 0.
     */
    protected static int instanceCount = 0;

	/**
	 * Guards the one-time creation of the shared paints in the constructor.
	 */
	protected static Object lock = new Object(); 
    
	// proportions
    protected static int baseValueSize = 28;
    protected static int baseUnitSize = 15;
    protected static int baseLabelSize = 12;
    protected static int baseSmallSize =  18;
    
    protected static float valueTextSize = baseValueSize;
    protected static float unitTextSize = baseUnitSize;
    protected static float labelTextSize = baseLabelSize;
    protected static float smallTextSize = baseSmallSize;
    protected static float decimalTextSize = baseSmallSize;
    protected static int decimalWidth = 0;
    /**
     * Width ratio from the last computeLayout; below 1 it tells updateSizes to shrink the text.
     */
    protected static float scale = 1.0f;
    
    /**
     * Bottom of the value font as a share of its size, used to hang the weekday from the top of
     * dateRect.
     */
    protected static float descentRatio = 0.1f;
    
    protected static float pixelSize = 1.0f;
    
    /**
     * Spacing unit for all layouts, set to seven real pixels in updateSizes.
     */
    protected static float padding = 0.0f;
    
    protected static int distanceUnitsPref = 0; // preference for distance units
    protected static int speedUnitsPref = 0;
    protected static boolean use24Hour = true;
    protected static String distUnits = "km"; // distance units
    /**
     * Multiplier from meters to distUnits: 0.001 for kilometers, 0.000621 for miles, 0.00054 for
     * nautical miles.
     */
    protected static double distFactor = 0.001; // from meters
    
    protected static LinearGradient gradientNormal = null;
    protected static LinearGradient gradientSelected = null;
    protected static Bitmap icon = null; 
    
    protected static boolean portrait = true;

    private static GlowCache glowCache = null;
    /**
     * Marker objects passed to isPrimaryList to name which shared setup a caller is about to run.
     */
    public static class InitFlag {}
    static InitFlag initLayout = new InitFlag(); 
    static InitFlag initPrefs = new InitFlag(); 
    // color scheme for the selected background
    protected static ColorScheme colorScheme = new ColorScheme(); 
    static InitFlag initColors = new InitFlag();
    static InitFlag initSizes = new InitFlag(); 
    private static Rect textBounds = new Rect(); 
    
    /**
     * Rows for FROM, TO, DIST. and TIME in that index order, created once and shared by all views.
     */
    static ColumnText[] rows = null;
    static String fromLabel = "FROM";
    static String toLabel = "TO";
    static String distLabel = "DIST.";
    static String timeLabel = "TIME";
    static String amLabel = "am";
    static String pmLabel = "pm";
    
    /**
     * Only stores the trip; the new values appear on the next onDraw.
     */
    public void setStatus(TripStatus newStatus) {
    	status = newStatus;
    }
    
    public TripStatus getStatus() { return status; }
    
    private boolean selected = false;
    
    /**
     * Reads the haptic setting for this view, then, on the primary view only, loads the distance
     * units, the base color, the clock format and the labels, and rebuilds gradients and sizes.
     * Non-numeric unit preferences make Integer.parseInt throw NumberFormatException.
     */
    public void loadPreferences() {
    	SharedPreferences hapticPrefs = ProfileManager.getCurrentSharedPreferences(context);
    	if (hapticPrefs != null)
    		hapticEnabled = hapticPrefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
    	if (!isPrimaryList(initPrefs)) 
    		return;

		Resources res = getResources();
    	
    	SharedPreferences uiPrefs = ProfileManager.getCurrentSharedPreferences(context);
    	
    	// haptic feedback 
    	if (uiPrefs != null) {
   			hapticEnabled = uiPrefs.getBoolean("PREF_HAPTIC_FEEDBACK", true);
    	}
    	
    	SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
    	if (prefs != null) {
    		// coordinates display format
    		Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));

    		distanceUnitsPref = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1")); 
    		// Values 1 and 2 both use miles and 3 uses nautical miles; any other value falls back
    		// to kilometers.
    		switch (distanceUnitsPref) {
    		case 2:
    			distUnits = res.getString(ResourceIds.dist_units_miles_y);
    			distFactor = 0.000621;
    			break;
    		case 3:
    			distUnits = res.getString(ResourceIds.dist_units_naval);
    			distFactor = 0.00054;
    			break;
    		case 1:
    			distUnits = res.getString(ResourceIds.dist_units_miles_f);
    			distFactor = 0.000621;
    			break;
    		default:
    			distUnits = res.getString(ResourceIds.dist_units_km);
    			distFactor = 0.001;
    			break;
    		}
    		
    		speedUnitsPref = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1")); 
    		switch (speedUnitsPref) {
    		case 2:
    			res.getString(ResourceIds.speed_units_knots);
    			break;
    		case 1:
    			res.getString(ResourceIds.speed_units_ml);
    			break;
    		default:
    			res.getString(ResourceIds.speed_units_km);
    			break;
    		}
    		   
    		int newColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseColor);
    		// The stored color is darkened by 20% before it becomes the gradient base and the
    		// color scheme base.
    		baseColor = UtilityHelpers.darken(newColor, 0.20f);
    		colorScheme.setBaseColor(baseColor);
        	
    		use24Hour = prefs.getBoolean("PREF_24_CLOCK", false);
    		
    		res.getString(ResourceIds.dialog_save_title);
    	}
    	res.getString(ResourceIds.trip_location_begin);
    	res.getString(ResourceIds.trip_location_end);
    	res.getString(ResourceIds.trip_location_max);
    	// These labels feed the rows only if they are loaded before computeLayout first creates
    	// the rows; existing rows keep the text they were built with.
    	fromLabel = res.getString(ResourceIds.trip_from);
    	toLabel = res.getString(ResourceIds.trip_to);
    	distLabel = res.getString(ResourceIds.trip_dist_short);
    	timeLabel = res.getString(ResourceIds.trip_location_time);
    	res.getString(ResourceIds.trip_location_loc);
    	
    	// Gradients are built first; updateSizes then sets padding, text sizes and the title
    	// bounds that the next layout uses.
    	updateGradients(res);
    	updateSizes(res);
    }
    
    
    /**
     * Sets the title area to the bounds of seven digits at label size, placed at (padding, padding
     * / 2); its bottom is the title baseline and the top of the first row.
     */
    protected void updateTextBounds() {
		textBounds.set(0, 0, 1, 1);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.getTextBounds("8888888", 0, 7, textBounds);
		textBounds.offsetTo((int)(padding), (int)(padding * 0.5f));
    }
    
    /**
     * Pre-computes the display layout and returns the item height.
     */
    protected int computeLayout(int width) {
    	if (width <= 0) 
    		return 0;
    	if (!isPrimaryList(initMetrics)) {
    		return contentHeight;
    	}
    	int w = width;
    	
    	int iconW = 0;
    	if (icon != null) {
    		iconW = icon.getWidth();
    		// Reserves the icon width plus two paddings on the right; for example, width 720, icon
    		// 48 and padding 14 leave w = 644.
    		w -= (iconW + padding*2);
    	}
    	
    	updateTextBounds();

    	if (rows == null) {
    		rows = new ColumnText[4];
    		rows[0] = new ColumnText(fromLabel);
    		rows[1] = new ColumnText(toLabel);
    		rows[2] = new ColumnText(distLabel);
    		rows[3] = new ColumnText(timeLabel);
    	}
	
    	// phase I: get the longest label to align all columns 
	    if (rows != null) {
	    	// In landscape, DIST. and TIME share the longer of their two labels and FROM and TO
	    	// share theirs, so each pair of columns lines up; the comparison counts characters.
	    	if (!portrait) {
	    		if (rows[2].text.length() > rows[3].text.length()) {
	    			rows[2].displayText = rows[2].text;
	    			rows[3].displayText = rows[2].text;
	    		}
	    		else {
	    			rows[2].displayText = rows[3].text;
	    			rows[3].displayText = rows[3].text;
	    		}
	    		if (rows[0].text.length() > rows[1].text.length()) {
	    			rows[0].displayText = rows[0].text;
	    			rows[1].displayText = rows[0].text;
	    		}
	    		else {
	    			rows[0].displayText = rows[1].text;
	    			rows[1].displayText = rows[1].text;
	    		}
	    		
	    		// divide screen in halves
		    	// Phase II - layout columns
		    	rows[2].layoutWithUnits((int)((w-padding)/2), (int)padding, textBounds.bottom, Paint.Align.RIGHT, distUnits, true);
		    	rows[3].layoutWithUnits((int)((w-padding)/2), (int)padding, (int)(rows[2].boxRect.bottom + padding/2), Paint.Align.RIGHT, ":88", true);
		    	rows[0].layoutValue((int)((w-padding)/2), (int)padding * 2 + rows[2].boxRect.right, textBounds.bottom, Paint.Align.RIGHT, true);
		    	rows[1].layoutValue((int)((w-padding)/2), (int)padding * 2 + rows[2].boxRect.right, (int)(rows[2].boxRect.bottom + padding/2), Paint.Align.RIGHT, true);
	    	}
	    	else {
	    	
		    	// Phase I: determine most wide label
		    	int maxWidth = 0;
		    	String maxString = "";
		    	labelPaint.setTextSize(labelTextSize);
		    	for (int i=0; i<4; i++) {
		    		labelPaint.getTextBounds(rows[i].text, 0, rows[i].text.length(), tmpRect);
		    		if (tmpRect.width() > maxWidth) {
		    			maxWidth = tmpRect.width();
		    			maxString = rows[i].text;
		    		}
		    	}
		    	rows[0].displayText = maxString;
		    	rows[1].displayText = maxString;
		    	rows[2].displayText = maxString;
		    	rows[3].displayText = maxString;
		    	
		    	// Phase II: layout columns
		    	rows[2].layoutWithUnits(w, (int)padding, textBounds.bottom, Paint.Align.LEFT, distUnits, true);
		    	rows[3].layoutWithUnits(w, (int)padding, (int)(rows[2].boxRect.bottom + padding/2), Paint.Align.LEFT, ":88", true);
		    	rows[0].layoutValue(w, (int)padding, (int) (rows[3].boxRect.bottom + padding/2), Paint.Align.RIGHT, true);
		    	rows[1].layoutValue(w, (int)padding, (int) (rows[0].boxRect.bottom + padding/2), Paint.Align.RIGHT, true);
	    	}
	    	
	    	// if necessary, shrink fonts
	    	float dx = w / (Math.max(rows[1].boxRect.right, rows[3].boxRect.right) + padding);
	    	scale = dx;
	    	if (dx < 1f) {
	    		updateSizes(getResources());
	    		rows[0].scale(dx);
	    		rows[1].scale(dx);
	    		rows[2].scale(dx);
	    		rows[3].scale(dx);
	    	}
	    	
	    }
	    // if width is enough, align To/From columns to center
	    if (icon != null && !portrait && ((width - rows[1].boxRect.right) > iconW * 2.5f)) {
	    	int rx = rows[1].boxRect.left;
	    	int ncx = rx + (width - 2*iconW - rx)/2; 
	    	int dx = ncx - rows[1].boxRect.width()/2 - rows[1].boxRect.left;
	    	
	    	rows[0].shift(dx, 0);
	    	rows[1].shift(dx, 0);
	    }

	    // The height is the bottom of the TO row plus two paddings.
	    contentHeight =  (int) (rows[1].boxRect.bottom + padding * 2);
	    
    	// position icon
    	if (icon != null) {
    		// In portrait the icon sits at the right edge, centered on half the TIME row bottom;
    		// in landscape it is centered in the space right of the TO box and vertically within
    		// the content.
    		if (portrait) {
    			iconRect.set((int) (width - iconW - padding*2), rows[3].boxRect.bottom/2 - icon.getHeight()/2, 
    					(int) (width - padding*2), rows[3].boxRect.bottom/2 + icon.getHeight()/2);
    		}
    		else {
    			int newX = rows[1].boxRect.right + ((width - rows[1].boxRect.right)/2 - iconW/2);
    			
    			iconRect.set(newX, contentHeight/2 - icon.getHeight()/2, newX + iconW, contentHeight/2 + icon.getHeight()/2);
    		}
    		touchRect.set(iconRect);
    		// The touch area extends 10 pixels beyond the icon on every side.
    		touchRect.inset(-10, -10);
    		
    		int cellSide = Math.max(iconW, icon.getHeight());
    	}
    	
    	measuredHeight = contentHeight;
    	return contentHeight;
    }

    /**
     * Draws the item background.
     */
	protected void drawBackground(Canvas canvas) {
        bounds.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
        if (selected) {
        	backgroundPaint.setShader(gradientSelected);
        } else {
        	backgroundPaint.setShader(gradientNormal);
        }
    	canvas.drawRoundRect(bounds, padding, padding, backgroundPaint);
    }

    /**
     * Height of the last primary layout, returned to all views by computeLayout.
     */
    private static int contentHeight = 0;
    private static int measuredHeight = 0;


	/**
	 * Draws the distance truncated to one decimal: the integer part in large text and the fraction
	 * in smaller text beside it, then the units at dateRect.
	 */
	protected void drawDistance(Canvas canvas, Rect labelRect, Rect valueRect, Rect dateRect) {
		float dist = 0.0f;

		valuePaint.setTextSize(valueTextSize);
		valuePaint.setTextAlign(Paint.Align.RIGHT);
		valuePaint.setColor(valueColor);
		
		if (status != null) {
			// Example: 12345 m in kilometers gives 12.345, then 123.45 times ten, truncated to 123
			// and divided back to 12.3, drawn as "12" and ".3".
			dist = (int)(status.getDistance() * distFactor * 10.0) / 10.0f;
		}
		canvas.drawText(String.format("%d", (int)dist), valueRect.right - decimalWidth, valueRect.bottom, valuePaint);

		valuePaint.setTextSize(decimalTextSize);
		valuePaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(".".concat(String.valueOf((int) (dist*10)%10)), valueRect.right - decimalWidth, valueRect.bottom, valuePaint);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(distUnits, dateRect.left, dateRect.bottom, unitPaint);
	}
	
	/**
	 * Draws the trip title, or "---" when the title is null, at the left or right edge of the
	 * title area on its baseline.
	 */
	protected void drawStatusText(Canvas canvas, Paint.Align align) {
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTextAlign(align);
		labelPaint.setColor(Color.WHITE);
		
		String statusString = emptyText;			
		if (status != null)
			statusString = status.getTitle();
		if (align == Paint.Align.RIGHT) {
			if (statusString == null)
				canvas.drawText("---", textBounds.right, textBounds.bottom, labelPaint);
			else
				canvas.drawText(statusString, textBounds.right, textBounds.bottom, labelPaint);
		}
		else {
			if (statusString == null)
				canvas.drawText("---", textBounds.left, textBounds.bottom, labelPaint);
			else
				canvas.drawText(statusString, textBounds.left, textBounds.bottom, labelPaint);
		}
	}

	/**
	 * Primary view only: builds a vertical gradient from the base color to black and another from
	 * the scheme highlight color to black, each running over the measured height minus two
	 * paddings, so it needs a measured height to span the row.
	 */
	protected void updateGradients(Resources res) {
    	if (!isPrimaryList(initColors))
    		return;
   		colorScheme.setBaseColor(baseColor);
    	gradientNormal = null;
    	LinearGradient gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - padding *2, 
    			baseColor, 0xFF000000, Shader.TileMode.CLAMP);
    	gradientNormal = gradient;
   		backgroundPaint.setShader(gradientNormal);
    	
    	gradientSelected = null;
    	gradient = new LinearGradient(0, 0, 0, getMeasuredHeight() - padding *2, colorScheme.getHighlightColor(), 0xFF000000, Shader.TileMode.CLAMP);
    	gradientSelected = gradient;
		
		unitColor = res.getColor(ColorRes.unit_color);
		res.getColor(ColorRes.time_stop);
		res.getColor(ColorRes.time_moving);

    }    

	/**
	 * Primary view only: derives every text size, the padding and the descent ratio from the
	 * one-pixel dimension, and styles the shared paints. When scale is below 1, for example
	 * pixelSize 2 and scale 0.857, the value size becomes 2 * 28 * 0.857 = 48.
	 */
	protected void updateSizes(Resources res) {
    	if (!isPrimaryList(initSizes))
    		return;

    	float dimension = res.getDimension(DimenIds.one_pixel_real);
    	pixelSize = dimension;
    	
    	if (scale < 1f) {
    		unitTextSize = pixelSize * baseUnitSize * scale;
    		valueTextSize = pixelSize * baseValueSize * scale;
    		labelTextSize = pixelSize * baseLabelSize * scale;
    		smallTextSize = pixelSize * baseSmallSize * scale;
    	}
    	else {
    		unitTextSize = pixelSize * baseUnitSize;
    		valueTextSize = pixelSize * baseValueSize;
    		labelTextSize = pixelSize * baseLabelSize;
    		smallTextSize = pixelSize * baseSmallSize;
    	}
    	
    	decimalTextSize = valueTextSize * 0.80f;
    	
    	backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeWidth(2f);
    	
    	accentPaint.setColor(unitColor);
        accentPaint.setStyle(Paint.Style.FILL);

        if (typeface == null)
        	typeface = Typeface.create("sans", Typeface.BOLD);
		
        valuePaint.setTypeface(typeface);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTextSize(valueTextSize);
        Paint.FontMetrics fontMetrics = valuePaint.getFontMetrics();
        float test = fontMetrics.top;
        float test3 = fontMetrics.ascent;
        // Bottom of the font as a share of its size, which drawTimeAndDate uses to place the
        // weekday baseline.
        descentRatio = fontMetrics.bottom/valueTextSize;
        test3 = fontMetrics.descent;
        test3 = fontMetrics.leading;
        
        weekdayPaint.setStyle(Paint.Style.FILL);
        weekdayPaint.setColor(Color.WHITE);
        weekdayPaint.setTextScaleX(1.05f);
        weekdayPaint.setTextAlign(Paint.Align.LEFT);
        weekdayPaint.setTypeface(typeface);
        
        labelPaint.setTypeface(typeface);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setTextSize(12 * pixelSize);
        labelPaint.setColor(0xFFCCCCCC);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextScaleX(0.9f);
        
    	unitPaint.setStyle(Paint.Style.FILL);
    	unitPaint.setTextSize(unitTextSize);
    	unitPaint.setColor(unitColor);
    	unitPaint.setTextAlign(Paint.Align.LEFT);
    	
    	padding = 7f * pixelSize;
    	
    	// Runs last because the title bounds depend on the padding and label size set above.
    	updateTextBounds();
    	
	}
	
	/**
	 * Returns true only for list id 0; the flag argument does not affect the result.
	 */
	boolean isPrimaryList(InitFlag flag) {
		synchronized (this) {
			return listId == 0;
		}
	}
	
    /**
     * Draws background and title, then each row's label and value. Start or stop times of zero or
     * less are replaced by the current time, and both are read as UTC calendars.
     */
    @Override
    protected void onDraw(Canvas canvas) {
   		backgroundPaint.setShader(gradientNormal);
   		
    	drawBackground(canvas);
		
		drawStatusText(canvas, Paint.Align.LEFT);

		labelPaint.setColor(0xFFCCCCCC);
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		
		if (status != null) {
			long startTime = status.getStartTime();
			long stopTime = status.getStopTime();

			Calendar startCal = UtilityHelpers.getUtcCalendar(startTime > 0 ? startTime : System.currentTimeMillis());
			Calendar stopCal = UtilityHelpers.getUtcCalendar(stopTime > 0 ? stopTime : System.currentTimeMillis());
			
			int dateColor = valueColor;
			int timeColor = colorGray;
			
			// When start and stop fall on different days, the date parts are drawn bright and the
			// times gray; on the same day it is the other way round.
			if ((startCal.get(Calendar.YEAR) != stopCal.get(Calendar.YEAR)) ||
				(startCal.get(Calendar.DAY_OF_YEAR) != stopCal.get(Calendar.DAY_OF_YEAR))) {
				timeColor = valueColor;
				dateColor = colorGray;
			}
			
			// Row indices follow the order set in computeLayout: 0 start, 1 stop, 2 distance, 3
			// elapsed time.
			for (int i=0; i<4; i++) {
				labelPaint.setColor(0XFFCCCCCC);
				canvas.drawText(rows[i].text, rows[i].textRect.right, rows[i].textRect.bottom, labelPaint);
				switch (i) {
				case 0:
					drawTimeAndDate(canvas, startCal, rows[i].textRect, rows[i].valueRect, rows[i].dateRect, dateColor, timeColor, timeColor);
					break;
				case 1:
					drawTimeAndDate(canvas, stopCal, rows[i].textRect, rows[i].valueRect, rows[i].dateRect, dateColor, timeColor, timeColor);
					break;
				case 2:
					drawDistance(canvas, rows[i].textRect, rows[i].valueRect, rows[i].dateRect);
					break;
				case 3:
					long elapsedTime =  status.getElapsedTime();
					drawElapsedTime(canvas, elapsedTime, rows[i].textRect, rows[i].valueRect, rows[i].dateRect);
					break;
				}
			}
			
	    	// draw icon
	    	if (icon != null)
	    		canvas.drawBitmap(icon, iconRect.left, iconRect.top, null);
		}
    }
    

    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
   		super.onLayout(changed, left, top, right, bottom);
    }

    
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	measuredWidth = width;
    	
    	updateOrientation(context);    	
    	
    	int height = computeLayout(width);
    	
        setMeasuredDimension(width, height);

        updateGradients(getResources());
    }
	
    @Override  
	public boolean onTouch(View v, MotionEvent event ){ 
    	if (event.getAction() == MotionEvent.ACTION_DOWN){
			float x = event.getX();
			float y = event.getY();
			
			if (touchRect.contains((int) x, (int) y)) {
				touched = true;
				if (hapticEnabled)
					performHapticFeedback( HapticFeedbackConstants.LONG_PRESS );
			}
    	}
    	return false; 
	}
    
    /**
     * Returns the current touched flag and replaces it with val, so a caller can read and clear it
     * in one call.
     */
    public boolean swapTouched(boolean val) {
    	boolean res = touched;
    	touched = val;
    	return res;
    }
    
	/**
	 * The glow cache is static, so releasing it affects all views.
	 */
	public void releaseHelper() {
		if (glowCache != null)
			glowCache.recycle();
		
		glowCache = null;
	}
    
    @Override
    public void setSelected(boolean val) {
    	Log.d(logTag, "set selection:" + val + ", id=" + listId);
    	this.selected = val;
    	super.setSelected(val);
    }

	public int getListId() {
		return listId;
	}

	/**
	 * Icon position and its enlarged touch area, shared by all views and set in computeLayout.
	 */
	private static Rect iconRect = new Rect();
	private static Rect touchRect = new Rect();

	static InitFlag initMetrics = new InitFlag(); 
	
}
