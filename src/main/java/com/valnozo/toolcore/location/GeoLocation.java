/*
 * A named point with a country that also holds a time-stamped list of weather entries. Entries can
 * be added, pruned by a time cutoff or looked up by a time window. Each of these operations locks
 * on the list itself. The point can also be turned into an Android Location and tested for
 * nearness using GpsLocation.distanceMeters.
 */
package com.valnozo.toolcore.location;

import android.location.Location;

import com.valnozo.toolcore.weather.IWeather;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeoLocation extends NGeoPoint {
	/**
	 * Lock for addWeather, dropWeather and hasWeather. getWeather returns this list itself, not a
	 * copy.
	 */
	private final ArrayList<IWeather> mWeather;
	public final String mName;
	public final String mCountry;
	
	public GeoLocation(double lat, double lon, double alt, String name, String country) {
		super(lat, lon, alt);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}

	public GeoLocation(double lat, double lon, String name, String country) {
		super(lat, lon);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}

	public GeoLocation(int latE6, int lonE6, int alt, String name, String country) {
		super(latE6, lonE6, alt);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}

	public GeoLocation(int latE6, int lonE6, String name, String country) {
		super(latE6, lonE6);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}
	
	public GeoLocation(Location l, String name, String country) {
		super(l);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}

	public GeoLocation(NGeoPoint p, String name, String country) {
		super(p);
		mWeather = new ArrayList<IWeather>();
		mName = name;
		mCountry = country;
	}
	
	public void addWeather(IWeather w) {
		synchronized (mWeather) {
			mWeather.add(w);
		}
	}
	
	/**
	 * Keeps entries whose time is at or after the cutoff and removes older ones. For example,
	 * times 100, 200 and 300 with a cutoff of 200 keep 200 and 300. Survivors are collected first
	 * because removing during the for-each loop would throw ConcurrentModificationException.
	 */
	public void dropWeather(long time) {
		ArrayList<IWeather> list = null;
		synchronized (mWeather) {
			for (IWeather w : mWeather) {
				long t = w.getTime();
				if (t >= time) {
					if (list == null)
						list = new ArrayList<IWeather>();
					if (list != null)
						list.add(w);
				}
			}
		
			mWeather.clear();
			if (list != null) {
				mWeather.addAll(list);
			}
		}
	}
	
	public Location getLocation() {
		// The result uses provider "geo" and carries only latitude and longitude. Altitude is not
		// copied.
		Location l = new Location("geo");
		l.setLatitude(getLatitude());
		l.setLongitude(getLongitude());
		return l;
	}
	
	public List<IWeather> getWeather() {
		return mWeather;
	}
	
	/**
	 * Returns the first entry, in insertion order, whose time lies in the inclusive window, or
	 * null. The bounds may be given in either order: (500, 100) checks 100..500.
	 */
	public IWeather hasWeather(long startTime, long endTime) {
		if (mWeather.size() == 0)
			return null;
		
		long fromT = Math.min(startTime, endTime);
		long toT = Math.max(startTime, endTime);
		
		synchronized (mWeather) {
			for (IWeather w : mWeather) {
				long t = w.getTime();
				if (t >= fromT && t<=toT)
					return w;
			}
		}
		return null;
	}

	/**
	 * True when GpsLocation.distanceMeters between the two coordinates is at most dist. The
	 * boundary counts as near.
	 */
	public boolean near(Location loc, float dist) {
		return GpsLocation.distanceMeters(getLatitude(), getLongitude(), loc.getLatitude(), loc.getLongitude()) <= dist;
	}
	
	public boolean near(GeoLocation loc, float dist) {
		return GpsLocation.distanceMeters(getLatitude(), getLongitude(), loc.getLatitude(), loc.getLongitude()) <= dist;
	}

}
