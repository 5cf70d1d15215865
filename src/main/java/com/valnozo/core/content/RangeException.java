package com.valnozo.core.content;

/**
 * A speed range that a SpeedScale cannot take.
 */
public class RangeException extends Exception {
	private static final long serialVersionUID = 1L;
}
