package com.valnozo.lib.geo2;

/**
 * A position in degrees; a latitude beyond ±90 or a longitude beyond ±180 is refused.
 */
public class LatLon {
	public final double latitude;
	public final double longitude;

	public LatLon(double latitude, double longitude) {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
			throw new IllegalArgumentException("Position out of range: " + latitude + ", " + longitude);
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
