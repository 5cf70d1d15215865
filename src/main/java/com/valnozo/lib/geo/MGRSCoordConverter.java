package com.valnozo.lib.geo;

/**
 * Geodetic position to a Military Grid Reference System reference, with the NGA lettering: the
 * UTM zone and latitude band with the 100 km square letters of the AA scheme between 80°S and
 * 84°N, the UPS letters (A, B, Y, Z) beyond. Results are left in the public fields.
 */
public class MGRSCoordConverter {
	public static final long MGRS_NO_ERROR = 0;

	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
	/** The alphabet of the square letters: I and O are never used. */
	private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	/** The false easting and northing of the square lettering in the polar zones A, B, Y, Z. */
	private static final double[] UPS_FALSE_EASTING = { 800000, 2000000, 800000, 2000000 };
	private static final double[] UPS_FALSE_NORTHING = { 800000, 800000, 1300000, 1300000 };
	/** The column letters west and east of the 0°/180° meridian in the polar zones. */
	private static final String UPS_COLUMNS_WEST = "JKLPQRSTUXYZ";
	private static final String UPS_COLUMNS_EAST = "ABCFGHJKLPQR";

	public String GZD = "";
	public String square = "";
	public String easting = "";
	public String northing = "";

	private final UTMCoordConverter utm;
	private final UPSCoordConverter ups;

	public MGRSCoordConverter(SimpleEllipsoidalGlobe globe) {
		utm = new UTMCoordConverter(globe);
		ups = new UPSCoordConverter(globe);
	}

	/** The latitude band letter (C..X) of a latitude in radians within 80°S..84°N. */
	public char getLatitudeBandLetter(double lat) {
		int i = (int) Math.floor((Math.toDegrees(lat) + 80) / 8);
		return BANDS.charAt(Math.max(0, Math.min(i, BANDS.length() - 1)));
	}

	/** lat and lon in radians; precision is the number of digits of easting and northing, 0..5. */
	public long convertGeodeticToMGRS(double lat, double lon, int precision) {
		double latDeg = Math.toDegrees(lat);
		double e, n;
		char col, row;
		if (latDeg >= -80 && latDeg <= 84) {
			long error = utm.convertGeodeticToUTM(lat, lon);
			if (error != 0) return error;
			e = utm.Easting;
			n = utm.Northing;
			int set = (utm.Zone - 1) % 3; // column letters A-H, J-R, S-Z
			col = LETTERS.charAt(set * 8 + (int) Math.floor(e / 100000) - 1);
			int rowOffset = (utm.Zone % 2 == 0) ? 5 : 0; // even zones start the rows at F
			row = LETTERS.charAt(((int) Math.floor(n / 100000) + rowOffset) % 20);
			GZD = utm.Zone + String.valueOf(getLatitudeBandLetter(lat));
		} else {
			long error = ups.convertGeodeticToUPS(lat, lon);
			if (error != 0) return error;
			e = ups.easting;
			n = ups.northing;
			int zone = (latDeg < 0 ? 0 : 2) + (e >= 2000000 ? 1 : 0);
			String columns = (e >= 2000000) ? UPS_COLUMNS_EAST : UPS_COLUMNS_WEST;
			col = columns.charAt((int) Math.floor((e - UPS_FALSE_EASTING[zone]) / 100000));
			row = LETTERS.charAt((int) Math.floor((n - UPS_FALSE_NORTHING[zone]) / 100000));
			GZD = String.valueOf("ABYZ".charAt(zone));
		}
		square = "" + col + row;
		double divisor = Math.pow(10, 5 - precision);
		easting = digits((long) Math.floor((e % 100000) / divisor), precision);
		northing = digits((long) Math.floor((n % 100000) / divisor), precision);
		return MGRS_NO_ERROR;
	}

	private static String digits(long value, int count) {
		String s = "00000" + value;
		return s.substring(s.length() - count);
	}

	public String getMGRSString() {
		return GZD + " " + square + " " + easting + " " + northing;
	}
}
