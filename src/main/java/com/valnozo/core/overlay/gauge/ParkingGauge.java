/*
 * Draws a parking gauge over the base track: in mode 1 an orange "PARKING" header above the
 * current text, otherwise a large bold "P". Each updateLayout resizes the paints from the smaller
 * view side.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class ParkingGauge extends GaugeView {
	Paint smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint bigTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float ringWidth;
	
	Typeface boldTypeface;
	Typeface regularTypeface;
	
	protected float bigTextSize;
	protected float labelTextSize;
	protected float secondaryTextSize;
	protected float extraTextSize;

	protected int labelColor;

	
	@Override
	public void updateLayout(int w, int h) {
		super.updateLayout(w, h);
		
	    final Resources res = getResources();

	    // initColors must run before initPaints, because smallTextPaint takes labelColor.
	    initColors(res);
	    initPaints(res);    
	}
	
	protected void initColors(final Resources res) {
		labelColor = Color.WHITE;
	}
	
	/**
	 * Sizes are fractions of the smaller side; for 200 that gives big 100, label 20, secondary 24
	 * and extra 50. The typefaces are created once and reused.
	 */
	protected void initPaints(final Resources res) {
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * pixelSize);

		if (boldTypeface == null)
			boldTypeface = Typeface.create("sans", Typeface.BOLD);
		bigTextPaint.setTypeface(boldTypeface);		
		bigTextPaint.setSubpixelText(true);
		bigTextPaint.setColor(Color.WHITE);
		bigTextPaint.setStyle(Paint.Style.FILL);
		bigTextPaint.setTextAlign(Paint.Align.CENTER);
		bigTextSize = Math.min(width, height) * 0.5f;
		labelTextSize = Math.min(width, height) * 0.1f;
		bigTextPaint.setTextSize(labelTextSize);
		secondaryTextSize = Math.min(width, height) * 0.12f;
		extraTextSize = Math.min(width, height) * 0.25f;

		if (regularTypeface == null)
			regularTypeface = Typeface.create("sans", Typeface.NORMAL);
		smallTextPaint.setSubpixelText(true);
		smallTextPaint.setColor(labelColor);
		smallTextPaint.setTypeface(regularTypeface);		
		smallTextPaint.setTextSize(labelTextSize);
		smallTextPaint.setStyle(Paint.Style.FILL);
		smallTextPaint.setTextAlign(Paint.Align.CENTER);	    
	}
	
	public ParkingGauge(Context context) {
		super (context);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (hidden)
			return;

		// The base drawing goes first so the text lands on top of the track; the hidden check
		// above also stops the subclass drawing.
		super.onDraw(canvas);
		
		int radius = Math.min(width/2, height/2);
		float adjRadius = (float)radius - ringWidth * pixelSize/2;
			
		if (this.mode == 1) {
			// Uses 0.15 of the smaller side. The header baseline sits 1.5 text sizes from the top,
			// and the body baseline a quarter text size below centre, fitted to the ring's
			// diameter.
			final float textSize = Math.min(width, height) * 0.15f;
	    	final int y = centerY + (int)(textSize/2/2);
    		bigTextPaint.setTextSize(textSize);
    		drawShadowedText(canvas, centerX, (float)(textSize*1.5), "PARKING", 255, bigTextPaint, Color.rgb(255, 152, 0));
			bigTextPaint.setTextSize(textSize);
			drawFittedText (canvas, centerX, y, (int)(adjRadius*2), text, bigTextPaint);
			bigTextPaint.setTextSize(extraTextSize);
		} else {
	    	bigTextPaint.setTextSize(bigTextSize);
			// A baseline a third of the text size below centre places the capital letter roughly
			// in the middle.
			canvas.drawText("P", centerX, centerY+bigTextSize/3, bigTextPaint);
		}
	}
}
