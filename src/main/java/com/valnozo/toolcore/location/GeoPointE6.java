/*
 * Holds a position as latitude and longitude in millionths of a degree plus a whole-number
 * altitude, and converts it to and from double degrees, Android Location and Bundle. Each double
 * input is multiplied by 1E6 and cast to int, which truncates toward zero, and the getters
 * multiply back by 1E-6. getBundle writes the same keys the Bundle constructor reads, so a point
 * survives that round trip exactly. Distance and bearing are handed to GeoMath using the degree
 * values.
 */
package com.valnozo.toolcore.location;

import android.location.Location;
import android.os.Bundle;

import com.valnozo.toolcore.utils.AngleBounds;
import com.valnozo.toolcore.utils.GeoMath;

/**
 * store coordinates multiplied by 1E6
 *
 */


public class GeoPointE6 implements GeoPoint, AngleBounds  {

    /**
     * Both coordinates are final, so only altitude can differ between points built with the same
     * coordinates.
     */
    public final int latitudeE6;
    public final int longitudeE6;
    /**
     * Stays 0 in the two-argument constructors; equals and hashCode still include it.
     */
    protected int altitude = 0;

    /**
     * Throws NumberFormatException on text that is not a number. Example: "55.7080166" becomes
     * 55708016.6 and truncates to 55708016.
     */
    static public GeoPointE6 fromDegreeStrings( String lat, String lon) {
        double latVal = Double.parseDouble(lat);
        double lonVal = Double.parseDouble(lon);
        return new GeoPointE6((int)(latVal * 1E6), (int)(lonVal * 1E6));
    }

    public GeoPointE6(int latitudeE6, int longitudeE6, int altitude) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
        this.altitude = altitude;
    }

	public GeoPointE6(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

    /**
     * The cast truncates toward zero rather than rounding, so -37.0000009 becomes -37000000.
     */
    public GeoPointE6(double latitude, double longitude) {
        latitudeE6 = (int)(latitude * 1E6);
        longitudeE6 = (int)(longitude * 1E6);
    }

    public GeoPointE6(double latitude, double longitude, double altitude) {
        latitudeE6 = (int)(latitude * 1E6);
        longitudeE6 = (int)(longitude * 1E6);
        this.altitude = (int)altitude;
    }

    public GeoPointE6(GeoPointE6 otherPoint) {
        latitudeE6 = otherPoint.latitudeE6;
        longitudeE6 = otherPoint.longitudeE6;
        altitude = otherPoint.altitude;
    }

    /**
     * A missing key reads as 0, so an empty Bundle gives the point 0,0 at altitude 0.
     */
    public GeoPointE6(Bundle pBundle) {
        latitudeE6 = pBundle.getInt("latE6", 0);
        longitudeE6 = pBundle.getInt("lonE6", 0);
        altitude = pBundle.getInt("alt", 0);
    }

    /**
     * Location altitude is a double and is truncated to whole units here.
     */
    public GeoPointE6(Location location) {
        this( location.getLatitude(), location.getLongitude(), location.getAltitude());
    }

    @Override
    public GeoPointE6 clone() {
        return new GeoPointE6(latitudeE6, longitudeE6, altitude);
    }

    public double bearingTo( GeoPoint pOther ) {
    	return GeoMath.bearing(latitudeE6*1E-6, longitudeE6*1E-6, pOther.getLatitude(), pOther.getLongitude());
    }

    public double distanceTo( GeoPoint pOther ) {
        // The result is narrowed to float precision before being returned as a double.
        return (float) GeoMath.haversineDistance(latitudeE6*1E-6, longitudeE6*1E-6, pOther.getLatitude(), pOther.getLongitude());
    }

    @Override
    public boolean equals(Object obj) {
    	if (obj == null) {
    		return false;
    	}
    	if (obj == this) {
    		return true;
    	}
    	// An exact class check, so a subclass instance never equals a plain GeoPointE6 even with
    	// the same values.
    	if (obj.getClass() != getClass()) {
    		return false;
    	}
        boolean res = false;
        GeoPointE6 other = (GeoPointE6) obj;
        if( other.latitudeE6 == latitudeE6 && other.longitudeE6 == longitudeE6 && other.altitude == altitude )
                res = true;
        return res;
    }

    public Bundle getBundle() {
    	Bundle bndl = new Bundle();
        bndl.putInt("latE6", latitudeE6);
        bndl.putInt("lonE6", longitudeE6);
        bndl.putInt("alt", altitude);
        return bndl;
    }

    public double getLatitude() {
        return latitudeE6 * 1E-6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public double getLongitude() {
        return longitudeE6 * 1E-6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    @Override
    public int hashCode() {
        // Mixes all three fields that equals compares, so equal points get equal hashes. The int
        // arithmetic may overflow and wrap, which is harmless for hashing.
        int result = latitudeE6 * 17 + longitudeE6;
        result = result  * 37 + altitude;
        return result;
    }

    @Override
    public String toString() {
    	// Prints the raw E6 integers and altitude, not degrees.
    	return "" + latitudeE6 + "," + longitudeE6 + "," + altitude;
    }

    public double distanceTo(double latitude, double longitude) {
    	return (float) GeoMath.haversineDistance(latitudeE6 * 1E-6, longitudeE6 * 1E-6, latitude, longitude);
    }
}
