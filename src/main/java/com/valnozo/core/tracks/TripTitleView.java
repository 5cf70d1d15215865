/*
 * Draws the trip name centered in a box below the view's label. onLayout and loadPreferences both
 * call updateTitleBounds, which fills titleBounds and titleBaseline once the view is larger than
 * the 2-pixel defaults. onDraw then draws status's name at that point whenever a status is set.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valnozo.core.ResourceIds;

/**
 * View to show the trip name
 */

public class TripTitleView extends TripStatView {

    final Rect titleBounds = new Rect();
    int viewWidth = 2;
    int viewHeight = 2;
    
    protected int titleBaseline = 0;

    
    public TripTitleView(Context context) {
        super(context);
        label = "TRIP METER";
      
    }
    
    @Override
    public void loadPreferences() {
        super.loadPreferences();
        
        label = this.getResources().getString(ResourceIds.trip_title);
        
        updateTitleBounds();
    }
    
    /**
     * The box runs from the label's left edge, just below the label, to padding short of the right
     * and bottom edges. The baseline is the box's vertical middle plus half the label text size:
     * bottom 200, height 160 and size 30 give 200 - 80 + 15 = 135.
     */
    protected void updateTitleBounds() {
        if (textBounds != null && titleBounds != null && viewWidth > 2 && viewHeight > 2)
        {
            titleBounds.set(textBounds.left, (int)(textBounds.bottom + padding/2), (int)(viewWidth-padding), (int)(viewHeight-padding));
            titleBaseline = (int)(titleBounds.bottom - titleBounds.height()/2 + labelTextSize/2.0f);
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawLabel(canvas);
        
        if (status == null)
            return;

        valuePaint.setTextAlign(Paint.Align.CENTER);
        // The x position is the box's horizontal center, which matches the CENTER alignment set
        // just above.
        canvas.drawText(status.getName(), titleBounds.left + titleBounds.width()/2, titleBaseline, valuePaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        viewWidth = right - left;
        viewHeight = bottom - top;
        updateTitleBounds();
    }

    @Override
    public float getBaseFontSize() {
        return 0;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return false;
    }

    

}
