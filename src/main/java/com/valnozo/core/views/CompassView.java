/*
 * Draws a round gauge that shows either a scrolling compass strip with the nearest compass point
 * and heading, or an average-speed readout; a short tap inside the circle switches between the
 * two. setBearing stores a whole-degree target and starts a Handler-posted Runnable, which moves
 * displayBearing toward it every animDelay ms and invalidates after each step. setSpeed converts
 * m/s with the factor that loadPreferences picks and formats the result to one decimal. initSize
 * must run before any draw, because it creates the RingCache that drawView paints. onMeasure and
 * loadPreferences reapply colors, paints and text sizes, and the mode is saved to and read back
 * from shared preferences.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.valnozo.core.ColorRes;
import com.valnozo.core.DimenIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.AnchoredToast;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.UtilityHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompassView extends ControlView {
	
	// Shading factor for dimmed colors.
	private static float dimFactor = 1.0f;
	
	/**
	 * These three strings are replaced from resources on every loadThemeColors call;
	 * partialSpeedTitle may contain a newline, which drawSpeedReadout splits into two lines.
	 */
	private String title = "COMPASS";
	private String partialSpeedTitle = "AVERAGE SPEED";
	private String degreeSign = "°";
	
	/**
	 * Both units are replaced in loadPreferences; headingUnit there is either degreeSign or a
	 * space plus a resource string.
	 */
	String speedUnit = "km/h";
	String headingUnit = "°";
	
    float density = 1.0f;			// density correction
    /**
     * Used both as the outer circle's stroke width and to shrink the dial radius, so changes take
     * effect on the next initSize or onMeasure.
     */
    float borderWidth = 7.0f;		// border width
    
    // step for animation (degrees in radians); displayBearing is whole degrees, so a smaller
    // step would never close the last 3 degrees
    float stepRadians = (float)Math.toRadians(1);

    int baseColor = ColorDefaults.baseUiColor;
    int scaleColor;
    int textColor;
    int digitColor = ColorDefaults.digitColor;

    boolean grayscale = false;

    protected int viewWidth = 0;		// current view width
    protected int viewHeight = 0;		// current view height

    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Typeface typeface;
    
    /**
     * Null until initSize and again after recycle; drawView uses it without a check.
     */
    RingCache dial = null;

    /**
     * Sixteen names, 22.5 degrees apart; drawCompassDial indexes them with (bearing + 11.25) /
     * 22.5 so each name is centred on its direction.
     */
    protected String[] compassPoints = {
    		"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
    		"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    Context context;
    
    private AnchoredToast toast = null;

    private boolean proVersion = false;
	
    private Rect textBounds = new Rect();

	// Reference size for font sizes
	private float referenceRadius = 88;

    private int baseSpeedTextSize = 24;
    private int baseUnitTextSize = 12;
    private int baseLabelTextSize = 12;
    private int baseHeadingTextSize = 18;

	private float speedTextSize = baseSpeedTextSize;
    private float unitTextSize = baseUnitTextSize;
    private float labelTextSize = baseLabelTextSize;
    private float headingTextSize = 12;
	
	int unitColor = 0xFFFFFFFF;

    private String speedText = "0.0";
    private float speed = 0; // in m/s
    
    /**
     * Both bearings are whole degrees kept in 0..359; the task moves displayBearing and setBearing
     * sets targetBearing.
     */
    private int displayBearing = 0;
    private int targetBearing = 0;
    /**
     * True while a rotationTask run is pending; startAnimation's getAndSet lets only one chain of
     * posts exist at a time.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);
    private Handler handler = new Handler();
    private Runnable rotationTask = new Runnable() {
    	public void run() {
    		
    		// Runs while the bearings differ and the view is not paused; otherwise it stops the
    		// chain and clears the flag.
    		if (Math.floor(displayBearing) != Math.floor(targetBearing) && !paused) {
    			
    			// Signed raw gap, e.g. target 10 and display 350 give -340.
    			float diff = targetBearing - displayBearing;
				double diffRadians = Math.toRadians(Math.abs(diff));
				// A gap of one degree or less snaps straight to the target and ends the chain.
				if ( diffRadians <=  stepRadians) {
					displayBearing = targetBearing;
					handler.removeCallbacks(rotationTask);
					animating.set(false);
				} else {
    			
	        		int direction = 1;
	        		
					// Picks the shorter way round: target 350, display 10 gives diff 340 > 180, so
					// direction -1; target 10, display 350 keeps +1 and passes through 0.
					if (targetBearing > displayBearing && diff > 180)
	        			direction = -1;
	        		if (targetBearing < displayBearing && Math.abs(diff) < 180)
	        			direction = -1;
	    			
	        		float rotation = 0;
	        		// Length of the shorter arc, e.g. |diff| 340 becomes 20.
	        		if (Math.abs(diff) > 180)
	        			rotation = 360 - Math.abs(diff);
	        		else
	        			rotation = Math.abs(diff);
	        		
	        		float stepDegrees = (float)Math.toDegrees(stepRadians);
	        		if (rotation > 3) // real increase 1/3 from current gap
	        			stepDegrees = rotation/3;
	        		
	        		rotation = direction * stepDegrees;
	        		// The compound assignment truncates to int: from 350 with a 20 gap the step is
	        		// 6.67, giving 356, then 4.67 gives 360, which wraps to 0.
	        		displayBearing += rotation;
	        		
    				if (displayBearing >= 360)
    					displayBearing -= 360;
    				if (displayBearing < 0)
    					displayBearing += 360;

	            	// Schedules the next step; the chain continues until the gap closes or paused
	            	// is set.
	            	handler.postDelayed(rotationTask, animDelay);
				}
        		
    		} else {
        		// Clears the flag so that the next setBearing can post a fresh chain.
        		synchronized(animating) {
        			handler.removeCallbacks(rotationTask);
        			animating.set(false);
        		}    			
    		}
        	// Invalidated on every run, including the final one, so the last position is drawn.
        	invalidate();
    	}
    };
    
    /**
     * A call while a chain is running only changes targetBearing; the running task picks up the
     * new target on its next step.
     */
    private void startAnimation() {
    	synchronized(this) {
    		if (!animating.getAndSet(true)) {
    			handler.removeCallbacks(rotationTask);
    			handler.postDelayed(rotationTask, 0);
    		}
    	}
    }

	private static long animDelay = 100;
	
    private int radius = 0;
    
    /**
     * When true, the next scheduled run ends the animation; setBearing restarts it only if the
     * target differs from displayBearing.
     */
    public boolean paused = false;  

	/**
	 * Starts true, so "?" and "---" are shown until setInputTimeout(false) is called.
	 */
	private boolean inputTimedOut = true;
	
	private void drawCompassDial(Canvas canvas, int cx, int cy) {
		// Inner radius: half the width minus two border widths.
		int r = (int)(cx - 2*borderWidth); 
		// The 11.25 shift centres each 22.5-degree sector: 348 gives 359.25, index 15 (NNW); 349
		// gives 360.25, which wraps to 0 (N); 12 gives 23.25, index 1 (NNE).
		float angle = displayBearing + 11.25f;
		if (angle >= 360) angle= 0;
		// Long ticks are a third of the radius tall; the point name is sized to 95% of that.
		float tickLength = r/3.0f;
		digitPaint.setTextSize(tickLength*0.95f);
		String point = compassPoints[(int)(angle/22.5f)];
        if (inputTimedOut) {
        	point = " ? ";
        }
		
		// Only the width of these bounds is used: the text width plus 2 * density on each side
		// sets a gap at the centre where ticks are skipped so they do not cross the name.
		textBounds.setEmpty();
		digitPaint.getTextBounds(point, 0, point.length(), textBounds);
		textBounds.offset(-textBounds.left, 0);
		textBounds.inset(-(int)(2*density), 0);
		textBounds.offset((int)(2*density), 0);
		
		tickPaint.setColor(scaleColor);

		int start = 0;
		int stop = 180;
		int delta = 5;
		// With i stepping 0..175 by 5, the 36 ticks cover a 180-degree window that scrolls as the
		// heading changes.
		int offset = displayBearing%30;
		int offset2 = displayBearing%5;

		int sx1 = cx - textBounds.width()/2;
		int sx2 = cx + textBounds.width()/2;
		for (int i = start; i < stop; i += delta) {
			float x = 0, x1 = 0, x2 = 0;
			// Projects each angle on a half circle onto the horizontal axis, so ticks crowd toward
			// the edges.
			double angle2 = Math.cos(Math.toRadians(i+offset));
			
			// Because cos(θ) = -cos(θ-180), an angle past 180 lands where θ-180 would, which wraps
			// the strip back to the left edge.
			if (i+offset > 180)
				angle2 = -angle2;
			x = (float)(-angle2*r);
			// Ticks fade toward the edges: cos 0 gives 564, capped to 255; cos 0.7 gives 214; cos
			// 1 gives 64.
			int alpha = (int)(500*(1 - Math.abs(angle2)))+64;
			if (alpha > 255) alpha = 255;
			tickPaint.setAlpha(alpha);

			// The inner ends at 95% and 98.5% of x give the ticks their slant toward the edges.
			x1 = x*0.95f;
			x2 = x*0.985f;
			
			if (x+cx > sx1 && x+cx < sx2) 
				continue;
			
			// displayBearing - offset is a multiple of 30, so this holds exactly when i is a
			// multiple of 30, giving six long ticks (i = 0, 30 … 150); the rest are short.
			if ((displayBearing - 90 + i - offset)%30 == 0)
				canvas.drawLine(x1+cx, cy-tickLength, x+cx, cy, tickPaint);
			else
				canvas.drawLine(x1+cx, cy-tickLength, x2+cx, cy-r/9.0f, tickPaint);
		}
		// Restores full opacity after the per-tick fading.
		tickPaint.setAlpha(255);

		canvas.drawText(title, cx, cy-r/2.0f, labelPaint);
		canvas.drawText(point, cx, cy-r/9.0f, digitPaint);
				
		// Scaled by headingFactor: 90 degrees shows 1600 in mils (×17.7777778) or 1500 in
		// thousands (×16.6666667); the factor is 0 before loadPreferences, so the value reads 0.
		String s = String.valueOf((int)(displayBearing*headingFactor)) + headingUnit;
		digitPaint.setColor(digitColor);
		digitPaint.setTextSize(headingTextSize);
		
		if (inputTimedOut) {
			canvas.drawText("---", cx, cy + digitPaint.getTextSize(), digitPaint); 			
		} else {
			canvas.drawText(s, cx+0.25f*headingTextSize, cy + digitPaint.getTextSize(), digitPaint); 
		}
	}

	private void drawSpeedReadout(Canvas canvas, int cx, int cy) {
		int r = (int)(cx - 2*borderWidth); 
		digitPaint.setTextSize(speedTextSize);
		digitPaint.setColor(digitColor);
		digitPaint.setTextAlign(Paint.Align.CENTER);

		int first = 1;
		// The search starts at index 1, so a leading newline does not split the title.
		int newlineIndex = partialSpeedTitle.indexOf('\n', first); 
		if (newlineIndex == -1) {
			// With one line, the title sits just above the centre; with two, they start at half
			// the radius above it, with 1.1-line spacing.
			canvas.drawText(partialSpeedTitle, cx, cy-labelPaint.getTextSize()*0.5f, labelPaint);
		} else {
			canvas.drawText(partialSpeedTitle, 0, newlineIndex, cx, cy-r/2.0f, labelPaint);
			canvas.drawText(partialSpeedTitle, newlineIndex+1, partialSpeedTitle.length(), cx, 
							cy-r/2.0f + labelPaint.getTextSize()*1.1f, labelPaint);
		}

		// The baseline is half a text size below the centre, which roughly centres the digits; the
		// unit goes 0.6 text size below that baseline.
		canvas.drawText(speedText, cx, cy + digitPaint.getTextSize()/2, digitPaint);
		cy = (int)(cy + digitPaint.getTextSize()/2);
		canvas.drawText(speedUnit, cx, cy + digitPaint.getTextSize()*0.6f, unitPaint);
	}

	private float convertSpeed(float spMeterPerSecond) {
		float res = 0;
		// speedFactor is 0 until loadPreferences runs, so the speed reads 0 until then. For
		// example, 10 m/s gives 36 km/h, 22.4 mph or 19.4 knots.
		res = (float)(spMeterPerSecond * speedFactor);
		return res;
	}

    public CompassView(Context context) {
        super(context);
        this.context = context;
        toast = new AnchoredToast(context, this);
        // The result is later passed to RingCache as its multi-stop flag, which picks how the ring
        // is drawn.
        proVersion = UtilityHelpers.isProcessNamed(context, "speedometerpro");
    }

    /*
     * Save compass view mode
     */
    private void saveCompassMode() {
    	// Nothing is saved when no profile preferences are available; commit writes synchronously.
    	SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
	    	SharedPreferences.Editor edit = sp.edit();
	    	edit.putInt("PREF_COMPASS_MODE", mode);
	    	edit.commit();
		}
    }
    
    protected void loadThemeColors(Resources res) { 
    	
    	// Order matters: resource colors, then the saved unit color overrides the resource one,
    	// then night darkening, then grayscale.
    	this.scaleColor = res.getColor(ColorRes.compass_scale);
    	this.textColor = res.getColor(ColorRes.text_color);
    	this.unitColor = res.getColor(ColorRes.unit_color);

		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		
		if (sp != null) {
	    	this.unitColor = sp.getInt("PREF_UNITS_COLOR", ColorDefaults.unitsColor);
		}
		
		if (nightMode) {
			this.scaleColor = UtilityHelpers.darken(this.scaleColor, dimFactor);
			this.textColor = UtilityHelpers.darken(this.textColor, dimFactor); 
			this.unitColor = UtilityHelpers.darken(this.unitColor, dimFactor);
		}

		if (grayscale) {
			// transform colors to gray
			this.scaleColor = UtilityHelpers.toGrayscale(this.scaleColor);
			this.textColor = UtilityHelpers.toGrayscale(this.textColor);
			this.unitColor = UtilityHelpers.toGrayscale(this.unitColor);
			
			// digitColor and baseColor are converted in place; loadPreferences reloads them from
			// preferences before calling this.
			this.digitColor = UtilityHelpers.toGrayscale(this.digitColor);
			this.baseColor = UtilityHelpers.toGrayscale(this.baseColor);
		}

		unitPaint.setColor(unitColor);
		title = res.getString(ResourceIds.compass_title);
		partialSpeedTitle = res.getString(ResourceIds.partial_aver_speed_title);
		degreeSign = res.getString(ResourceIds.degree_sign);
    }
    
    protected void initPaints(Resources res) { 
        
        // Outer border ring.
    	borderPaint.setColor(0xFFFFFFFF);
    	borderPaint.setStyle(Paint.Style.STROKE);
    	borderPaint.setStrokeWidth(2.0f);
 
    	// Ticks.
    	tickPaint.setColor(0xFFFFFFFF);
    	tickPaint.setStyle(Paint.Style.STROKE);
    	tickPaint.setStrokeWidth(2.0f*density);
 
    	// Digit paint
    	typeface = Typeface.create("sans", Typeface.BOLD);
    	digitPaint.setTypeface(typeface);
    	digitPaint.setColor(digitColor);
    	digitPaint.setStyle(Paint.Style.FILL);
    	digitPaint.setTextAlign(Paint.Align.CENTER);
    	digitPaint.setTextSize(24*density);
		digitPaint.setSubpixelText(true);

		// Gives textBounds an initial width based on the widest three-letter name; drawCompassDial
		// measures again on every draw.
		digitPaint.getTextBounds("WNW", 0, 3, textBounds);
		textBounds.inset(-(int)(2*density), 0);
		
		subtitlePaint.setColor(0xFFFFFFFF);
		subtitlePaint.setSubpixelText(true);
		subtitlePaint.setTextSize(10*density);
		subtitlePaint.setTextAlign(Paint.Align.CENTER);
		
	    labelPaint.setTypeface(typeface);
	    labelPaint.setStyle(Paint.Style.FILL);
	    labelPaint.setTextSize(12*density);
	    
	    if (nightMode) {
	    	labelPaint.setColor(UtilityHelpers.darken(0xff888888,dimFactor));
	    } else {
	    	labelPaint.setColor(0xff888888);
	    } 
	    labelPaint.setTextAlign(Paint.Align.CENTER);
	    labelPaint.setTextScaleX(0.85f);
    
    	// Density-based size; onMeasure calls this method and then overwrites the text sizes with
    	// radius-based ones, so that order must be kept.
    	unitTextSize = baseUnitTextSize*density;
    	unitPaint.setStyle(Paint.Style.FILL);
    	unitPaint.setTextSize(unitTextSize);
    	unitPaint.setColor(unitColor);
    	unitPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    /**
     * 0 shows the compass and 1 the speed readout; setMode ignores values above 1, and drawView
     * treats any value other than 1 as compass.
     */
    private int mode = 0;
    
    public int getMode() {
    	return mode;
    }

	private long pressTime = 0;
	private float pressDistance = 0;

	private boolean nightMode = false;  
	
	protected void drawView(Canvas canvas) {

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
		int cx = w/2;
		int cy = h/2;
		
		borderPaint.setStrokeWidth(borderWidth);
    	borderPaint.setColor(0xFF000000);
		// Radius min(cx, cy) - borderWidth/2 puts the stroke's outer edge on the view edge.
		canvas.drawCircle(cx, cy, Math.min(cx, cy)-borderWidth/2, borderPaint);
		
		dial.draw(canvas, cx, cy, baseColor);
				
		if (mode != 1) {
			drawCompassDial(canvas, cx, cy);
		} else {
			drawSpeedReadout(canvas, cx, cy);
		}
	}

	@Override
	protected void drawContent(Canvas canvas) {
        drawView(canvas);
	}

	@Override
	public boolean initSize(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;

		Resources res = this.getResources();
		
	    // density becomes the size of the one_pixel_real dimension.
	    float dp = res.getDimension(DimenIds.one_pixel_real);
	    density = (dp != 1.0f) ? dp : 1.0f;

		// Dial radius is half the smaller side minus the border, and its ring width is 15% of the
		// smaller side.
		dial = new RingCache((int)(Math.min(viewWidth, viewHeight)/2-borderWidth), (int)(Math.min(viewWidth, viewHeight)*0.15), true, Bitmap.Config.ARGB_8888, proVersion);
		
	    loadThemeColors(res);
		initPaints(res);
		layoutState = 1;
		
		return true;
	}

	@Override
	public void recycle() {
		// After this, initSize must run again before drawing, since drawView needs dial.
		if (dial != null) {
			dial.recycle();
		}
		dial = null;
	}

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        
        if (width > 0 && height > 0) {
            // For example, 200 × 300 with a border of 7 gives 100 - 7 + 1 = 94.
            int newRadius = (int)(Math.min(width, height)/2-borderWidth) + 1;
        	radius = newRadius;

            // Reconfigures only when the radius changes; the ring width here is 10% of the smaller
            // side, not the 15% used in initSize.
            if (dial != null && dial.currentSize != radius) {
        		dial.configure(radius, (int)(Math.min(width, height)*0.1), true);
            }

            Resources res = getResources();
    		loadThemeColors(res);
    		initPaints(res);
    		
        	// For radius 94 the factor is 94 / 88 × 1.5 ≈ 1.60, giving speed text ≈ 38.5 and
        	// heading text ≈ 28.8; headingTextSize is applied to the paint only when
        	// drawCompassDial draws.
        	float factor = radius/referenceRadius*1.5f;
        	speedTextSize = baseSpeedTextSize * (factor);
        	unitTextSize = baseUnitTextSize * (factor);
        	labelTextSize = baseLabelTextSize * (factor);
        	headingTextSize = baseHeadingTextSize * (factor);

    		digitPaint.setTextSize(speedTextSize);
    		unitPaint.setTextSize(unitTextSize);
    		labelPaint.setTextSize(labelTextSize);

		}
    }
    
	@Override
	protected void onLongPress() {

		// Haptic feedback and redraw happen only in speed mode, but the action is sent in every
		// mode.
		if (mode == 1) {
			if ( hapticFeedback ) {
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			}
			invalidate();
		}
    	sendAction(1, 0, 0, 0);
	}
	
	@Override
	protected boolean handleTouch(MotionEvent event) {
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float eventX = event.getX();
			float eventY = event.getY();
			
			eventX -= getMeasuredWidth()/2;
			eventY -= getMeasuredHeight()/2;
			
			// Scaling by 0.8 accepts touches up to 1.25 × radius from the centre, e.g. 117.5 px
			// for a radius of 94.
			pressDistance = (float) Math.sqrt(eventX*eventX + eventY*eventY)*(float)0.8;
			
			if (pressDistance < radius) {
				if ( hapticFeedback ) {
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				}
	    		pressTime = System.currentTimeMillis();
	    		return true;
			} else {
				return false;
			}
    	}

    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		// A release shorter than LONG_PRESS_DELAY toggles mode 0 ↔ 1 through setMode and
    		// returns false; longer presses fall through to return true.
    		long timeElapsed = System.currentTimeMillis() - pressTime;
    		
    		if (timeElapsed < LONG_PRESS_DELAY) {
    			
    			switch (mode) {
				case 0:
					setMode(1);
					break;
				case 1:
					setMode(0);
					break;
    			}
    			sendAction(0, 0, 0, 0);
    			invalidate();
    			return false;
    		}
    	}

		return true;
	}
    
	/** 
	 * @param b Input timedout flag - true is no input data.
	 */
    public void setInputTimeout(boolean b) {
    	// Redraws only when the flag actually changes.
    	boolean redraw = (inputTimedOut != b);
    	inputTimedOut = b;
    	if (redraw)
    		invalidate();
    }
    
	/** 
	 * @param bearing Bearing to display.
	 */
	public void setBearing(float bearing) {
		// Floors to whole degrees and adds 360 once to negatives: -10.5 becomes -11, then 349.
		this.targetBearing =  (int)Math.floor(bearing);
		if (targetBearing < 0) targetBearing += 360;
		
		// Equal bearings need no animation, so none is started.
		if (targetBearing != displayBearing)
			startAnimation();
	}


	@Override
	public void setBorderWidth(float width) {
		// Takes effect on the next initSize or onMeasure for sizes, and on the next draw for the
		// outer stroke.
		this.borderWidth = width;
	}

    /** 
	 * Sets the operational mode.
	 * @param modeNew The new operational mode.
	 */
	public void setMode(int modeNew) {
		// Values above 1 are ignored; any accepted mode shows a toast with its title, is saved,
		// and redraws the view.
		if (modeNew > 1) return;
	
		mode = modeNew;
		switch (mode) {
			case 0:
				toast.showMessage(title);
				break;
			case 1:
				toast.showMessage(partialSpeedTitle);
				break;
		}
		
		saveCompassMode();
		invalidate();
	}

	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		// loadPreferences recomputes colors, label paint, units and speed text; when preferences
		// are available it also reads nightMode from PREF_NIGHT_MODE.
		loadPreferences();
	}

	public void setSpeed(float s) {
		speed = s;
		convertedSpeed = convertSpeed(speed);
		
		// Truncates rather than rounds: 12.38 m/s in km/h is 44.568, giving whole 44, tenth
		// (int)(5.68) = 5, text "44.5".
		float wholeval = (int)Math.floor(convertedSpeed);
		int fractval = (int)(10*(convertedSpeed - wholeval));
		speedText = String.valueOf((int)wholeval)+"."+String.valueOf(fractval);
	
		invalidate();
	}
	
    private int speedUnitsIndex  = 0;
    /**
     * Both factors stay 0 until loadPreferences runs with preferences available.
     */
    private double speedFactor = 0;
    private int headingUnitsIndex = 0;
    private double headingFactor = 0;

    float convertedSpeed = 0;

	@Override
	public void loadPreferences() {
		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
			nightMode = sp.getBoolean("PREF_NIGHT_MODE", false);
			hapticFeedback = sp.getBoolean("PREF_HAPTIC_FEEDBACK", true);
		}
		
    	sp = ProfileManager.getCurrentSharedPreferences(context);
		if (sp != null) {
			baseColor = sp.getInt("PREF_BASE_UI_COLOR", ColorDefaults.baseUiColor);
			digitColor = sp.getInt("PREF_UI_DIGIT_COLOR", ColorDefaults.digitColor);
			dimFactor = sp.getFloat("PREF_NIGHT_COLOR_DIM", .4f);
			if (nightMode) {
				baseColor = UtilityHelpers.darken(baseColor, dimFactor);
				digitColor = UtilityHelpers.darken(digitColor, dimFactor);
			}
			mode = sp.getInt("PREF_COMPASS_MODE", 0);
			grayscale = sp.getBoolean("PREF_GRAYSCALE", false);

			// Stored as a string: "1" (the default) selects ×2.236936, "2" ×1.943844, and anything
			// else ×3.6; a non-numeric value makes parseInt throw NumberFormatException.
			speedUnitsIndex = Integer.parseInt(sp.getString("PREF_SPEED_UNITS", "1"));
			Resources res = getResources();
			switch (speedUnitsIndex) {
			case 1:
				speedUnit = res.getString(ResourceIds.speed_units_ml);
				speedFactor = 2.236936;
				break;
			case 2:
				speedUnit = res.getString(ResourceIds.speed_units_knots);
				speedFactor = 1.943844;
				break;
			default:
				speedUnit = res.getString(ResourceIds.speed_units_km);
				speedFactor = 60*60/1000.0;
				break;
			}
			
			// 360 × 17.7777778 ≈ 6400 and 360 × 16.6666667 ≈ 6000 units per full circle; any other
			// index keeps degrees.
			headingUnitsIndex = Integer.parseInt(sp.getString("PREF_HEADING_UNITS", "0"));
			switch (headingUnitsIndex) {
			case 1: // MIL
				headingUnit = " "+ res.getString(ResourceIds.head_unit_mil);
				headingFactor = 17.7777778;
				break;
			case 2: // THOUSANDS
				headingUnit = " "+res.getString(ResourceIds.head_unit_thousands);
				headingFactor = 16.6666667;
				break;
			default: // DEGREES
				headingUnit = degreeSign;
				headingFactor = 1;
				break;
			}
			
			// Runs after baseColor and digitColor are reloaded, so grayscale and darkening start
			// from the stored colors.
			loadThemeColors(res);
		    
		    if (nightMode) {
		    	labelPaint.setColor(UtilityHelpers.darken(0xff888888, dimFactor));
		    } else {
		    	labelPaint.setColor(0xff888888);
		    } 

		    // Reformats the last speed with the new factor and unit.
		    setSpeed(speed);
		}
		// Called even when no preferences are available.
		super.loadPreferences();
	}
	
}
