/*
 * Draws a line chart of valueOf over time for lists of locations. setSpeedSegments stores the
 * segments and computes the time range and the top value. xOf and yOf use those values to place
 * points in onDraw, and onTouchEvent inverts xOf to find the nearest point. Subclasses change only
 * valueOf, so scaling, drawing and touch all follow the overridden value.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart of the speed along the visible segments of a track, against time. A touch selects the
 * point under the finger and reports it with the chart's source number; lifting the finger
 * hands the purchase button back.
 */
public class DataChart extends View {

	public interface ChartListener {
		void onTrackPointSelected(int src, Location trackPoint);

		void showPurchaseButton(int forceToProPeriod);
	}

	/**
	 * Sets the line colour (0 is white, anything else green) and is passed back with each selected
	 * point.
	 */
	private final int source;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<ArrayList<Location>> segments = new ArrayList<ArrayList<Location>>();
	private ChartListener listener = null;
	private Location selection = null;
	private boolean maxVisible = false;
	private long minTime, maxTime;
	private float maxValue;

	public DataChart(Context context, int source) {
		super(context);
		this.source = source;
	}

	/**
	 * The one value plotted, scaled and searched. ElevationChart overrides it with altitude.
	 */
	protected float valueOf(Location location) {
		return location.getSpeed();
	}

	public void setChartListener(ChartListener listener) {
		this.listener = listener;
	}

	public void setMaxSpeedVisible(boolean visible) {
		maxVisible = visible;
		invalidate();
	}

	/**
	 * Rescaling happens only here. The list is kept as passed, without a copy.
	 */
	public void setSpeedSegments(ArrayList<ArrayList<Location>> segments) {
		this.segments = segments;
		minTime = Long.MAX_VALUE;
		maxTime = Long.MIN_VALUE;
		// Starting at 1 keeps yOf from dividing by zero when every value is 0 or below, and sets
		// the scale to at least 1.
		maxValue = 1;
		for (ArrayList<Location> segment : segments) {
			for (Location l : segment) {
				minTime = Math.min(minTime, l.getTime());
				maxTime = Math.max(maxTime, l.getTime());
				maxValue = Math.max(maxValue, valueOf(l));
			}
		}
		invalidate();
	}

	public void setSelection(Location location) {
		selection = location;
		invalidate();
	}

	public void resetView() {
		segments = new ArrayList<ArrayList<Location>>();
		selection = null;
		invalidate();
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * Maps time linearly onto 0..width. For example, with min 1000, max 3000 and width 400, time
	 * 2000 gives 200. With one distinct time, or with no points (min above max), every x is 0.
	 */
	private float xOf(long time) {
		return maxTime > minTime ? (float) (time - minTime) / (maxTime - minTime) * getWidth() : 0;
	}

	/**
	 * maxValue maps to 10% of the height and 0 to the bottom. For example, with height 200, max 30
	 * and value 15: 200 - 0.5 × 180 = 110.
	 */
	private float yOf(Location l) {
		return getHeight() - valueOf(l) / maxValue * getHeight() * 0.9f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 90 dp tall unless the parent's spec limits it. The width always takes the spec's size.
		int height = (int) (90 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.argb(200, 0, 0, 0));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		paint.setColor(source == 0 ? Color.WHITE : Color.GREEN);
		for (ArrayList<Location> segment : segments) {
			// Each segment gets its own path, so the gaps between segments are not joined.
			Path path = new Path();
			for (int i = 0; i < segment.size(); i++) {
				Location l = segment.get(i);
				if (i == 0) path.moveTo(xOf(l.getTime()), yOf(l)); else path.lineTo(xOf(l.getTime()), yOf(l));
			}
			canvas.drawPath(path, paint);
		}
		if (maxVisible) {
			paint.setColor(Color.RED);
			// Drawn at the height yOf gives to maxValue.
			float y = getHeight() * 0.1f;
			canvas.drawLine(0, y, getWidth(), y, paint);
		}
		if (selection != null) {
			paint.setColor(Color.YELLOW);
			float x = xOf(selection.getTime());
			canvas.drawLine(x, 0, x, getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored without a listener or data, and before layout, since x is divided by
		// the width below.
		if (listener == null || segments.isEmpty() || getWidth() == 0)
			return false;
		// Lifting the finger only reports 0 to showPurchaseButton and leaves the selection as it
		// is.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			listener.showPurchaseButton(0);
			return true;
		}
		// Inverts xOf. For example, x 100 on width 400 over 1000..3000 gives 1500.
		long time = minTime + (long) (event.getX() / getWidth() * (maxTime - minTime));
		Location nearest = null;
		for (ArrayList<Location> segment : segments) {
			for (Location l : segment) {
				// Strict less-than keeps the first of equally near points, in segment order. If
				// every segment is empty, nearest stays null and null is passed on.
				if (nearest == null || Math.abs(l.getTime() - time) < Math.abs(nearest.getTime() - time))
					nearest = l;
			}
		}
		setSelection(nearest);
		listener.onTrackPointSelected(source, nearest);
		return true;
	}
}
