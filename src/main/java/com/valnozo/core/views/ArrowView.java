/*
 * Draws a filled arrow centred in the view, scaled to its smaller side and rotated by a settable
 * angle, and switches its color when the tip points below the horizontal. One arrow outline is
 * shared by all instances and built once by the first constructor to run. Each draw passes that
 * outline through a scale, rotate and translate matrix into a per-view path. setAngle stores the
 * angle and requests a redraw, and onMeasure fixes a square size from the theme.
 */
package com.valnozo.core.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valnozo.toolcore.config.ThemeConfig;

/**
 * 
 * View drawing a rotated direction arrow
 * 
 */

public class ArrowView extends View {
	
	/**
	 * Static and shared; it is filled only while empty, under its own lock.
	 */
	private static Path arrowPath = new Path();
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int frontColor = 0xFFFFFFFF;
	private int backColor = 0xFF888888;
	
	private Path localPath = new Path();
	
	private float angle = 0;
	
	Matrix matrix = new Matrix();
	
	Rect bounds = new Rect();
	
	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildPath();
	}
	
	private void buildPath() {
		synchronized (arrowPath) {
			if (arrowPath.isEmpty()) {
				arrowPath.setFillType(Path.FillType.EVEN_ODD);
				
				// Tip at (0,-30), wings at (±15,30), notch at (0,20), so the arrow is 60 units
				// tall inside a 100-unit design box.
				arrowPath.moveTo(0,  -30);
				arrowPath.lineTo(15, 30);
				arrowPath.lineTo(0, 20);
				arrowPath.lineTo(-15, 30);
				arrowPath.lineTo(0, -30);
				arrowPath.close();
				
				paint.setStyle(Paint.Style.FILL);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		matrix.reset();
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		int minD = Math.min(w, h);
		
		// The design box is 100 units, so a 200x120 view gives a scale of 1.2 and a 72-pixel
		// arrow.
		float scale = (float)minD / 100.0f;
		int r = minD / 2;
		int xc = w/2;
		int yc = h/2;
		bounds.set(xc-r, yc-r, xc+r, yc+r);

		// Scaling and rotating happen around the origin, where the arrow is defined, and the
		// translation comes last to move it to the view centre.
		matrix.postScale(scale, scale);
		matrix.postRotate(angle);
		matrix.postTranslate(xc, yc);
		
		localPath.reset();
		arrowPath.transform(matrix, localPath);

		// Strictly between 90 and 270 degrees the tip points below the horizontal and the back
		// color is used; 90 and 270 themselves use the front color.
		if (angle > 90 && angle < 270)
			paint.setColor(backColor);
		else 
			paint.setColor(frontColor);

		canvas.drawPath(localPath, paint);
	}
	
	
	@Override
	   protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	
	/**
	 * Determine the view dimensions
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int measW = View.MeasureSpec.getSize(widthMeasureSpec);
    	int measH = View.MeasureSpec.getSize(heightMeasureSpec);
    	int minDim = Math.min(measW, measH);
    	
		if (measW == 0 || measH == 0) {
    		minDim = Math.max(measW, measH);
    	}
    	
    	int wantedSize = 0;
    	if (isInEditMode()) {
    		wantedSize = 100;
    	} else {
    		// The measure specs do not affect the result: the view is always square, 100 px in the
    		// layout editor and otherwise 1.25 times the theme size unit (40 gives 50).
    		wantedSize = (int) (ThemeConfig.getInstance(null).sizeUnit * 1.25f);
    	}

   		measW = wantedSize;
    	measH = wantedSize;
    	
		setMeasuredDimension(measW, measH);
	}
	
	
	public void setAngle(float ang) {
		this.angle = ang;
		// A single wrap only, so -30 becomes 330.
		if (this.angle < 0) 
			this.angle += 360;
		invalidate();
	}
}
