package com.valnozo.toolcore.poi;

import android.location.Location;
import android.os.Bundle;

import com.valnozo.toolcore.location.GeoPointE6;
import com.valnozo.toolcore.utils.JsonUtils;

import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Basic POI object
 *
 */
public class Poi extends GeoPointE6 implements IPoi {

	public final int type;
	/**
	 * Short note about POI
	 */
	protected String note;
	/**
	 * Direction is initially set by location object (if any)
	 */
	protected float direction = 0;
	/**
	 * String description of the POI object
	 */
	protected String address = null;
	protected String name = null;
	/****
	 * Payload is a reserved field, used to store some calculation result or other 
	 * temporary data
	 */
	protected String payload = null;

	protected float range;
	protected long value;
	private final long hash;
	// distances to this POI, by key
	HashMap<Integer, Double> distances = null;
	
	/**
	 * @param lat - GeoPoint latitude <b>in microdegrees</b>
	 * @param lon - GeoPoint longitude <b>in microdegrees</b>
	 * @param type
	 */
	public Poi(int lat, int lon, int type) {
		super(lat, lon);
		this.type = type;

		// Must run after super() so that the coordinates are already set; the hash is derived only
		// from them.
		hash = buildHash();
	}	
	
	public Poi(GeoPointE6 point, int type) {
		super(point);
		this.type = type;

		hash = buildHash();
	}	
	
	public Poi(Location location, int type) {
		super(location);
		this.type = type;
		
		// Hash is computed before direction is set; only the coordinates feed it.
		hash = buildHash();
		
		// some locations have valid bearing field as direction
		direction = location.getBearing();
	}
	
	public Poi(Bundle b) {
		super(b);
		
		type = b.getInt("type");
		// Hash stored in the bundle wins; buildHash() is only the fallback when the key is absent.
		hash = b.getLong("hash", buildHash());
		direction = b.getFloat("direction", 0);
		range = b.getFloat("range", 0);
		value = b.getLong("value");
	}

	/**
	 * @param hash
	 * @return latitude <b>in microdegrees</b>
	 */
	public static long decodeLatE6(long hash) {
		// High 32 bits hold latitude shifted into 0..180000000; e.g. hash of (0,0) gives 90000000
		// here, minus 90000000 = 0.
		return (hash >> 32) - 90000000;
	}
	
	/**
	 * @param hash
	 * @return longitude <b>in microdegrees</b>
	 */
	public static long decodeLonE6(long hash) {
		// clear high 32 bit
		return (hash << 32 >> 32) - 180000000;
	}
	
	private long buildHash() {
		// The long cast must come before the shift; an int shifted by 32 would be left unchanged.
		// Latitude must stay within ±90000000.
		long h = (latitudeE6 + (long) 90000000) << 32;
		// Longitude plus 180000000 is 0..360000000, non-negative and below 2^31, so it never
		// carries into the latitude bits. That also keeps decodeLonE6's sign-extending shift
		// exact.
		h += (longitudeE6 + 180000000);
		return h;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getAddress()
	 */
	@Override
	public String getAddress() {
		return address;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getBundle()
	 */
	@Override
	public Bundle getBundle() {
		Bundle b = super.getBundle();
		b.putInt("type", type);
		b.putLong("hash", hash);
		b.putFloat("direction", direction);
		b.putFloat("range", range);
		b.putLong("value", value);

		return b;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getDirection()
	 */
	@Override
	public float getDirection() {
		return direction;
	}
	
	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getDistance(int)
	 */
	@Override
	public double getDistance(int key) {
		if (distances != null) {
			Double dist = distances.get(key);
			if (dist != null)
				return dist;
		}
		// Returns -1 for a key never set, as the interface requires.
		return -1;
	}

	/**
	 * Distance comparator, sort points from the closest to the farthest ones
	 */
	public static class Comparators {
		public static Comparator<IPoi> distanceComparator = new Comparator<IPoi>() {

			@Override
			public int compare(IPoi lhs, IPoi rhs) {
				// Both arguments must be Poi instances with distance key 0 set. Differences under
				// 0.5 round to 0 and compare equal.
				Poi lp = (Poi) lhs;
				Poi rp = (Poi) rhs;
				int k=0;
				return (int)Math.round(lp.distances.get(k) - rp.distances.get(k));
			}
		};
	}
	
	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getHash()
	 */
	@Override
	public long getHash() {
		return hash;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getLocation()
	 */
	@Override
	public Location getLocation() {
		Location loc = new Location("");
		// Microdegrees back to degrees, e.g. 12345678 gives 12.345678.
		loc.setLatitude((double) latitudeE6 * 1E-6);
		loc.setLongitude((double) longitudeE6 * 1E-6);
		loc.setAltitude(altitude);
		return loc;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getNote()
	 */
	@Override
	public String getNote() {
		return note;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getPayload()
	 */
	@Override
	public String getPayload() {
		return payload;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getRange()
	 */
	@Override
	public float getRange() {
		return range;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getType()
	 */
	@Override
	public int getType() {
		return type;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#getValue()
	 */
	@Override
	public long getValue() {
		return value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setAddress(java.lang.String)
	 */
	@Override
	public void setAddress(String value) {
		address = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setDirection(float)
	 */
	@Override
	public void setDirection(float value) {
		direction = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setDistance(int, double)
	 */
	@Override
	public void setDistance(int key, double value) {
		if (distances == null)
			distances = new HashMap<Integer, Double>();
		
		if (distances != null) {
			distances.put(key, value);
		}
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setName(java.lang.String)
	 */
	@Override
	public void setName(String value) {
		name = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setNote(java.lang.String)
	 */
	@Override
	public void setNote(String value) {
		note = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setPayload(java.lang.String)
	 */
	@Override
	public void setPayload(String value) {
		payload = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setRange(float)
	 */
	@Override
	public void setRange(float value) {
		range = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#setValue(long)
	 */
	@Override
	public void setValue(long value) {
		this.value = value;
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#compareTo(com.valnozo.toolcore.poi.IPoi)
	 */
	@Override
	public int compareTo(IPoi other) {
		// Other must be a Poi. Orders by longitude first, then latitude; 0 only for identical E6
		// coordinates, i.e. equal hashes.
		Poi p = (Poi)other;
		
		if (this.longitudeE6 < p.longitudeE6)
			return -1;
		else if (this.longitudeE6 > p.longitudeE6)
			return 1;
		else {
			if (this.latitudeE6 < p.latitudeE6)
				return -1;
			else if (this.latitudeE6 > p.latitudeE6)
				return 1;
			else
				return 0;
		}
	}

	/* (non Javadoc)
	 * @see com.valnozo.toolcore.poi.IPoi#update(com.valnozo.toolcore.poi.IPoi)
	 */
	@Override
	public void update(IPoi other) {
	}	

	public void readJson(JSONObject json) {
		// Missing name becomes an empty string, but note and address stay null. Value and range
		// fall back to NO_DATA, direction to 0. JSON keys are "val" and "dir".
		name = JsonUtils.optString("name", json, "");
		note = JsonUtils.optString("note", json, null);
		address = JsonUtils.optString("address", json, null);
		value = JsonUtils.optLong("val", json, NO_DATA);
		range = JsonUtils.optFloat("range", json, (float)NO_DATA);
		direction = JsonUtils.optFloat("dir", json, 0);
	}
}
