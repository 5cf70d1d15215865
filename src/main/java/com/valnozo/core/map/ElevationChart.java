package com.valnozo.core.map;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

/**
 * The DataChart of the altitude along the visible segments of a track.
 */
public class ElevationChart extends DataChart {

	public interface ChartListener extends DataChart.ChartListener {
	}

	public ElevationChart(Context context, int source) {
		super(context, source);
	}

	@Override
	protected float valueOf(Location location) {
		return (float) location.getAltitude();
	}

	public void setDataSegments(ArrayList<ArrayList<Location>> segments) {
		setSpeedSegments(segments);
	}
}
