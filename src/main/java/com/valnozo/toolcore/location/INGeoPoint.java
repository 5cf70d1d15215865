/*
 * Read-only point contract in degrees or integer E6 values, with distance and bearing queries.
 */
package com.valnozo.toolcore.location;

public interface INGeoPoint {
	double getLatitude();
	int getLatitudeE6();
	
	double getLongitude();
	int getLongitudeE6();
	
	double distanceTo(double lat, double lon);
	
	double distanceTo(INGeoPoint p);
	
	double bearingTo(INGeoPoint p);
	
}
