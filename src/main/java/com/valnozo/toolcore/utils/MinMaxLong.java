/*
 * Long version of the running minimum and maximum tracker, with Long.MAX_VALUE and Long.MIN_VALUE
 * as the empty markers.
 */
package com.valnozo.toolcore.utils;

public class MinMaxLong {

	private long mMax;
	private long mMin;
	
	public MinMaxLong() {
		reset();
	}
	
	public double getMax() {
		return mMax != Long.MIN_VALUE ? mMax : 0;
	}
	
	public double getMin() {
		return mMin != Long.MAX_VALUE ? mMin : 0;
	}
	
	/**
	 * A sample equal to a marker looks the same as no data; calling set(Long.MAX_VALUE) alone
	 * leaves this false.
	 */
	public boolean hasData() {
		return mMin != Long.MAX_VALUE && mMax != Long.MIN_VALUE; 
	}
	
	public void reset() {
		mMin = Long.MAX_VALUE;
		mMax = Long.MIN_VALUE;
	}
	
	public void set(long newVal) {
        if (newVal < mMin) mMin = newVal;
        if (newVal > mMax) mMax = newVal;
	}
	
	@Override
	public String toString() {
		return "Min: " + mMin + " Max: " + mMax;
	}
}
