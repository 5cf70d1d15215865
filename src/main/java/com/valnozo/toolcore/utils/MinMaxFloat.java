/*
 * Float version of the running minimum and maximum tracker; its bounds are returned widened to
 * double.
 */
package com.valnozo.toolcore.utils;

public class MinMaxFloat {

	private float mMax;
	private float mMin;
	
	public MinMaxFloat() {
		reset();
	}
	
	public double getMax() {
		return mMax != Float.NEGATIVE_INFINITY ? mMax : 0;
	}
	
	public double getMin() {
		return mMin != Float.POSITIVE_INFINITY ? mMin : 0;
	}
	
	/**
	 * The first set call replaces both sentinels, so a single value makes this true.
	 */
	public boolean hasData() {
		return mMin != Float.POSITIVE_INFINITY && mMax != Float.NEGATIVE_INFINITY; 
	}
	
	public void reset() {
		mMin = Float.POSITIVE_INFINITY;
		mMax = Float.NEGATIVE_INFINITY;
	}
	
	public void set(float newVal) {
        if (newVal < mMin) mMin = newVal;
        if (newVal > mMax) mMax = newVal;
	}
	
	@Override
	public String toString() {
		// Before any set call, this prints the sentinels Infinity and -Infinity.
		return "Min: " + mMin + " Max: " + mMax;
	}
}
