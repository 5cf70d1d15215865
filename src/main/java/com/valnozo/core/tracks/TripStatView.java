/*
 * Base for trip statistic panels, holding the paints, text sizes, padding, unit choice and touch
 * handling that subclasses draw with. onMeasure takes the offered size and calls loadPreferences,
 * which reads unit and color settings and then runs updateGradient and applyDimensions.
 * applyDimensions ends in measureLabel, so textBounds is ready for drawLabel. StatCell computes
 * label, value and unit rectangles that subclasses fill in onDraw. onTouchEvent turns a press
 * accepted by handleTouch into onPressRelease or, after the long-press timeout, onLongPress.
 */
package com.valnozo.core.tracks;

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
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;

public abstract class TripStatView extends View {

	/**
	 * This is static, so every constructor overwrites it with the same system value.
	 */
	public static int longPressTimeout;

	protected static Typeface typeface = Typeface.create("sans", Typeface.BOLD);
	/**
	 * These three paints are static and shared by every instance, so a color, size or shader set
	 * by one view applies to all of them.
	 */
	static Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	static {
		initPaints();
	}

	protected Context context = null;

	protected TripStatus status = null;

	/**
	 * These are pixel sizes before applyDimensions multiplies them by the density dimension; the
	 * constructor lowers them on small screens.
	 */
	protected int bigTextBase = 30;

	protected int smallTextBase = 18;
	
	protected int tinyTextBase = 12;
	
	protected float valueTextSize = 24.0f;

	protected float unitTextSize = 12.0f;

	protected float labelTextSize = 12.0f;

	protected float hintTextSize = 14.0f;

	float baselineRatio = 0.1f;

	float density = 1.0f;

	/**
	 * Stays 0 until applyDimensions sets it to 7 times density; it serves as the corner radius,
	 * the label inset and the cell margin.
	 */
	protected float padding = 0.0f;

	public abstract float getBaseFontSize();
	
	protected RectF bounds = new RectF();

	int valueColor = 0xffffffff;
	
	int labelColor = 0xffaaaaaa;
	
	int unitColor = 0xffffffff;
	
	int baseColor = ColorDefaults.baseUiColor;
	
	LinearGradient gradient = null;
	
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	String distanceUnits = "km";
	
	String speedUnits = "km/h";
	
	/**
	 * Multiplies a distance in metres: 0.001 gives km, 0.000621 miles and 0.00054 nautical miles.
	 */
	protected double distanceFactor = 0.001;
	
	protected String label = "---";
	
	protected int touchSlop = 1;
	
	protected boolean vertical = false;

	protected int distanceUnitMode = 0;
	protected int speedUnitMode = 0;
	/**
	 * Multiplies a speed in metres per second; it stays 0.0 when no preferences are found, so
	 * every scaled speed then reads zero.
	 */
	protected double speedFactor = 0.0;
	
	boolean use24Clock = true;
	
	protected int coordFormat = 0;
	
	int measuredWidth = 0, measuredHeight = 0;

