/*
 * Gives the WGS84 ellipsoid by its equatorial and polar radii in metres.
 */
package com.valnozo.lib.geo;

public class GlobeWGS84 extends SimpleEllipsoidalGlobe {
	public GlobeWGS84() {
		super(6378137.0, 6356752.314245);
	}
}
