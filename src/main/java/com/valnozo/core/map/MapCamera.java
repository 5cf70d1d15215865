package com.valnozo.core.map;

import android.location.Location;

import com.valnozo.toolcore.location.GeoPoint;

/**
 * MapCamera. Incapsulates the Camera behavior for different maps
 * 
 */
public interface MapCamera {

	/**
	 * GoogleMapCamera treats zoomScale as a multiplier on the current zoom.
	 * animateToLocationWithZoom sets an absolute zoom instead.
	 */
	public abstract void animateToLocation(Location loc, float tilt, float zoomScale);

	public abstract void animateToLocationKeepZoom(Location loc, float tilt);

	public abstract void animateToLocationWithZoom(Location loc, float tilt,
			float zoom);

	public abstract void fitBounds(GeoPoint bottomLeft, GeoPoint topRight,
			boolean animate);

	/**
	 * GoogleMapCamera returns false here when its map is not ready yet.
	 */
	public abstract boolean zoomIn();

	public abstract boolean zoomOut();
	

}
