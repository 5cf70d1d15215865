/*
 * Shows a trip's maximum, average and moving-average speed, each as a label, a number and the
 * speed unit. The base onMeasure calls loadPreferences, which fetches localized labels and then
 * calls layoutValues. onLayout calls layoutValues again with the real size, placing three StatCell
 * objects either stacked or in thirds. onDraw turns the TripStatus given to setStatus into text
 * and paints it into the cells' rectangles.
 */
package com.valnozo.core.tracks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.content.TripStatus;

public class TripSpeedView extends TripStatView {

	public String maxLabel = "MAX";

	public String averageLabel = "AVERAGE";

	public String movingAverageLabel = "MOVING AVERAGE";

	private String[] valueTexts = new String[3];

	/**
	 * Both start at 2 so layoutValues lays nothing out until onLayout stores a real size.
	 */
	int viewWidth = 2, viewHeight = 2;
	
	StatCell[] cells = null;

	public TripSpeedView(Context context) {
		super(context);
		label = "SPEED";
	}

	@Override
	public void loadPreferences() {
		super.loadPreferences();
		label = getResources().getString(ResourceIds.trip_speed);
		maxLabel = getResources().getString(ResourceIds.trip_speed_max);
		averageLabel = getResources().getString(ResourceIds.trip_speed_average);
		movingAverageLabel = getResources().getString(ResourceIds.trip_speed_moving_average);
		// The labels are set before this call because the cells copy the label strings only when
		// layoutValues first creates them.
		layoutValues();
	}
	
	protected void layoutValues() {
		
		// create the cells on first use
		if (cells == null) {
			cells = new StatCell[3];
			cells[0] = new StatCell(maxLabel);
			cells[1] = new StatCell(averageLabel);
			cells[2] = new StatCell(movingAverageLabel);
		}
		
		if (cells == null || viewWidth <= 2 || viewHeight <= 2) return;
		if (vertical) {
			int dH = textBounds.height();
			// Each row gets a third of the height left below the panel label. With viewHeight 300,
			// textBounds top 10 and bottom 25, and padding 7, realHeight is 271, rows are 86 high,
			// and they start at 28, 118 and 208.
			int realHeight = (int) (viewHeight - (dH + textBounds.top + padding / 2.0f));
			cells[0].layoutUnit(viewWidth - (int)padding, (int)((realHeight) / 3.0f - padding / 2.0f), (int)padding, (int)(textBounds.bottom + padding / 2), speedUnits, Paint.Align.LEFT);
			cells[1].layoutUnit(viewWidth - (int)padding, (int)((realHeight) / 3.0f - padding / 2.0f), (int)padding, (int)(textBounds.bottom + padding / 2 + realHeight  / 3), speedUnits, Paint.Align.LEFT);
			cells[2].layoutUnit(viewWidth - (int)padding, (int)((realHeight) / 3.0f - padding / 2.0f), (int)padding, (int)(textBounds.bottom + padding / 2 + realHeight * 2 / 3), speedUnits, Paint.Align.LEFT);
		} else {
			int realHeight = (int) (viewHeight - padding / 2);
			// Side by side, each cell is a third of the width, starts 0, one third or two thirds
			// across, and sits directly below the panel label.
			cells[0].layoutUnit(viewWidth / 3, (int)(realHeight - padding / 2), 0, textBounds.bottom, speedUnits, Paint.Align.CENTER);
			cells[1].layoutUnit(viewWidth / 3, (int)(realHeight - padding / 2), viewWidth / 3, textBounds.bottom, speedUnits, Paint.Align.CENTER);
			cells[2].layoutUnit(viewWidth / 3, (int)(realHeight - padding / 2), viewWidth * 2 / 3, textBounds.bottom, speedUnits, Paint.Align.CENTER);
		}		
	}
	

	@Override
	protected void onDraw(Canvas canvas) {

		drawBackground(canvas);
		drawLabel(canvas);
		if (status != null) {
			
			// Until the trip has moving time, all three values show 0.0.
			if (status.getMovingTime() <= 0) {
				valueTexts[0] = "0.0";
				valueTexts[1] = "0.0";
				valueTexts[2] = "0.0";
			} else {
				// Truncates to one decimal: a max of 12.345 times 3.6 is 44.442, times 10 and cast
				// gives 444, and it is shown as 44.4.
				valueTexts[0] = String.valueOf(((int)(status.getMaxSpeed() * speedFactor * 10) / 10.0f));
				valueTexts[1] = String.valueOf(((int)(status.getAverageSpeed() * speedFactor * 10) / 10.0f));
				
			
				double avg = 0;
				// Total distance is divided by moving seconds; below 180000 the divisor keeps
				// fractional seconds, otherwise it is getMovingTime() / 1000 with no double
				// operand. Example: 1500 over 300000 gives 5, shown as 18.0 with factor 3.6.
				if (status.getMovingTime() < 3 * 60000) {					
					avg = status.getTotalDistance() / (status.getMovingTime() / 1000.0);
				} else {
					avg = status.getTotalDistance() / (status.getMovingTime() / 1000);
				}
				// the moving average never exceeds the max speed
				avg = (status.getMaxSpeed() < avg)? status.getMaxSpeed() : avg;
				valueTexts[2] = String.valueOf(((int)(avg * speedFactor * 10) / 10.0f));
			}

			// labelPaint is static and drawLabel just set it to LEFT and light gray, so its size,
			// color and alignment are reset for the cell labels.
			labelPaint.setTextSize(labelTextSize);
			labelPaint.setColor(labelColor);
			if (vertical) {
				labelPaint.setTextAlign(Paint.Align.LEFT);
			} else {
				labelPaint.setTextAlign(Paint.Align.CENTER);
			}
			
			valuePaint.setTextSize(valueTextSize);
			valuePaint.setTextAlign(Paint.Align.RIGHT);
			valuePaint.setColor(valueColor);
 
			unitPaint.setTextSize(unitTextSize);
			unitPaint.setColor(unitColor);
			unitPaint.setTextAlign(Paint.Align.LEFT);
			
			
			
			for (int i = 0; i < 3; i++) {
				if (vertical) {
					canvas.drawText(cells[i].text, cells[i].labelBounds.left, cells[i].labelBounds.bottom , labelPaint);
				} else {
					canvas.drawText(cells[i].text, cells[i].labelArea.centerX(), cells[i].labelBounds.top , labelPaint);
				}
				canvas.drawText(valueTexts[i], cells[i].valueArea.right, cells[i].valueArea.bottom, valuePaint);
				canvas.drawText(speedUnits, cells[i].unitArea.left, cells[i].unitArea.bottom, unitPaint);
			}
		}	
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = right - left;
		viewHeight = bottom - top;
		layoutValues();
	}
	
	@Override
	public float getBaseFontSize() { return 0.0f; }

	@Override
	public boolean handleTouch(MotionEvent event) {
		// Returning false means the base onTouchEvent never starts press tracking for this view
		// and does not consume ACTION_DOWN.
		return false;
	}
	
}
