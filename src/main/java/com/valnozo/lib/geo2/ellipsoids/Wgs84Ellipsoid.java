/*
 * Supplies the WGS84 ellipsoid, built from its semi-major and semi-minor axes in metres, with one
 * shared instance.
 */
package com.valnozo.lib.geo2.ellipsoids;

import com.valnozo.lib.geo2.Ellipsoid;

public class Wgs84Ellipsoid extends Ellipsoid {
	public Wgs84Ellipsoid() {
		super(6378137.0, 6356752.3142);
	}
	
	public final static Wgs84Ellipsoid WGS84 = new Wgs84Ellipsoid();
}
