package com.valnozo.lib;

/**
 * The values 0 to 3 name the four screen orientations passed to setOrientation.
 */
public interface ScreenOrientable {
	public static final int ORIENTATION_LANDSCAPE_RIGHT = 0;
	public static final int ORIENTATION_PORTRATE_TOP = 1;
	public static final int ORIENTATION_LANDSCAPE_LEFT = 2;
	public static final int ORIENTATION_PORTRATE_BOTTOM = 3;

	/** Set orientation to new one.
	 * @param newOrientation new orientation
	 */
	public int setOrientation(int newOrientation);
}
