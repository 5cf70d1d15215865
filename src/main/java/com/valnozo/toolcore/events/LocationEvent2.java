/*
 * Holds two Android Locations and a distance as given, without copies; the first argument becomes
 * last and the second prev.
 */
package com.valnozo.toolcore.events;

import android.location.Location;

/**
 * Fires when location changed
 */

public class LocationEvent2 {
	public final Location last;
	public final Location prev;
	public final double distance;

	public LocationEvent2(final Location loc0, final Location loc1, double dist) {
		last = loc0;
		prev = loc1;
		distance = dist;
	}
}
