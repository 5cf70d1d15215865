/*
 * Prerenders a hexagon-shaped shading overlay into a square bitmap and stamps it, along with a
 * coloured disc or ring, at given centre points on a Canvas. createHex builds the hexagon outline,
 * the ring path and the bitmap contents for a radius and ring width, and the constructor runs it
 * once. The draw methods then reuse those template paths, translating copies with the shared
 * matrix and painting through the one shared Paint. The bitmap is offset by currRadius so its
 * centre lands on the requested point. recycle frees the bitmap, and only the framed draw
 * recreates it when it is null.
 */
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
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Build;

import com.valnozo.lib.UlysseDrawable;
import com.valnozo.lib.util.ApiFeatures;

public class HexGlow  extends UlysseDrawable{
	private static final String TAG = "HexGlow";
	/**
	 * Parsed once at class load and used to decide whether the hardware-acceleration query is
	 * made.
	 */
	static final int ANDROID_API_LEVEL = Integer.parseInt(Build.VERSION.SDK);
	
	/**
	 * Holds the prerendered overlay; it is null after recycle or a failed allocation, and the
	 * draws then skip it or rebuild it.
	 */
	Bitmap				mBitmap = null;
	/**
	 * Ring centred on the origin: an outer clockwise circle plus an inner counter-clockwise one,
	 * so the middle stays empty when filled.
	 */
	final Path			pathCircle = new Path();
	/**
	 * Scratch targets receive the translated copies, so the template paths never move.
	 */
	final Path			pathCircle2 = new Path();
	/**
	 * Hexagon template inside the bitmap's square, centred at (currRadius, currRadius).
	 */
	final Path			pathFrame = new Path();
	final Path			pathFrame2 = new Path();
	Matrix  			mtx = new Matrix();
	Paint 				ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final int	radius;
	public final int	width;
	public      int     currRadius;
	public      int     currWidth;
	public      int     frameWidth;
	/**
	 * When set, the draws fill the whole disc instead of the ring, and the bitmap gradient gets a
	 * faint tint at the centre.
	 */
	private boolean		centerGlow = false;
	/**
	 * True gives vertices at top and bottom; false gives vertices at left and right.
	 */
	private boolean		vertical = true;
	boolean				bottomShade = true;
	
	/**
	 * The radius is clamped to at least 1 so the bitmap has a non-zero size. An OutOfMemoryError
	 * is absorbed after requesting a collection, leaving mBitmap null if the allocation itself
	 * failed.
	 */
	public HexGlow(int mRadius, int mWidth, boolean bottomShade, Bitmap.Config bmpFormat, boolean CenterGlow, boolean mVertical, int frameWidth)	{
		this.centerGlow = CenterGlow;
		this.vertical = mVertical;
		this.frameWidth = frameWidth;
		this.bottomShade = bottomShade;
		if (mRadius < 1) mRadius = 1;
		radius = mRadius;
		width = mWidth;
		try{
			mBitmap = Bitmap.createBitmap(mRadius * 2, mRadius * 2, Bitmap.Config.ARGB_8888);
			createHex(mRadius, mWidth, bottomShade);
		}catch(OutOfMemoryError e)
		{
			System.gc();
		}
	}
	
	
	/**
	 * Rebuilds the overlay for the framed draw. Its bitmap is larger by radius/16 on each side:
	 * for radius 100 it is (100 + 6) * 2 = 212 pixels square instead of 200.
	 */
	private void create(){
		try{
			mBitmap = Bitmap.createBitmap((radius+radius/16) * 2, (radius+radius/16) * 2, Bitmap.Config.ARGB_8888);
			createHex(radius, width, bottomShade);
		}catch(OutOfMemoryError e)
		{
			System.gc();
		}
	}
	
