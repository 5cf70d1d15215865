package com.valnozo.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.valnozo.lib.UlysseDrawable;

/**
 * Glow ring drawable: a radial gradient is pre-rendered into a bitmap, optionally with a dark
 * shade over the lower half.
 */
public class CircleGlowPro extends UlysseDrawable {
	@SuppressWarnings("unused")
	private static final String TAG = "CircleGlowPro"; 

	// recycled circle bitmap
	Bitmap mBitmap = null;

	// circle area
	Path pathCircle = null;
	Path pathCircle2 = new Path();
	Matrix mtx = new Matrix();
	// painter
	Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// circle size
	public int radius = 1;
	public int width = 1;

	public int currRadius;
	public int currWidth;

	boolean centerGlow = true;	// draw glow even at the center from custom radius
	boolean bottomShade = true; // draw glow at the bottom
	
	// shader elements
	int[] colors = null;
	float[] positions = null;

	public CircleGlowPro(int radius, int width, boolean decreased, final Bitmap.Config config, boolean centerColored) {
		centerGlow = centerColored;
		bottomShade = decreased;
		if (radius < 1) radius = 1;
			this.radius = radius;
		this.width = width;

		try {
			// Bitmap side is 2*(r + r/16), leaving a margin. Example: r = 64 gives 136 px.
			int mBmpSize = (2*(radius + radius/16));
			mBitmap = Bitmap.createBitmap(mBmpSize, mBmpSize, Bitmap.Config.ARGB_8888);
			createCircle(radius, width, decreased);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	
	private void create() {
		try {
			int mBmpSize = 2*(radius + radius/16);
			mBitmap = Bitmap.createBitmap(mBmpSize, mBmpSize, Bitmap.Config.ARGB_8888);
			createCircle(radius, width, bottomShade);
		} catch (OutOfMemoryError e) {
			System.gc();
		}	
	}
	
	private void drawCircle(Canvas canvas, int x, int y) {
		// pathCircle stays centered at the origin; a translated copy goes into pathCircle2, so the
		// original is reused for every position.
		mtx.reset(); mtx.setTranslate(x, y);
		pathCircle.transform(mtx, pathCircle2);
		canvas.drawPath(pathCircle2, ringPaint);		
	}
	
	// прорисовка рамки в локальной битовой карте (c)
	private void initBitmapImage() {
		// The bitmap is reused across createCircle calls, so it is cleared to transparent first.
		mBitmap.eraseColor(android.graphics.Color.argb(0, 0, 0, 0));
		RadialGradient ringShader = new RadialGradient(radius, radius, radius, 
    			colors, positions, Shader.TileMode.CLAMP);
    	ringPaint.setShader(ringShader);
    	if (pathCircle != null) {
    		pathCircle.rewind();
    	} else {
    		pathCircle = new Path();
    	}
        // The outer circle is clockwise and the inner one counter-clockwise, so the inner circle
        // cuts a hole, leaving a ring of the given width.
        pathCircle.addCircle(0, 0, 	radius, 		Path.Direction.CW);
        pathCircle.addCircle(0, 0, 	radius-width, 	Path.Direction.CCW);
        pathCircle.close();
        
		Canvas canvas = new Canvas(mBitmap);
		canvas.drawCircle(radius, radius, radius, ringPaint);
		
		// draw bottom shader
		if (bottomShade) {
			// Shade runs from transparent at 5/4 r to opaque black at 7/4 r. Example: r = 40 gives
			// y = 50 to 70, clamped below that.
			LinearGradient linearShader = new LinearGradient(
					0, (5.f/4.f)*radius, 0, (7.f/4.f)*radius, android.graphics.Color.argb(0, 0, 0, 0),
											android.graphics.Color.argb(255, 0, 0, 0),
											Shader.TileMode.CLAMP);
			ringPaint.setShader(linearShader);
	        Path clipCircle = new Path();
			clipCircle.addCircle(radius, radius, 	radius+2, 		Path.Direction.CW);
			clipCircle.close();
		    // The clip keeps the shade inside the circle, with 2 px of slack at the edge.
		    canvas.clipPath(clipCircle);

			canvas.drawRect(0, radius, radius*2, radius*2, ringPaint);
		}
	}

	/* radius - outer radius of ring
	 * width - width of ring
	 * decreased - draw shade at the bottom
	 */
	public void createCircle(int radius, int width, boolean decreased) {
		// Locks on this so concurrent callers cannot interleave the field updates and the bitmap
		// re-render.
		synchronized(this) {
			if (radius < 1) radius = 1;
			this.radius = radius;
			this.width = width;
			
			currRadius = radius;
			currWidth = width;
			
			bottomShade = decreased;
			
			if (centerGlow) {
				colors = new int[4];
				positions = new float[4];
		
				// small circle with bright end towards out
				colors[0] = android.graphics.Color.argb(76, 0, 0, 0);
				colors[1] = android.graphics.Color.argb(255, 0, 0, 0);
				colors[2] = android.graphics.Color.argb(255, 0, 0, 0);
				colors[3] = android.graphics.Color.argb(0, 0, 0, 0);
				positions[0] = 0;
				// Gradient stops must increase, which holds while 1.2*width < radius. Example: r =
				// 50, w = 10 gives 0, 0.76, 0.8, 1.
				positions[1] = 1.0f - 1.2f*width/radius;
				positions[2] = 1.0f - (float)width/(float)radius;
				positions[3] = 1.0f; 
			} else {
				colors = new int[2];
				positions = new float[2];
				colors[0] = android.graphics.Color.argb(255, 0, 0, 0);
				colors[1] = android.graphics.Color.argb(0, 0, 0, 0);	
				positions[0] = 1.0f - (float)width/(float)radius;
				positions[1] = 1.0f;				
			}
				
			if (mBitmap != null) {
				initBitmapImage();
			}
			// The shader is cleared so draw() fills with a plain color; the gradient lives only in
			// the bitmap.
			ringPaint.setShader(null);
			// set default style - draw fill area
			ringPaint.setStyle(Paint.Style.FILL);
		}		
	}
	/**
	 * Draw glow ring with specified color at the certain position
	 * @param canvas drawing canvas
	 * @param x screen coordinates of center
	 * @param y screen coordinates of center
	 */
	public void draw(Canvas canvas, int x, int y, int color) {
		ringPaint.setColor(color);
		// With centerGlow the whole disc is filled with the color; otherwise only the ring path is
		// drawn.
		if (centerGlow) {
			canvas.drawCircle(x, y, currRadius, ringPaint);
		} else {
			if (pathCircle != null) {
				// clean path and draw only ring
				ringPaint.setColor(color);
				drawCircle(canvas, x, y);
			}
		}
		
		// Recreates the bitmap lazily after an out-of-memory failure or recycle().
		if (mBitmap == null) create();
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, x - currRadius, y - currRadius, null);
		}
	}


