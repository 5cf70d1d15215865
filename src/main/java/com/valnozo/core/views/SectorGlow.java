/*
 * Renders a soft circular glow into an off-screen bitmap and stamps it, together with a filled
 * ring, around a given centre. The constructor allocates the bitmap and renders once. render can
 * redraw later with new sizes, growing the bitmap when needed, and it leaves the shared paint as a
 * plain fill so draw can colour the ring. draw does nothing until a render has built the ring
 * path.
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
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import com.valnozo.lib.ShadowBase;

public class SectorGlow extends ShadowBase {
	
	Bitmap bitmap = null;
    
    Path ringPath = null;
    Path transformedPath;
    Matrix matrix;
    Paint paint;
    public int glowRadius;
    public final int outerRadius;
    public final int ringWidth;
    public int bitmapWidth;
    public int bitmapHeight;
    private final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    boolean topGlow, bottomGlow;
    Bitmap.Config config;
    
    // clipping region
    Rect clipRect = new Rect();

    
	public SectorGlow(int outerRadius, int ringWidth, int bitmapWidth, int bitmapHeight, boolean topGlow, boolean bottomGlow, Bitmap.Config config) {
		this.outerRadius = outerRadius >= 1 ? outerRadius : 1;
		this.ringWidth = ringWidth;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		this.topGlow = topGlow;
		this.bottomGlow = bottomGlow;
		this.config = config;
		
		matrix = new Matrix();
		transformedPath = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		initBitmap();
	}
	
	private void drawOutline(Canvas canvas , int x, int y) {
		matrix.reset();
		matrix.setTranslate(x, y);
		ringPath.transform(matrix, transformedPath);
		canvas.drawPath(transformedPath, paint);
	}
	

	/**
	 * If createBitmap throws, the bitmap stays null and nothing is rendered; a later render call
	 * retries through this method.
	 */
	protected void initBitmap() {
		try {
			// render bitmap
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, config);
			render(outerRadius, ringWidth, bitmapWidth, bitmapHeight, topGlow, bottomGlow);
		}
		catch (OutOfMemoryError e) {
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Re-renders the glow into the bitmap, replacing the bitmap when it is too small
	 */
	public void render(int glowRadius, int ringWidth, int bitmapWidth, int bitmapHeight, boolean topGlow, boolean bottomGlow) {
		if (glowRadius < 1)
			glowRadius = 1;
		this.glowRadius = glowRadius;
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;
		
		int colors[] = new int[] { Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0) };
		// The gradient stays opaque black up to the inner edge of the ring and fades to
		// transparent at the rim; glowRadius 100 with ringWidth 15 gives stops 0.85 and 1.0.
		float positions[] = new float[] { 1.0f - ringWidth/(float)glowRadius, 1.0f };
		
		if(bitmap == null)
			initBitmap();
		// Restored because initBitmap may have run a nested render with the constructor's
		// outerRadius, which overwrites glowRadius.
		this.glowRadius = glowRadius;
		
		if(bitmap != null) {
			// check if bitmap size is enough
			if (bitmap.getWidth() < bitmapWidth || bitmap.getHeight() < bitmapHeight) {
				// Only a bitmap that is too small is replaced, and the replacement uses ARGB_8888
				// whatever config the constructor got; a larger bitmap is kept and cleared
				// instead.
				try {
					// free old bitmap
					bitmap.recycle();
					bitmap = null;
					// create new bitmap
					bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmapConfig);
				}
				catch (OutOfMemoryError e) {
					Log.i("SectorGlow","createSector failed, width:" + bitmapWidth + ", height:" + bitmapHeight + ", msg: " + e.getMessage());
				}
				catch (NullPointerException e) {
					Log.i("SectorGlow","createSector failed, width:" + bitmapWidth + ", height:" + bitmapHeight + ", msg: " + e.getMessage());
				}
			} 
			else { // reset bitmap
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
			}

			if (bitmap != null) {
				// Centring the gradient at (glowRadius, bitmapHeight/2) puts the circle's left
				// edge on x = 0, which matches the offset draw uses when it places the bitmap.
				Shader shader = new RadialGradient(glowRadius, bitmapHeight/2, glowRadius, colors, positions, Shader.TileMode.CLAMP);
				paint.setShader(shader);
						
				// render ring outline
				if (ringPath != null)
					ringPath.rewind();
				else 
					ringPath = new Path();
				
				// The outer circle runs clockwise and the inner one counter-clockwise, so the
				// default winding fill leaves the middle empty and gives a ring ringWidth wide.
				ringPath.addCircle(0, 0, (float)glowRadius, Path.Direction.CW);
				ringPath.addCircle(0, 0, (float)glowRadius - ringWidth, Path.Direction.CCW);
				ringPath.close();
				
				Canvas canvas = new Canvas(bitmap);
				
				int cy = bitmapHeight / 2;
				
				canvas.drawCircle(glowRadius, cy, glowRadius, paint);
				
				if(topGlow || bottomGlow) {
					Path path = new Path();
			
					// Clipping to the glow circle plus 2 pixels keeps the half-gradients below
					// inside the disc.
					path.addCircle(glowRadius, cy, glowRadius + 2, Path.Direction.CW);
					path.close();
					canvas.clipPath(path);
					
					if(topGlow) {
						// With bitmapHeight 200, cy is 100, and the fade runs from transparent at
						// y 135 to opaque at y 185 across the lower-left quarter of the box.
						Shader upShader = new LinearGradient(0, cy * 1.35f, 0, cy * 1.85f, Color.argb(0, 0, 0, 0), Color.argb(255, 0, 0, 0), Shader.TileMode.CLAMP); 
						paint.setShader(upShader);
						canvas.drawRect(0, cy, glowRadius, bitmapHeight, paint);
					}
					
					if(bottomGlow) {
						Shader downShader = new LinearGradient(0, bitmapHeight / 2 * 0.15f, 0, bitmapHeight / 2 * 0.65f, Color.argb(255, 0, 0, 0), Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP); 
						paint.setShader(downShader);
						canvas.drawRect(0, 0, glowRadius, bitmapHeight/2, paint);
					}
				}
			}
		}
		// Clearing the shader leaves a plain fill, so drawOutline paints the ring in the colour
		// that draw sets.
		paint.setShader(null);
		paint.setStyle(Paint.Style.FILL);
	}
	
	public void draw(Canvas canvas, int centerX, int centerY, int color) {
		if(ringPath == null) 
			return;
		
		// The clip matches where the bitmap lands, so neither the ring nor the bitmap spills
		// outside that area.
		clipRect.set(centerX - glowRadius, 
				centerY - bitmapHeight/2,  
				centerX - glowRadius + bitmapWidth,   
				centerY - bitmapHeight/2 + bitmapHeight);

		canvas.save();
		canvas.clipRect(clipRect);
		
		paint.setColor(color);
		drawOutline(canvas, centerX, centerY);
		if(bitmap != null)
			canvas.drawBitmap(bitmap, centerX - glowRadius, centerY - bitmapHeight/2, null);
		canvas.restore();
	}
	
	/**
	 * Only the bitmap is freed. ringPath stays, so draw still paints the ring afterwards.
	 */
	public void recycle() {
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
	}
}
