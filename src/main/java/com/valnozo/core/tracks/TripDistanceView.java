/*
 * Draws the trip's total distance inside a TripStatView tile: the whole part in large text, one
 * decimal digit in smaller text, and the unit label at the right. onLayout records the size, and
 * onLayout and loadPreferences both call updateTextLayout, which works out the content, value and
 * unit rectangles. onDraw only draws into those rectangles. The distance is total distance times
 * distanceFactor, truncated to tenths, and values of 100000 or more get a text size shrunk to fit.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;
import com.valnozo.lib.UtilityHelpers;

public class TripDistanceView extends TripStatView {

    /**
     * These start at 2 so updateTextLayout does nothing until onLayout gives a real size.
     */
    int width = 2;
    int height = 2;

    final Rect contentArea = new Rect();
    final Rect valueRect = new Rect();
    final Rect unitRect = new Rect();

    protected int baseline = 0;

    /**
     * Set by updateTextLayout; it equals valueTextSize unless a large distance had to be shrunk to
     * fit.
     */
    private float fittedValueTextSize = 10;

    public TripDistanceView (Context context) {
        super(context);

        label = "DISTANCE";
    }

    @Override
    public float getBaseFontSize() {
        return 0;
    }

    @Override
    public void loadPreferences() {
        super.loadPreferences();
        Resources res = getResources();
        label = res.getString(ResourceIds.trip_distance);

        updateTextLayout();
    }

    protected void updateTextLayout() {

        if (textBounds == null || contentArea == null ||
                width <= 2 || height <= 2)
            return;

        // Content starts half a padding below the label, ends one padding from the right edge and
        // half a padding above the bottom.
        contentArea.set(textBounds.left, (int)(textBounds.bottom + padding / 2),
                (int)(width - padding), (int)(height - padding / 2));

        // Baseline that vertically centres the value text inside contentArea.
        baseline = (int)(contentArea.bottom - contentArea.height()/2 + valueTextSize/2.0f);

        unitPaint.getTextBounds(distanceUnits, 0, distanceUnits.length(), unitRect);
        // Units sit right-aligned at the edge of contentArea, resting on the baseline.
        unitRect.offsetTo(contentArea.right - unitRect.width(), baseline - unitRect.height());

        // The value area stops half a unit text size before the units and ends at the baseline.
        valueRect.set(contentArea.left, contentArea.top, (int)(unitRect.left - unitTextSize * 0.5f), baseline) ;

        fittedValueTextSize = valueTextSize;

        if (status != null) {
            // Truncates to tenths, e.g. 12.37 becomes (int)123.7 = 123, which is 12.3.
            float distance = (int)(status.getTotalDistance() * distanceFactor * 10.0) / 10.0f;
            if (distance >= 100000) {
                final String firstDist = String.format("%d", (int)distance);
                // If the value area is shorter than valueTextSize, fitting starts at 1.2 times its
                // height; the width leaves valueTextSize/2 free for the decimal part.
                final float startTextSize = valueRect.height() < valueTextSize ? 1.2f*valueRect.height() : valueTextSize;
                fittedValueTextSize = UtilityHelpers.fitTextSize(firstDist, startTextSize, (int)(valueRect.width() - valueTextSize/2), valuePaint);
            }
        }

    }


    @Override protected void onDraw (Canvas canvas) {

        drawBackground(canvas);
        drawLabel(canvas);

        // Without a status, only the background and label are drawn.
        if (status == null)
            return;

        valuePaint.setTextSize(fittedValueTextSize);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setColor(valueColor);

        float distance = 0;

        if (status != null) {
            distance = (int)(status.getTotalDistance() * distanceFactor * 10.0) / 10.0f;
        }

        final String firstDist = String.format("%d", (int)distance);
        // The whole part is right-aligned and the decimal part left-aligned at the same x, so they
        // meet at valueRect.right - valueTextSize/2.
        canvas.drawText(firstDist, valueRect.right - valueTextSize/2, valueRect.bottom, valuePaint);

        // Example: 12.5 gives (int)125 % 10 = 5, so ".5" is drawn at 85% of the fitted size.
        final String rest = "." + String.valueOf((int)(distance * 10) % 10);
        valuePaint.setTextSize(fittedValueTextSize * 0.85f);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(rest, valueRect.right - valueTextSize/2, valueRect.bottom, valuePaint);

        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(unitColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        // unitRect.bottom lies on the baseline, so the units line up with the value.
        canvas.drawText(distanceUnits, unitRect.left, unitRect.bottom, unitPaint);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        width = right - left;
        height = bottom - top;

        updateTextLayout();
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return false;
    }

}
