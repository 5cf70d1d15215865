/*
 * Follows GPS fixes and keeps a readable address for the latest one, found by reverse geocoding on
 * a worker thread. The constructor seeds the location from the last GPS fix, else the last network
 * fix, else an empty Location, and reads settings. Registering with the LocationManager only
 * happens in onUpdatePreferences. Each fix is copied into the current location, a lookup may start
 * depending on speed, and its result reaches a Handler that rebuilds the address text. The
 * registered listener is notified after each fix and after each answered lookup. Several fields
 * are static, so every instance shares them.
 */
package com.valnozo.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class UlysseLocationListener implements GpsStatus.Listener, LocationListener {
	private static final String TAG = "UlysseLocationListener";

	private LocationManager locationManager;
	/**
	 * Static and changed in place by set(), so a reference from getLastLocation keeps reflecting
	 * later fixes.
	 */
	private static Location mLocation;

	private Context mContext;
	private Geocoder geocoder;
	private boolean gpsEnabled = false;
	private boolean autoAddress = true;

	private OnDataChangedListener mOnDataChangedListener;

	// address lookup periods (msec)
	static final long fastLocationPeriod = 300000;
	static final long slowLocationPeriod = 60000;

	static String locationAddressString = "No address found";
	
	long lastLocationTime = 0;
	long nextSlowLocationTime = 0;
	long nextFastLocationTime = 0;
	static int gpsActivityMode = LocationProvider.TEMPORARILY_UNAVAILABLE;
	/**
	 * Defaults only; updatePreferences overwrites both.
	 */
	static long gpsUpdatePeriodActive = 1000; // msec
	static long gpsUpdateDistanceActive = 5; // meters
	
	static boolean useMeter = true;
	
	public interface OnDataChangedListener {
		boolean onDataChanged(UlysseLocationListener listener);
	}

	/**
	 * Created without a Looper argument, this Handler runs on the thread that built the listener,
	 * and the lookup thread posts its results here.
	 */
	private Handler uiCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			List<Address> addresses = (List<Address>) msg.obj;
			if (addresses != null && addresses.size() > 0) {
				Log.d(TAG, "Address found");
				Address address = addresses.get(0);
				StringBuilder builder = new StringBuilder();
				// what 0 builds every address line, one per line; any other value gives only the
				// locality. Both then append the country when present.
				if (msg.what == 0) {
					// The index is inclusive; when an address has no lines it is -1 and the loop
					// adds nothing.
					for (int j = 0; j <= address.getMaxAddressLineIndex(); j++) {
						builder.append(address.getAddressLine(j)).append("\n");
					}
				} else {
					builder.append(address.getLocality()).append("\n");
				}
				if (address.getCountryName() != null)
					builder.append(address.getCountryName());
				locationAddressString = builder.toString();
				if (locationAddressString == null)
					locationAddressString = "address not\nidentified";
			} else {
				// With no result, the text falls back to the current location's coordinates, which
				// may be newer than the fix that was looked up.
				double lat = mLocation.getLatitude();
				double lon = mLocation.getLongitude();
				locationAddressString = String.format("Lat: %f\", Lon: %f", lat, lon);
			}
			dispatchOnDataChangedEvent();
		}
	};

	public UlysseLocationListener(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// try to determine last known location
		mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLocation == null) {
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (mLocation == null)
				mLocation = new Location("none");
		}

		geocoder = new Geocoder(context, Locale.getDefault());
		// Reads settings only; no updates are requested here.
		updatePreferences();
	}

	private void findLocationAddress(final Location location, final int nMsg) {
		// A copy so the thread reads a fixed position while onLocationChanged keeps changing the
		// shared one.
		final Location fix = new Location(location);
		Thread locThread = new Thread() {
			@Override
			public void run() {
				double lat = fix.getLatitude();
				double longt = fix.getLongitude();
				try {
					Log.d(TAG, "begin address lookup");
					// Blocks on the geocoder, so it stays off the caller's thread; at most one
					// result is asked for.
					List<Address> addresses = geocoder.getFromLocation(lat, longt, 1);
					uiCallback.sendMessage(uiCallback.obtainMessage(nMsg, addresses));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		locThread.start();
	}

	private void gpsEnableChanged() {
	}

	/**
	 * Returns the listener's answer, or true when none is set.
	 */
	public boolean dispatchOnDataChangedEvent() {
		if (mOnDataChangedListener != null)
			return mOnDataChangedListener.onDataChanged(this);
		return true;
	}

	public boolean getAutoAddressUpdate() {
		return autoAddress;
	}

	public Location getLastLocation() {
		return mLocation;
	}

	public String getLocationAddressString() {
		return locationAddressString;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			Log.d(TAG, "GPS first fix");
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			Log.d(TAG, "GPS event started");
			gpsEnabled = true;
			gpsEnableChanged();
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			Log.d(TAG, "GPS event stopped");
			break;
		}
	}

	@Override
	public void onLocationChanged(Location l) {
		Log.d(TAG, "location changed");
		mLocation.set(l);

		if (autoAddress) {
			long newTime = mLocation.getTime();
			float speed = mLocation.getSpeed();

			// Speed is in metres per second. Below 1, every fix looks up a full address. From 1 to
			// under 5, a full lookup runs at most once per 60 s. A medium-speed fix still inside
			// that window can fall through to the locality lookup, which runs at most once per 300
			// s.
			if (speed < 1) {
				findLocationAddress(mLocation, 0);
			} else if (speed < 5 && newTime > nextSlowLocationTime) {
				nextSlowLocationTime = newTime + slowLocationPeriod;
				findLocationAddress(mLocation, 0);
			} else if (newTime > nextFastLocationTime) {
				nextFastLocationTime = newTime + fastLocationPeriod;
				findLocationAddress(mLocation, 1);
			}
		}
		// Runs for every fix, whether or not a lookup started.
		dispatchOnDataChangedEvent();
	}

	@Override
	public void onProviderDisabled(String provider) {
		gpsEnabled = false;
		gpsEnableChanged();
	}

	@Override
	public void onProviderEnabled(String provider) {
		gpsEnabled = true;
		gpsEnableChanged();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (LocationManager.GPS_PROVIDER.equals(provider))
			switch (status) {
			case LocationProvider.AVAILABLE:
				gpsEnabled = true;
				gpsEnableChanged();
				break;
			}
	}

	public void onUpdatePreferences() {
		updatePreferences();
		// Removing first keeps the listener from being registered twice; the same holds for the
		// status listener below.
		locationManager.removeUpdates(this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdatePeriodActive, gpsUpdateDistanceActive, this);
		locationManager.removeGpsStatusListener(this);
		gpsEnabled = locationManager.addGpsStatusListener(this);
		gpsEnableChanged();
	}

	public void setAutoAddressUpdate(boolean newState) {
		autoAddress = newState;
	}

	public void setOnDataChangedListener(OnDataChangedListener l) {
		mOnDataChangedListener = l;
	}

	public void updatePreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

		if (sharedPref != null) {
			// "1" becomes 1000 ms; text that is not an integer makes parseInt throw
			// NumberFormatException.
			gpsUpdatePeriodActive = Integer.parseInt(sharedPref.getString("PREF_GPS_UPDATE_FREQ_ACT", "1"))*1000;
			gpsUpdateDistanceActive = Integer.parseInt(sharedPref.getString("PREF_GPS_UPDATE_DIST_ACT", "5"));
			
			// preference about units
		    useMeter = sharedPref.getBoolean("PREF_USE_METERS", true);
		    
		    // Long division: the default 5 becomes 1.
		    if (!useMeter)
		    	gpsUpdateDistanceActive /= 3;
		}
	}
}
