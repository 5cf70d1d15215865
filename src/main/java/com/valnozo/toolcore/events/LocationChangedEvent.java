package com.valnozo.toolcore.events;

import com.valnozo.toolcore.location.LocationEx;

/**
 * Fires when location changed
 */

public class LocationChangedEvent {
    public final LocationEx last;
    public final LocationEx current;
    public final float distance;

    /**
     * Both locations are copied, so later changes by the sender do not alter the event. last is
     * null when no previous location is given.
     */
    public LocationChangedEvent(final LocationEx loc0, final LocationEx loc1, float dist) {
        last = loc0 != null ? new LocationEx(loc0) : null;
        current = new LocationEx(loc1);
        distance = dist;
    }
}
