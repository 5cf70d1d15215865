/*
 * Draws three trip durations (total, moving and idle) below the view's label, each as a caption
 * plus an h:mm value followed by smaller seconds. onLayout records the view size and calls
 * updateLayout, which builds three StatCell rows and places them either stacked under the label
 * (vertical) or side by side in equal thirds of the width. loadPreferences swaps in localized
 * captions and runs the same layout step. onDraw reads the times from status on every pass,
 * derives idle time, and hands each row's value corner to drawTime. The rows array, viewWidth and
 * viewHeight are shared between layout and drawing, so drawing depends on updateLayout having
 * created the rows first.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.valnozo.core.ResourceIds;

import java.util.Locale;

/**
 * View to show trip total times: total, moving and idle
 */

public class TripTimeView extends TripStatView {
    /**
     * Row captions; these defaults are replaced by string resources in loadPreferences.
     */
    public String totalLabel = "TOTAL";
    public String movingLabel = "MOVING";
    public String idleLabel = "IDLE";
    /**
     * Sample text passed to each StatCell when rows are sized in the vertical layout.
     */
    public String measureText = ":88";
    /**
     * Total, moving and idle time in whole seconds, refilled on each onDraw; index i belongs to
     * rows[i].
     */
    private long[] tripTimes = new long[3];

    /**
     * A size of 2 or less means no layout yet, and updateLayout returns early until onLayout
     * supplies something larger.
     */
    int viewWidth = 2;
    int viewHeight = 2;

    StatCell [] rows = null;

    public TripTimeView(Context context) {
        super(context);
        label = "TIME";
    }

    /**
     * Draws hours and minutes as h:mm ending at right, using the right alignment the caller set,
     * then the seconds in a smaller LEFT-aligned font starting at the same x so they follow on.
     * Hours are not wrapped: 3725 seconds gives hrs 1, min 2, sec 5, drawn as "1:02" and then
     * ":05".
     */
    private void drawTime(final Canvas c, long tSec, int right, int bottom) {
        final long sec = tSec % 60;
        final long min = (tSec/60) % 60;
        final long hrs = tSec/3600;

        String timeStr = String.format(Locale.US, "%d:%02d", hrs, min);
        float right_margin = right;
        float bottom_margin = bottom;

        // draw minutes
        c.drawText(timeStr, right_margin, bottom_margin, valuePaint);

        // draw seconds
        String secStr = String.format(Locale.US, ":%02d", sec);
        valuePaint.setTextSize(hintTextSize*0.7f);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        // The seconds baseline moves up by the difference between the two font sizes and back down
        // by 0.12 of the value size, which sets the small digits higher than the large digits'
        // baseline.
        c.drawText(secStr, right_margin, bottom_margin - (this.valueTextSize - hintTextSize*0.7f) + 0.12f*this.valueTextSize, valuePaint);

    }
    
    @Override
    public void loadPreferences() {
        super.loadPreferences();
        
        // Captions are read before updateLayout, which builds the rows from them only if no rows
        // exist yet.
        label = this.getResources().getString(ResourceIds.trip_time);
        totalLabel = this.getResources().getString(ResourceIds.trip_time_total);
        movingLabel = this.getResources().getString(ResourceIds.trip_time_move);
        idleLabel = this.getResources().getString(ResourceIds.trip_time_idle);
        updateLayout();
    }

