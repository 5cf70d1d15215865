package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Class drawing a rounded rectangle frame
 *
 */
public class RoundedFrame {
	Paint paint;
    RectF bounds;
    public float radius = 0;
    public float cornerRadius = 0;
    public float padding = 0;
    
    private int color = 0;
    
    /**
     * Single constructor for RoundedFrame
     */
    public RoundedFrame() {
    	bounds = new RectF();
    	radius = 1;
    	cornerRadius = 0;
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Closed outline from (0,0) to (width,height) with a notch cut into each side at mid-height;
     * each notch is thickness tall and reaches cut plus the corner radius inward.
     */
    private Path buildPath(float width, float height, float thickness, float cut) {
		Path result = new Path();
		
		// On an empty path this sets the start point without drawing a line.
		result.setLastPoint(cornerRadius, 0);
		result.lineTo(width - cornerRadius, 0);

		// draw NE corner
		result.arcTo( new RectF(width - 2 * cornerRadius, 0, width, 2 * cornerRadius), 270, 90 );
		// draw East side
		result.lineTo(width, height / 2 - cornerRadius - thickness / 2);

		// draw SE corner
		result.arcTo( new RectF(width - 2 * cornerRadius, height / 2 - 2 * cornerRadius - thickness / 2, 
				width, 
				height / 2 - thickness / 2), 0, 90 );
		
		// cut corner 
		if (cut > 0)
			result.lineTo(width - cornerRadius - cut, height / 2 - thickness / 2);		
		
		// When the notch is at least two corner radii tall, its end is square with rounded
		// corners; otherwise it is a half circle of diameter thickness.
		if (thickness >= 2 * cornerRadius) {
			// draw upper cutout
			// draw SW corner
			result.arcTo( new RectF(width - 2 * cornerRadius - cut, 
					height / 2 - thickness / 2,
					width - cut, 
					height / 2 - thickness / 2 + 2 * cornerRadius), 270, -90 );

			// draw left cut side
			result.lineTo(width - 2 * cornerRadius - cut,
					height / 2 + thickness / 2 - cornerRadius);
			
			// draw NE corner of cut
			result.arcTo( new RectF(width - 2 * cornerRadius - cut, 
					height / 2 + thickness / 2 - 2 * cornerRadius,
					width - cut, 
					height / 2 + thickness / 2), 180, -90 );
			
		} else {
			// Sweeps -180 degrees from the top, a half circle turning counter-clockwise into the
			// notch end.
			result.arcTo( new RectF(width - cornerRadius - cut - thickness / 2, 
					height / 2 - thickness / 2,
					width - cornerRadius - cut + thickness / 2, 
					height / 2 + thickness / 2), 270, -180 );
			
		}
			
		// draw cut corner
		if (cut > 0)
			result.lineTo(width - cornerRadius, height / 2 + thickness / 2);		
		
		// draw east base side, start from NE corner
		result.arcTo( new RectF(width - 2 * cornerRadius, 
				height / 2 + thickness / 2,
				width, 
				height / 2 + thickness / 2 + 2 * cornerRadius), 270, 90 );
		
		// draw SE corner
		result.lineTo(width, 
				height - cornerRadius);
		result.arcTo( new RectF(width - 2 * cornerRadius, height - 2 * cornerRadius, 
				width, 
				height), 0, 90 );
		
		// draw bottom side
		result.lineTo(cornerRadius, height);

		// draw SW corner
		result.arcTo( new RectF(0, height - 2 * cornerRadius, 2 * cornerRadius, height), 90, 90 );
		
		// draw west side
		result.lineTo(0, height / 2 + thickness / 2 + cornerRadius);
		
		// draw NW corner
		result.arcTo( new RectF(0, height / 2 + thickness / 2, 
				2 * cornerRadius, 
				height / 2 + thickness / 2 + 2 * cornerRadius), 180, 90 );
		
		// draw cut corner
		if (cut > 0)
			result.lineTo(cornerRadius + cut, height / 2 + thickness / 2);		
		
		if (thickness >= 2 * cornerRadius) {
		// draw Cutout corner
		// draw NW corner of cut
		result.arcTo( new RectF(cut, 
				height / 2 + thickness / 2 - 2 * cornerRadius,
				cut + 2 * cornerRadius,
				height / 2 + thickness / 2), 90, -90 );
		
		// draw right part of cut 
		result.lineTo(2 * cornerRadius + cut, height / 2 - thickness / 2 + cornerRadius);
		
		// draw SW corner of cut
		result.arcTo( new RectF(cut, 
				height / 2 - thickness / 2,
				cut + 2 * cornerRadius, 
				height / 2 - thickness / 2 + 2 * cornerRadius), 0, -90 );
		} else {
			result.arcTo( new RectF(cornerRadius + cut - thickness / 2, 
					height / 2 - thickness / 2,
					cornerRadius + cut + thickness / 2, 
					height / 2 + thickness / 2), 90, -180 );
			
		}
		
		// draw cut corner
		if (cut > 0)
			result.lineTo(cornerRadius, height / 2 - thickness / 2);		
		
		// draw NW corner of base
		result.arcTo( new RectF(0, height / 2 - thickness / 2 - 2 * cornerRadius, 
					2 * cornerRadius, 
					height / 2 - thickness / 2), 90, 90 );
		
		// draw West side back to NW corner
		result.lineTo(0, cornerRadius );
		
		// draw NW corner
		result.arcTo( new RectF(0, 0, 2 * cornerRadius, 2 * cornerRadius), 180, 90 );
		
		return result;
    }
    
    /**
     * Draw the frame outline with a gap; segment 17 lays it out horizontally,
     * segment 33 rotates it by 90 degrees
     */
    private void drawSegment(Canvas canvas, PointF center, PointF start, float thickness, float cut, int segment) {
    	// drawBar passes its start as center and its end as start, so width and height here are
    	// the bar's extents.
    	if (segment == 17) {
    		float width = start.x - center.x;
    		float height = start.y - center.y;
    		
    		Path segPath = buildPath(width, height, thickness, cut);
    		Matrix matrix = new Matrix();
    		matrix.setTranslate(center.x, center.y);
    		segPath.transform(matrix);
    		canvas.drawPath(segPath, paint);
    	} else if (segment == 33) {
    		// The extents are swapped and the path turned 90 degrees about the origin, leaving it
    		// at negative x; shifting by height brings it back: with height 40, x -40..0 becomes
    		// 0..40.
    		float width = start.y - center.y;
    		float height = start.x - center.x;
    		Path segPath = buildPath(width, height, thickness, cut);
    		Matrix matrix = new Matrix();
    		matrix.postRotate(90, 0, 0);
    		matrix.postTranslate(height, 0);
    		matrix.postTranslate(center.x, center.y);
    		segPath.transform(matrix);
    		canvas.drawPath(segPath, paint);
    	}
    	
    }

    /**
     * Draw a circle in the middle of the given bounds
     */
    public void drawDot(Canvas canvas, PointF start, PointF end, float thickness, float alpha) {
		bounds.set(start.x, start.y, end.x, end.y);	
		paint.setColor(color);
		paint.setStrokeWidth(thickness);
		// The dot radius comes from setDimensions, not from the start and end points.
		canvas.drawCircle(start.x + (end.x - start.x) / 2, start.y + (end.y - start.y) / 2, radius, paint);
    }
    
    /**
     * Draw bar with a gap; "cut" moves the gap in from the ends
     */
    public void drawBar(Canvas canvas, PointF start, PointF end, float thickness, float alpha, float cut, float extra, int segment) {
    	float length;
    	
    	// calculate length
    	if (segment == 17)
    		length = end.x - start.x;
    	else
    		length = end.y - start.y;
    	
		float gap = extra * 2 + padding * 2 - padding * 2;
		
		bounds.set(start.x, start.y, end.x, end.y);
		paint.setColor(color);
		paint.setStrokeWidth(thickness);
		
		// With no gap the bar is a plain rounded rectangle.
		if (gap <= 0) {
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		} else {
			// cut is a fraction of half the length left after four corner radii: length 200,
			// corner radius 10 and cut 0.5 give (200 - 40) / 2 * 0.5 = 40, truncated to int.
			drawSegment(canvas, start, end, gap, (int)((length - cornerRadius * 4) / 2 * cut), segment);
		}
    }
    
    /**
     * Draw progress bar with a gap growing with "progress"; a dot when progress is zero
     */
    public void drawProgress(Canvas canvas, PointF start, PointF end, float thickness, float alpha, float progress, float extra, int segment) {
    	// Only an exact zero draws a dot.
    	if (progress == 0) {
    		drawDot(canvas, start, end, thickness, alpha);
    		return;
    	}
    	
		// extra 20, padding 5 and progress 0.5 give 50 * 0.5 - 10 = 15; at progress 0.2 the length
		// is 0, so a rounded rectangle is drawn.
		float length = (extra * 2 + padding * 2) * progress - padding * 2;
		
		bounds.set(start.x, start.y, end.x, end.y);	
		paint.setColor(color);
		paint.setStrokeWidth(thickness);
		
		if (length <= 0) {
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
		} else {
			drawSegment(canvas, start, end, length, 0, segment);
		}
    }
		
	/**
	 * Set color for the frame
	 */
    public void setColor(int offset, int color) {
    	this.color = color;
    }
    
    /**
     * Set dimensions for the frame
     */
	public void setDimensions(float width, float height, float backRadius, float padding) {
		// drawDot uses this half of the smaller side as its radius.
		radius = Math.min(width, height) / 2;
		cornerRadius = backRadius;
		this.padding = padding;
	}
    
}
