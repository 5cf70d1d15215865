/*
 * Converts a latitude and longitude in radians to a UTM zone, hemisphere, easting and northing in
 * metres. One call fills all four public fields, and the next call overwrites them. A latitude
 * outside the band returns the error code and leaves the fields as they were, so callers must
 * check the result before reading them.
 */
package com.valnozo.lib.geo;

/**
 * Geodetic position to Universal Transverse Mercator grid, by the Transverse Mercator series of
 * Snyder, "Map Projections: A Working Manual" (USGS 1987), eq. 8-9 to 8-15. The zone follows the
 * 6 degree rule with the Norway and Svalbard exceptions. Results are left in the public fields.
 */
public class UTMCoordConverter {
	public static final String NORTH = "com.valnozo.geo.const.North";
	public static final String SOUTH = "com.valnozo.geo.const.South";

	public static final long UTM_NO_ERROR = 0;
	public static final long UTM_LAT_ERROR = 1;

	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000;
	private static final double FALSE_NORTHING_SOUTH = 10000000;

	public int Zone;
	public String Hemisphere = NORTH;
	public double Easting;
	public double Northing;

	private final double a;
	private final double e2;

	public UTMCoordConverter(SimpleEllipsoidalGlobe globe) {
		a = globe.equatorialRadius;
		e2 = globe.eccentricitySquared();
	}

	/** lat and lon in radians; latitude must lie within 80°S..84°N. */
	public long convertGeodeticToUTM(double lat, double lon) {
		double latDeg = Math.toDegrees(lat);
		if (latDeg < -80 || latDeg > 84) return UTM_LAT_ERROR;
		double lonDeg = Math.toDegrees(lon);
		// Wraps the longitude into -180 up to but not including 180, so 190 becomes -170 and 180
		// becomes -180, which keeps the zone within 1..60.
		lonDeg = lonDeg - 360 * Math.floor((lonDeg + 180) / 360);

		// Example: 2.35° gives 182.35 / 6 = 30.39, which truncates to 30, so the zone is 31.
		int zone = (int) ((lonDeg + 180) / 6) + 1;
		if (latDeg >= 56 && latDeg < 64 && lonDeg >= 3 && lonDeg < 12) zone = 32;
		// From 72° north, only zones 31, 33, 35 and 37 are used between 0° and 42°E. Outside that
		// span the standard zone stays.
		if (latDeg >= 72) {
			if (lonDeg >= 0 && lonDeg < 9) zone = 31;
			else if (lonDeg >= 9 && lonDeg < 21) zone = 33;
			else if (lonDeg >= 21 && lonDeg < 33) zone = 35;
			else if (lonDeg >= 33 && lonDeg < 42) zone = 37;
		}
		// Zone 31 gives a central meridian of 3°, and zone 1 gives -177°.
		double centralMeridian = Math.toRadians(zone * 6 - 183);

		double ep2 = e2 / (1 - e2);
		double sin = Math.sin(lat), cos = Math.cos(lat), tan = Math.tan(lat);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan;
		double c = ep2 * cos * cos;
		double dl = lon - centralMeridian;
		// Keeps the offset from the central meridian within one turn of the circle.
		dl = dl - 2 * Math.PI * Math.floor((dl + Math.PI) / (2 * Math.PI));
		double A = dl * cos;
		double e4 = e2 * e2, e6 = e4 * e2;
		double m = a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
				- (35 * e6 / 3072) * Math.sin(6 * lat));
		double A2 = A * A, A3 = A2 * A, A4 = A3 * A, A5 = A4 * A, A6 = A5 * A;

		Easting = FALSE_EASTING + K0 * n * (A + (1 - t + c) * A3 / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * A5 / 120);
		Northing = K0 * (m + n * tan * (A2 / 2 + (5 - t + 9 * c + 4 * c * c) * A4 / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * A6 / 720));
		Zone = zone;
		// The equator counts as north. Southern points get the 10,000 km false northing so that
		// their northings stay positive.
		if (lat < 0) {
			Northing += FALSE_NORTHING_SOUTH;
			Hemisphere = SOUTH;
		} else {
			Hemisphere = NORTH;
		}
		return UTM_NO_ERROR;
	}
}
