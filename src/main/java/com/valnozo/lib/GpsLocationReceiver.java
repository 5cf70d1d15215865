/*
 * Callback for a new GPS fix and, separately, its address as text.
 */
package com.valnozo.lib;

import android.location.Location;

public interface GpsLocationReceiver {
	public void onNewGpsLocation(Location location);
	public void onNewGpsLocationAddress(String address);
}
