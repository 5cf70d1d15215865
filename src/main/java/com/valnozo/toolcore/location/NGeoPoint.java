package com.valnozo.toolcore.location;

import android.location.Location;
import android.os.Bundle;

import com.valnozo.toolcore.utils.ConstGeo;
import com.valnozo.toolcore.utils.ConstMath;
import com.valnozo.toolcore.utils.GeoUtils;

public class NGeoPoint implements INGeoPoint, ConstMath, ConstGeo {

	public final int latE6;
	public final int lonE6;
	protected int altitude;

	public NGeoPoint(double lat, double lon) {
		// The int cast truncates toward zero: 12.3456789 becomes 12345678. Altitude stays 0 here.
		latE6 = (int)(lat * 1.0e6);
		lonE6 = (int)(lon * 1.0e6);
	}

	public NGeoPoint(double lat, double lon, double alt) {
		latE6 = (int)(lat * 1.0e6);
		lonE6 = (int)(lon * 1.0e6);
		altitude = (int)alt;
	}
	
	public NGeoPoint(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public NGeoPoint(int latE6, int lonE6, int alt) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
		this.altitude = alt;
	}
	
	public NGeoPoint(Location l) {
		// Location altitude is truncated to an int.
		this(l.getLatitude(), l.getLongitude(), l.getAltitude());
	}

	public NGeoPoint(Bundle bundle) {
		// Keys match getBundle. A missing key yields 0.
		latE6 = bundle.getInt("latE6", 0);
		lonE6 = bundle.getInt("lonE6", 0);
		altitude = bundle.getInt("alt", 0);
	}

	public NGeoPoint(NGeoPoint p) {
		latE6 = p.latE6;
		lonE6 = p.lonE6;
		altitude = p.altitude;
	}
	
	/**
	 * Averages the E6 values as ints: 10000000 and 20000000 give 15000000. Altitude is 0.
	 */
	public static NGeoPoint fromCenterBetween(NGeoPoint latLng1, NGeoPoint latLng2) {
		return new NGeoPoint((latLng1.getLatitudeE6() + latLng2.getLatitudeE6()) / 2,
				(latLng1.getLongitudeE6() + latLng2.getLongitudeE6()) / 2);

	}

	/**
	 * Accepts "lat<sep>lon" or "lat<sep>lon<sep>alt". For example, "1.5,2.25,30" with ',' gives
	 * latE6 1500000, lonE6 2250000 and altitude 30. Without a separator, cIdx is -1 and substring
	 * throws.
	 */
	public static NGeoPoint fromDoubleString(String ngp, char separator) {
		int cIdx = ngp.indexOf(separator);
		int nIdx = cIdx + 1;
		int aIdx = ngp.indexOf(separator, nIdx);
		if (aIdx == -1) {
			return new NGeoPoint(
					(int)(Double.parseDouble(ngp.substring(0, cIdx)) * 1.0e6),
					(int)(Double.parseDouble(ngp.substring(nIdx, ngp.length())) * 1.0e6));
		}
			
		return new NGeoPoint(
				(int)(Double.parseDouble(ngp.substring(0, cIdx)) * 1.0e6),
				(int)(Double.parseDouble(ngp.substring(nIdx, aIdx)) * 1.0e6),
				(int)Double.parseDouble(ngp.substring(++aIdx, ngp.length())));
	}
	
	public static NGeoPoint fromStrings(String lat, String lon) {
		return new NGeoPoint((int)(Double.parseDouble(lat) * 1.0e6), (int)(Double.parseDouble(lon) * 1.0e6) );
	}
	
	@Override
	public double bearingTo(INGeoPoint end) {
		return GeoUtils.bearingToFast(latE6 * 1e-6, lonE6 * 1e-6, end.getLatitude(), end.getLongitude());
	}

	@Override
	public NGeoPoint clone() {
		return new NGeoPoint(latE6, lonE6, altitude);
	}
	
	// great-circle destination for a distance in metres and a bearing in degrees
	public NGeoPoint destinationPoint(double dist, float brng) {
		// Dividing by the equatorial radius turns dist into an angular distance in radians.
		double dR = dist / WGS84_EQUATORIAL_RADIUS;
		
		// 0.017453292F is a float degrees-to-radians factor, so these values carry float
		// precision.
		double lat1 = getLatitudeE6() * 0.017453292F * 1.0e-6;
		double lon1 = 0.017453292F * getLongitudeE6() * 1.0e-6;
		double brngR = 0.017453292F * brng;
		
		double lat2 = Math.asin(Math.sin(lat1)*Math.cos(dR) +
				Math.cos(lat1)*Math.sin(dR)*Math.cos(brngR));
		double lon2 = lon1 + Math.atan2(Math.sin(brngR)*Math.sin(dR)*Math.cos(lat1),
				Math.cos(dR)-Math.sin(lat1)*Math.sin(lat2));
		
		// Converts back to degrees. The new point has altitude 0.
		return new NGeoPoint(lat2 / 0.017453292F,	lon2 / 0.017453292F );
	}
	
	
	@Override
	public double distanceTo(double lat, double lon) {
		// The result is narrowed to float before being returned as a double, so it keeps only
		// float precision.
		return (float) GeoUtils.distanceToFast(latE6 * 1e-6, lonE6 * 1e-6, lat, lon);
	}
	
	@Override
	public double distanceTo(INGeoPoint dest) {
		return (float) GeoUtils.distanceToFast(latE6 * 1e-6, lonE6 * 1e-6,
				dest.getLatitude(), dest.getLongitude());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Exact class match, so a GeoLocation never equals a plain NGeoPoint with the same fields.
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		NGeoPoint p = (NGeoPoint) obj;
		return (p.latE6 == latE6) && (p.lonE6 == lonE6) && (p.altitude == altitude);
	}

	public int getAltitude() {
		return altitude;
	}
	
	public Bundle getBundle() {
		Bundle b = new Bundle();
		b.putInt("latE6", latE6);
		b.putInt("lonE6", lonE6);
		b.putInt("alt", altitude);
		return b;
	}

	@Override
	public double getLatitude() {
		return latE6 * 1.0e-6;
	}

	@Override
	public int getLatitudeE6() {
		return latE6;
	}

	@Override
	public double getLongitude() {
		return lonE6 * 1.0e-6;
	}

	@Override
	public int getLongitudeE6() {
		return lonE6;
	}

	@Override
	public int hashCode() {
		// Combines the same three fields that equals compares, keeping equal points at equal
		// hashes.
		return 37 * (17 * latE6 + lonE6) + altitude;
	}
	
	public void setAltitude(int alt) {
		altitude = alt;
	}
	
	public String toDoubleString() {
		double lat = latE6 / 1.0e6;
		double lon = lonE6 / 1.0e6;
		// Produces the comma form that fromDoubleString parses with ','.
		return lat + "," + lon + "," + altitude;
	}
	
	public String toInvertedDoubleString() {
		double lat = latE6 / 1.0e6;
		double lon = lonE6 / 1.0e6;
		// Longitude first, then latitude.
		return lon + "," + lat + "," + altitude;
	}

	public String toString() {
		return latE6 + "," + lonE6 + "," + altitude;
	}
}
