package com.valnozo.lib.geo;

/**
 * A geodetic position; the constructor takes degrees, each angle also gives its value in radians.
 */
public class LatLon {

	public static class Angle {
		public final double radians;

		Angle(double degrees) {
			radians = Math.toRadians(degrees);
		}
	}

	public final Angle latitude;
	public final Angle longitude;

	public LatLon(double latitude, double longitude) {
		this.latitude = new Angle(latitude);
		this.longitude = new Angle(longitude);
	}
}
