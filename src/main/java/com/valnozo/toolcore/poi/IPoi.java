package com.valnozo.toolcore.poi;

import android.location.Location;
import android.os.Bundle;

import com.valnozo.toolcore.location.GeoPoint;

/**
 * Interface of the Point Of Interest
 */
public interface IPoi extends Comparable<IPoi>, GeoPoint{
	
	/**
	 * Marker for a missing value; readJson stores it in value and range when those keys are
	 * absent.
	 */
	int NO_DATA = -1; 
	
	/**
	 * Types are matched by exact equality in PoiStore, not as bit flags, even where parameters are
	 * named typemask.
	 */
	public static final int POI_PARKING = 100;
	public static final int POI_CAR_PARKING = 101;
	/**
	 * @return POI type 
	 */
	public int getType();
	
	/** 
	 * 
	 * @return unique POI hash code
	 */
	public long getHash();
	
	/**
	 * @param point to measure distance to
	 * @return distance
	 */
	public double distanceTo(GeoPoint point);
	
	/**
	 * @param latitude of the point to measure distance to
	 * @param longitude of the point to measure distance to
	 * @return distance
	 */
	public double distanceTo(double latitude, double longitude);
	
	/**
	 * @param point to bearing to
	 * @return bearing
	 */
	public double bearingTo(GeoPoint point);
	
	/**
	 * @param key - index of the distance array
	 * @return non-negative value if distance for given index is set,
	 * otherwise should return negative number (like -1)  
	 */
	public double getDistance(int key);
	/**
	 * Key 0 holds the distance from the cache's reference center, set when a point is merged; the
	 * distance comparator in Poi sorts by that key.
	 */
	public void setDistance(int key, double value);
	
	/**
	 * @return Bundle with full POI data
	 * (this method is expected to be overloaded in subclasses)
	 */
	public Bundle getBundle();
	
	/**
	 * @return target range from center point
	 */
	public float getRange();
	public void setRange(float value);
	
	/**
	 * @return geographical direction (degrees from North) if POI has such a parameter
	 */
	public float getDirection();
	public void setDirection(float value);
	
	/**
	 * @return actual value for a POI,
	 * -1 if there is no sense in such a parameter
	 */
	public long getValue();
	public void setValue(long value);
	
	/**
	 * @return string name of the POI 
	 */
	public String getName();
	public void setName(String name);
	
	/**
	 * @return address of the POI if POI point has address
	 */
	public String getAddress();
	public void setAddress(String address);
	
	/**
	 * @return reserved field to save computation results with PoI point
	 * null if there is no sense in such a parameter
	 */
	public String getPayload();
	public void setPayload(String payload);
	
	/**
	 * @return coordinates as Location object
	 */
	public Location getLocation();
	
	/**
	 * @return GeoPoint latitude in degrees as double value
	 */
	@Override
	public double getLatitude();
	
	/**
	 * @return GeoPoint longitude in degrees as double value
	 */
	@Override
	public double getLongitude();
	
	/**
	 * @return GeoPoint latitude multiplied by 1E6 as integer value
	 */
	public int getLatitudeE6();
	
	/**
	 * @return GeoPoint longitude multiplied by 1E6 as integer value
	 */
	public int getLongitudeE6();
	
	/****
	 * 
	 * @return text messages associated with POI
	 */
	public String getNote();
	public void setNote(String note);

	/**
	 * Implementations may order by coordinates only, so two POIs at the same spot compare equal
	 * whatever their other fields.
	 */
	public int compareTo(IPoi other);

	/**
	 * Update all fields except static values like getType() e.t.c
	 * @param other - other PoI with non-null data
	 */
	public void update(IPoi other);
}