	protected static void initPaints() {
		backgroundPaint.setColor(0xffffffff);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setStrokeWidth(2);

		accentPaint.setStyle(Paint.Style.FILL);

		labelPaint.setTypeface(typeface);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setColor(Color.LTGRAY);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextScaleX(0.9f);
	}

	
	public TripStatView(Context context) {
		super(context);
		this.context = context;

		// Twice the scaled scrollbar size, compared on each axis in ACTION_MOVE.
		touchSlop = 2 * ViewConfiguration.get(context).getScaledScrollBarSize();
		
		longPressTimeout = ViewConfiguration.getLongPressTimeout();

		// scale text down on small screens
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// Screens whose longer side is at most 480 px scale by 0.9, and at most 400 px by 0.77. At
		// 400 the bases 30, 18 and 14 become 23, 13 and 10.
		if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 480) {
			float ds = 0.9f;
			if (Math.max(metrics.widthPixels, metrics.heightPixels) <= 400) {
				ds = 0.77f;
			}
			bigTextBase = (int)(30.0f * ds);
			smallTextBase = (int)(18.0f * ds);
			tinyTextBase = (int)(14.0f * ds);
		}
		typeface = Typeface.create("sans", Typeface.BOLD);
	}

	protected void measureLabel() {
		textBounds.set(0, 0, 1, 1);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.getTextBounds(label, 0, label.length(), textBounds);
		// The box is moved so its left is at padding and it drops by its own height plus padding /
		// 2. A box of top -10 and bottom 2 with padding 7 shifts by 15 to top 5 and bottom 17, and
		// drawLabel uses that bottom as the baseline; label must be non-null here.
		textBounds.offset((int)padding - textBounds.left, textBounds.height() +(int) (padding / 2));
	}

	/**
	 * Fills the whole measured area with a rounded rectangle of corner radius padding, using the
	 * shared backgroundPaint and its gradient shader.
	 */
	protected void drawBackground(Canvas canvas) {
		bounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		canvas.drawRoundRect(bounds, padding, padding, backgroundPaint);
	}

	final Rect textBounds = new Rect();

	protected void drawLabel(Canvas canvas) {
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setTextAlign(Paint.Align.LEFT);
		labelPaint.setColor(Color.LTGRAY);
		if (label == null)	
			canvas.drawText("---", textBounds.left, textBounds.bottom, labelPaint);
		else
			canvas.drawText(label, textBounds.left, textBounds.bottom, labelPaint);
	}

	protected void updateGradient(Resources resources) {
		gradient = null;

		// Vertical gradient from baseColor at the top to opaque black at the measured height minus
		// two paddings; CLAMP keeps the rest black. Because backgroundPaint is static, every
		// instance draws with the shader from the latest call.
		gradient = new LinearGradient(0.0F, 0.0F, 0.0F, (getMeasuredHeight() - 2 * padding), baseColor, 0xFF000000, Shader.TileMode.CLAMP);
		backgroundPaint.setShader(gradient);
		
		unitColor = resources.getColor(ColorRes.unit_color);
        int stop = resources.getColor(ColorRes.time_stop);
        int mov = resources.getColor(ColorRes.time_moving);
	}

	protected void applyDimensions(Resources resources) {

		// With a one_pixel_real dimension of 2, the default bases give value text 60, unit text
		// 36, label text 24 and hint text 51.
		float rscale = resources.getDimension(DimenIds.one_pixel_real);
		density = rscale;

		unitTextSize = smallTextBase * rscale;
		valueTextSize = bigTextBase * rscale;
		labelTextSize = tinyTextBase * rscale;
		hintTextSize = 0.85f * valueTextSize;

		// set text properties
		accentPaint.setColor(unitColor);
		valuePaint.setTypeface(typeface);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(valueTextSize);
		Paint.FontMetrics fm = valuePaint.getFontMetrics();
		float asc = fm.top;
		float scale = valueTextSize;
		float asc1 = fm.ascent;
		baselineRatio = fm.bottom / scale;
		float desc = fm.descent;
		float lead = fm.leading;

		labelPaint.setTextSize(12.0f * density);

		unitPaint.setStyle(Paint.Style.FILL);
		unitPaint.setTextSize(unitTextSize);
		unitPaint.setColor(unitColor);
		unitPaint.setTextAlign(Paint.Align.LEFT);

		// padding must be set before measureLabel, which offsets textBounds by it.
		padding = 7.0f * density;
		measureLabel();
	}

	/**
	 * Rereads the active profile's settings on each call. With no preferences, the unit fields
	 * keep their earlier values, but the gradient and sizes are still rebuilt.
	 */
	public void loadPreferences() {
		SharedPreferences pref = ProfileManager.getCurrentSharedPreferences(context);
		if (pref != null) {
			
			coordFormat = Integer.parseInt(pref.getString("PREF_COORDINATES_FORMAT", "0"));

			// Settings are stored as strings and parsed, so a non-numeric value throws
			// NumberFormatException. A missing key means mode 1 with factor 0.000621, and unknown
			// modes fall to kilometres.
			distanceUnitMode = Integer.parseInt(pref.getString("PREF_DISTANCE_UNITS", "1"));
			switch (distanceUnitMode) {
			case 1:
				distanceUnits = getResources().getString(ResourceIds.dist_units_miles_f);
				distanceFactor = 0.000621;
				break;
			case 2:
				distanceUnits = getResources().getString(ResourceIds.dist_units_miles_y);
				distanceFactor = 0.000621;
				break;
			case 3:
				distanceUnits = getResources().getString(ResourceIds.dist_units_naval);
				distanceFactor = 0.00054;
				break;
			default:
				// by default we will use kilometers
				distanceUnits = getResources().getString(ResourceIds.dist_units_km);
				distanceFactor = 0.001;
				break;
			}
			
			speedUnitMode = Integer.parseInt(pref.getString("PREF_SPEED_UNITS", "1"));
			Resources res = getResources();
			switch (speedUnitMode) {
			case 1:
				speedUnits = res.getString(ResourceIds.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2:
				speedUnits = res.getString(ResourceIds.speed_units_knots);
				speedFactor = 1.943844;
				break;
			default:
				// by default we will use km/h
				speedUnits = res.getString(ResourceIds.speed_units_km);
				speedFactor = 3.6;
				break;
			}

			baseColor = pref.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
			// The stored color is darkened with 0.2 before it becomes the top of the background
			// gradient.
			baseColor = UtilityHelpers.darken(baseColor, 0.2f);
			
			use24Clock = pref.getBoolean("PREF_24_CLOCK", false);
		}

		// apply new parameters
		Resources resources = getResources();
		// updateGradient runs before applyDimensions, so the gradient uses the padding from the
		// previous call, which is 0 the first time.
		updateGradient(resources);
		applyDimensions(resources);
	}
	
	@Override
	protected void onMeasure(int measureWidth, int measureHeight) {
		// Uses the spec sizes whatever their mode, then reruns loadPreferences on every measure
		// pass, so subclass overrides of it run here too.
		int widthSize = MeasureSpec.getSize(measureWidth);
		int heightSize = MeasureSpec.getSize(measureHeight);
	 
		setMeasuredDimension(widthSize, heightSize);
		measuredWidth = widthSize;
		measuredHeight = heightSize;
		loadPreferences();
	}
	
	/**
	 * Layout of one statistic: labelBounds is the label text box, labelArea the space below or
	 * beside it, and valueArea and unitArea are where subclasses draw the number and the unit.
	 */
	public class StatCell {
		public final Rect labelBounds = new Rect();
		public String text = "---";
		public String textOverride = null;
		final Rect labelArea = new Rect(), valueArea = new Rect(), unitArea = new Rect(); 
		
		protected int baseline = 0;

		public StatCell(String text) {
			this.text = text;
		}
		
		private void measureText() {
			labelBounds.set(0, 0, 1, 1);
			labelPaint.setTextSize(labelTextSize);
			if (textOverride == null) {
				labelPaint.getTextBounds(text, 0, text.length(), labelBounds);
			} else {
				labelPaint.getTextBounds(textOverride, 0, textOverride.length(), labelBounds);				
			}
			labelBounds.offsetTo(0, 0);
		}
		
		public void layoutLabel(int width, int height, int shiftLeft, int shiftTop, Paint.Align align) {
			measureText();
	
			if (align == Paint.Align.CENTER) {
				// CENTER puts the area to the right of the label text; other alignments put it
				// padding / 2 below the label.
				labelArea.set((int) (labelBounds.right + padding), labelBounds.top, (int) (width - padding), (int) (height - padding / 2));				
			} else {
				labelArea.set(labelBounds.left, (int) (labelBounds.bottom + padding / 2), (int) (width - padding), (int) (height - padding / 2));
			}
		
			int areaBottom = labelArea.bottom;
			
			baseline = areaBottom;
			// The baseline is floored at 1.05 times the value text size: with size 24 and an area
			// bottom of 20, it becomes 25.
			if (areaBottom < valueTextSize)
				baseline = (int) (1.05f * valueTextSize);

			valueArea.set(labelArea);
			unitArea.setEmpty();	
			// RIGHT moves the label to the area's right edge and CENTER centers it vertically;
			// unitArea stays empty and valueArea equals labelArea.
			if (align == Paint.Align.RIGHT) {	
				labelBounds.offset(labelArea.width() - labelBounds.width(), 0);
			} if (align == Paint.Align.CENTER) {	
				labelBounds.offset(0, (labelArea.height() / 2 - labelBounds.height() / 2));
			}
			labelBounds.offset(shiftLeft, shiftTop);
			labelArea.offset(shiftLeft, shiftTop);
			valueArea.offset(shiftLeft, shiftTop);			
		}

		public void layoutValue(int width, int height, int shiftLeft, int shiftTop, Paint.Align align) {
			
			int dW = width/3;
			int dH = height;
			
			int realWidth = (dH * 3 < width)? dW : width;
			
			// first measure the label
			measureText();
		
			labelArea.set(labelBounds.left, (int) (labelBounds.bottom + padding / 2), (int) (width - padding), (int) (height - padding / 2));
		
			int areaMiddle = labelArea.bottom - labelArea.height() / 2;
			
			baseline = (int) (areaMiddle + 0.35f * valueTextSize);
			if (baseline < valueTextSize)
				baseline = (int) (1.05f * valueTextSize);

			valuePaint.setTextSize(valueTextSize * 1.2f);
			// Measures "30" at 1.2 times the value size for its width; the box is then resized and
			// moved to span from labelArea.top to the baseline at labelArea.left. valuePaint keeps
			// the enlarged size afterwards.
			valuePaint.getTextBounds("30", 0, 2, valueArea);
			valueArea.bottom = valueArea.top + (baseline - labelArea.top);
			valueArea.offsetTo(labelArea.left, baseline - valueArea.height());

			// measure speed units
			unitArea.set(valueArea);
			// The unit area starts 0.2 value-heights right of the value box and runs to
			// labelArea's right edge.
			unitArea.left = (int) (unitArea.right + 0.2f* valueArea.height());
			unitArea.right = labelArea.right;	
			if (align == Paint.Align.CENTER) {	
				labelBounds.offset((labelArea.width() / 2 - labelBounds.width() / 2), 0);
			} else	if (align == Paint.Align.RIGHT) {	
				labelBounds.offset(labelArea.width() - labelBounds.width(), 0);
			}
				
			labelBounds.offset(shiftLeft, shiftTop);
			labelArea.offset(shiftLeft, shiftTop);
			valueArea.offset(shiftLeft, shiftTop);
			unitArea.offset(shiftLeft, shiftTop);
		}
		
		/*
		 * Lays out the label, the unit text at the right edge and the value area left of the unit
		 * */
		public void layoutUnit(int width, int height, int shiftLeft, int shiftTop, String unitText, Paint.Align align) {
			// first measure the label
			if (labelBounds == null || labelArea == null || text == null)
				return;
			measureText();
		
			// Example with width 300, height 86, padding 7 and a label 12 high: labelArea is
			// (0,15)-(293,82) and its middle is 49, so with value size 24 the baseline is 57.
			labelArea.set(labelBounds.left, (int) (labelBounds.bottom + padding / 2), (int) (width - padding), (int) (height - padding / 2));
		
			int areaMiddle = labelArea.bottom - labelArea.height() / 2;
			
			baseline = (int) (areaMiddle + 0.35f * valueTextSize);
			if (baseline < valueTextSize)
				baseline = (int) (1.05f * valueTextSize);

			// measure speed units
			unitPaint.getTextBounds(unitText, 0, unitText.length(), unitArea);
			// The unit text box sits flush with labelArea's right edge, with its bottom on the
			// baseline.
			unitArea.offsetTo(labelArea.right - unitArea.width(), baseline - unitArea.height());

			// The value area runs from labelArea's left to half a unit text size before the unit
			// and ends at the baseline; TripSpeedView right-aligns numbers at its right edge.
			valueArea.set(labelArea.left, labelArea.top, (int)(unitArea.left - 0.5f * unitTextSize), baseline);

			if (align == Paint.Align.CENTER) {	
				labelBounds.offset((labelArea.width() / 2 - labelBounds.width() / 2), 0);
			} else	if (align == Paint.Align.RIGHT) {	
					labelBounds.offset(labelArea.width() - labelBounds.width(), 0);
			}
				
			// All rects are computed at the origin, so the shift to the cell's place in the view
			// comes last.
			labelBounds.offset(shiftLeft, shiftTop);
			labelArea.offset(shiftLeft, shiftTop);
			valueArea.offset(shiftLeft, shiftTop);
			unitArea.offset(shiftLeft, shiftTop);
		}
	}
	
	private float downX = 0, downY = 0;
	
	private boolean longPressPending = false;

	
	private Handler handler = new Handler();
	
	/**
	 * Fires after longPressTimeout unless cancelled; clearing longPressPending first keeps the
	 * following ACTION_UP from also reporting a short press.
	 */
	private Runnable longPressAction = new Runnable() {
		@Override
		public void run() {
			longPressPending = false;
			handlePress(true);
		}
	};
	
    private void handlePress(boolean longPress ) {
        synchronized (this) {

        	if (longPress) onLongPress(); else onPressRelease();
        }
    }
    
    protected void onLongPress() {}
    
    protected void onPressRelease() {} 

	@Override 
	public boolean onTouchEvent(MotionEvent event){ 
		switch (event.getAction()){ 
	    case MotionEvent.ACTION_DOWN: 
	    	// Tracking starts only when the subclass accepts the down event: any earlier timer is
	    	// removed, a new one is posted, and the down point is kept for the slop test.
	    	if (handleTouch(event)) {
	    		handler.removeCallbacks(longPressAction);
				handler.postDelayed(longPressAction, longPressTimeout);
				downX = event.getX();
				downY = event.getY();
				longPressPending = true;
	    		return true;
	    	}
	    	break;
	    case MotionEvent.ACTION_UP:	    	
	    	handler.removeCallbacks(longPressAction);
			// A press still pending means the timer had not fired and no move beyond slop
			// happened, so this counts as a short press.
			if (longPressPending) {
				handlePress(false);
			}
			longPressPending = false;
	    	return handleTouch(event);
	    case MotionEvent.ACTION_CANCEL:
	    	handler.removeCallbacks(longPressAction);
			longPressPending = false;
	    	return handleTouch(event);
	    case MotionEvent.ACTION_MOVE:
            // Moving more than touchSlop on either axis cancels the long press and passes the
            // event on; smaller moves are consumed.
            if ((Math.abs(downX - event.getX()) > touchSlop) || (Math.abs(downY - event.getY()) > touchSlop)) {            	
    	    	handler.removeCallbacks(longPressAction);
    			longPressPending = false;
            	return handleTouch(event);
            }
            return true;
	    } 
		return false;
	} 
	
	/**
	 * Subclasses return true on ACTION_DOWN to enable press tracking; the result is also returned
	 * for up, cancel and large moves.
	 */
	public abstract boolean handleTouch(MotionEvent event);
	
	public void setActive(boolean active) {
		
	}
	
	public void setStyle(int index) {
		
	}
	
	public void setStatus(TripStatus newStatus) {
		// Invalidating after storing the status schedules onDraw with the new figures.
		status = newStatus;
		invalidate();
	}
	
	
	public void setVertical(boolean isVertical) {
		// Only stores the flag; it takes effect when a subclass next lays out and draws.
		vertical = isVertical;
	
	}
}
