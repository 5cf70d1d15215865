/*
 * Draws a button whose label sits over a circle filled with the current text color when checked,
 * with the label drawn in black for that pass. When dimmed, a translucent black circle is drawn
 * over everything. setCheck and setDimmed store their flag and request a redraw.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.valnozo.toolcore.config.ColorPalette;

/**
 * Button with a round background fill when checked and a dark overlay when dimmed
 */

public class MediaButtonView extends Button {

	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean dimmed = false;
	private boolean checked = false;

	

	public MediaButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int color = ColorPalette.unitsColor;
	}
	
	public boolean getCheck() {
		return this.checked;
		
	}
	
	public boolean getDimmed() {
		return this.dimmed;
		
	}
	
	/**
	 * Draw our container
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int wd = this.getMeasuredWidth();
		int hg = this.getMeasuredHeight();

		int x = wd/2;
		int y = hg/2;
		// Both paddings on an axis are subtracted from half the size on that axis: a width of 100
		// with 10 px per side gives 50 - 20 = 30.
		float r_x = (x - (this.getPaddingLeft() + this.getPaddingRight()));
		float r_y = (y - (this.getPaddingTop() + this.getPaddingBottom()));
		float rad = Math.min(r_x, r_y);
		
		paint.setStyle(Paint.Style.FILL);
		
		int saveColor = this.getCurrentTextColor();
		// The whole color list is saved, not just the current color, so state-dependent text
		// colors come back after super.onDraw paints the label.
		ColorStateList saveColors = this.getTextColors();
		if (this.checked) {
			paint.setColor(saveColor);
			canvas.drawCircle(x, y, rad, paint);
			
			this.setTextColor(Color.BLACK);
		}
		
		super.onDraw(canvas);
		
		this.setTextColor(saveColors);

		// dim our label
		if (this.dimmed) {
			// Drawn after the label, so the half-transparent overlay darkens the circle and the
			// text together.
			paint.setColor(Color.argb(128, 0, 0, 0));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(x, y, rad, paint);
		}

	}
	
	public void setCheck(boolean value) {
		this.checked = value;
		invalidate();
	}

	public void setDimmed(boolean value) {
		this.dimmed = value;
		invalidate();
	}
}
