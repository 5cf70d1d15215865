/*
 * Converts one WGS84 latitude/longitude into a display form picked by a format code, and leaves
 * the result in public string fields instead of returning it. convert dispatches to toLatLon for
 * three degree notations, or to toMGRS or toUTM after turning the angles into radians. For OSGB it
 * first shifts the point to the OSGB36 datum and then calls toOSGB. Each to* method writes only
 * its own group of fields and returns 0 or an error code, so callers should check that code before
 * reading the fields for the format they asked for. The grid converters are static and shared by
 * every instance.
 */
package com.valnozo.lib.geo;

public class GeoCoordConvertor {
    
    private static final String TAG = "GeoCoordConvertor";
    
    /**
     * Shared by all instances and replaced on each constructor call; toUTM also uses the MGRS
     * converter to get the latitude band letter.
     */
    private static MGRSCoordConverter mgrs;
    private static UTMCoordConverter utm;
    private static UPSCoordConverter ups;
    private static OSGBCoordConverter osgb;
    
   	private static GlobeWGS84 ellWGS84 = new GlobeWGS84();
   	
   	public static final int CONVERT_NO_ERROR = 0;
   	public static final int CONVERT_LL_UPS_ERROR = 1;
   	public static final int CONVERT_LL_UTM_ERROR = 2;
   	public static final int CONVERT_WRONG_TYPE = 3;
   	
   	private static final double PI = 3.14159265358979323846;
   	
   	/**
   	 * None of the methods here read or write these; the to* methods take their coordinates as
   	 * arguments.
   	 */
   	public double latitude = 0.0;
   	public double longitude = 0.0;

   	/**
   	 * Outputs of the last successful toMGRS; a failed call leaves the previous values in place.
   	 */
   	public String mgrsFull = "";
   	public String mgrsZone = "";
   	public String mgrsSquare = "";
   	public String mgrsNorthing = "";
   	public String mgrsEasting = "";

   	/**
   	 * Set by toUTM: true when the last reference came from the polar (UPS) branch, in which case
   	 * utmZone and utmLatitudeBand are empty.
   	 */
   	public boolean isUPS = false;

   	public String utmFull = "";
   	public String utmZone = "";
   	public String utmHemisphere = "";
   	public String utmLatitudeBand = "";
   	public String utmNorthing = "";
   	public String utmEasting = "";

   	/**
   	 * Written by toLatLon as unsigned strings; the sign is carried only by sLatSuffix and
   	 * sLngSuffix.
   	 */
   	public String latLonLatitude = "";
   	public String sLatSuffix = "";
   	public String latLonLongtitude = "";
   	public String sLngSuffix = "";

   	protected String strNorthLat = "N";
   	protected String strSouthLat = "S";
   	protected String strEastLon = "E";
   	protected String strWestLon = "W";
   	
   	public boolean isOSGB = false;
   	
   	/**
   	 * Outputs of toOSGB, cleared to empty strings when the conversion fails.
   	 */
   	public String osgbFull = "";
   	public String osgbZone = "";
   	public String osgbNorthing = "";
   	public String osgbEasting = "";
   	
	// Latitude bounds of the UTM grid (80°S to 84°N); outside of them
	// the Universal Polar Stereographic (UPS) grid is used.
	private final static double MIN_UTM_LAT = ((-80 * PI) / 180.0);
	private final static double MAX_UTM_LAT = ((84 * PI) / 180.0);

   	
    public GeoCoordConvertor() {
    	mgrs = new MGRSCoordConverter(ellWGS84);
    	utm = new UTMCoordConverter(ellWGS84);
    	ups = new UPSCoordConverter(ellWGS84);
    	osgb = new OSGBCoordConverter();
    }

    /**
     * Formats the absolute value in decimal degrees, trimming the Double text to at most 11
     * characters, then dropping trailing zeros and a bare decimal point. Example: 3.0 becomes
     * "3.0", then "3.", then "3°"; -12.5 gives "12.5°".
     */
    private String toDeg( double angdeg ) {
    	double  angdegabs;
    	angdegabs = Math.abs( angdeg );

    	StringBuilder sb = new StringBuilder();
    	sb.append(angdegabs);
    	// remove trailing zeros if any
    	while ((sb.length() > 0) && (sb.charAt(sb.length()-1) == '0'))
    	{
    		sb.setLength(sb.length()-1);
    	}
    	// need no more than 11 characters
    	if (sb.length() > 11){
    		sb.setLength(11);
    	}
    	// remove trailing zeros again :-)
    	while ((sb.length() > 0) && (sb.charAt(sb.length()-1) == '0'))
    	{
    		sb.setLength(sb.length()-1);
    	}
    	// drop a trailing decimal point left by a whole-degree value
    	if ((sb.length() > 0) && (sb.charAt(sb.length()-1) == '.'))
    	{
    		sb.setLength(sb.length()-1);
    	}
    	// attach degrees suffix
    	sb.append("\u00B0");
    	return sb.toString();
    }

