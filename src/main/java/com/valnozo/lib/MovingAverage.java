/*
 * Keeps a ring of the last size values and returns their mean after each push.
 */
package com.valnozo.lib;

public class MovingAverage {

	final int size;
	final double[] values;
	double sum = 0;
	double average = 0;
	int index = 0;
	boolean filled = false;

	public MovingAverage(final int size) {
		this.size = size;
		values = new double[size];
	}

	public double push(final double value) {
		if(filled)
			sum -= values[index];
		values[index] = value;
		if(filled)
			sum += value;

		index++;
		if((index) > values.length-1) {
			index = 0;
		}

		// While filled is false, the sum is rebuilt from every slot, so unused slots count as
		// zero; for example, size 4 and a first push of 8 give 2.
		if(!filled) {
			double s = 0.0;
			for (double d : values) {
				s+=d;
			}
			sum=s;

			average = s / values.length;
		} else {
			average = sum / values.length;
		}

		return average;
	}

	public double getAverage() {
		return average;
	}

	public void reset() {
		sum = 0;
		average = 0;
		index = 0;
		filled = false;
		for(int i=0; i<values.length;i++){
			values[i]=0;
		}
	}
}
