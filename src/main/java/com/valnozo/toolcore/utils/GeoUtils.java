/*
 * Spherical great-circle helpers that take two points in degrees and return the initial bearing or
 * the haversine distance.
 */
package com.valnozo.toolcore.utils;

public class GeoUtils implements ConstGeo, ConstMath {

	/**
	 * uses complex math and reduce amount of math function calls  
	 * @return bearing angle in range 0..360 in degrees 
	 */
	public static double bearingToFast(double lat1, double lon1, 
            							double lat2, double lon2) {
		// This factor converts degrees to radians; the factor applied to d further down converts
		// radians back to degrees.
		double c0 = lat1*0.01745329238474369;
		double c1 = lat2*0.01745329238474369;
		double n0 = lon1*0.01745329238474369;
		double n2r = lon2*0.01745329238474369;
		double dN = (n2r-n0);
        double sinDN = Math.sin(dN);
        double cosDA1 = Math.cos(c1);
        double y = cosDA1 * sinDN;
        double cosDA0 = Math.cos(c0);
        double sinDA1 = Math.sin(c1);
        double sinDA0 = Math.sin(c0);
        double x = cosDA0 * sinDA1 - sinDA0 * cosDA1 * Math.cos(dN);
        double d = Math.atan2(y, x);
        d *= 57.295780181884766;
        
        // atan2 returns -180..180, so adding 360 and taking the remainder maps -90 to 270. From
        // (0,0) to (0,1) the result is 90.
        return (d + 360) % 360;
	}

	public static double distanceToFast(double lat1, double lon1, 
            							double lat2, double lon2) {
		double c0 = lat1*0.01745329238474369;
		double c1 = lat2*0.01745329238474369;
		double dN = (lon1*0.01745329238474369 - lon2*0.01745329238474369);
		
		// Haversine distance scaled by the equatorial radius, giving meters; one degree of
		// longitude at the equator comes out near 111319 m.
		return 2*Math.asin(Math.sqrt(
				Math.sin((c1-c0)/2)*Math.sin((c1-c0)/2) +
				Math.cos(c1)*Math.cos(c0)*
				Math.sin((dN)/2)*Math.sin((dN/2))
				)
			)*WGS84_EQUATORIAL_RADIUS;
	}

}