    /**
     * Creates the three rows on the first call, using the caption strings current at that moment,
     * then positions them once the view has a real size.
     */
    protected void updateLayout() {

        if (rows == null) {
            rows = new StatCell[3];
            rows[0] = new StatCell(totalLabel);
            rows[1] = new StatCell(movingLabel);
            rows[2] = new StatCell(idleLabel);
        }

        if (rows == null || viewWidth <= 2 || viewHeight <= 2)
            return;

        if (vertical)
        {
            // calculate positions for the elements

            int valueMargin = (int)(viewHeight - (textBounds.bottom + padding/2));
            // Vertical: the height below the label area is split into three equal rows. With
            // height 300, textBounds.bottom 30 and padding 20, valueMargin is 260 and the row tops
            // are 40, 126 and 213.
            float rowHeight = valueMargin / 3.0f;

            rows[0].layoutUnit(viewWidth - (int)padding, (int)(rowHeight - padding/2), (int)padding, (int)(textBounds.bottom+padding/2), measureText, Paint.Align.LEFT);
            rows[1].layoutUnit(viewWidth - (int)padding, (int)(rowHeight - padding/2), (int)padding, (int)(textBounds.bottom+padding/2 + valueMargin/3), measureText, Paint.Align.LEFT);
            rows[2].layoutUnit(viewWidth - (int)padding, (int)(rowHeight - padding/2), (int)padding, (int)(textBounds.bottom+padding/2 + valueMargin*2/3), measureText, Paint.Align.LEFT);

        }
        else
        {
            // Horizontal: each row gets a third of the width, starting at x 0, w/3 and 2w/3, with
            // centered text; at width 300 the columns start at 0, 100 and 200.
            float rowHeight = padding;
            int labelMargin = (int)(viewHeight - rowHeight/2);
            int valueMargin = labelMargin;

            rows[0].layoutUnit(viewWidth/3, (int)(valueMargin - padding/2), 0, textBounds.bottom, speedUnits, Paint.Align.CENTER);
            rows[1].layoutUnit(viewWidth/3, (int)(valueMargin - padding/2), viewWidth/3, textBounds.bottom, speedUnits, Paint.Align.CENTER);
            rows[2].layoutUnit(viewWidth/3, (int)(valueMargin - padding/2), viewWidth*2/3, textBounds.bottom, speedUnits, Paint.Align.CENTER);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawLabel(canvas);

        if (status == null)
            return;

        // idle = total - moving

        tripTimes[0] = status.getTotalTime()/1000;
        tripTimes[1] = status.getMovingTime()/1000;
        tripTimes[2] = tripTimes[0] - tripTimes[1];


        // Captions are left-aligned above each stacked row in vertical mode and centered over each
        // column otherwise.
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setColor(labelColor);
        if (vertical)
            labelPaint.setTextAlign(Paint.Align.LEFT);
        else
            labelPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint.setTextSize(valueTextSize);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setColor(valueColor);

        unitPaint.setTextSize(unitTextSize);
        unitPaint.setColor(unitColor);
        unitPaint.setTextAlign(Paint.Align.LEFT);

        for (int i=0; i<3; i++)
        {
            if (vertical) {
                // Vertical captions sit on their bounds' bottom edge at the left; horizontal
                // captions are centered on the column and use the bounds' top as the baseline.
                canvas.drawText(rows[i].text, rows[i].labelBounds.left, rows[i].labelBounds.bottom, labelPaint);
            } else {
                canvas.drawText(rows[i].text, rows[i].labelArea.centerX(), rows[i].labelBounds.top, labelPaint);
            }

            // Restored on each pass because drawTime leaves valuePaint at the smaller seconds size
            // with LEFT alignment; without this, every row after the first would start in the
            // seconds font.
            valuePaint.setTextSize(valueTextSize);
            valuePaint.setColor(valueColor);
            valuePaint.setTextAlign(Paint.Align.RIGHT);

            // Passes the value area's bottom-right corner, so each time ends at the row's right
            // edge.
            drawTime(canvas, tripTimes[i], rows[i].valueArea.right, rows[i].valueArea.bottom);

        }


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is stored before updateLayout runs so its size guard and positions use the
        // current bounds.
        viewWidth = right - left;
        viewHeight = bottom - top;
        updateLayout();
    }

    @Override
    public float getBaseFontSize() {
        return 0;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        // Never reports a touch as handled.
        return false;
    }

}
