/*
 * Holds a single-method listener that receives Location updates.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

public class LocationCallbacks2 {
    public static interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
