/*
 * Represents a parking point of interest on top of Poi, adding type, access level, fee and
 * wheelchair flags, spot counts and an update time. Integer constants encode types and access
 * levels, and the string constants are their text forms, matched without regard to case when a
 * JSON object is read. Unknown values are kept as -1 or ACCESS_UNDEFINED rather than guessed,
 * except the type, which falls back to surface. getAge measures freshness from the update time,
 * which update refreshes when another Parking reports a different free count.
 */
package com.valnozo.toolcore.parking;

import android.location.Location;

import com.valnozo.toolcore.location.NGeoPoint;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.utils.JsonUtils;

import org.json.JSONObject;

public class Parking extends Poi {
	public static final String TAG = "Parking";

	// parking types
	public static final int TYPE_SPOT = 0;
	public static final int TYPE_SURFACE = 1;
	public static final int TYPE_MULTI_STOREY = 2;
	public static final int TYPE_UNDERGROUND = 3;
	public static final int TYPE_PARK_AND_RIDE = 4;

	// string parking types
	public static final String SPOT_STR = "spot";
	public static final String SURFACE_STR = "surface";
	public static final String MULTI_STOREY_STR = "multistorey";
	public static final String UNDERGROUND_STR = "underground";
	public static final String PARK_AND_RIDE_STR = "p&r";

	// access
	public static final int ACCESS_UNDEFINED = -1;
	public static final int ACCESS_FREE = 0;
	public static final int ACCESS_PERMISSIVE = 1;
	public static final int ACCESS_CUSTOMERS = 2;
	public static final int ACCESS_PRIVATE = 3;

	//string access
	public static final String ACCESS_FREE_STR = "free";
	public static final String ACCESS_PERMISSIVE_STR = "permissive";
	public static final String ACCESS_CUSTOMERS_STR = "customers";
	public static final String ACCESS_PRIVATE_STR = "private";


	// JSON keys
	public static final String JSON_LATITUDE = "latE6";
	public static final String JSON_LONGITUDE = "lonE6";
	public static final String JSON_NAME = "name";
	public static final String JSON_PARK_TYPE = "park-type";
	public static final String JSON_UPDATE_TIME = "updated";
	public static final String JSON_FEE = "hasFee";
	public static final String JSON_WHILCHAIR = "wheelchair";
	public static final String JSON_ACCESS = "access";
	public static final String JSON_FREE_SPOTS = "freeSpots";
	public static final String JSON_TOTAL_SPOTS = "totalSpots";

	private int parkType;
	/**
	 * Milliseconds, compared with System.currentTimeMillis in getAge.
	 */
	private long updated;
	/**
	 * Spot counts use -1 for unknown; hasFee and wheelchair are tri-state: -1 unknown, 0 no, 1
	 * yes.
	 */
	private int totalSpots = -1;
	private int freeSpots = -1;
	private int hasFee = -1;
	private int wheelchair = -1;
	private int access = ACCESS_UNDEFINED;

	public Parking(int latE6, int lonE6, JSONObject json) {
		super (latE6, lonE6, IPoi.POI_PARKING);
		this.readJson(json);
		// Without an updated key the data counts as fresh, timestamped now.
		updated = JsonUtils.optLong(JSON_UPDATE_TIME, json, System.currentTimeMillis());
		String temp = JsonUtils.optString(JSON_ACCESS, json, null);
		String parkTypeStr = JsonUtils.optString(JSON_PARK_TYPE, json, null);
		Parking p = new Parking(new NGeoPoint(latE6, lonE6), name);
		if (p != null) {
			// Access is applied before the fee, so an explicit hasFee value overrides the not-paid
			// mark that free access sets.
			readParkingAccess (temp, this);
			this.setParkType(readParkingType (parkTypeStr, p));
			// -1 marks the key as absent; any positive value means paid, so hasFee 2 is stored as
			// 1.
			int fee = JsonUtils.optInt(JSON_FEE, json, -1);
			if (fee >= 0)
				this.setPaid(fee > 0);
			int wheel = JsonUtils.optInt(JSON_WHILCHAIR, json, -1);
			if (wheel >= 0)
				this.setWheelchar(wheel > 0);
			// Missing counts stay -1, meaning unknown.
			this.setTotalSpots(JsonUtils.optInt(JSON_TOTAL_SPOTS, json, -1));
			this.setFreeSpots(JsonUtils.optInt(JSON_FREE_SPOTS, json, -1));
		}
	}

	// GeoPoint-based constructor
	public Parking (NGeoPoint geo, String _name) {
		super (geo.latE6, geo.lonE6, IPoi.POI_PARKING);
		// Constructors taking a name default to a surface lot, those taking an address get their
		// type from the caller, and each of these stamps updated with the current time.
		parkType = TYPE_SURFACE;
		name = _name;
		updated = System.currentTimeMillis();
	}

