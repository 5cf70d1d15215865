/*
 * Builds a filled recycle symbol of two curved arrows, each the other turned 180 degrees, as a
 * path of outer radius 25 around the origin, then draws it scaled, rotated and moved to a center.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class RecycleSign {
	Path           path     = new Path();
	Path           pathDraw = new Path();
	Matrix mtx = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float baseRadius = 25.0f;
	float currRadius = 25.0f;
	float currScale  = 1.0f;
	
	public RecycleSign(int code) {
		
		RectF mRectF = new RectF(-19, -19, 19, 19);
		path.addArc(mRectF, 324f, -138f);
		// arrow
		mRectF.set(-25, -25, 25, 25);
		path.arcTo(mRectF, 185, 137);
		
		path.lineTo( 24.5f,  -20.25f);
		path.lineTo( 24.5f,  -5.75f);
		path.lineTo( 10.0f,  -5.75f);
		path.lineTo( 15.372f,  -11.122f);
		path.close();
		// mirrored copy of the arrow
		mtx.setScale(-1, -1);
		path.transform(mtx, pathDraw);
		path.addPath(pathDraw);
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void draw(Canvas canvas, int cx, int cy, int color, float rot)
	{
		// transform
		mtx.reset();
		mtx.setScale(currScale, currScale);
		mtx.postRotate(rot);
		mtx.postTranslate(cx, cy);
		// Scaling first, then rotating about the origin, then translating makes the symbol turn in
		// place around the center.
		path.transform(mtx,  pathDraw);
		// draw
		paint.setColor(color);
		canvas.drawPath(pathDraw, paint);
	}
	
	public void setSize(int code) {
		currRadius = code;
		// Scale is relative to radius 25; a size of 50 gives 2.0.
		currScale  = currRadius/baseRadius;
	}
}
