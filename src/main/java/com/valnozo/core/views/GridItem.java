/*
 * Draws grid cells as stroked rounded rectangles on an Android Canvas, either centred on a point
 * at the stored size or spanning two corner points. setSize and setColor store the geometry
 * (width, height, corner radius, gap) and the colours that the draw calls read, so they take
 * effect on the next draw. The dividing-cell methods replace the plain outline with a single path
 * that pinches inward from both sides around the middle: orientation 17 puts this waist across the
 * height and 33 across the width. A separate helper strokes the two inset halves. One Paint and
 * one RectF are shared by all calls, and each call overwrites their colour, stroke width and
 * bounds.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class GridItem {
	/**
	 * Both constructors set the stroke style and nothing here changes it, so every shape is
	 * outlined rather than filled.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch bounds that each draw method resets before use.
	 */
	RectF currRect = new RectF();
	public float currWidth = 0;
	public float currHeight = 0;
	public float currCornerRad = 0;
	/**
	 * Inset between the outer outline and each inner half; it is also subtracted from the inner
	 * corner radius and enters the waist-size formulas doubled.
	 */
	public float currGap = 0;
	public float strokeIn = 1;
	public float strokeOut = 1;

	/**
	 * Read only when stroking the inner halves; currColorOut is the colour of every outer outline.
	 */
	private int currColorIn = 0;
	private int currColorOut = 0;
	
	float [] hsvBeginIn = {0,0,0};
	float [] hsvDeltaIn = {0,0,0};
	float [] hsvBeginOut = {0,0,0};
	float [] hsvDeltaOut = {0,0,0};
	float [] hsvWork = {0,0,0};
	
	int currAlphaIn = 255;
	int currAlphaOut = 255;
	
	int beginAlphaIn = 255;
	int beginAlphaOut = 255;
	int deltaAlphaIn = 0;
	int deltaAlphaOut = 0;
	
	private float beginWidth = 0;
	private float beginHeight = 0;
	private float beginCornerRad = 0;
	
	private float deltaWidth = 0;
	private float deltaHeight = 0;
	private float deltaCornerRad = 0;
	
	public static final int DIVISION_START_DEPTH = 0;
	
	/**
	 * Default cell is a 2 by 2 square with sharp corners.
	 */
	public GridItem()
	{
		currWidth = 2;
		currHeight = 2;
		currCornerRad = 0;
		
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public GridItem(float width, float height, float cornerRad)
	{
		currWidth = width;
		currHeight = height;
		currCornerRad = cornerRad;
		
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Builds the outline in local coordinates with its origin at the top-left, traced clockwise
	 * and ending where it starts. The shape is a w by h rounded rectangle whose left and right
	 * sides are pushed inward by buttonOff across a band of height buttonSize centred at h/2. The
	 * band's tips are two quarter arcs joined by a straight run when buttonSize is at least twice
	 * currCornerRad, otherwise one half circle of diameter buttonSize. With w=100, h=60, r=5,
	 * buttonSize=8 and buttonOff=15, the waist spans y=26 to 34 and its tips reach x=24 and x=76.
	 */
	private Path createDividingCellPath(float w, float h, float buttonSize, float buttonOff){
		Path p = new Path();
		
		// On an empty path this sets the starting point just right of the top-left corner.
		p.setLastPoint(currCornerRad, 0);
		p.lineTo(w-currCornerRad, 0);
		p.arcTo(new RectF(w-2*currCornerRad, 0, w, currCornerRad*2), 270, 90);
		p.lineTo(w, h/2 - currCornerRad - buttonSize/2);
		p.arcTo(new RectF(w - 2*currCornerRad, h/2 - currCornerRad*2 - buttonSize/2, w, h/2 - buttonSize/2), 0, 90);
		// When buttonOff is zero this inward run is skipped, and the notch arc follows straight on
		// from the corner arc.
		if(buttonOff>0)p.lineTo(w-currCornerRad - buttonOff, h/2 - buttonSize/2);
		if(buttonSize>=currCornerRad*2){
			p.arcTo(new RectF(w-2*currCornerRad - buttonOff, h/2 - buttonSize/2, w - buttonOff, h/2 - buttonSize/2 + 2*currCornerRad), 270, -90);
			p.lineTo(w-2*currCornerRad - buttonOff, h/2 + buttonSize/2 - currCornerRad);
			p.arcTo(new RectF(w-2*currCornerRad - buttonOff, h/2 + buttonSize/2 - 2*currCornerRad, w - buttonOff, h/2 + buttonSize/2), 180, -90);
		}else{
			p.arcTo(new RectF(w-currCornerRad - buttonOff - buttonSize/2, h/2 - buttonSize/2, w-currCornerRad - buttonOff + buttonSize/2, h/2 + buttonSize/2), 270, -180);
		}
		if(buttonOff>0)p.lineTo(w-currCornerRad, h/2 + buttonSize/2);
		p.arcTo(new RectF(w-2*currCornerRad, h/2 + buttonSize/2, w, h/2 + buttonSize/2 + currCornerRad*2), 270, 90);
		p.lineTo(w, h-currCornerRad);
		p.arcTo(new RectF(w-2*currCornerRad, h-2*currCornerRad, w, h), 0, 90);
		p.lineTo(currCornerRad, h);
		p.arcTo(new RectF(0, h-2*currCornerRad, 2*currCornerRad, h), 90, 90);
		p.lineTo(0, h/2+buttonSize/2 + currCornerRad);
		p.arcTo(new RectF(0, h/2+buttonSize/2, 2*currCornerRad, h/2+buttonSize/2 + 2*currCornerRad), 180, 90);
		if(buttonOff>0)p.lineTo(buttonOff + currCornerRad, h/2 + buttonSize/2);
		if(buttonSize>=currCornerRad*2){
			p.arcTo(new RectF(buttonOff, h/2 + buttonSize/2 - 2*currCornerRad, buttonOff + 2*currCornerRad, h/2+buttonSize/2), 90, -90);
			p.lineTo(buttonOff + 2*currCornerRad, h/2 - buttonSize/2 + currCornerRad);
			p.arcTo(new RectF(buttonOff, h/2 - buttonSize/2, buttonOff + 2*currCornerRad, h/2 - buttonSize/2 + 2*currCornerRad), 0, -90);
		}else{
			p.arcTo(new RectF(buttonOff+currCornerRad-buttonSize/2, h/2 - buttonSize/2, buttonOff + currCornerRad + buttonSize/2, h/2 + buttonSize/2), 90, -180);
		}
		if(buttonOff>0)p.lineTo(currCornerRad, h/2 - buttonSize/2);
		p.arcTo(new RectF(0, h/2 - buttonSize/2 - 2*currCornerRad, 2*currCornerRad, h/2 - buttonSize/2), 90, 90);
		p.lineTo(0, currCornerRad);
		p.arcTo(new RectF(0,0,2*currCornerRad,2*currCornerRad), 180, 90);
		
		return p;
	}
	
	// orientation 17 splits the cell into top and bottom parts, 33 into left and right parts
	private void drawDividingInnerCells(Canvas c, PointF start, PointF finish, float strokeWidth, float dividingLineSize, int orientation)
	{
		// Each half is inset by currGap from the outer bounds, and the halves are dividingLineSize
		// apart. For start (0,0), finish (100,60), gap 2, line size 8 and orientation 17, w=96 and
		// h=24, giving halves (2,2)-(98,26) and (2,34)-(98,58). Any other orientation value draws
		// nothing.
		if(orientation == 17){
			float w = (finish.x - start.x - currGap*2);
			float h = (finish.y - start.y - dividingLineSize - currGap*2)/2;
			
			currRect.set(start.x + currGap , start.y + currGap, 
					 					start.x + currGap + w, start.y + currGap  + h );
			paint.setColor(currColorIn);
			paint.setStrokeWidth(strokeWidth);
			// Reducing the radius by the inset keeps the inner corners concentric with the outer
			// ones.
			c.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
			
			// The second half is placed from finish so both halves keep the same size.
			currRect.set(finish.x - currGap - w, finish.y - currGap - h, finish.x - currGap, finish.y - currGap);
			c.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
		}else if(orientation == 33){
			float w = (finish.x - start.x - dividingLineSize - currGap*2)/2;
			float h = (finish.y - start.y - currGap*2);
			
			currRect.set(start.x + currGap , start.y + currGap, 
					 					start.x + currGap + w, start.y + currGap  + h );
			paint.setColor(currColorIn);
			paint.setStrokeWidth(strokeWidth);
			c.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
			
			currRect.set(finish.x - currGap - w, finish.y - currGap - h, finish.x - currGap, finish.y - currGap);
			c.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad - currGap, paint);
		}
	}
	
	/**
	 * The notch path always has its waist across local y. For 33, width and height are swapped
	 * when building it. The rotation about the origin maps (x, y) to (-y, x), and the shift by the
	 * cell width brings it back into [0, width] before the move to start, which turns the waist
	 * into a vertical band at mid-width. Other orientation values draw nothing.
	 */
	private void drawDividingOuterContour(Canvas c, PointF start, PointF finish, float dividingLineSize, float dividingLineStart, int orientation)
	{
		if(orientation == 17){
			float w = (finish.x - start.x);
			float h = (finish.y - start.y);
			
			Path path = createDividingCellPath(w, h, dividingLineSize, dividingLineStart);
			Matrix m = new Matrix();
			m.setTranslate(start.x, start.y);
			path.transform(m);
			c.drawPath(path, paint);
		}else if(orientation == 33){
			float w = (finish.y - start.y);
			float h = (finish.x - start.x);
			
			Path path = createDividingCellPath(w, h, dividingLineSize, dividingLineStart);
			Matrix m = new Matrix();
			m.postRotate(90, 0, 0);
			m.postTranslate((finish.x - start.x), 0);
			m.postTranslate(start.x, start.y);
			path.transform(m);
			c.drawPath(path, paint);
		}
	}
	
	/**
	 * Outlines a currWidth by currHeight box centred on center; a 40 by 20 cell at (100,50) spans
	 * (80,40)-(120,60).
	 */
	public void draw(Canvas c, PointF center, float strokeWidth, float radius)
	{
		currRect.set(center.x - currWidth/2, center.y - currHeight/2, 
				 center.x + currWidth/2, center.y + currHeight/2);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeWidth);
		c.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
	}
	
	/**
	 * Uses the two corner points as bounds and ignores the stored width and height.
	 */
	public void draw(Canvas c, PointF start, PointF finish, float strokeWidth, float radius)
	{
		currRect.set(start.x, start.y, finish.x, finish.y);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeWidth);
		c.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
	}
	
	/**
	 * The waist offset grows linearly with virtualDeviderPos over half the span left after four
	 * corner radii. A 100-wide cell with orientation 17, radius 10 and position 0.5 gives (100 -
	 * 40) / 2 * 0.5 = 15, truncated to an int. Any orientation other than 17 measures the height
	 * instead. The gap terms cancel, so the waist height is dividingLineSize*2, and a non-positive
	 * dividingLineSize falls back to a plain rounded rectangle.
	 */
	public void drawDividingCell(Canvas c, PointF start, PointF finish, float strokeWidth, float radius, float virtualDeviderPos, float dividingLineSize, int orientation)
	{
		float dividingLineSizeAll = 0;
		float gapSizeAll = 0;
		int dividingLineStart = 0;
		float usefulSize = 0;
		if(orientation == 17){
			usefulSize = finish.x - start.x;
		}else{
			usefulSize = finish.y - start.y;
		}
		dividingLineSizeAll = dividingLineSize * 2 + currGap * 2;
		gapSizeAll = currGap * 2;
		dividingLineStart = (int)((usefulSize - currCornerRad *4)/2 * virtualDeviderPos);
		currRect.set(start.x, start.y, finish.x, finish.y);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(strokeWidth);
		if(dividingLineSizeAll - gapSizeAll<=0){
			c.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
		}else{
			drawDividingOuterContour(c, start, finish, dividingLineSizeAll - gapSizeAll, dividingLineStart, orientation);
		}
	}
	
	/**
	 * Here virtualDeviderPos scales the waist height rather than its offset, and the offset stays
	 * 0 so the notches start at the side edges. With dividingLineSize 4, gap 2 and position 0.5,
	 * the height is (8 + 4) * 0.5 - 4 = 2. At position 0, or while the scaled size does not exceed
	 * twice the gap, a plain rounded rectangle is drawn.
	 */
	public void drawDoubleCell(Canvas c, PointF start, PointF finish, float strokeWidth, float radius, float virtualDeviderPos, float dividingLineSize, int orientation)
	{
		if(virtualDeviderPos==0){
			draw(c, start, finish, strokeWidth, radius);
		}else{
			float dividingLineSizeAll = 0;
			float gapSizeAll = 0;
			int dividingLineStart = 0;
			
			gapSizeAll = currGap * 2;
			
			dividingLineSizeAll = (dividingLineSize * 2 + currGap * 2) * virtualDeviderPos;
			dividingLineStart = 0;
			currRect.set(start.x, start.y, finish.x, finish.y);
			paint.setColor(currColorOut);
			paint.setStrokeWidth(strokeWidth);
			if(dividingLineSizeAll - gapSizeAll<=0){
				c.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
			}else{
				drawDividingOuterContour(c, start, finish, dividingLineSizeAll - gapSizeAll, dividingLineStart, orientation);
			}
		}
	}

	/**
	 * Colours are applied on the next draw: colorIn for the inner halves, colorOut for the outer
	 * outlines.
	 */
	public void setColor(int colorIn, int colorOut)
	{
		currColorIn = colorIn;
		currColorOut = colorOut;
	}
	
	/**
	 * gap is read only by the dividing and inner-cell drawing, and width and height only by the
	 * centred draw.
	 */
	public void setSize(float width, float height, float cornerRad, float gap)
	{
		currWidth = width;
		currHeight = height;
		currCornerRad = cornerRad;
		currGap = gap;
	}
}
