/*
 * Returns the last cached location fix, trying GPS first and the network provider only when GPS
 * has none. A SecurityException, thrown without location permission, is swallowed. The result is
 * null in that case or when neither provider has a fix.
 */
package com.valnozo.toolcore.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    public static Location getLastKnownLocation(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;
        try {
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastKnownLocation == null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
        }
        return lastKnownLocation;
    }
}
