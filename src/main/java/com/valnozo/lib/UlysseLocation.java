/*
 * A Location that can be saved to and loaded from SharedPreferences and formatted as text. Every
 * key is the caller's prefix plus a fixed suffix, so several locations can be stored side by side.
 * Latitude and longitude are stored as long microdegrees, so a save and reload keeps six decimals.
 * The grid-reference strings are private, only ever set to null, and returned unchanged by their
 * getters.
 */
package com.valnozo.lib;

import android.content.SharedPreferences;
import android.location.Location;

import com.valnozo.lib.geo.GeoCoordConvertor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class UlysseLocation extends Location {

	public UlysseLocation() {
		super("tripdroid");
	}
	
	public UlysseLocation(SharedPreferences sharedPref, String prefix) {
		super("tripdroid");
		loadFromPreferences(sharedPref, prefix);
	}
	
	public UlysseLocation(Location l) {
		super(l);
	}

	private String mgrs = null;
	private String utc = null;
	private String osgb = null;
	private String swiss = null;

	private static final GeoCoordConvertor converter = new GeoCoordConvertor();

	// Preferences to save location
	private static final String LATITUDE_ID = "tdl_lat";
	private static final String LONGITUDE_ID = "tdl_lng";
	private static final String ALTITUDE_ID = "tdl_alt";
	private static final String ACCURACY_ID = "tdl_acc";
	private static final String BEARING_ID = "tdl_brg";
	private static final String SPEED_ID = "tdl_spd";
	private static final String TIME_ID = "tdl_tm";
	private static final String PROVIDER_ID = "tdl_prv";

	/**
	 * Example: -73.98765 with FORMAT_SECONDS gives "-", then 73 degrees, 0.98765*60 = 59.259 so 59
	 * minutes, then 0.259*60 = 15.54 seconds, so "-73:59:15.54". The same -180 to 180 range check
	 * applies to latitude and longitude, and NaN is rejected.
	 */
	public static String convert(double coordinate, int outputType) {
		if (coordinate < -180.0 || coordinate > 180.0 || Double.isNaN(coordinate)) {
			throw new IllegalArgumentException("coordinate=" + coordinate);
		}
		if ((outputType != FORMAT_DEGREES) && (outputType != FORMAT_MINUTES) && (outputType != FORMAT_SECONDS)) {
			throw new IllegalArgumentException("outputType=" + outputType);
		}

		StringBuilder sb = new StringBuilder();

		// Handle negative values
		if (coordinate < 0) {
			sb.append('-');
			coordinate = -coordinate;
		}

		// Up to five decimals, trailing zeros dropped, no grouping.
		DecimalFormat df = new DecimalFormat("###.#####");

		// Always use a dot
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);

		if (outputType == FORMAT_MINUTES || outputType == FORMAT_SECONDS) {
			int degrees = (int) Math.floor(coordinate);
			sb.append(degrees);
			sb.append(':');
			coordinate -= degrees;
			coordinate *= 60.0;
			if (outputType == FORMAT_SECONDS) {
				int minutes = (int) Math.floor(coordinate);
				sb.append(minutes);
				sb.append(':');
				coordinate -= minutes;
				coordinate *= 60.0;
			}
		}
		sb.append(df.format(coordinate));
		return sb.toString();
	}

	public String getMGRS() {
		return mgrs;
	}

	public String getOSGB() {
		return osgb;
	}

	public String getSwiss() {
		return swiss;
	}

	public String getUTC() {
		return utc;
	}

	/**
	 * loads last location from user preferences
	 * @param sharedPref -- Shared preferences container
	 */	
	public void loadFromPreferences(SharedPreferences sharedPref, String prefix) {
		// Dividing by 1E6 undoes the scaling applied in saveAsPreferences.
		setLongitude(sharedPref.getLong(prefix+LONGITUDE_ID, 0) / 1E6);
		setLatitude(sharedPref.getLong(prefix+LATITUDE_ID, 0) / 1E6);
		setAltitude(sharedPref.getFloat(prefix+ALTITUDE_ID, 0f));
		setAccuracy(sharedPref.getFloat(prefix+ACCURACY_ID, 0));
		setBearing(sharedPref.getFloat(prefix+BEARING_ID, 0));
		setSpeed(sharedPref.getFloat(prefix+SPEED_ID, 0));
		setTime(sharedPref.getLong(prefix+TIME_ID, 0));
		setProvider(sharedPref.getString(prefix+PROVIDER_ID, "tripdroid"));
	}

	/**
	 * saves current location in shared preferences
	 * @param sharedPref -- sharedPreferences object
	 */
	public void saveAsPreferences(SharedPreferences sharedPref, String prefix) {
		SharedPreferences.Editor ed = sharedPref.edit();
		if (ed != null) {
			// The cast truncates toward zero: 45.1234567 is stored as 45123456 and reloads as
			// 45.123456.
			ed.putLong(prefix+LONGITUDE_ID, (long) (getLongitude() * 1E6));
			ed.putLong(prefix+LATITUDE_ID, (long) (getLatitude() * 1E6));
			ed.putFloat(prefix+ALTITUDE_ID, (float) getAltitude());
			ed.putFloat(prefix+ACCURACY_ID, getAccuracy());
			ed.putFloat(prefix+BEARING_ID, getBearing());
			ed.putFloat(prefix+SPEED_ID, getSpeed());
			ed.putLong(prefix+TIME_ID, getTime());
			ed.putString(prefix+PROVIDER_ID, getProvider());
			// commit writes synchronously and waits for the result.
			ed.commit();
		}
	}

	@Override
	public void set(Location l) {
		setLongitude(l.getLongitude());
		setLatitude(l.getLatitude());
		setAltitude(l.getAltitude());
		setAccuracy(l.getAccuracy());
		setBearing(l.getBearing());
		setSpeed(l.getSpeed());
		setTime(l.getTime());
		setProvider(l.getProvider());
		setExtras(l.getExtras());
	}
}
