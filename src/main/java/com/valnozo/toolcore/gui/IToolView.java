/*
 * Contract for a tool view that is placed with setRect, configured with scale, units, border,
 * colour and night mode, given values and drawn onto a Canvas.
 */
package com.valnozo.toolcore.gui;

import android.graphics.Canvas;

public interface IToolView {

	void draw(Canvas canvas);

	void setBorderWidth(float w);
	
	void setNightMode(boolean flag);
	
	void setRect(int x0, int y0, int x1, int y1);
	
	void setScale(float minVal, float maxVal);
	
	void setScaleColor(int color, boolean shade);
	
	void setValue(float value, boolean smooth);
	
	void setValueUnit(float coeff, String units);
}