	/**
	 * Moves a copy of the origin-centred ring to (x, y) and fills it with the colour ringPaint
	 * currently holds.
	 */
	private void drawCircle(Canvas cn, int x, int y) {
		mtx.reset();
		mtx.setTranslate(x, y);
		pathCircle.transform(mtx, pathCircle2);
		cn.drawPath(pathCircle2, ringPaint);
	}
	
	
	/**
	 * Stores the size in currRadius and currWidth, which the draws use as the circle radius and
	 * bitmap offset. It then rebuilds both paths and clears and repaints the bitmap, so repeated
	 * calls replace the shading rather than stacking it.
	 */
	synchronized public void createHex(int currRadius, int currWidth, boolean bottomShade){
        if (currRadius < 1) currRadius = 1;
		
		this.currRadius = currRadius;
		this.currWidth = currWidth;
		
		pathFrame.rewind();
		if(vertical){
	        // Side vertices sit r*sin60 left and right of centre and r/2 above and below it. For
	        // r=100 the vertices are (100,200), (186.6,150), (186.6,50), (100,0), (13.4,50) and
	        // (13.4,150).
	        float cos = (float)(this.currRadius * 1 * Math.sin(Math.toRadians(60)));
	        float sin = (float)(this.currRadius * 1 * Math.cos(Math.toRadians(60)));
	        
	        pathFrame.moveTo(	currRadius, 				currRadius + (float)(this.currRadius * 1));
	        pathFrame.lineTo(	currRadius + cos, 	currRadius + sin);
	        pathFrame.lineTo(	currRadius + cos, 	currRadius - sin);
	        pathFrame.lineTo(	currRadius, 				currRadius - (float)(this.currRadius * 1));
	        pathFrame.lineTo(	currRadius - cos, 	currRadius - sin);
	        pathFrame.lineTo(	currRadius - cos, 	currRadius + sin);
	        pathFrame.close();
		}else{
	        // Here the vertices lie on the horizontal axis at distance r, and the others sit r/2
	        // across and r*cos30 up or down from centre.
	        float sin = (float)(this.currRadius * 1 * Math.sin(Math.toRadians(30)));
	        float cos = (float)(this.currRadius * 1 * Math.cos(Math.toRadians(30)));
	        
	        pathFrame.moveTo(	currRadius + (float)(this.currRadius * 1), 	currRadius );
	        pathFrame.lineTo(	currRadius + sin, 	currRadius - cos);
	        pathFrame.lineTo(	currRadius - sin, 	currRadius - cos);
	        pathFrame.lineTo(	currRadius - (float)(this.currRadius * 1), 	currRadius );
	        pathFrame.lineTo(	currRadius - sin, 	currRadius + cos);
	        pathFrame.lineTo(	currRadius + sin, 	currRadius + cos);
	        pathFrame.close();
		}
        
        int []   colors;
        float [] positions;
        
        if(this.centerGlow == true)	{
            colors = new int[] { Color.argb(0x4C, 0x00, 0x00, 0x00),  
            					 Color.argb(0xFF, 0x00, 0x00, 0x00), 
            					 Color.argb(0xFF, 0x00, 0x00, 0x00), 
            					 Color.argb(0x00, 0x00, 0x00, 0x00) };
            
            // Stops are fractions of the radius. For radius 100 and width 10, the gradient is
            // opaque black from 0.88 to 0.90 and fades to transparent at 1.0, starting from alpha
            // 0x4C at the centre.
            positions = new float[]{ 0, 
            						 1 - 1.2f * currWidth / currRadius,
            						 1 - 1.0f * currWidth / currRadius, 
            						 1.0f };
        }
        else{
            colors = new int[] { Color.argb(0xFF, 0x00, 0x00, 0x00), Color.argb(0x00, 0x00, 0x00, 0x00) };
            // Opaque black at the ring's inner edge fading to transparent at the outer edge, with
            // stops 0.9 and 1.0 for radius 100 and width 10.
            positions = new float[]{1f-(float)currWidth/currRadius, 1f};
        }
        
        if(mBitmap != null)		{
            mBitmap.eraseColor( Color.argb(0, 0, 0, 0) );
              
              RadialGradient radial = new RadialGradient(currRadius, currRadius,
            		  currRadius, 
                      colors, 
                      positions, 
                      Shader.TileMode.CLAMP);

              ringPaint.setShader(radial);
              if(pathCircle != null) pathCircle.rewind();
              pathCircle.addCircle(0, 0, currRadius, Path.Direction.CW);
              pathCircle.addCircle(0, 0, currRadius - currWidth, Path.Direction.CCW);
              pathCircle.close();
            
            Canvas cn = new Canvas(mBitmap);
            cn.save();	
            // Clipping to the hexagon trims the circular gradient to the hex outline.
            cn.clipPath(pathFrame, Region.Op.INTERSECT);
            cn.drawCircle(currRadius, currRadius, currRadius, ringPaint);
            
            if(bottomShade) {
	            // Darkens the lower part: transparent at 1.25r, opaque black at 1.75r and clamped
	            // beyond. It is drawn over the bottom half, still inside the hexagon clip and a
	            // circle 2 pixels wider than the radius.
	            LinearGradient mLinearGradient = new LinearGradient(0, 
	                    currRadius * 1.25f,
	                      0, 
	                      currRadius * 1.75f, 
	                      Color.argb(0, 0, 0, 0), Color.argb(0xFF, 0x00, 0x00, 0x00), Shader.TileMode.CLAMP);
	            	ringPaint.setShader(mLinearGradient);
	            
	            Path pathTmp = new Path();
	            pathTmp.addCircle(currRadius, currRadius, currRadius + 2, Path.Direction.CW);
	            pathTmp.close();
	            cn.clipPath(pathTmp);
	            
	            cn.drawRect(0, currRadius, currRadius * 2, currRadius * 2, ringPaint);
            }
            // Removes both clips so later drawing on this canvas is unclipped.
            cn.restore();
        }
	    
	    // Leaves a plain fill paint, so the colour set by each draw decides what is painted.
	    ringPaint.setShader(null);
	    ringPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Fills the disc or ring in color, then stamps the bitmap with ringAlpha. Because setAlpha
	 * follows the shape fill, it affects only the bitmap; the alpha stays on ringPaint until the
	 * next setColor replaces it.
	 */
	public void draw(Canvas cn, int x, int y, int color, int ringAlpha){
		ringPaint.setColor(color);
		if(centerGlow == true)
		{
			cn.drawCircle(x, y, currRadius, ringPaint);
		}
		else{
	  	    if (pathCircle != null)
	  	    {
	  		   drawCircle(cn, x, y);
	  	    }
		}
	    ringPaint.setAlpha(ringAlpha);
		if(mBitmap != null) cn.drawBitmap(mBitmap, x-currRadius, y-currRadius, ringPaint);	
	}
	
	/**
	 * Optionally strokes the hexagon outline in colorFrame. It then fills the disc or ring clipped
	 * to the hexagon and overlays the bitmap at full opacity.
	 */
	public void draw(Canvas cn, int x, int y, int color, boolean isFrame, int colorFrame, int widthFrame){
		if(isFrame == true){
			ringPaint.setColor(colorFrame);
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(widthFrame);
			mtx.setTranslate(x-currRadius, y-currRadius);
			pathFrame.transform(mtx, pathFrame2);
			cn.drawPath(pathFrame2, ringPaint);
			ringPaint.setStyle(Paint.Style.FILL);
		}
		cn.save();
		mtx.setTranslate(x-currRadius, y-currRadius);
		pathFrame.transform(mtx, pathFrame2);
		// Below API 14 the adapter is not queried and the clip is always applied.
		if (ANDROID_API_LEVEL >= 14 && ApiFeatures.getInstance().getAdapter().isCanvasHardwareAccelerated(cn)) {
			// hardware accelerated canvas, nothing to do
		}else{
			// software canvas must be clipped
			cn.clipPath(pathFrame2, Region.Op.INTERSECT);
		}
		ringPaint.setColor(color);
		if(centerGlow == true){
			cn.drawCircle(x, y, currRadius, ringPaint);
		}else{
	  	    if (pathCircle != null)
	  	    {
	  		   ringPaint.setColor(color);
	  		   drawCircle(cn, x, y);
	  	    }
		}
	    cn.restore();
		// Rebuilds the overlay after recycle or a failed allocation.
		if(mBitmap == null) create();
		if(mBitmap != null) cn.drawBitmap(mBitmap, x-currRadius, y-currRadius, null);	
			
	}
	
	public void draw(Canvas cn, Point p, int color, boolean isFrame, int colorFrame, int widthFrame){
		draw(cn,p.x, p.y, color, isFrame, colorFrame, widthFrame);
	}
	
	/**
	 * Strokes the translated hexagon with a shadow blur equal to the stroke width in
	 * half-transparent black, after an optional fill. The shadow layer stays on ringPaint
	 * afterwards; only the style is reset to FILL.
	 */
	public void drawFrame(Canvas c, int x, int y, int strokeColor, int strokeWidth, boolean withFill, int fillColor){
		mtx.setTranslate(x-currRadius, y-currRadius);
		pathFrame.transform(mtx, pathFrame2);
		
		if(withFill){
			ringPaint.setColor(fillColor);
			ringPaint.setStyle(Paint.Style.FILL);
			c.drawPath(pathFrame2, ringPaint);
		}
			
		ringPaint.setColor(strokeColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setShadowLayer(strokeWidth, 0.0f, 0.0f, Color.argb(0x80, 0x00, 0x00, 0x00));
		c.drawPath(pathFrame2, ringPaint);
		ringPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Once freed, the bitmap is skipped by the alpha draw and rebuilt by the framed draw.
	 */
	@Override
	public void recycle()	{
		if(mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}
}
