/*
 * Draws a round trip-meter gauge: the trip distance with one decimal in the chosen unit, the
 * elapsed trip time below it, and the unit label above it. loadPreferences reads the distance unit
 * into static fields shared by every instance, and initPaints sizes all text from the view's
 * smaller side; updateLayout reruns initPaints when the size changes. setTripStatus only stores
 * the status, and onDraw reads it on the next pass. Depending on mode and trialDaysLeft, onDraw
 * instead shows a title with the base text, or a three-line notice.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import com.valnozo.core.ColorRes;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.ColorDefaults;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

import java.util.Locale;

public class TripMeterOverlay extends GaugeView {
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	Typeface boldTypeface = null;
	Typeface regularTypeface = null;
	/**
	 * Starting text sizes only; initPaints replaces all four from the view size, e.g. a 200 by 300
	 * view gives 46 for values, 30 for the title, 32.2 for units and 39.1 for time.
	 */
	protected float valueTextSize = 23.0f;
	protected float tripTextSize = 15.0f;
	
	protected float unitTextSize = 15.0f;
	protected float timeTextSize = 14.0f;

	/**
	 * Scaled by pixelSize in initPaints, so 23 with pixelSize 2 gives 46.
	 */
	int labelSize = 23;

	private int unitColor = 0xffffffff;

	
	private TripStatus tripStatus = null;
	
	private int valueColor = 0xffffffff;
	private int timeColor = 0xffffffff;
	Context context2;
	
	

	/**
	 * A constructor
	 */
	public TripMeterOverlay(Context context) {
		super(context);

		this.context2 = context;

		proInstalled = UtilityHelpers.isProcessNamed(context, "speedometerpro");

		strokePaint.setColor(0xffffffff);
		strokePaint.setStyle(Paint.Style.FILL);

		valuePaint.setColor(0xff000000);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(48.0f);

        ApiFeatures.getInstance().getAdapter().setLayerType(this, 1);
        setDrawingCacheEnabled(true);
	}

	/**
	 * Static, so loading preferences in one instance changes the unit, label and factor for every
	 * instance.
	 */
	protected static int distanceUnits = 0;
    protected static String distanceUnitsLabel = "km";
    /**
     * Multiplies the raw trip distance before display; 1e-3 pairs with the km label.
     */
    protected static double distanceFactor = 1e-3;

    /**
     * Draws the distance centred near the view centre, the time one text line lower and the unit
     * label one text line higher; the radius argument is not read.
     */
    private void drawDistanceAndTime (Canvas c, int radius) {
    	// draw distance
    	long sec = 0;
        float dist = 0;

    	// With no status, distance and time stay zero; elapsed seconds are clamped at zero, and
    	// distance is truncated, not rounded, to tenths, e.g. 12500 with factor 1e-3 gives 125
    	// tenths, so 12.5.
    	if (tripStatus != null) {
    		sec = (tripStatus.getTotalTime() - tripStatus.getAddressTime()) / 1000;
    		if (sec < 0) sec = 0;
            dist = (int) (tripStatus.getTotalDistance() * distanceFactor * 10) / 10.0f;

    	}

		unitPaint.setColor(valueColor);
        unitPaint.setTextAlign(Align.LEFT);
        float y = centerY;
        float x = centerX;
        // Shifting the split point right of centre lets the integer part, right-aligned, and the
        // decimal, left-aligned, meet at x.
        x += valueTextSize  / 1.5f;
        
        // draw distance
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
    	// Integer part only, e.g. "12" for 12.5.
    	c.drawText(String.format("%d", (int)dist), x, y, valuePaint);

        valuePaint.setTextSize(timeTextSize);
        valuePaint.setTextAlign(Align.LEFT);
    	// Tenths digit in the smaller time size, e.g. ".5" for 12.5.
    	c.drawText("." + String.valueOf((int)(10*dist%10)), x, y, valuePaint);

       
        unitPaint.setColor(timeColor);
        unitPaint.setTextSize(valueTextSize);
        unitPaint.setTextAlign(Align.RIGHT);
        y += valueTextSize;
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(timeColor);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        // Hours are not wrapped at 24, e.g. 3725 seconds gives 1 hour, 2 minutes and 5 seconds,
        // drawn as "1:02" and ":05".
        long seconds = sec % 60;
        long minutes = (sec / 60) % 60;
        long hours = sec / 3600;
    	c.drawText(String.format(Locale.US, "%d:%02d", hours, minutes), x, y, valuePaint);
    	String s = String.format(Locale.US, ":%02d", seconds);
        valuePaint.setTextSize(timeTextSize *0.7f);
        valuePaint.setTextAlign(Align.LEFT);
    	// Raises the smaller seconds text above the shared baseline, e.g. sizes 46 and 39.1 give y
    	// minus 13.11.
    	c.drawText(s, x, y - (valueTextSize -timeTextSize *0.7f) + 0.12f *valueTextSize, valuePaint);

        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(unitColor);
        unitPaint.setTextAlign(Align.CENTER);
        // Centred over centerX one value line above the distance baseline.
        c.drawText(distanceUnitsLabel, centerX, centerY - valueTextSize, unitPaint);

    }
    
	/* (non-Javadoc)
	 * @see com.valnozo.core.overlay.gauge.GaugeView#loadPreferences()
	 */
	@Override
	public void loadPreferences () {
		super.loadPreferences();
        
        Resources res = getResources();
        // With no profile preferences the unit fields keep their earlier values, while colours and
        // paints below are still reloaded.
        SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(this.context2);
        if (prefs != null) {
            String strUnits = prefs.getString("PREF_COORDINATES_FORMAT", "0");
            int coordinateFormat = Integer.parseInt(strUnits);
            strUnits = prefs.getString("PREF_DISTANCE_UNITS", "1");
            // parseInt throws on a non-numeric stored value; an unset value gives 1, so the miles
            // label is used.
            distanceUnits = Integer.parseInt(strUnits);
            // Any unit code other than 1, 2 or 3 falls back to km.
            switch (distanceUnits) {
                case 1: distanceUnitsLabel = res.getString ( ResourceIds.dist_units_miles_f );
                    distanceFactor = 0.000621; break;
                case 2: distanceUnitsLabel = res.getString ( ResourceIds.dist_units_miles_y );
                    distanceFactor = 0.000621; break;
                case 3: distanceUnitsLabel = res.getString ( ResourceIds.dist_units_naval );
                    distanceFactor = 0.00054; break;
                default:
                    distanceUnitsLabel = res.getString ( ResourceIds.dist_units_km );
                    distanceFactor = 1e-3;
            }
            
            int baseColor = prefs.getInt("PREF_BASE_UI_COLOR", ColorDefaults.BASE_UI_COLOR);
            int darkColor = UtilityHelpers.darken(baseColor, 0.2f);
        }
        loadUnitColor (res);

        initPaints(res);
        
    }

	/* (non-Javadoc)
	 * @see com.valnozo.core.overlay.gauge.GaugeView#updateLayout(int, int)
	 */
    @Override
    public void updateLayout (int width, int height) {
    	// Text sizes depend on width and height, so they are recomputed on every layout change.
    	super.updateLayout(width, height);
        Resources res = getResources();
    	
    	loadUnitColor(res);
        
        initPaints(res);
    }

    
	/**
	 * Skips the refresh while hidden, since onDraw would draw nothing then.
	 */
	public void redraw() {
		if (!hidden)
			refresh();
	}
    
	protected void loadUnitColor (Resources res) {
		unitColor = res.getColor(ColorRes.unit_color);
		
	}

	/**
	 * Resets every paint, so paint changes made while drawing are undone on each layout or
	 * preference load.
	 */
	protected void initPaints (Resources res) {
		strokePaint.setColor(0xffffffff);
		strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(pixelSize *2.0f);
        
        // Typefaces are created once and reused across later calls.
        if (boldTypeface == null)
        	boldTypeface = Typeface.create("sans", Typeface.BOLD);
        valuePaint.setTypeface(boldTypeface);
        
        valuePaint.setSubpixelText(true);
		valuePaint.setColor(0xffffffff);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		// All sizes follow the smaller side, so the gauge scales evenly in wide or tall views.
		tripTextSize = Math.min(width, height) * 0.15f;
		valueTextSize = Math.min(width, height) * 0.23f;
		valuePaint.setTextSize(valueTextSize);
        
		unitTextSize =  valueTextSize * 0.7f; 
		timeTextSize =  valueTextSize * 0.85f; 
        
		
		if (regularTypeface == null)
        	regularTypeface = Typeface.create("sans", Typeface.NORMAL);
		labelPaint.setSubpixelText(true);
		labelPaint.setColor(0xffffffff);
        labelPaint.setTypeface(regularTypeface);
		labelPaint.setTextSize(labelSize * pixelSize);
		labelPaint.setTextSkewX(-0.1f);
		labelPaint.setFakeBoldText(true);
		labelPaint.setStyle(Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		int r = Math.min(width/2, height/2);
		
	}
	

	public void setCenter (int x, int y) {
		centerX = x;
        centerY = y;
        // The arc rectangle sits 2 pixelSize inside the radius, e.g. centre 100,100, radius 50 and
        // pixelSize 1.5 give 53,53 to 146,146.
        int border = (int)(2 * pixelSize);
        arcRect.set(centerX - radius + border, centerY - radius + border, 
        			centerX + radius - 1 - border, centerY + radius - 1 - border);

	}


	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
    @Override
    protected void onDraw(Canvas canvas) {
    	// A hidden gauge skips even the base drawing.
    	if (hidden)
    		return;
        super.onDraw(canvas);
        int r = Math.min(width/2, height/2);
		float arcR = r - arcWidth * pixelSize/2.0f;
    	// Mode 1 draws the title and the base text fitted into the arc diameter; otherwise the
    	// trial count picks between the notice and the readings.
    	if (mode == 1) {
            float textSize = tripTextSize;
            int nudge = (int) (textSize / 2.0f / 2.0f);
            int yText = centerY + nudge;
			valuePaint.setTextSize(textSize);
	        drawShadowedText(canvas, centerX, (float) (textSize * 1.5), "TRIP METER", 255, valuePaint, Color.rgb(255, 152, 0));
			valuePaint.setTextSize(tripTextSize);
            drawFittedText(canvas, centerX, yText, (int) (arcR * 2.0f), text, valuePaint);
			valuePaint.setTextSize(valueTextSize);
    	} else if (trialDaysLeft != 42) {	
			float tSize = valueTextSize / 2.0f;
			int nudge = (int) (tSize / 2.0f);
			int yText = centerY + nudge;
			// When the count is zero, three centred lines at half the value size replace the
			// readings.
			if (trialDaysLeft == 0) {
				labelPaint.setTextSize(tSize);
			
				canvas.drawText("Pro", centerX, yText - tSize, labelPaint);
				canvas.drawText("version", centerX, yText, labelPaint);
				canvas.drawText("only", centerX, yText + tSize, labelPaint);
	    	} else { 
	    		drawDistanceAndTime(canvas, r);
	    	}
    	} else
    		drawDistanceAndTime(canvas, r);

    }

	/**
	 * No redraw is triggered; the new status shows on the next onDraw.
	 */
	public void setTripStatus(TripStatus status) {
		tripStatus = status;
	}


}