	// Poi-based constructor
	public Parking (Poi geo, int _parkType, String _address) {
		super (geo, IPoi.POI_PARKING);
		parkType = _parkType;
		address = _address;
		updated = System.currentTimeMillis();
	}

	// Poi-based constructor
	public Parking (Poi geo, String _name) {
		super (geo, IPoi.POI_PARKING);
		parkType = TYPE_SURFACE;
		name = _name;
		updated = System.currentTimeMillis();
	}

	// NGeoPoint-based constructor
	public Parking (NGeoPoint geo, int _parkType, String _address) {
		super (geo.latE6, geo.lonE6, IPoi.POI_PARKING);
		parkType = _parkType;
		address = _address;
		updated = System.currentTimeMillis();
	}

	// Location-based constructor
	public Parking (Location loc, int _parkType, String _address) {
		super (loc, IPoi.POI_PARKING);
		parkType = _parkType;
		address = _address;
		updated = System.currentTimeMillis();
	}

	/**
	 * Matches case-insensitively; null, empty or unrecognised text leaves access unchanged, and
	 * free access also marks the lot as not paid.
	 */
	public static void readParkingAccess(String accessStr, Parking p) {
		if (accessStr != null && !accessStr.isEmpty()) {
			if (accessStr.equalsIgnoreCase(ACCESS_FREE_STR)) {
				p.setAccess(ACCESS_FREE);
				p.setPaid(false);
			} else if (accessStr.equalsIgnoreCase(ACCESS_PRIVATE_STR)) {
				p.setAccess(ACCESS_PRIVATE);
			} else if (accessStr.equalsIgnoreCase(ACCESS_PERMISSIVE_STR)) {
				p.setAccess(ACCESS_PERMISSIVE);
			} else if (accessStr.equalsIgnoreCase(ACCESS_CUSTOMERS_STR)) {
				p.setAccess(ACCESS_CUSTOMERS);
			}
		}
	}

	/**
	 * Null, empty or unrecognised text yields TYPE_SURFACE; for example Underground yields
	 * TYPE_UNDERGROUND.
	 */
	public static int readParkingType(String parkTypeStr, Parking p) {
		int currType;
		if (parkTypeStr == null || parkTypeStr.isEmpty())
			currType = TYPE_SURFACE;
		else
		if (parkTypeStr.equalsIgnoreCase(SPOT_STR))
			currType = TYPE_SPOT;
		else
		if (parkTypeStr.equalsIgnoreCase(SURFACE_STR))
			currType = TYPE_SURFACE;
		else
		if (parkTypeStr.equalsIgnoreCase(MULTI_STOREY_STR))
			currType = TYPE_MULTI_STOREY;
		else
		if (parkTypeStr.equalsIgnoreCase(UNDERGROUND_STR))
			currType = TYPE_UNDERGROUND;
		else
		if (parkTypeStr.equalsIgnoreCase(PARK_AND_RIDE_STR))
			currType = TYPE_PARK_AND_RIDE;
		else
			currType = TYPE_SURFACE;
		return currType;
	}

	public int getAccess() {
		return access;
	}

	/**
	 * Milliseconds since updated; negative if updated lies ahead of the current clock.
	 */
	public long getAge() {
		return System.currentTimeMillis() - updated;
	}

	public int getFreeSpots() {
		return freeSpots;
	}

	public int getParkType() {
		return parkType;
	}

	public int getTotalSpots() {
		return totalSpots;
	}

	public long getUpdateTime() {
		return updated;
	}

	/**
	 * Returns the tri-state int, not a boolean: -1 unknown, 0 free, 1 paid.
	 */
	public int isPaid() {
		return hasFee;
	}

	public int isWheelchair() {
		return wheelchair;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public void setFreeSpots(int freeSpots) {
		this.freeSpots = freeSpots;
	}

	/**
	 * Back-dates the update time by the given age, so 30 seconds gives updated = now - 30000.
	 * ageSeconds*1000 is int arithmetic, so the result holds for ages up to 2147483 seconds.
	 */
	public void setFreeSpots(int freeSpots, int ageSeconds) {
		this.freeSpots = freeSpots;
		updated = System.currentTimeMillis() - ageSeconds*1000;
	}

	public void setPaid(boolean hasFee) {
		this.hasFee = hasFee ? 1 : 0;
	}

	public void setParkType(int parkType) {
		this.parkType = parkType;
	}

	public void setTotalSpots(int totalSpots) {
		this.totalSpots = totalSpots;
	}

	public void setWheelchar(boolean isWheelchair) {
		this.wheelchair = isWheelchair ? 1 : 0;
	}

	@Override
	public void update(IPoi poi) {
		super.update(poi);
		// The cast requires poi to be a Parking; other types throw ClassCastException.
		Parking p = (Parking)poi;
		// Only the free count is merged, and the timestamp is copied only when that count changed,
		// so a repeated unchanged report keeps the older age.
		if (freeSpots != p.freeSpots)
			updated = p.updated;
		freeSpots = p.freeSpots;
	}

}
