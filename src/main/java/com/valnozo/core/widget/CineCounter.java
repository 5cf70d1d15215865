/*
 * Draws a circular progress ring centred on a point, with an optional large number in the middle
 * and an optional small white number to its right. The shared Paint is left in stroke style after
 * each draw, so the next arc is not filled. All sizes derive from the radius passed to setSize.
 */
package com.valnozo.core.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

public class CineCounter {
	protected static Typeface mFace = Typeface.create("sans", Typeface.BOLD);

	Paint  paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	float bigTextSize = 10;
	float smallTextSize = 5;
	float lineWidth = 1;
	
	private float radius = 0.f;
	
	public CineCounter(float r) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setTypeface(mFace);
		
		setSize(r);
	}

	/**
	 * A value of -1 for bigValue skips all text, and -1 for smallValue skips only the small
	 * number.
	 */
	public void draw(Canvas c, int x, int y, int color, float fraction, int bigValue, int smallValue) {
		// draw progress arc
		RectF bounds = new RectF(x - radius + 0, y - radius + 0, x + radius + 0, y + radius + 0);
		
		paint.setColor(color);
		paint.setStrokeWidth(lineWidth);
		// Below half, the ring grows clockwise from the top with a sweep of 720 times fraction, so
		// 0.25 gives 180 degrees.
		if(fraction < 0.5) {
			c.drawArc(bounds, 270, 360 * fraction * 2, false, paint);
		} else if(fraction > 0.48 && fraction < 0.52) {
			c.drawArc(bounds, 270, 361, false, paint);
		} else {
			// Above half, the ring shrinks toward the end, so 0.75 starts at 810 degrees with a
			// 180 degree sweep.
			c.drawArc(bounds, 270 + 360 * fraction * 2, 360 - 360 * (fraction - 0.5f) * 2, false, paint);
		}
		
		if(bigValue == -1) return;
		
		// draw text
		paint.setStyle(Paint.Style.FILL);

		paint.setTextSize(bigTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		c.drawText(String.valueOf(bigValue), x, y + bigTextSize / 3.f, paint);
		
		if(smallValue == -1) {
			paint.setStyle(Paint.Style.STROKE);
			return;
		}
		
		paint.setTextSize(smallTextSize);
		paint.setColor(0xFFFFFFFF);
		c.drawText(String.valueOf(smallValue), x + radius / 1.5f, y + bigTextSize / 3.f, paint);
		
		paint.setStyle(Paint.Style.STROKE);
		
	}

	/**
	 * A radius of 20 gives text sizes 19 and 9.5 and a 3.6 stroke.
	 */
	public void setSize(float r) {
		radius = r;
		bigTextSize = 0.95f * radius;
		smallTextSize = 0.5f * bigTextSize;
		lineWidth = 0.18f * radius;
	}

}
