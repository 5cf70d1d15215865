/*
 * Holds a listener interface that receives Android Location updates through onLocationChanged.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

public class LocationCallbacks {
	
	public interface OnLocationChangedListener {

		void onLocationChanged(Location loc);
	}

}
