package com.valnozo.lib.geo;

/** Airy 1830, the ellipsoid of the OSGB36 datum. */
public class GlobeAiry extends SimpleEllipsoidalGlobe {
	public GlobeAiry() {
		super(6377563.396, 6356256.909);
	}
}
