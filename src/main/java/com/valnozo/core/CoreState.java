package com.valnozo.core;

import android.content.Context;

import com.valnozo.lib.ConfigHolder;
import com.valnozo.lib.GeocoderHelper;
import com.valnozo.toolcore.location.GpsLocation;

public class CoreState {
	
	static {
		new GpsLocation("none");
		new ConfigHolder(3);
	}
	
	private Context context;
	
	public boolean active = false;
	public float accuracy = 0.0f;
	
	public CoreState(final Context context) {
		new ConfigHolder(7);
		this.context = context;
		GeocoderHelper geocoder = new GeocoderHelper(this.context);
	}
}
