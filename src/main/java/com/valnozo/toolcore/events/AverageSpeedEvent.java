package com.valnozo.toolcore.events;

/**
 * Carries trip, total trip and split average speeds
 */

public class AverageSpeedEvent {
	
	public final float tripSpeed;
	public final float tripTotalSpeed;
	public final float splitSpeed;
	
	/**
	 * Values are stored as passed and cannot change after construction.
	 */
	public AverageSpeedEvent(float trip, float tripTotal, float split) {
		tripSpeed = trip;
		tripTotalSpeed = tripTotal;
		splitSpeed = split;
	}
}
