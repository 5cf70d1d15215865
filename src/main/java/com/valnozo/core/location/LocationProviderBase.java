package com.valnozo.core.location;

import android.content.Context;
import android.location.Location;

import com.valnozo.toolcore.location.GpsLocation;

/*
 * Location provider controls flow of LocationManager updates
 * It does some additional processing of received data, i.e. 
 * calculation of current speed from data of two or more consequent locations
 */ 
public abstract class LocationProviderBase {

	/**
	 * Speeds are in m/s; currSpeed holds the smoothed speed of the latest filtered fix.
	 */
	public float currSpeed = 0.0f;
	public float prevSpeed = 0.0f;
	public boolean isValidLocation = false;
	public boolean makeScreenshot = false;
	public boolean moving = false;

	public abstract LocationProviderBase get(Context context);

	public abstract void finish();

	public abstract void start();

	public abstract void useMsl(boolean state);

	public abstract void slowSpeed(boolean use, float threshold);

	public abstract Location getLastLocation();

	/**
	 * Subclasses that receive fixes must override this and filterLocation, since the defaults
	 * throw.
	 */
	public void processNewLocation(GpsLocation location, float speed) {
		throw new NullPointerException();
	}

	public GpsLocation filterLocation(GpsLocation location, GpsLocation prevLocation) {
		throw new NullPointerException();
	}
}
