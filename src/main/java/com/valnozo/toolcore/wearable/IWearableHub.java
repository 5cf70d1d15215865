/*
 * Contract for a wearable hub that takes locations, preference updates and a finish call.
 */
package com.valnozo.toolcore.wearable;

import android.content.SharedPreferences;
import android.location.Location;

public interface IWearableHub {
	void setLocation(Location location);
	void updatePreferences(SharedPreferences pref);
	void finish();
}
