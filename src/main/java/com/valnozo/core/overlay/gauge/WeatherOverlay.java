/*
 * Draws a round weather gauge showing the current temperature with its symbol on the left and a
 * condition icon on the right. It receives readings as a WeatherReceiver, registering with
 * WeatherProvider when shown and unregistering when hidden. Each new reading recomputes the
 * layout, because the temperature text size is fitted to the current temperature string, and then
 * asks the parent to redraw. computeLayout splits a box around the centre into a value area, an
 * icon area above a unit area, and onDraw draws into them.
 */
package com.valnozo.core.overlay.gauge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.valnozo.core.ColorRes;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.toolcore.utils.FormatUtils;
import com.valnozo.toolcore.utils.WeatherIcons;
import com.valnozo.toolcore.weather.CurrentWeather;
import com.valnozo.toolcore.weather.WeatherProvider;
import com.valnozo.toolcore.weather.WeatherReading;
import com.valnozo.toolcore.weather.WeatherReceiver;

public class WeatherOverlay extends GaugeView implements WeatherReceiver {
	Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint unitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Used only in mode 1 to inset the fitted text width from the outer radius.
	 */
	float ringWidthFactor = 6.0f;
	Typeface valueTypeface = null;
	Typeface labelTypeface = null;
	protected float valueTextSize = 36.0f;
	protected float iconTextSize = 36.0f;
	protected float labelTextSize = 23.0f;
	protected float unitTextSize = 23.0f;

	protected int textColor = 0xffffffff;
	protected int unitColor = 0xffffffff;

	/**
	 * Shown until the first setWeather call, so layout and drawing always have a reading.
	 */
	private WeatherReading defaultReading = new CurrentWeather(0, -1000, -1000, -1000, -1000, -1000, -1000, null, -1000, -1000, -1000, -1000, -1000, -1000);
	private WeatherReading reading = defaultReading;
    RectF valueRect = new RectF();
    RectF iconRect = new RectF();
    RectF unitRect = new RectF();
	private Rect bounds = new Rect();

	/**
	 * A constructor
	 */
	public WeatherOverlay(Context context) {
		super(context);

		this.context = context;

		proInstalled = UtilityHelpers.isProcessNamed(context, "speedometerpro");

		strokePaint.setColor(0xffffffff);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(pixelSize * 2.0f);

		valuePaint.setColor(textColor);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTextSize(48.0f);

        setDrawingCacheEnabled(true);

	}

    // sample glyph used to fit the icon text size
    private String iconText = "\uf001";

    /**
     * Looks up the icon glyph for the reading's first condition and draws it centred in the icon
     * area, resetting the paint's typeface, size and colour each time because the paint is shared.
     */
    private void drawIcon (Canvas c) {
        unitPaint.setTypeface(WeatherIcons.getTypeface(context));
        unitPaint.setTextAlign(Align.CENTER);
        unitPaint.setTextSize(iconTextSize);
        unitPaint.setColor(textColor);
        int id = reading.getConditionId(0);
        String icon = reading.getWeatherIcon(id);
        float x = iconRect.centerX();
        float y = iconRect.centerY();
        // drawText positions the baseline, so moving down 0.3 of the size roughly centres the
        // glyph vertically.
        y += iconTextSize * 0.3f;
        c.drawText(icon, x, y, unitPaint);
    }

    /**
     * Draws the temperature right-aligned to the value area's right edge and the symbol
     * left-aligned to the unit area's left edge, so the two sit side by side with about 4 pixels
     * between them from the insets.
     */
    private void drawTemperature (Canvas c) {
    	// draw temperature
        
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTextSize(valueTextSize);

        valuePaint.setTextAlign(Align.RIGHT);
        valuePaint.setColor(textColor);
        String temp = reading.getTemperature();
        c.drawText(temp, valueRect.right, valueRect.bottom, valuePaint);

        valuePaint.setTextSize(unitTextSize);
        valuePaint.setColor(unitColor);
        valuePaint.setTextAlign(Align.LEFT);
        String tempSymbol = reading.getTemperatureSymbol();
        c.drawText(tempSymbol, unitRect.left, unitRect.bottom, valuePaint);
    }

	/* (non-Javadoc)
	 * @see com.valnozo.core.overlay.gauge.GaugeView#setHidden(boolean)
	 */
	@Override
	public void setHidden (boolean hide) {
		// Registering only while visible keeps hidden gauges from recomputing layout on each
		// reading.
		super.setHidden(hide);
		if (hide)
			WeatherProvider.removeReceiver(this);
		else
			WeatherProvider.addReceiver(this);
	}

    @Override
    public void updateLayout (int width, int height) {
    	// Colours and paints must be set before computeLayout, since the text fitting measures
    	// with these paints.
    	super.updateLayout(width, height);
        Resources res = getResources();

        loadColors (res);
        
        initPaints(res);
        computeLayout();
    }

