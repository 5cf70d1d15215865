/*
 * Averages the most recent size samples in a circular buffer. size must be at least 1, because the
 * first addSample writes window[0].
 */
package com.valnozo.toolcore.utils;

public class MovingAverage {
	
	double runningSum = 0;
	int index = 0;
	int count = 0;
	boolean filled = false;
    final int size;
	final double[] window;
					
    	
	public MovingAverage(int size) {
		this.size = size;
    	window = new double[size];
    }

	
	/**
	 * Until the window fills, the sum is recomputed over the window, where unwritten slots are 0,
	 * and divided by count. So size 3 fed 1, 2, 3 returns 1, 1.5, 2. After that, the overwritten
	 * sample is subtracted and the new one added, so a fourth sample of 4 gives 9 / 3 = 3.
	 */
	public double addSample(double num) {
		double avg = 0.;
		if (filled) {
			runningSum -= window[index];
		}
		window[index] = num;
		if (filled) {
			runningSum += num;
		}
		count++;
		if (++index > (window.length - 1))
			index = 0;
		
		if (!filled) {
			runningSum = 0.f;
			
			for (double d : window) {
				runningSum += d;
			}
			avg = runningSum / count;
			if (count == window.length)
				filled = true;
		} else {
			avg = runningSum / window.length;
		}
		return avg;
	}

    public boolean isFilled() {
    	return filled;
    }

}
