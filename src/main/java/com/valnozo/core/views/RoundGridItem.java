/*
 * Holds one grid cell's size, corner radius, gap and two colours, and strokes the cell onto a
 * Canvas as a circle, as a rounded rectangle, or as a rounded outline pinched by a notch cut in
 * from two opposite sides. setSize and setColor fill the state that every draw method reads. One
 * Paint and one RectF are reused by all calls, so draw calls must not overlap. drawDividingCell
 * and drawDoubleCell choose between a plain rounded rectangle and drawDividingOuterContour, which
 * builds the notched outline with createDividingCellPath and moves it into place.
 */
package com.valnozo.core.views;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class RoundGridItem {

	/**
	 * Subtracted twice from the notch height in drawDividingCell and drawDoubleCell; at 0 it
	 * changes nothing.
	 */
	public static final int DIVISION_START_DEPTH	= 0;
	
	/**
	 * Stroke style, set in both constructors, makes every shape an outline; the public draw
	 * methods set colour and stroke width before drawing.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RectF currRect = new RectF();
	public float currWidth = 0;
	public float currHeight = 0;
	public float currRadius = 0;
	/**
	 * Corner radius; in createDividingCellPath every arc is a quarter or half of a 2*currCornerRad
	 * square box.
	 */
	public float currCornerRad = 0;
	/**
	 * Inset of the inner cells from the outer contour; the inner corner radii are currCornerRad
	 * minus this value.
	 */
	public float currGap = 0;
	public float strokeIn = 1;
	public float strokeOut = 1;
	
	private int currColorIn = 0;
	private int currColorOut = 0;

	float[] hsvBeginIn = { 0,0,0 };
	float[] hsvDeltaIn = { 0,0,0 };
	float[] hsvBeginOut = { 0,0,0 };
	float[] hsvDeltaOut = { 0,0,0 };
	float[] hsvWork = { 0,0,0 };
	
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

	public RoundGridItem() {
		// Default 2 by 2 cell with radius 1, so the circle fills it exactly.
		currWidth = 2;
		currHeight = 2;
		currRadius = 1;
		currCornerRad = 0;
		paint.setStyle(Paint.Style.STROKE);
	}
	
	public RoundGridItem(float w, float h, float r) {
		currWidth = w;
		currHeight = h;
		// Circle radius is half the shorter side, e.g. w=30 and h=20 give 10.
		currRadius = Math.min(w, h)/2;
		currCornerRad = r;
		paint.setStyle(Paint.Style.STROKE);
	}
	
	/**
	 * Builds a rounded-rectangle outline of size w by h at the origin, traced clockwise from the
	 * top edge. A notch of height strokeWidth, centred on h/2, is cut in from both the right and
	 * the left side, and extraWidth pushes each notch tip further inward. Every corner arc reuses
	 * the 2*currCornerRad box rc, moved with offsetTo.
	 */
	private Path createDividingCellPath(float w, float h, float strokeWidth, float extraWidth) {
		
		Path pth = new Path();
		
		//1. draw top line
		pth.setLastPoint(currCornerRad, 0);
		pth.lineTo(w - currCornerRad, 0);
		
		//2. draw top-right corner
		RectF rc = new RectF(w-2*currCornerRad, 0, w, 2*currCornerRad);
		pth.arcTo(rc, 270, 90);
		
		//3. draw right-top line
		pth.lineTo(w, h/2-currCornerRad-strokeWidth/2);
		
		//4. draw right-middle inner corner
		rc.offsetTo(w-2*currCornerRad, h/2-2*currCornerRad-strokeWidth/2);
		pth.arcTo(rc, 0, 90);
		
		if (extraWidth > 0) {
			pth.lineTo(w - currCornerRad - extraWidth, h/2-strokeWidth/2);			
		}
		
		// When the notch is at least as tall as two corner radii, the tip is flat with two quarter
		// arcs; otherwise it is a half circle of diameter strokeWidth, because two stacked quarter
		// arcs of radius currCornerRad would not fit.
		if (strokeWidth >= 2*currCornerRad) {
			rc.offsetTo(w-2*currCornerRad - extraWidth, h/2-strokeWidth/2);
			pth.arcTo(rc, 270, -90);
			// The flat end of the right notch sits at x = w - 2*currCornerRad - extraWidth.
			pth.lineTo(w-2*currCornerRad - extraWidth, h/2+strokeWidth/2 - currCornerRad);
			rc.offsetTo(w-2*currCornerRad - extraWidth, h/2+strokeWidth/2 - 2*currCornerRad);
			pth.arcTo(rc, 180, -90);
		} else {
			pth.arcTo(new RectF(w - currCornerRad - extraWidth - strokeWidth/2, h/2-strokeWidth/2,
					w - currCornerRad - extraWidth + strokeWidth/2, h/2+strokeWidth/2), 270, -180);
		}
		//5. draw right-middle inner corner
		if (extraWidth > 0) {
			pth.lineTo(w-currCornerRad, h/2+strokeWidth/2);
		}
		rc.offsetTo(w-2*currCornerRad, h/2+strokeWidth/2);
		pth.arcTo(rc, 270, 90);
		
		//6. draw right-bottom line
		pth.lineTo(w, h-currCornerRad);
		
		//7. draw bottom-right corner
		rc.offsetTo(w-2*currCornerRad, h-2*currCornerRad);
		pth.arcTo(rc, 0, 90);
		
		//8. draw bottom line
		pth.lineTo(currCornerRad, h);
			
		//9. draw bottom-left corner
		rc.offsetTo(0, h-2*currCornerRad);
		pth.arcTo(rc, 90, 90);
		
		//10. draw left-bottom line
		pth.lineTo(0, h/2+strokeWidth/2+currCornerRad);
		
		//11. draw left-bottom
		rc.offsetTo(0, h/2+strokeWidth/2);
		pth.arcTo(rc, 180, 90);

		if (extraWidth > 0) {
			pth.lineTo(currCornerRad+extraWidth, h/2+strokeWidth/2);
		}
		
		//12. draw left-middle inner corners
		if (strokeWidth >= 2*currCornerRad) {
			// Mirrors the right tip: the flat end sits at x = 2*currCornerRad + extraWidth.
			rc.offsetTo(extraWidth, h/2+strokeWidth/2 - 2*currCornerRad);
			pth.arcTo(rc, 90, -90);
			pth.lineTo(currCornerRad*2+extraWidth, h/2-strokeWidth/2+currCornerRad);
			rc.offsetTo(extraWidth, h/2-strokeWidth/2);
			pth.arcTo(rc, 0, -90);
		} else {
			pth.arcTo(new RectF(currCornerRad+extraWidth - strokeWidth/2, h/2-strokeWidth/2,
					currCornerRad+extraWidth + strokeWidth/2, h/2+strokeWidth/2), 90, -180);
		}

		//13. draw left-middle line
		if (extraWidth > 0) {
			pth.lineTo(currCornerRad, h/2-strokeWidth/2);
		}

		//14. draw left-top inner corner
		rc.offsetTo(0, h/2-strokeWidth/2-2*currCornerRad);
		pth.arcTo(rc, 90, 90);

		//15. draw left-top line
		pth.lineTo(0, currCornerRad);
		
		//16. draw left-top
		rc.offsetTo(0, 0);
		pth.arcTo(rc, 180, 90);

		return pth;
	}
	
	// orientation: 17 splits the cell along its horizontal middle, 33 along its vertical middle
	private void drawDividingInnerCells(Canvas canvas,
			PointF posCurr, PointF posNext,
			float sWidth,
			float sWidthPrev,
			int orientation)
	{
		// Draws two rounded rectangles inset by currGap, one anchored at posCurr and one at
		// posNext, with a band of sWidthPrev between them. For orientation 17 with a 100 by 60
		// span, sWidthPrev 4 and gap 3, each cell is 94 by (60-4-6)/2 = 25 and spans y+3..y+28 and
		// y+32..y+57. Any other orientation draws nothing.
		if (orientation == 17) {
			// draw first item inner rectangles
			float currCellW = (posNext.x - posCurr.x - currGap*2);
			float currCellH = (posNext.y - posCurr.y - sWidthPrev - currGap*2)/2;
			currRect.set(posCurr.x + currGap, posCurr.y + currGap,
					     posCurr.x + currGap + currCellW,
					     posCurr.y + currGap + currCellH);
			
			paint.setColor(currColorIn);
			paint.setStrokeWidth(sWidth);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad-currGap, paint);

			currRect.set(posNext.x - currGap - currCellW, posNext.y - currGap - currCellH,
						posNext.x - currGap, posNext.y - currGap);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad-currGap, paint);
		} else if (orientation == 33) {
			// draw first item inner rectangles
			float currCellW = (posNext.x - posCurr.x - sWidthPrev - currGap*2)/2;
			float currCellH = (posNext.y - posCurr.y - currGap*2);
			currRect.set(posCurr.x + currGap, posCurr.y + currGap,
					     posCurr.x + currGap + currCellW,
					     posCurr.y + currGap + currCellH);
			
			paint.setColor(currColorIn);
			paint.setStrokeWidth(sWidth);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad-currGap, paint);
			currRect.set(posNext.x - currGap - currCellW, posNext.y - currGap - currCellH,
						posNext.x - currGap, posNext.y - currGap);
			canvas.drawRoundRect(currRect, currCornerRad - currGap, currCornerRad-currGap, paint);
		}
	}

	/**
	 * Orientation 17 builds the path at the span's own width and height and translates it to
	 * posCurr, so the notches run horizontally. Orientation 33 builds it with width and height
	 * swapped and rotates it 90 degrees about the origin, which sends path x 0..dy to y and path y
	 * 0..dx to x -dx..0. It then shifts the path right by dx and by posCurr, so the notches run
	 * vertically. Any other orientation draws nothing.
	 */
	private void drawDividingOuterContour(Canvas canvas,
			PointF posCurr, PointF posNext,
			float sWidth,
			float customWidth,
			int orientation)
	{
		// draw first item outer contour
		if (orientation == 17) {
			Path pth = createDividingCellPath(posNext.x - posCurr.x, posNext.y - posCurr.y,
			        sWidth, customWidth);
			Matrix mtx = new Matrix();
			mtx.setTranslate(posCurr.x, posCurr.y);
			pth.transform(mtx);
			canvas.drawPath(pth, paint);
		} else if (orientation == 33) { 
			Path pth = createDividingCellPath(posNext.y - posCurr.y, posNext.x - posCurr.x, sWidth, customWidth);
			Matrix mtx = new Matrix();
			mtx.postRotate(90, 0, 0);
			mtx.postTranslate(posNext.x-posCurr.x, 0);
			mtx.postTranslate(posCurr.x, posCurr.y);
			pth.transform(mtx);
			canvas.drawPath(pth, paint);
		}		
	}
	
	/**
	 * Strokes a circle of radius currRadius centred on pt, using the outer colour and stroke width
	 * sWidth.
	 */
	public void draw(Canvas canvas, PointF pt, float sWidth, float sWidthPrev){
		currRect.set(pt.x - currWidth/2, pt.y - currHeight/2, pt.x + currWidth/2, pt.y + currHeight/2);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(sWidth);
		canvas.drawCircle(pt.x, pt.y, currRadius, paint);
	}


	/**
	 * Same circle, centred midway between the two corner points, e.g. (0,0) and (40,20) give
	 * centre (20,10).
	 */
	public void draw(Canvas canvas, PointF pt1, PointF pt2, float sWidth, float sWidthPrev){
		currRect.set(pt1.x, pt1.y, pt2.x, pt2.y);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(sWidth);
		canvas.drawCircle(pt1.x + (pt2.x - pt1.x)/2, pt1.y + (pt2.y - pt1.y)/2, currRadius, paint);
	}
	
	public void drawDividingCell(Canvas canvas,
			PointF posCurr, PointF posNext,
			float sWidth,
			float sWidthPrev,
			float state,
			float fullSize,
			int orientation)
	{
		// Length the notches run along: the span width for orientation 17, the span height
		// otherwise.
		float divSize = (orientation == 17) ? (posNext.x - posCurr.x) : (posNext.y - posCurr.y);
		
		// Notch height; with DIVISION_START_DEPTH at 0 the gap terms cancel and it equals
		// 2*fullSize, so a fullSize of 0 or less falls back to a plain rounded rectangle.
		float currentCenterSize = (fullSize*2 + currGap*2) - DIVISION_START_DEPTH*2 - currGap*2;

		currRect.set(posCurr.x, posCurr.y, posNext.x, posNext.y);
		paint.setColor(currColorOut);
		paint.setStrokeWidth(sWidth);
		if (currentCenterSize <= 0) {
			canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
		} else {

			// Extra notch depth past the corner, scaled by state and truncated to a whole number:
			// divSize 100, corner radius 10 and state 0.5 give (100-40)/2*0.5 = 15. At state 1 the
			// flat ends of the two notches meet at divSize/2.
			float innerWidth = (int) ((divSize - 4*currCornerRad)/2*state);

			drawDividingOuterContour(canvas, posCurr, posNext, currentCenterSize, innerWidth, orientation);
		}
	}

	public void drawDoubleCell(Canvas canvas,
			PointF posCurr, PointF posNext,
			float sWidth,
			float sWidthPrev,
			float state,
			float fullSize,
			int orientation)
	{
		// A state of exactly 0 draws the undivided cell as a circle.
		if (state == 0) {
			draw(canvas, posCurr, posNext, sWidth,sWidthPrev);
		} else {
			// Notch height grows linearly with state: fullSize 5, gap 2 and state 0.5 give
			// 14*0.5-4 = 3, while state 0.25 gives -0.5 and draws a plain rounded rectangle. The
			// notches stay at corner depth because extraWidth is 0.
			float currentCenterSize = (fullSize*2 + currGap*2)*state - DIVISION_START_DEPTH*2 - currGap*2;

			currRect.set(posCurr.x, posCurr.y, posNext.x, posNext.y);
			paint.setColor(currColorOut);
			paint.setStrokeWidth(sWidth);
			if (currentCenterSize <= 0) {
				canvas.drawRoundRect(currRect, currCornerRad, currCornerRad, paint);
			} else {

				drawDividingOuterContour(canvas, posCurr, posNext, currentCenterSize, 0, orientation);
			}
		}
	}
	
	/**
	 * The inner colour is used for the inner cells, the outer colour for circles and contours.
	 */
	public void setColor(int colorIn, int colorOut) {
		currColorIn = colorIn;
		currColorOut = colorOut;
	}

	/**
	 * Works like the three-argument constructor but also sets the gap; the colours are kept.
	 */
	public void setSize(float w, float h, float r, float g){
		currWidth = w;
		currHeight = h;
		currRadius = Math.min(w, h)/2;
		currCornerRad = r;
		currGap = g;
	}

}
