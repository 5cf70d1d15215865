/*
 * Holds the settings of a gauge-style tool view. Each IToolView setter copies its arguments into
 * instance fields. One anti-aliased Paint is created lazily and shared by every GaugeView
 * instance.
 */
package com.valnozo.toolcore.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GaugeView implements IToolView {
	private static String TAG = "GaugeView";
	
	private Rect mCurrRect = new Rect();
	
	/**
	 * Static, so all gauges draw with the same Paint object, and a style change made by one gauge
	 * is seen by the others.
	 */
	private static Paint mPaint = null;
	
	private float valCoeff = 1.0f;
	private String unitName = "";
	
	private float minValue = 0.0f;
	private float maxSetValue = 1.0f;
	
	private float borderWidth = 0.0f;
	
	private boolean isNight = false;
	
	protected float fontSpeedSize = 23.0f;
    protected float fontTextSize = 15.0f;
    protected float fontUnitSize = 23.0f;
    
	public GaugeView() {
		// the paint is shared by all instances
		synchronized (GaugeView.class) {
			if (mPaint == null){
				mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public void setBorderWidth(float borderWidth) {
		this.borderWidth = borderWidth;
	}

	@Override
	public void setNightMode(boolean night) {
		isNight = night;
	}
		

	@Override
	public void setRect(int x0, int y0, int x1, int y1) {
		// The existing Rect is updated in place, so the view never holds a reference to
		// caller-owned geometry.
		mCurrRect.set(x0, y0, x1, y1);
	}

	@Override
	public void setScale(float minVal, float maxVal) {
		minValue = minVal;
		maxSetValue = maxVal;
	}

	@Override
	public void setScaleColor(int color, boolean onlyAlpha) {
	}
		

	@Override
	public void setValue(float value, boolean repaint) {
	}

	@Override
	public void setValueUnit(float valueCoeff, String unit) {
		valCoeff = valueCoeff;
		unitName = unit;
	}

}
