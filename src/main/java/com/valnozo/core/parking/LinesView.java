/*
 * Custom view that draws each stored Line as a blue segment. setLines swaps in a new list and
 * invalidates the view, so the next onDraw paints each line from its bounds' top-left corner to
 * its bottom-right corner.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import java.util.List;

public class LinesView extends View {

    public static class Line{
        public final Rect bounds;

        public Line(long hash, Point p1, Point p2){
            // The two points are kept as a Rect. onDraw reads left/top as the first point and
            // right/bottom as the second.
            bounds = new Rect(p1.x, p1.y, p2.x, p2.y);
        }
    }

    private Paint paint = new Paint();
    List<Line> lines;

    public LinesView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF0000FF);
        // A null or empty list draws nothing, and the view falls through to the default drawing.
        if (lines != null && lines.size() > 0){
            for (Line line : lines){
                final Rect r = line.bounds;
                canvas.drawLine(r.left, r.top, r.right, r.bottom, paint);
            }
        }

        super.onDraw(canvas);
    }

    public void setLines(List<Line> lines){
        this.lines = lines;
        invalidate();
    }
}
