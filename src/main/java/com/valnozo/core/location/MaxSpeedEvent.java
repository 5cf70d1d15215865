/*
 * Carries one speed in m/s, posted by processNewLocation for each location.
 */
package com.valnozo.core.location;

public class MaxSpeedEvent {
	public final float speed; // m/s

	public MaxSpeedEvent(float s) {
		speed = s;
	}

}
