/*
 * Tracks the smallest and largest values passed to set. Both start at infinite sentinels, so the
 * first value becomes both the minimum and the maximum.
 */
package com.valnozo.toolcore.utils;

public class MinMaxDouble {

	private double mMax;
	private double mMin;
	
	public MinMaxDouble() {
		reset();
	}
	
	/**
	 * Returns 0 until set has been called; use hasData to tell that case apart from a real 0.
	 */
	public double getMax() {
		return mMax != Double.NEGATIVE_INFINITY ? mMax : 0;
	}
	
	public double getMin() {
		return mMin != Double.POSITIVE_INFINITY ? mMin : 0;
	}
	
	public boolean hasData() {
		return mMin != Double.POSITIVE_INFINITY && mMax != Double.NEGATIVE_INFINITY; 
	}
	
	public void reset() {
		mMin = Double.POSITIVE_INFINITY;
		mMax = Double.NEGATIVE_INFINITY;
	}
	
	/**
	 * NaN compares false both ways, so it leaves both bounds unchanged.
	 */
	public void set(double newVal) {
        if (newVal < mMin) mMin = newVal;
        if (newVal > mMax) mMax = newVal;
	}
	
	@Override
	public String toString() {
		return "Min: " + mMin + " Max: " + mMax;
	}
	
}
