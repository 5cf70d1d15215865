/*
 * Smooths a stream of doubles with a moving average over a ring buffer of depth slots, three by
 * default.
 */
package com.valnozo.lib;

public class DoubleFilter {

	final int depth;
	final double [] accum;
	double lastSum = 0.0;
	double lastAvg = 0.0;
	double lastVal = 0.0;
	int nLastPos = 0;
	boolean bReady = false;
	
	public DoubleFilter(){
		this(3);
	}
	
	public DoubleFilter(int n){
		depth = n;
		accum = new double[depth];
	}
	
	/**
	 * Writes value over the oldest slot and divides the sum by the full buffer length, so slots
	 * not yet written count as zeros. With depth 3 and a new filter, average(6) returns 2. While
	 * bReady is false the sum is recomputed from every slot.
	 */
	public double average(double value){
		lastVal = value;
		
		if(bReady){
			lastSum -= accum[nLastPos]; 
		}
		
		accum[nLastPos] = value;
		
		if(bReady){
			lastSum += accum[nLastPos];
		}
		
		nLastPos++;
		if(nLastPos > (accum.length- 1))
			nLastPos = 0;

		if(!bReady){
			double newSum = 0;
			for(double d:accum)
				newSum += d;
			lastSum = newSum;
			lastAvg = lastSum / accum.length;
		}else
			lastAvg = lastSum / accum.length;
		
		return lastAvg;
	}
	
	/**
	 * Walks from the last input toward value in dStep increments and feeds each point, so it can
	 * overshoot: from 0 to 1 with step 0.4 it feeds 0.4, 0.8 and 1.2.
	 */
	double average(double value, double dStep){
		boolean bSteppedDown = value < lastVal;
		double dd = dStep;
		if(bSteppedDown) dd = -dStep;
		double val = lastVal + dd;
		double avg = average(val);
		if(dd < 0)
			while(val > value){
				val += dd;
				avg = average(val);
			}
		else
			while(val < value){
				val += dd;
				avg = average(val);
			}
		lastVal = value;
		return avg;
	}

	public double getAverage(){
		return lastAvg;
	}
	
	public double getLast(){
		return lastVal;
	}

	public double getSum(){
		return lastSum;
	}
	
	/**
	 * lastVal is kept, so a stepped average resumes from the last input.
	 */
	public void reset(){
		lastSum = 0.0;
		lastAvg = 0.0;
		nLastPos = 0;
		bReady = false;

		for(int j = 0; j< accum.length; j++)
			accum[j] = 0.0;
	}
}
