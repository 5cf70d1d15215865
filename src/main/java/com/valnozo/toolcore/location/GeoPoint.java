/*
 * Read-only contract for a position given as double latitude and longitude.
 */
package com.valnozo.toolcore.location;

/**
 * double coordinates GeoPoint
 *
 */

public interface GeoPoint {

    double getLatitude( );
    double getLongitude( );
}
