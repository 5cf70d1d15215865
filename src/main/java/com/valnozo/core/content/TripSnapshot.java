package com.valnozo.core.content;

/**
 * The state of a trip at one moment, as the service keeps it.
 */
public class TripSnapshot {
	public final double speed;
	public final double distance;
	public final long duration;
	public final long startTime;
	public final String name;

	public TripSnapshot(double speed, double distance, long duration, long startTime, String name) {
		this.speed = speed;
		this.distance = distance;
		this.duration = duration;
		this.startTime = startTime;
		this.name = name;
	}
}