    /**
     * Builds the box from the view size, not from centerX and centerY; e.g. 200 by 200 gives r
     * 100, a box 169.7 wide and 110.3 tall, and a value area from about 15.2,28.3 to 117.0,138.6.
     */
    protected void computeLayout () {
        float valW, valH;
        int r = Math.min(width/2, height/2);

        valW = (float) Math.sqrt(2.0) * r * 1.2f;
        valH = valW * 0.65f;
        float valX0, valY0, valX1, valY1;
        valX0 = (width/2 - valW/2.0f);
        valY0 = (height/2 - valH * 0.65f);
        valX1 = valX0 + valW * 0.6f;
        valY1 = valY0 + valH;
        valueRect.set(valX0, valY0, valX1, valY1);
        
        float iconX0, iconY0, iconX1, iconY1;
        // The icon takes the right 40 percent of the box and its top 60 percent.
        iconX0 = valX1;
        iconY0 = valY0;
        iconX1 = valX0 + valW;
        iconY1 = valY0 + valH * 0.6f;
        iconRect.set(iconX0, iconY0, iconX1, iconY1);

        float unitX0, unitY0, unitX1, unitY1;
        // The unit area fills the rest of the right column beneath the icon.
        unitX0 = iconX0;
        unitY0 = iconY1;
        unitX1 = iconX1;
        unitY1 = valY1;
        unitRect.set(unitX0, unitY0, unitX1, unitY1);

        // insets
        float inset = 2.0f;
        // A 2-pixel inset on each side keeps neighbouring texts from touching.
        valueRect.inset(inset, inset);
        iconRect.inset(inset, inset);
        unitRect.inset(inset, inset);

        // Set before the fit below, which is given this paint.
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.LEFT);

        // compute text sizes
        valueTextSize = FormatUtils.fitTextSize(reading.getTemperature(), valueRect.height(), (int)valueRect.width(), valuePaint) * 0.7f;
        // Temperature and icon sizes are fitted then reduced to 0.7 and 0.95 for margin, while the
        // unit size simply follows its area height.
        unitTextSize = unitRect.height() * 0.9f;
        iconTextSize = FormatUtils.fitTextSize(iconText, iconRect.height(), (int)iconRect.width(), unitPaint) * 0.95f;
    }
    
    
	protected void loadColors (Resources res) {
		// Text is always white; only the unit colour comes from resources.
		textColor = 0xffffffff;
		
		unitColor = res.getColor(ColorRes.unit_color);		
	}
	
	protected void initPaints (Resources res) {
		strokePaint.setColor(0xffffffff);
		strokePaint.setStyle(Style.STROKE);
        strokePaint.setStrokeWidth(pixelSize *2.0f);
        
        if (valueTypeface == null)
        	valueTypeface = Typeface.create("sans", Typeface.NORMAL);
        valuePaint.setTypeface(valueTypeface);
        
        valuePaint.setSubpixelText(true);
		valuePaint.setColor(0xffffffff);
		valuePaint.setStyle(Style.FILL);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		// A 200 by 300 view gives a label size of 20.
		labelTextSize = Math.min(width, height) * 0.1f;
		valuePaint.setTextSize(labelTextSize);
        
		int r = Math.min(width, height);
        r = Math.min(width, height);
        
		if (labelTypeface == null)
        	labelTypeface = Typeface.create("sans", Typeface.NORMAL);
		labelPaint.setSubpixelText(true);
		labelPaint.setColor(textColor);
        labelPaint.setTypeface(labelTypeface);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setStyle(Style.FILL);
		labelPaint.setTextAlign(Paint.Align.CENTER);
        // The icon typeface is set here so computeLayout can fit the sample glyph with it.
        unitPaint.setTypeface(WeatherIcons.getTypeface(context));
        unitPaint.setStyle(Style.FILL);
	}
	

	public void setCenter (int x, int y) {
		centerX = x;
        centerY = y;
        // The arc rectangle sits 2 pixelSize inside the radius on each side.
        int border = (int)(2 * pixelSize);
        arcRect.set(centerX - radius + border, centerY - radius + border, 
        			centerX + radius - 1 - border, centerY + radius - 1 - border);
	}


	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
    @Override
    protected void onDraw(Canvas canvas) {
    	if (hidden)
    		return;
        super.onDraw(canvas);
        int r = Math.min(width/2, height/2);
		float arcR = r - ringWidthFactor * pixelSize/2.0f;
    	// Mode 1 shows the title and base text instead of the weather.
    	if (mode == 1) {
				float ss = Math.min(width, height) * 0.15f;
				int nudge = (int) (ss / 2.0f / 2.0f);
				int yText = centerY + nudge;
				valuePaint.setTextSize(ss);
				valuePaint.setTextAlign(Paint.Align.CENTER);
				valuePaint.setTextSkewX(-0.1f);
				valuePaint.setFakeBoldText(true);
				drawShadowedText(canvas, centerX, (float) (ss * 1.5), "WEATHER", 255, valuePaint, Color.rgb(0xff, 0x98, 0x00));
				valuePaint.setTextSize(ss);
				valuePaint.setColor(0xffffffff);
	            drawFittedText(canvas, centerX, yText, (int) (arcR * 2.0f), text, valuePaint);
				// Skew and fake bold are cleared so the temperature drawing in later passes is
				// upright and regular.
				valuePaint.setTextSkewX(0.0f);
				valuePaint.setFakeBoldText(false);
    	} else {
            drawTemperature(canvas);
            drawIcon(canvas);
    	}
    }

	@Override
	public void setWeather (WeatherReading reading) {
		// Replaces the reading, recomputes layout for the new temperature text, then asks the
		// parent to redraw.
		this.reading = reading;
		computeLayout();
		refreshParent();
	}

}
