/*
 * Keeps the given Location reference as is, without copying it.
 */
package app.location.model;

import android.location.Location;

public class LocationHolder {
    public final Location location;

    public LocationHolder(Location data) {
        location = data;
    }
}
