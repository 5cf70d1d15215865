package com.valnozo.lib.track;

/**
 * Smallest and largest of the values given to update since the last reset; both are 0 while no
 * value has been given.
 */
public class MinMaxValue {
	private double min = 0;
	private double max = 0;
	private boolean empty = true;

	public void update(double value) {
		if (empty || value < min) min = value;
		if (empty || value > max) max = value;
		empty = false;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public void setMin(double value) {
		min = value;
		empty = false;
	}

	public void setMax(double value) {
		max = value;
		empty = false;
	}

	public void reset() {
		min = 0;
		max = 0;
		empty = true;
	}
}
