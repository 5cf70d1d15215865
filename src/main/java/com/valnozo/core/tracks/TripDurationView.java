/*
 * Draws the trip's duration inside a TripStatView tile, with hours:minutes in large text followed
 * by smaller seconds; the time spent at addresses is left out. onLayout records the size, and
 * onLayout and loadPreferences both call updateTextLayout to place the content and value
 * rectangles. onDraw takes the times from the status each time it draws.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Locale;

import com.valnozo.core.ResourceIds;

public class TripDurationView extends TripStatView {

    /**
     * These start at 2 so updateTextLayout does nothing until onLayout gives a real size.
     */
    int width = 2;
    int height = 2;

    final Rect contentArea = new Rect();
    final Rect valueRect = new Rect();
    final Rect unitRect = new Rect();

    protected int baseline = 0;

    public TripDurationView (Context context) {
            super(context);

            label = "DURATION";
    }

    @Override
    public float getBaseFontSize() {
        return 0;
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        Resources res = getResources();
        label = res.getString(ResourceIds.trip_duration);

        updateTextLayout();
    }


    protected void updateTextLayout() {

        if (textBounds == null || contentArea == null ||
                width <= 2 || height <= 2)
            return;

        contentArea.set(textBounds.left, (int)(textBounds.bottom + padding / 2),
                (int)(width - padding), (int)(height - padding / 2));

        // Baseline that vertically centres value text of valueTextSize inside contentArea.
        baseline = (int)(contentArea.bottom - contentArea.height()/2 + valueTextSize/2.0f);

        // distanceUnits is measured only to decide where valueRect ends; onDraw draws no units.
        unitPaint.getTextBounds(distanceUnits, 0, distanceUnits.length(), unitRect);
        unitRect.offsetTo(contentArea.right - unitRect.width(), baseline - unitRect.height());

        // Value area ends half a unit size before the units; hours:minutes are right-aligned to
        // its edge.
        valueRect.set(contentArea.left, contentArea.top, (int)(unitRect.left - unitTextSize * 0.5f), baseline) ;
    }

    @Override
    protected void onDraw (Canvas canvas) {

        drawBackground(canvas);
        drawLabel(canvas);

        // Without a status, only the background and label are drawn.
        if (status == null)
            return;

        int clr = valueColor;
        valuePaint.setTextSize(valueTextSize);
        valuePaint.setColor(clr);
        valuePaint.setTextAlign(Paint.Align.RIGHT);

        // Example: 3,725,000 minus 0 gives time 3725, so hour 1, min 2, sec 5, drawn as "1:02" and
        // ":05".
        final long time = (status.getTotalTime() - status.getAddressTime())/1000;
        final long sec  = time % 60;
        final long min  = ((time / 60) % 60);
        final long hour  = (time / 3600);

        // Hours do not wrap, so 25 hours shows as "25:00"; Locale.US gives ASCII digits.
        final String timeStr = String.format(Locale.US, "%d:%02d", hour, min);
        canvas.drawText(timeStr, valueRect.right, valueRect.bottom, valuePaint);

        // Seconds start where the hours and minutes end, at 0.7 of hintTextSize; they are raised
        // by the difference between the two text sizes and lowered by 12% of valueTextSize.
        final String secStr = String.format(Locale.US, ":%02d", sec);
        valuePaint.setTextSize(hintTextSize * 0.7f);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(secStr, valueRect.right, valueRect.bottom - (valueTextSize - hintTextSize * 0.7f) + valueTextSize * 0.12f, valuePaint);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Records the laid-out size so the checks in updateTextLayout pass and the rectangles
        // follow size changes.
        width = right - left;
        height = bottom - top;

        updateTextLayout();
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return false;
    }
}
