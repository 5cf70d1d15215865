package com.valnozo.lib.geo;

/**
 * Geodetic position to Universal Polar Stereographic grid (scale 0.994 at the pole, false easting
 * and northing 2000 km), by Snyder's polar stereographic formulas (eq. 21-33, 21-34 and 15-9).
 * Results are left in the public fields rounded to whole metres.
 */
public class UPSCoordConverter {
	public static final long UPS_NO_ERROR = 0;
	public static final long UPS_LAT_ERROR = 1;

	private static final double K0 = 0.994;
	private static final double FALSE_EN = 2000000;

	public String Hemisphere = UTMCoordConverter.NORTH;
	public long Easting;
	public long Northing;
	/** The same, unrounded. */
	double easting, northing;

	private final double a;
	private final double e;

	public UPSCoordConverter(SimpleEllipsoidalGlobe globe) {
		a = globe.equatorialRadius;
		e = Math.sqrt(globe.eccentricitySquared());
	}

	/** lat and lon in radians; the position must be north of 84°N or south of 80°S. */
	public long convertGeodeticToUPS(double lat, double lon) {
		boolean north = lat > 0;
		double latDeg = Math.toDegrees(lat);
		if ((north && latDeg < 83.5) || (!north && latDeg > -79.5) || Math.abs(latDeg) > 90)
			return UPS_LAT_ERROR;
		double phi = north ? lat : -lat;
		double esin = e * Math.sin(phi);
		double t = Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1 - esin) / (1 + esin), e / 2);
		double rho = 2 * a * K0 * t / Math.sqrt(Math.pow(1 + e, 1 + e) * Math.pow(1 - e, 1 - e));

		easting = FALSE_EN + rho * Math.sin(lon);
		northing = north ? FALSE_EN - rho * Math.cos(lon) : FALSE_EN + rho * Math.cos(lon);
		Easting = Math.round(easting);
		Northing = Math.round(northing);
		Hemisphere = north ? UTMCoordConverter.NORTH : UTMCoordConverter.SOUTH;
		return UPS_NO_ERROR;
	}
}
