/*
 * Assigns integer values to speed cells 0 to 329, each cell either empty (-1) or holding the value
 * of the range that claimed it. setRange fills cells around a chosen speed out to given bounds and
 * reports failure through its return value and lastError. findRange reports the free stretch
 * around a speed, and resetRange clears every cell holding a given value.
 */
package com.valnozo.core.content;

import android.content.Context;

public class SpeedScale {

	private final static int EMPTY_CELL = -1;

	private final int[] scale = new int[MAX_SCALE_SPEED];
	
	public final static int NO_ERRORS = 0;
	public final static int WRONG_INPUT = 1;
	public final static int RANGE_OCCUPIED = 2;
	
	public int lastError = NO_ERRORS;

	public final static int MAX_SCALE_SPEED = 330;
	
	public SpeedScale(Context context){
		super();
		
		for (int i = 0; i < MAX_SCALE_SPEED; i++)
			scale[i] = EMPTY_CELL;
	}

	class IntPair {
		public int low;
		public int high;
	}

	// finds the free cells around speed s up to the nearest occupied cells;
	// a bound stays -1 if s itself is occupied or no occupied cell limits that side
	public IntPair findRange(int s){
		IntPair p = new IntPair();
		p.low = -1;
		p.high = -1;					

		// left margin
		int i = s;
		// Walks down from s while cells are empty. With cells 10 and 20 occupied, s = 15 gives low
		// 11 and high 19, while s = 10 gives -1 for both.
		while (i >= 0) {
			if (scale[i] == EMPTY_CELL)
				i--;
			else {
				if (i != s)
					p.low = i+1;
				break;
			}
		}

		// right margin
		i = s;
		while (i < MAX_SCALE_SPEED) {
			if (scale[i] == EMPTY_CELL)
				i++;
			else {
				if (i != s)
					p.high = i-1;
				break;
			}
		}
		return p;
	}

	/**
	 * There is no bounds check, so s outside 0 to 329 throws ArrayIndexOutOfBoundsException.
	 */
	public boolean isOccupied(int s) {
		return (scale[s] != EMPTY_CELL);		
	}

	public void resetRange(int value) {
		for (int i = 0; i < MAX_SCALE_SPEED; i++) {
			if (scale[i] == value)
				scale[i] = EMPTY_CELL;
		}
	}

	// applies range values to the scale
	public boolean setRange(int vFrom, int vTo, int speed, int value, boolean extend) throws RangeException {
		if (vFrom < 0 || vTo < 0 || speed < 0 ||
			vFrom > MAX_SCALE_SPEED-1 || vTo > MAX_SCALE_SPEED-1 || speed > MAX_SCALE_SPEED-1) {
			lastError = WRONG_INPUT;
			return false;
		}

		// The anchor speed itself must be free. Occupied neighbouring cells are skipped over
		// unless extend is set.
		if (scale[speed] != EMPTY_CELL) {
			// range occupied
			lastError = RANGE_OCCUPIED;
			return false;
		}
		
		scale[speed] = value;
		for (int i = speed - 1; i >= vFrom; i--) {		
			if (scale[i] != EMPTY_CELL) {
				// With extend, the occupied cell at i and cells below it are overwritten, (i -
				// vFrom)/2 cells in all: for i = 6 and vFrom = 0 these are cells 6, 5 and 4.
				if (extend) {
					int gap = (i - vFrom)/2;
					int stop = i - gap;
					while (i > stop) scale[i--] = value;
				}
			} else
				scale[i] = value;
		}

		for (int i = speed + 1; i <= vTo; i++) {		
			if (scale[i] != EMPTY_CELL) {
				if (extend) {
					int gap = (vTo - i)/2;
					int stop = i + gap;
					while (i < stop) scale[i++] = value;
				}            
			} else
				scale[i] = value;
		}
		return true;
	}
}
