/*
 * Keeps a pre-rendered black radial-gradient disc, with an optional darkened lower half, in an
 * ARGB bitmap and stamps it over a solid base-color circle or ring each time draw runs. configure
 * derives the gradient stops from size and ring width and re-renders the bitmap. draw fills the
 * base color, then places the bitmap so that its centre falls on (x, y). If allocation fails,
 * bitmap stays null and draw retries it on every call. recycle frees the bitmap, and the next draw
 * rebuilds it.
 */
package com.valnozo.core.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.valnozo.lib.ShadowBase;

public class RingCache extends ShadowBase {

	Bitmap bitmap = null;
	Path ringPath = null;
	Path scratchPath = new Path();
	Matrix matrix = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	public int size = 1;
	public int ringWidth = 1;
	boolean multiStop = true;
	boolean shadow = true;
	/**
	 * Radius that draw uses for the base circle and the bitmap offset; set only in configure.
	 */
	public int currentSize;
	
	int[] colors = null;
	float[] positions = null;

	public RingCache(int size, int ring, boolean shadow, Bitmap.Config config, boolean multi) {
		multiStop = multi;
		this.shadow = shadow;
		if (size < 1) size = 1;
		this.size = size;
		ringWidth = ring;
		try {
			// The bitmap side is 2 × (size + size/16), e.g. size 93 gives scale 5 and 196 px.
			int scale = size/16;
			bitmap = Bitmap.createBitmap((size+scale)*2, (size+scale)*2, Bitmap.Config.ARGB_8888);
			configure(size, ring, shadow);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	
	private void recreateBitmap() {
		try {
			int scale = size/16;
			bitmap = Bitmap.createBitmap((size+scale)*2, (size+scale)*2, Bitmap.Config.ARGB_8888);
			configure(size, ringWidth, shadow);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		
	}
	
	private void drawRing(Canvas canvas, int x, int y) {
		matrix.reset();
		matrix.setTranslate(x, y);
		// ringPath is built around the origin; the translated copy goes into scratchPath so
		// ringPath itself stays unchanged.
		ringPath.transform(matrix, scratchPath);
		canvas.drawPath(scratchPath, paint);
	}
	
	private void renderBitmap() {
		
		// The bitmap only grows; a smaller size reuses the existing one.
		int testSize = (size + size/16)*2;

		if (bitmap.getWidth() < testSize) {
			bitmap.recycle();
			bitmap = null;
			bitmap = Bitmap.createBitmap((size + size/16)*2, (size + size/16)*2, Bitmap.Config.ARGB_8888);
		}

		
		// Clears to transparent so a previous render does not show through.
		bitmap.eraseColor(Color.argb(0, 0, 0, 0));
		
		RadialGradient radialGradient = new RadialGradient (size, size, size, colors, positions, Shader.TileMode.CLAMP);
        paint.setShader (radialGradient);
        
        if (ringPath != null) {
        	ringPath.rewind();
        } else {
        	ringPath = new Path();
        }
        // An outer clockwise and an inner counter-clockwise circle cancel under the default
        // winding fill, leaving a hole, so the path is a ring.
        ringPath.addCircle (0, 0, size, Path.Direction.CW);
        ringPath.addCircle (0, 0, size-ringWidth, Path.Direction.CCW);
        ringPath.close();
        
        Canvas canvas = new Canvas (bitmap);
        canvas.drawCircle (size, size, size, paint);
        
        if (shadow) {
            // A vertical fade from transparent at 1.25 × size to opaque black at 1.75 × size,
            // clipped to a circle of radius size + 2, darkens the lower part of the disc.
            LinearGradient shadGradient = new LinearGradient(0, size*1.25f, 0, size*1.75f, 
                    Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP);
            paint.setShader (shadGradient);
            Path shadClip = new Path();
            shadClip.addCircle(size, size, size+2, Path.Direction.CW);
            shadClip.close();
            canvas.clipPath(shadClip);
            canvas.drawRect(0, size, size*2, size*2, paint);
        }

	}
	public void configure(int size, int ring, boolean shadow) {
        
		synchronized(this) {
			
			if (size < 1) size = 1;

	        this.size = size;
	        this.ringWidth = ring;
	        this.currentSize = size;
	        this.shadow = shadow;
	        if (multiStop) {
		        colors = new int[4];
		        positions = new float[4];
		        
		        colors[0] = Color.argb(76, 0, 0, 0);
		        colors[1] = Color.argb(255, 0, 0, 0);
		        colors[2] = Color.argb(255, 0, 0, 0);
		        colors[3] = Color.argb(0, 0, 0, 0);
		        
		        positions[0] = 0f; 
		        // For size 93 and ring 14, the stops are 0, 0.819, 0.849 and 1: 30% black at the
		        // centre, opaque black across the band, transparent at the edge.
		        positions[1] = 1.0f - 1.2f*ring/size;
		        positions[2] = 1.0f - ring/(float)size;
		        positions[3] = 1.0f;
	        } else {
		        colors = new int[2];
		        positions = new float[2];
		        
		        colors[0] = Color.argb(255, 0, 0, 0);
		        colors[1] = Color.argb(0, 0, 0, 0);
		        
		        // Opaque black from the ring's inner edge, fading to transparent at the outer
		        // edge.
		        positions[0] = 1.0f - ringWidth/(float)size;
		        positions[1] = 1.0f;

	        }   		

	        if (bitmap != null) {
	        	renderBitmap();
	        }        
	        // Clears the shader so that draw fills with a solid color.
	        paint.setShader(null);
	        paint.setStyle(Paint.Style.FILL);
		}
	}
	
	
	public void draw(Canvas c, int x, int y, int color) {

        paint.setColor(color);
        
        // The multi-stop form fills the whole disc; the other form draws only the ring, once
        // ringPath exists after a render.
        if (multiStop) {
			c.drawCircle(x, y, currentSize, paint);
        } else {
			if (ringPath != null) {
		        paint.setColor(color);
		        drawRing(c, x, y);
			}
        }

        if (null == bitmap) {
        	recreateBitmap();
        }
        
        if (bitmap != null) {
        	// The gradient centre sits at (size, size) in the bitmap, so offsetting by currentSize
        	// centres it on (x, y).
        	c.drawBitmap(bitmap, x-currentSize, y-currentSize, null);
        }
	}

	public Canvas getCanvas() {
				
        if (bitmap == null) return null;
        
        // Returns a new Canvas on each call, and null while no bitmap exists.
        return new Canvas(bitmap);
	}
	
	public void recycle() {
		
		if (null != bitmap) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
}
