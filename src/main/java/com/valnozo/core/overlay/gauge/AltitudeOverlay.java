/*
 * Draws a round elevation gauge. loadPreferences reads the current profile's unit setting and
 * picks a label and scale factor: 1.0 for meters, 3.281 for feet. updateLayout sizes every paint
 * from the smaller view dimension, so it must run before drawing looks right. setValue stores a
 * raw value and asks the parent to refresh. onDraw then chooses between the card layout, the trial
 * messages, or the scaled number with its unit and title.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.view.View;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.util.ApiFeatures;

public class AltitudeOverlay extends GaugeView 
{
	Paint 			ringPaint 		= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint			textPaint 		= new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint			valuePaint 		= new Paint(Paint.ANTI_ALIAS_FLAG);

	float	ringWidth = 6;
	Typeface boldTypeface = null;
	Typeface normalTypeface = null;


	protected float valueTextSize = 23;
	protected float altitudeTextSize = 15;
	protected float unitTextSize = 23;
	protected float titleTextSize = 23;
	
	// gauge colors
	protected int accentColor;
	
	int baseTextSize = 23;


    /**
     * Any parsed value other than 1 selects meters. The preference defaults to "1", so feet are
     * used when it is missing. A non-numeric string makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int unitSystem 		= 0;	///< metric/imperial selector

    // look up for elevation units
    String unitLabel = "m";
    /**
     * Raw value from setValue, shown as elevation * unitScale. It is shown unchanged in meters
     * mode and converted to feet otherwise.
     */
    private double elevation = 0;
    private double unitScale = 1.0;
    private String titleText = "ELEVATION";
	
	public AltitudeOverlay(Context context) {
		super(context);
		this.context = context;

		proInstalled = UtilityHelpers.isProcessNamed(context, "speedometerpro");
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*pixelSize);

		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(48);
		
		ApiFeatures.getInstance().getAdapter().setLayerType(this, View.LAYER_TYPE_SOFTWARE);
		setDrawingCacheEnabled(true);		
	}
	

	private void drawElevation(Canvas canvas, int radius) {	
		float s1 = valueTextSize;
		// The cast truncates toward zero. For example, 100.0 with scale 3.281 gives 328.1, which
		// is shown as 328.
		int v = (int) (elevation * unitScale);

		// reliable is inherited state. When it is false, dashes replace the number in the same
		// position and size.
		if (reliable) {		
			valuePaint.setTextSize(s1);
			canvas.drawText(String.valueOf(v), centerX, centerY + s1/3, valuePaint);
		} else {
			valuePaint.setTextSize(s1);
			canvas.drawText("---", centerX, centerY + s1/3, valuePaint);
		}

		textPaint.setColor(accentColor);

		textPaint.setTextSize(unitTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// The unit baseline sits one value-text height above the bottom of the circle. The title
		// below sits 1.2 value heights under the top.
		canvas.drawText(unitLabel, centerX, centerY + radius - s1, textPaint);

		// The title takes valuePaint's color, which initPaints sets to white. textPaint keeps this
		// color and size after the call.
		textPaint.setColor(valuePaint.getColor());
		textPaint.setTextSize(titleTextSize);
		canvas.drawText(titleText, centerX, centerY - radius + 1.2f*s1, textPaint);
	}	

	
	@Override
	public void loadPreferences() {
		super.loadPreferences();
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);

		final Resources r = getResources();
		// With no preferences, the previous label and scale stay, which start as "m" and 1.0. The
		// title below is still reloaded.
		if (prefs != null) {
	    	unitSystem = Integer.parseInt(prefs.getString("PREF_ELEVATION_UNITS", "1"));
	    	if (unitSystem != 1) {
	    		unitLabel = r.getString(ResourceIds.elevation_units_meters);
	    		unitScale = 1.0;
	    	} else {
	   			unitLabel = r.getString(ResourceIds.elevation_units_feet);
	   			unitScale = 3.281;
	    	}
		}

		titleText = r.getString(ResourceIds.mt_altimeter_title);
	}

	
	@Override
	public void updateLayout(int w, int h) {
		super.updateLayout(w, h);
		
	    final Resources r = getResources();

		// Colors are set before paints. Both methods are protected hooks that a subclass may
		// override.
		initColors(r);
		initPaints(r);
	}


	protected void initColors(Resources r) {
		accentColor = Color.rgb(255, 152, 0);
	}


	protected void initPaints(Resources r) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2*pixelSize);

    	if (boldTypeface == null)
    		boldTypeface = Typeface.create("sans", Typeface.BOLD);
		textPaint.setTypeface(boldTypeface);
		textPaint.setSubpixelText(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);		

		textPaint.setTextAlign(Align.CENTER);
		
		// All sizes scale with the smaller side. A 200x160 view gives altitude 24, value 40, unit
		// 19.2 and title 16.32.
		altitudeTextSize = Math.min(width, height)*0.15f;
		valueTextSize 	= Math.min(width, height)*0.25f;
		textPaint.setTextSize(valueTextSize);
		unitTextSize = Math.min(width, height)*0.12f;
		titleTextSize = unitTextSize * 0.85f;

    	if (normalTypeface == null)
    		normalTypeface = Typeface.create("sans", Typeface.NORMAL);
		valuePaint.setSubpixelText(true);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTypeface(normalTypeface);
		// This is only an initial size: drawElevation resets valuePaint's size on every draw.
		valuePaint.setTextSize(baseTextSize*pixelSize);
		valuePaint.setFakeBoldText(true);
	    valuePaint.setStyle(Paint.Style.FILL);
	    valuePaint.setTextAlign(Paint.Align.CENTER);		
	}
	

	/**
	 * Set altitude value to display
	 * @param value - altitude
	 * @param limit - whether the gauge is highlighted
	 */
	public void setValue(double value, boolean limit) {
		// The view is not invalidated here; redrawing is left to refreshParent.
		highlighted = limit;
		elevation = value;
		refreshParent();
	}
	

	public void setPosition(int x, int y) {
		centerX = x;
		centerY = y;
		
		// Insets the arc bounds by two scaled pixels. The right and bottom edges lose one extra
		// pixel.
		int padding = (int) (2 * pixelSize);
		arcRect.set(centerX - radius + padding, 
				centerY - radius + padding, 
				centerX + radius - 1 - padding, 
				centerY + radius - 1 - padding);		
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		if (hidden) return;

		super.onDraw(canvas);
		int radius = Math.min(width / 2, height / 2);

		// Radius minus half the ring stroke. Card mode passes twice this value as the width
		// available to the fitted text.
		float ringRect = radius - ringWidth * pixelSize/ 2;
		if (mode == 1) {	// card mode
			float ts = altitudeTextSize;
			// Shifts the baseline down by a quarter of the text size so the line sits roughly
			// centered.
			int ty = centerY + (int)(ts/2/2);
			
			// draw title
			textPaint.setTextSize(ts);
			drawShadowedText(canvas, centerX, (float) (1.5*ts), "ALTITUDE", 255, textPaint, Color.rgb(255, 152, 0));

			// draw gauge text
			textPaint.setTextSize(altitudeTextSize);
			drawFittedText(canvas, centerX, ty, (int) (ringRect*2), text, textPaint);
			
			// Restores the value size after card mode changed textPaint.
			textPaint.setTextSize(valueTextSize);
		} else {
			// check trial period
			if (trialDaysLeft == 42L) {	// Pro version
				drawElevation(canvas, radius);
			} else {			
				// Each message is three half-size lines stacked at ty - ts, ty and ty + ts around
				// the center.
				float ts = valueTextSize/2;	// parts are half-sized
				int ty = centerY + (int)(ts/2);  // center
				if (trialDaysLeft == 0L) {	// expired
					valuePaint.setTextSize(ts);		
					canvas.drawText("Pro", centerX, ty - ts, valuePaint);
					canvas.drawText("version", centerX, ty, valuePaint);
					canvas.drawText("only", centerX, ty + ts, valuePaint);
				} else if (trialDaysLeft > 0 && countdown > 0) {
					countdown--;
					valuePaint.setTextSize(ts);
					String sd = Long.toString(trialDaysLeft);
					canvas.drawText(sd, centerX, ty - ts, valuePaint);
					canvas.drawText("days", centerX, ty, valuePaint);
					canvas.drawText("left", centerX, ty + ts, valuePaint);
				} else
					drawElevation(canvas, radius);
			}
		}
	}
}
