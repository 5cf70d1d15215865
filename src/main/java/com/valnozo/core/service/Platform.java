package com.valnozo.core.service;

import android.location.Location;

/**
 * Class represents a type of movement device during route from point to point
 *
 *
 */

public class Platform {

	/**
	 * Instance constants, not static; the values differ from CarrierStatus codes, for example
	 * TRAIN is 4 here but 5 there.
	 */
	public final int UDEFINED = 0;
	public final int WALKER = 1;
	public final int BICYCLE = 2;
	public final int CAR = 3;
	public final int TRAIN = 4;
	public final int PLANE = 5;	
	
	/**
	 * constructor of class
	 */
	public Platform() {
	}
	
	/**
	 * Sets maximum speed for current platform type detection.
	 * @param speed
	 */
	public void setMaxSpeed(float speed) {
		
	}
	
	
	/**
	 * Sets slow speed state for current platform type detection.
	 * @param slow
	 */
	public void setSlowSpeed(boolean slow) {
		
	}
	
	/**
	 * Sets location for current platform.
	 * @param location
	 */
	public void setLocation(Location location) {
		
	}

}
