/*
 * Describes WGS84 as a datum with zero offsets and rotations and unit scale, sharing one ready
 * instance through WGS84.
 */
package com.valnozo.lib.geo2.datums;

import com.valnozo.lib.geo2.Datum;
import com.valnozo.lib.geo2.ellipsoids.Wgs84Ellipsoid;

public class Wgs84Datum extends Datum {
	public Wgs84Datum() {
		name = "World Geodetic System 1984 (WGS84)";
		ellipsoid = Wgs84Ellipsoid.WGS84;
		dx = 0.0;
		dy = 0.0;
		dz = 0.0;
		scale = 1.0;
		rx = 0.0;
		ry = 0.0;
		rz = 0.0;
	}

	public final static Wgs84Datum WGS84 = new Wgs84Datum();
}
