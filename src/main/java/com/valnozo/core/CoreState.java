/*
 * Holds an active flag and an accuracy value for the context it was built with; constructing it
 * also creates a sensor filter and a geocoder helper.
 */
package com.valnozo.core;

import android.content.Context;

import com.valnozo.lib.SensorFilter;
import com.valnozo.lib.GeocoderHelper;
import com.valnozo.toolcore.location.GpsLocation;

public class CoreState {
	
	static {
		new GpsLocation("none");
		new SensorFilter(3);
	}
	
	private Context context;
	
	public boolean active = false;
	public float accuracy = 0.0f;
	
	public CoreState(final Context context) {
		new SensorFilter(7);
		this.context = context;
		GeocoderHelper geocoder = new GeocoderHelper(this.context);
	}
}
