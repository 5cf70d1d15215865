package com.valnozo.lib.geo;

/**
 * Contains latitude, longitude and height.
 */
class LatLonHeight extends LatLon {
	
	/** Height in metres. */
	double height; 
	
	/**
	 * Callers pass latitude and longitude in degrees and height in metres.
	 */
	LatLonHeight(double lat, double lon, double height) {
		super(lat, lon);
		this.height = height;
	}

}
