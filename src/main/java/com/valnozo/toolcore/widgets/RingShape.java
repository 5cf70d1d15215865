/*
 * Draws the largest circle centred in the shape's bounds, using the paint the caller supplies.
 */
package com.valnozo.toolcore.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

public class RingShape extends RectShape {

    @Override
    public void draw(Canvas canvas, Paint paint) {
        RectF rect = rect();

        float cx = rect.centerX();
        float cy = rect.centerY();
        // Half the shorter side keeps the circle inside the bounds; a 100x60 rect gives radius 30.
        float rad = Math.min(rect.width() / 2, rect.height() / 2);
        canvas.drawCircle(cx, cy, rad, paint);
    }
}
