/*
 * Computes a moving average over the last depth values, using a ring buffer and a running sum.
 * Until the window fills, the average is the buffer total divided by the number of values added so
 * far. After that, each new value replaces the oldest one and the sum is updated in constant time.
 */
package com.valnozo.toolcore.utils;

public class AverageDouble {

    final int depth;
    final double accum[];  
    double lastSum = 0.0; 
    double lastAvg = 0.0;
    double lastVal = 0.0;
    int nLastPos = 0;
    int numAdded = 0;
    boolean isFull = false;
    
    public AverageDouble() {
    	this(3);
    }
    
    public AverageDouble(int d) {
        depth = d;
        accum = new double[depth];
    }
    
    public double average(double val) {
    	lastVal = val;
        // Trace with depth 3: values 1 and 2 give averages 1 and 1.5 and set isFull. Value 3
        // replaces an empty slot, so the sum is 6 and the average 2. Value 4 replaces 1, so the
        // sum is 9 and the average 3.
        if (isFull) lastSum -= accum[nLastPos];
        accum[nLastPos] = val;
        if (isFull) lastSum += val;
        numAdded++;
        nLastPos++;
        if (nLastPos > accum.length - 1) nLastPos = 0;
        
        double result;
        if (!isFull) {
            double sum = 0;
            for (double j : accum)
                sum += j;
            lastSum = sum;
            result = sum / numAdded;
        	if (numAdded == accum.length - 1) {
        		isFull = true;
        	}
        } else {
        	result = lastSum / accum.length;
        }
        lastAvg = result;
        return result;
    }
    
    /**
     * Feeds values from lastVal toward targetVal in steps of step, which must be positive for the
     * loop to end. The last value fed can pass the target: going from 0 to 1 by 0.4 feeds 0.4, 0.8
     * and 1.2. lastVal is then set to targetVal.
     */
    double average(double targetVal, double step) {
    	if (targetVal < lastVal) 
    		step = -step;
    	
    	double result = 0;
    	double i = lastVal + step;
    	result = average(i);
    	
    	if (step < 0) {
        	while (i > targetVal) {
        		i += step;
        		result = average(i);
        	}
    	} else {
        	while (i < targetVal) {
        		i += step;
        		result = average(i);
        	}    		
    	}
    	lastVal = targetVal;
    	return result;
    }
    
    public double getAverage() {
    	return lastAvg;
    }
    
    public double getLast() {
    	return lastVal;
    }

    public double getSum() {
    	return lastSum;
    }
    
    public boolean isComplete() {
    	return isFull;
    }
    
    public void reset() {
        lastAvg = 0; 
        lastSum = 0;
        nLastPos = 0;
        numAdded = 0;
        isFull = false;
        for (int i = 0; i < accum.length; i++) {
            accum[i] = 0;
        }
    }
}
