/*
 * Builds a fixed needle outline once, centred on the origin at a base size of 25 units, and draws
 * it by scaling, rotating and then moving a copy to the requested centre. The shape path is not
 * changed after construction. draw writes into a reused scratch path, and setSize only changes the
 * scale that the next draw applies.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class NeedlePointer {
	Path arrowPath;
	Path transformedPath;
	Matrix matrix;
	Paint paint;
	
	float baseSize = 25.0f;
	float currentSize = baseSize;
	float scale = 1.0f;
	
	public NeedlePointer(int color) {
		arrowPath = new Path();
		transformedPath = new Path();
		matrix = new Matrix();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
        float radius = 19;
        RectF oval = new RectF(-radius,-radius,radius,radius);	        
        // draw inner arc
        arrowPath.addArc(oval, 324, -138);
        // draw outer arc
        radius = 25;
        oval.set(-radius,-radius,radius,radius);		        
        arrowPath.arcTo(oval, 185, 137);
        
        arrowPath.lineTo( 24.5f, -radius+4.75f);
        arrowPath.lineTo( 24.5f, -5.75f);
        arrowPath.lineTo( 10.0f, -5.75f);
        arrowPath.lineTo( 15.372f, -11.122f);
        
        arrowPath.close();

        // Scaling by -1 on both axes turns the half-shape half a turn about the origin, so adding
        // that copy gives two point-symmetric halves.
        matrix.setScale(-1, -1);
        arrowPath.transform(matrix, transformedPath);
        arrowPath.addPath(transformedPath);

        paint.setStyle(Paint.Style.FILL);
	}
		
	public void draw(Canvas canvas, int centerX, int centerY, int color, float angle) {
		matrix.reset();
		matrix.setScale(scale, scale);
		matrix.postRotate(angle);
		matrix.postTranslate(centerX, centerY);

        arrowPath.transform(matrix, transformedPath);
        paint.setColor(color);
		canvas.drawPath(transformedPath, paint);
	}
	
	public void setSize(int newSize) {
		currentSize = newSize;
		// The scale is relative to the 25-unit base, so a size of 50 doubles the outline and a
		// size of 0 collapses it.
		scale = newSize / baseSize;
	}		
}
