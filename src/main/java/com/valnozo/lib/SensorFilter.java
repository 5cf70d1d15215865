/*
 * Smooths a stream of floats with a moving average over a circular buffer of depth slots, all zero
 * at first.
 */
package com.valnozo.lib;

public class SensorFilter {
	int depth = 3;
	float[] Accum;
	float LastSum = 0;
	float LastAvg = 0;
	float LastVal = 0;
	int nLastPos = 0;
	boolean bReady = false;

	public SensorFilter() {
		depth = 3;
		Accum = new float[depth];
	}

	public SensorFilter(int len) {
		depth = len;
		Accum = new float[depth];
	}

	/**
	 * Overwrites the oldest slot and divides by the full depth, so early results lean toward zero:
	 * depth 3 and a first value of 3 give 1. Until bReady is set, each call sums the whole buffer.
	 */
	public float Average(float V) {
		if(bReady) LastSum -= Accum[nLastPos];
		Accum[nLastPos] = V;
		if(bReady) LastSum += V;
		nLastPos++;
		if(nLastPos > Accum.length -1) nLastPos = 0;
		
		float avg;
		if (false == bReady) {
			float sum = 0.0f;
			for (float aV : Accum) {
				sum += aV;
			}
			LastSum = sum;
			avg = sum / (float) Accum.length;
		} else {
			avg = LastSum / (float) Accum.length;
		}
		LastAvg = avg;
		return avg;
	}

	/**
	 * Feeds steps from LastVal toward newVal; e.g. from 0 to 1 with step 0.4 it feeds 0.4, 0.8 and
	 * 1.2.
	 */
	float average(float newVal, float step) {
		if (newVal < LastVal){
			step = -step;
		}
		float tempVal = LastVal + step;
		float res = Average(tempVal);
		if(step < 0){
			while(tempVal > newVal){
				tempVal += step;
				res = Average(tempVal);
			}
		} else {
			while(tempVal < newVal){
				tempVal += step;
				res = Average(tempVal);
			}
		}
		LastVal = newVal;
		return res;
	}

	public void reset() {
		LastSum = 0;
		LastAvg = 0;
		nLastPos = 0;
		bReady = false;
		for (int i = 0; i < Accum.length; ++i) {
			Accum[i] = 0;
		}
	}
}
