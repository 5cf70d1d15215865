/*
 * Computes the initial bearing and the haversine distance between two points given in degrees,
 * converting both through toRad. The class also inherits the radian bound constants of
 * AngleBounds.
 */
package com.valnozo.toolcore.utils;

public class GeoMath implements AngleBounds {

	// degrees to radians using the single-precision factor
	private final static double toRad(double angleDeg) {
		return angleDeg * 0.01745329238474369;
	}
	
    public static double bearing(final double lat1, final double lon1, final double lat2, final double lon2) {
    	// Converts from degrees to radians.
        double latitude1 = toRad(lat1);
        double longitude1 = toRad(lon1);
        double latitude2 = toRad(lat2); 
        double longitude2 = toRad(lon2);

        double longDiff = longitude2 - longitude1;
        double y = Math.sin(longDiff)*Math.cos(latitude2);
        double x = Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

        // atan2 gives radians in (-π, π]. After scaling to degrees, adding 360 and taking % 360
        // maps the result to [0, 360), so -90 becomes 270.
        return (Math.atan2(y, x) * 57.295780181884766 + 360) % 360;
    }
    
	/**
	 * @return calculated distance in meters
	 */
    public static double haversineDistance(final double lat1, final double lon1, final double lat2, final double lon2) {
        double R = ConstGeo.WGS84_EQUATORIAL_RADIUS; // radius of Earth in meters 
        
        double dLat = toRad(lat1)-toRad(lat2);
        double dLon = toRad(lon1)-toRad(lon2); 
        
        double cLat1 = Math.cos(toRad(lat1));
        double cLat2 = Math.cos(toRad(lat2));
        
        double sLat = Math.sin(dLat / 2);
        double sLon = Math.sin(dLon / 2 );
        
        double a = sLat*sLat + cLat1*cLat2*(sLon*sLon); 
        
        // c is the central angle in radians, so identical points give 0 meters. Squaring the sines
        // makes the order of the two points irrelevant.
        double c = 2 * Math.asin(Math.sqrt(a)); 
    	
    	return R*c;
    }

}