    /**
     * Whole degrees, then the fractional minutes truncated (not rounded) to six decimals through
     * float arithmetic, cut to 11 characters before the minute mark. Example: 12.5 gives 12°, and
     * 0.5 × 60 = 30.0, so "12°30.0'".
     */
    private String toDegMin( double angdeg ) {
    	double  angdegabs;
    	double  tempdeg;
    	angdegabs = Math.abs( angdeg );

    	tempdeg = Math.floor(angdegabs);


    	StringBuilder sb = new StringBuilder();
    	sb.append((int) tempdeg);
    	sb.append( "\u00B0" );
    	sb.append((long) ((float) (angdegabs - (int) tempdeg) * 60.0f * 1000000f) / 1000000f);
    	if (sb.length() > 11)
    	{
    		sb.setLength(11);
    	}
    	sb.append( "\'" );

    	return sb.toString();
    }

    /**
     * Degrees and minutes are truncated to whole numbers and seconds to two decimals. Example:
     * 12.75 gives 12°, minutes 45.0 and seconds 0.0, so "12°45'0.0"".
     */
    private String toDegMinSec( double  angdeg ) {
    	double  angdegabs;
    	double  tempdeg;
    	double  tempmin;
    	double  tempsec;

    	angdegabs = Math.abs( angdeg );

    	tempdeg = Math.floor( angdegabs );
    	tempmin = 60.0 * ( angdegabs - tempdeg );
    	tempsec = 60.0 * ( tempmin - Math.floor( tempmin ) );

    	return Integer.toString( (int)(tempdeg) ) + "\u00B0" +
    			Integer.toString( (int)(tempmin) ) + "\'" +
    			Float.toString( (int)((float)tempsec * 100.0f) / 100.0f ) + "\"";
    }
    
    /**
     * Expects lat and lon in degrees; h is used only by format 5, where the datum shift needs a
     * height. Formats 0, 1 and 2 map to toLatLon codes 0, 1 and 3; any code outside 0 to 5 returns
     * CONVERT_WRONG_TYPE without touching a field.
     */
    public long convert(double lat, double lon, double h, int fmt) {
    
    	switch (fmt) {
    		case 0 :
    			return toLatLon(lat, lon, 0);
    		case 1 :
    			return toLatLon(lat, lon, 1);
    		case 2 :
    			return toLatLon(lat, lon, 3);
    		case 3:
    			return toMGRS(Math.toRadians(lat),  Math.toRadians(lon));
    		case 4:
    			return toUTM(Math.toRadians(lat),  Math.toRadians(lon));
    		case 5:
    		{
    			// The point is moved to OSGB36 first because toOSGB's grid formulas work on the
    			// Airy 1830 ellipsoid; the shifted result is then read back in radians.
    			LatLonHeight locWGS84 = new LatLonHeight(lat, lon, h);
    			locWGS84 = osgb.convertWGS84toOSGB36(locWGS84);
    			return toOSGB(locWGS84.latitude.radians,  locWGS84.longitude.radians);
    		}
    		default : 
    			return CONVERT_WRONG_TYPE;
    	}    		
    }
   
 
    /**
     * Always returns 0. A fmt other than 0, 1 or 3 leaves the previous strings unchanged but still
     * updates the suffixes; zero counts as north or east.
     */
    public long toLatLon(double lat, double lon, int fmt) {


    	switch (fmt) {
    		case 0:
    			latLonLatitude  = toDeg(lat);
    			latLonLongtitude = toDeg(lon);
    			break;
    		case 1:
    			latLonLatitude  = toDegMin(lat);
    			latLonLongtitude = toDegMin(lon);
    			break;
    		case 3:
    			latLonLatitude  = toDegMinSec(lat);
    			latLonLongtitude = toDegMinSec(lon);
    			break;
    	}
    	
        if(lat < 0) { sLatSuffix = strSouthLat;  }  else { sLatSuffix = strNorthLat;  }
        if(lon < 0) { sLngSuffix = strWestLon;   }  else { sLngSuffix = strEastLon;   }

       
	    return 0;

    }

