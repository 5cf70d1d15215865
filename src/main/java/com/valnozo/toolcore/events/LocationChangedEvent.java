/*
 * Carries a move from a previous to a current location, with the distance between them, in
 * GpsLocation copies of its own.
 */
package com.valnozo.toolcore.events;

import com.valnozo.toolcore.location.GpsLocation;

/**
 * Fires when location changed
 */

public class LocationChangedEvent {
    public final GpsLocation last;
    public final GpsLocation current;
    public final float distance;

    public LocationChangedEvent(final GpsLocation loc0, final GpsLocation loc1, float dist) {
        // A null previous location stays null instead of being copied.
        last = loc0 != null ? new GpsLocation(loc0) : null;
        current = new GpsLocation(loc1);
        distance = dist;
    }
}
