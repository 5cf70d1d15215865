package com.valnozo.lib.geo2;

/**
 * A reference ellipsoid given by its semi-major and semi-minor axes in metres.
 */
public class Ellipsoid {
	public final double semiMajorAxis;
	public final double semiMinorAxis;

	public Ellipsoid(double semiMajorAxis, double semiMinorAxis) {
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
	}
}