	/**
	 * Draw glow ring with specified color at the certain position
	 * @param canvas drawing canvas
	 * @param x screen coordinates of center
	 * @param y screen coordinates of center
	 */
	public void draw(Canvas canvas, int x, int y, int color, int opacity) {
		ringPaint.setColor(color);
		if (centerGlow) {
			canvas.drawCircle(x, y, currRadius, ringPaint);
		} else {
			if (pathCircle != null) {
				drawCircle(canvas, x, y);
			}
		}
		
		// Alpha is set after the shape is drawn, so the opacity applies only to the bitmap. This
		// overload does not recreate a missing bitmap.
		ringPaint.setAlpha(opacity);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, x - currRadius, y - currRadius, ringPaint);
		}
	}

	/**
	 * Draw glow ring with specified color at the certain position
	 * @param canvas drawing canvas
	 * @param point screen position of center
	 */
	public void draw(Canvas canvas, Point point, int color) {
		draw(canvas, point.x, point.y, color);
	}
	
	/** Get surface Canvas associated with this circle
	 * 
	 * @return surface Canvas
	 */
	public Canvas getCanvas() {
		if (mBitmap == null) return null;
		// Each call wraps the shared bitmap in a new canvas, so drawing on it changes every later
		// draw.
		return new Canvas(mBitmap);
	}
	
	/**
	 * Release internal bitmap data
	 */
	@Override
	public void recycle() {
		// After recycling, the three-argument draw rebuilds the bitmap on its next call.
		if (mBitmap != null) {
			mBitmap.recycle(); mBitmap = null;
			System.gc();
		}
	}
}
