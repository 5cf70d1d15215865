package com.valnozo.lib.geo;

/**
 * An ellipsoid of revolution given by its radii in metres.
 */
public class SimpleEllipsoidalGlobe {
	public final double equatorialRadius;
	public final double polarRadius;

	public SimpleEllipsoidalGlobe(double equatorialRadius, double polarRadius) {
		this.equatorialRadius = equatorialRadius;
		this.polarRadius = polarRadius;
	}

	/** First eccentricity squared. */
	double eccentricitySquared() {
		return 1 - (polarRadius * polarRadius) / (equatorialRadius * equatorialRadius);
	}
}