	// Geodetic (Latitude,Longitude) to MGRS Grid Ref.
    public long toMGRS(double lat, double lon) {

    	// 5 requests five-digit easting and northing within the square.
    	long error = mgrs.convertGeodeticToMGRS(lat, lon, 5);

    	if (error == 0) {
    		mgrsFull = mgrs.getMGRSString();
    		mgrsZone = mgrs.GZD;
    		mgrsSquare = mgrs.square;
    		mgrsNorthing = mgrs.northing;
    		mgrsEasting = mgrs.easting;
    		return CONVERT_NO_ERROR;
    	}
    	
    	return error;

    }
	
	// Geodetic (Latitude,Longitude) to OSGB Grid Ref.
    public long toOSGB(double lat, double lon) {

    	long error = osgb.convertGeodeticToOSGB(lat, lon, 5);
    	
    	if (error == 0) {
    		osgbFull = osgb.getOSGBString();
    		osgbZone = osgb.GZD;
    		osgbNorthing = osgb.northing;
    		osgbEasting = osgb.easting;
    	} else {
    		osgbFull = "";
    		osgbZone = "";
    		osgbNorthing = "";
    		osgbEasting = "";
    	}

    	return error;

    }

	// Geodetic (Latitude,Longitude) to UTM / UPS Grid Ref.
    public long toUTM(double lat, double lon) {
    	
        long i_error = 0;
		// Only convert values within UTM grid area bounds.
		if (!(lat < MIN_UTM_LAT) && !(lat > MAX_UTM_LAT)) {
			try {
				i_error = utm.convertGeodeticToUTM(lat, lon);
				if (i_error != 0) {
					return i_error;
				}
				
				// UTM Grid Reference.
				isUPS = false;

				// Rounding is written back into the converter's fields so that the full string and
				// the separate easting and northing strings agree.
				utm.Easting = Math.round(utm.Easting);
				utm.Northing = Math.round(utm.Northing);
				
				StringBuilder sb = new StringBuilder();
				sb.append(utm.Zone);
				sb.append(" ");
				// Any hemisphere value other than the exact North constant string is shown as S.
				sb.append(("com.valnozo.geo.const.North".equals(utm.Hemisphere)) ? "N" : "S");
				sb.append(" ");
				sb.append((long) utm.Easting);
				sb.append("E");
				sb.append(" ");
				sb.append((long) utm.Northing);
				sb.append("N");
				utmFull = sb.toString();

				sb.setLength(0);
				sb.append(String.valueOf(utm.Zone));
				// The band letter comes from the MGRS converter, so it must exist even when only
				// UTM is wanted.
				sb.append(mgrs.getLatitudeBandLetter(lat));
				utmZone = sb.toString();
				utmHemisphere = (("com.valnozo.geo.const.North".equals(utm.Hemisphere)) ? "N" : "S");
				sb.setLength(0);
				sb.append(mgrs.getLatitudeBandLetter(lat));
				utmLatitudeBand = sb.toString();
				utmNorthing = String.valueOf((long) utm.Northing);
				utmEasting = String.valueOf((long) utm.Easting);
			}
			catch (Exception e) {
				// A runtime failure inside the branch becomes a code instead of propagating;
				// fields written before the failure keep their new values.
				return CONVERT_LL_UTM_ERROR;
			}
		}
		// Convert latitude / longitude to a UPS grid reference.
		else {
			try {
				i_error = ups.convertGeodeticToUPS(lat, lon);
				if (i_error != 0) {
					return i_error;
				}
				// UPS Grid Reference.
				isUPS = true;

				// UPS values are appended unrounded, and with no zone the string begins with a
				// space.
				StringBuilder sb = new StringBuilder();
				sb.append(" ");
				sb.append(("com.valnozo.geo.const.North".equals(ups.Hemisphere)) ? "N" : "S");
				sb.append(" ");
				sb.append(ups.Easting);
				sb.append("E");
				sb.append(" ");
				sb.append(ups.Northing);
				sb.append("N");
				utmFull = sb.toString();

				utmZone = "";
				utmHemisphere = (("com.valnozo.geo.const.North".equals(ups.Hemisphere)) ? "N" : "S");
				sb.setLength(0);
				utmLatitudeBand = "";
				utmNorthing = String.valueOf(ups.Northing);
				utmEasting = String.valueOf(ups.Easting);

			}
			catch (Exception e) {
				return CONVERT_LL_UPS_ERROR;
			}
		}
		return CONVERT_NO_ERROR;

    }


}
