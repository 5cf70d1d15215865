/*
 * Keeps the running minimum and maximum of values passed to include, using infinite sentinels to
 * mark a range that holds no value yet.
 */
package com.valnozo.lib.track;

public class TrackBounds {

	private double min;
	private double max;
	
	public TrackBounds() {
		reset();
	}
	
	/**
	 * Until a value is included, both getters report 0.0 rather than an infinity.
	 */
	public double getMax() {
		if (isValid())
			return max;
		
		return 0.0;
	}

	public double getMin() {
		if (isValid())
			return min;
		
		return 0.0;
	}

	public boolean isValid() {
		return ((min != Double.POSITIVE_INFINITY) && (max != Double.NEGATIVE_INFINITY));
	}

	public void reset() {
		min =Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
	}

	public void setRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public void setMax(double max) {
		this.max = max;
	}

	public void setMin(double min) {
		this.min = min;
	}

	/**
	 * Returns true when either bound moved; on an empty range the first value sets both, so
	 * include(5) gives min 5 and max 5.
	 */
	public boolean include(double newVal) {
		boolean isChanged = false;
		if (newVal < min) {
			min = newVal;
			isChanged = true;
		}
		if (newVal > max) {
			max = newVal;
			isChanged = true;
		}
		return isChanged;
	}
	
	@Override
	public String toString() {
		return "Min: " + min + " Max: " + max;
	}
}
