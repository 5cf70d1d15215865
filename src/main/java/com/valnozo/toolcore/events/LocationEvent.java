/*
 * Wraps one Android Location as an event payload, keeping the caller's object.
 */
package com.valnozo.toolcore.events;

import android.location.Location;

/**
 * Carries a single location
 */

public class LocationEvent {
    public final Location location;

    public LocationEvent(Location loc) {
        location = loc;
    }
}
