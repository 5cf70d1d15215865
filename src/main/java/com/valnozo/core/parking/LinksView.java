/*
 * Draws straight connector lines over its area: setLines stores the list and asks for a redraw,
 * and onDraw strokes each LinkLine in blue with a 3-pixel anti-aliased pen.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

public class LinksView extends View
{
	public static class LinkLine {
		final public long id;
		final public Rect rc;

		public LinkLine(long id, Point start, Point dest) {
			super();
			this.id = id;
			// The Rect only holds the two endpoints and is never normalized, so right or bottom
			// may be smaller than left or top.
			rc = new Rect(start.x, start.y, dest.x, dest.y);
		}
		
	}
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    List<LinkLine> mLines = null;
	
	public LinksView(Context context) {
		super(context);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3.0f);
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLUE);
        if (mLines != null && mLines.size() > 0) {
            for (LinkLine line : mLines) {
                canvas.drawLine(line.rc.left, line.rc.top, line.rc.right, line.rc.bottom, paint);
            }
        }
        super.onDraw(canvas);
    }
    
    public void setLines(List<LinkLine> lines) {
    	mLines = lines;
    	invalidate();
    }
	
	
}
