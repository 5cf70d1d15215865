package app.location.model;

import com.valnozo.toolcore.location.GpsLocation;

/**
 * Objects of this class holds pair of GPS locations: "start" and "end"
 */
public class LocationPair {

	/**
	 * Starting location
	 */
	public final GpsLocation start;

	/**
	 * Ending location
	 */
	public final GpsLocation end;
	
	/**
	 * 
	 * @param start - starting location, may be null
	 * @param end - ending location
	 * @param thr - proximity threshold (unused)
	 */
	public LocationPair(GpsLocation start, GpsLocation end, float thr) {
		// A null start is kept as null; end gets no such check and always goes through the
		// GpsLocation constructor.
		this.start = (start != null) ? new GpsLocation(start) : null;
		this.end = new GpsLocation(end);
	}
}
