/*
 * Extends Android Location with an optional extra double whose presence is tracked by a flag, plus
 * haversine distance, initial bearing and a plain midpoint. It converts to and from a compact JSON
 * form through the inner LocationJson class, whose fields carry one-letter keys. Writing stores 0
 * for any speed, altitude, bearing or accuracy the location lacks; reading calls all four setters,
 * so those values come back as present. The extra value crosses JSON only when its flag was set.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.utils.GeoMath;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class GpsLocation extends Location {
	private static double DEG_TO_RAD = Math.PI / 180.0d;
	/**
	 * True only after setExtraValue or copyFrom from a location that had it; set clears it.
	 */
	private boolean extraSet = false;
	private double extraValue = 0.0;

	
	/**
	 * Haversine distance.
	 * @param latitude1 Latitude of location 1
	 * @param longitude1 Longitude of location 1
	 * @param latitude2 Latitude of location 2
	 * @param longitude2 Longitude of location 2
	 * @return Distance in meters
	 */
	public static float distanceMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
		return (float)GeoMath.haversineDistance( latitude1, longitude1, latitude2, longitude2);
	}

  /**
   * Serializable form of a GpsLocation used for JSON conversion
   */
  private class LocationJson {

    // location latitude
    @SerializedName("c")
    public double latitude;
    // location longitude
    @SerializedName("d")
    public double longitude;
    // speed
    @SerializedName("e")
    public float speed; //m/s
    // altitude
    @SerializedName("f")
    public double altitude; //meters
    // bearing
    @SerializedName("g")
    public float bearing; //degrees
    // estimated horizontal accuracy
    @SerializedName("h")
    public float accuracy; //meters
    // whether the extra value is set
    @SerializedName("a")
    public boolean extraSet = false;
    // extra value
    @SerializedName("b")
    public double extraValue = 0.0;
    // provider name
    @SerializedName("i")
    public String provider;

    public LocationJson(GpsLocation location){
      latitude = location.getLatitude();
      longitude = location.getLongitude();
      // Each optional field becomes 0 when absent, so absent and a real 0 look the same in the
      // JSON.
      speed = location.hasSpeed() ? location.getSpeed() : 0.0f;
      altitude = location.hasAltitude() ? location.getAltitude() : 0.0;
      bearing = location.hasBearing() ? location.getBearing() : 0.0f;
      accuracy = location.hasAccuracy() ? location.getAccuracy() : 0.0f;
      extraSet = location.isExtraSet();
      extraValue = location.isExtraSet() ? location.getExtraValue() : 0.0;
      provider = location.getProvider();
    }
  }

	/**
	 * Получить расстояние по хаверсину между двумя точками
	 * @param location1
	 * @param location2
	 * @return distance in meters
	 */
	public static float distanceBetween(Location location1, Location location2) {
		return (float)GeoMath.haversineDistance(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
	}
	
	public GpsLocation(String provider) {
		super(provider);
	}
	
	public GpsLocation(Location location) {
		super(location);
	}

  /**
   * Gson fills fields by their one-letter keys; a key missing from the input leaves that field at
   * its Java default.
   */
  public static GpsLocation fromJson2(String pLocationJson) {
    Gson gson = new Gson();
    LocationJson locJson = gson.fromJson(pLocationJson, LocationJson.class);
    GpsLocation loc = new GpsLocation(locJson.provider);
    loc.setLatitude(locJson.latitude);
    loc.setLongitude(locJson.longitude);
    loc.setSpeed(locJson.speed);
	loc.setAltitude(locJson.altitude);
	loc.setBearing(locJson.bearing);
	loc.setAccuracy(locJson.accuracy);
	// Only a set flag restores the extra value, so extraSet stays false when the JSON flag was
	// false.
	if( locJson.extraSet )
		loc.setExtraValue(locJson.extraValue);

    return loc;
  }

	/**
	 * Averages latitude and longitude arithmetically, not along a great circle. Example: latitudes
	 * 10 and 20 give 15. Altitude is taken from the first location, and speed, bearing and
	 * accuracy are left unset.
	 */
	public static GpsLocation midpoint (GpsLocation location, double latitude, double longitude ) {
		double midLatitude = (location.getLatitude() + latitude) / 2.0;
		double midLongitude = (location.getLongitude() + longitude) / 2.0;
		double midAltitude = location.getAltitude();

		// The result gets an empty provider name.
		GpsLocation midPoint = new GpsLocation("");
		midPoint.setLatitude(midLatitude);
		midPoint.setLongitude(midLongitude);
		midPoint.setAltitude(midAltitude);

		return midPoint;
	}

	/**
	 * Bearing from this location to the destination
	 * @param latitude
	 * @param longitude
	 * @return bearing in degrees, 0..360
	 */
	public double bearingToLatLon(double latitude, double longitude) {
		double lat1Rad = getLatitude() * DEG_TO_RAD;
		double lat2Rad = latitude * DEG_TO_RAD;
		double lon1Rad = getLongitude() * DEG_TO_RAD;
		double lon2Rad = longitude * DEG_TO_RAD;
		double y = Math.sin(lon2Rad - lon1Rad) * Math.cos(lat2Rad);
		double x = Math.cos(lat1Rad) * Math.sin(lat2Rad) - Math.sin(lat1Rad)* Math.cos(lat2Rad) * Math.cos(lon2Rad - lon1Rad);
		// atan2 returns -180..180, so adding 360 and taking the remainder maps it to 0..360.
		// Example: -90 becomes 270.
		return (Math.toDegrees(Math.atan2(y, x))+360)%360;
	}

	public float distanceMetersTo( Location pLocation ) {
		return distanceBetween(this, pLocation);	
	}

  public String toJson2() {
    Gson gson = new Gson();
    LocationJson locJson = new LocationJson(this);
    return gson.toJson(locJson);
  }

	/**
	 * 
	 * @return Location object
	 */
	public Location toLocation() {
		return new Location(this);
	}

	public GpsLocation midpointWith(double latitude, double longitude) {
		return midpoint(this, latitude, longitude);
	}
	
	public double getExtraValue() {
		return extraValue;
	}

	public boolean isExtraSet() {
		return extraSet;
	}

	public void copyFrom(GpsLocation location) {
		super.set(location);
		// Unlike set, this also carries over the extra value and its flag.
		extraSet = location.extraSet;
		extraValue = location.extraValue;
	}

	public void setExtraValue(double extraValue) {
		extraSet = true;
		this.extraValue = extraValue;
	}

	@Override
	public void set(Location location) {
		super.set(location);
		// Only the flag is cleared; extraValue keeps its old number but getExtraValue should be
		// read only when isExtraSet is true.
		extraSet = false;
	}
}
