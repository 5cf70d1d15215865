/*
 * Process-wide singleton over the Android LocationManager. Construction seeds the cached GPS and
 * network fixes from the system's last known locations. start() registers for GPS updates, and
 * each update overwrites the cached GPS fix and is passed to every registered EventListener.
 * stop() removes the same listener objects that start() added, so both must run on this one
 * instance. The network fix is read only at construction. A static helper retries GPS assistance
 * commands on a background thread until they succeed.
 */
package com.valnozo.toolcore.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.valnozo.toolcore.collections.ListenerList;
import com.valnozo.toolcore.utils.NetworkUtils;

public class LocationSensor {

	public interface EventListener {
		public static int STAUTS_GPS_ONLINE  = 0;
		public static int STAUTS_GPS_OFFLINE = 1;
		public void onLocationChanged(Location l);
		public void onStatusChanged(int status);
	}
	
	private static final String TAG = "LocationSensor";
	private static final int ONE_SECOND   = 1000;
	
	/**
	 * The first caller's application context is kept for the whole process; later getInstance
	 * calls ignore their argument.
	 */
	private static volatile LocationSensor mThis = null;
	/**
	 * Static because loadGpsAssistanceData is static and reads it, so getInstance must have run
	 * before that call.
	 */
	private static Context mContext = null;

	LocationListener mLocationListener = null;
	GpsStatus.NmeaListener mNmeaListener = null;
	GpsStatus.Listener mGpsStatusListener = null;
	
	/**
	 * Starts as an empty Location rather than null. Updates copy fields in with set(), so the same
	 * object stays cached.
	 */
	private Location mLastLocation = new Location(LocationManager.NETWORK_PROVIDER);
	private Location mLastGpsLocation = new Location(LocationManager.GPS_PROVIDER);
	
	/**
	 * Once true, later loadGpsAssistanceData calls start nothing, and the running retry loop
	 * exits.
	 */
	private static boolean gpsAssistanceLoaded = false;
	
	ListenerList<EventListener> locListenersList = new ListenerList<EventListener>();

	/**
	 * Double-checked locking: the volatile field lets other threads see a fully built instance
	 * without taking the lock.
	 */
	public static LocationSensor getInstance(Context context) {
		if (mThis == null) {
			synchronized(LocationSensor.class) {
				if (mThis == null) {
					mThis = new LocationSensor(context);
				}
			}
		}
		return mThis;
	}

	private LocationSensor(Context context) {
		mContext = context.getApplicationContext();
		
		mLocationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status,Bundle extras)			{}
	
			@Override
			public void onProviderEnabled(String provider) {				
			}
	
			@Override
			public void onProviderDisabled(String provider) {				
			}
	
			@Override
			public void onLocationChanged(Location location) {
				// Copies the fix into the cached object instead of keeping the caller's reference.
				mLastGpsLocation.set(location);
				
				fireLocationChanged(location);
			}
		};
		
		mNmeaListener = new GpsStatus.NmeaListener() {
			@Override
			public void onNmeaReceived(long timestamp, String nmea) {
				
			}
		};

		mGpsStatusListener = new GpsStatus.Listener() {
			@Override
			public void onGpsStatusChanged(int event) {
				
			}
		};
		
		// getLastKnownLocation returns null when a provider has no fix, so the cache then keeps
		// its empty Location.
		LocationManager lManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		
		Location loc = lManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc != null)
			mLastGpsLocation.set(loc);
		loc = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null)
			mLastLocation.set(loc);
	}
	
	private void fireLocationChanged(final Location location) {
		locListenersList.fireEvent(new ListenerList.FireHandler<EventListener>() {
			@Override
			public void fireEvent(EventListener listener) {
				listener.onLocationChanged(location);
				
			}
		});
	}
	
	public void addLocationListener(EventListener l) {
		locListenersList.add(l);
	}
	
	public void removeLocationListener(EventListener l) {
		locListenersList.remove(l);
	}
	
	/**
	 * Starts a thread that, once per second, checks connectivity and sends the GPS assistance
	 * commands. It stops after the first pass in which both injection commands return without
	 * throwing. With reset, aiding data is deleted before each attempt.
	 */
	public static void loadGpsAssistanceData(final boolean reset) {
		if (!gpsAssistanceLoaded)
			try {
				new Thread(new Runnable() {				
					@Override
					public void run() {
						while (!gpsAssistanceLoaded) {
							if (NetworkUtils.isNetworkConnected(mContext)) {
								LocationManager lManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);							
								if (lManager != null) {
									if (reset)
										lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);								
		
									try {
										lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
										lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);									
										// Set only after both commands return. An exception leaves
										// it false, so the loop retries after the next one-second
										// sleep.
										gpsAssistanceLoaded = true;
									}
									catch(Exception e) {
										Log.e(TAG, "loading assistance exception: " + e.getMessage());
									}
								}
							}

							try {
								Thread.sleep(ONE_SECOND);
							} catch (InterruptedException e) {
								Log.e(TAG, "Thread InterruptedException: " + e.getMessage());
							}							
						}
					}
				}).start();
			}
			catch(OutOfMemoryError oome) {
				Log.e(TAG, oome.getMessage());
			}
	}
	
	public void start() 
	{
		LocationManager lManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		// Minimum time 0 and minimum distance 0 ask for every GPS update the provider delivers.
		lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		lManager.addNmeaListener(mNmeaListener);
		lManager.addGpsStatusListener(mGpsStatusListener);
	}
	
	public void stop()
	{
		LocationManager lManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		lManager.removeUpdates(mLocationListener);
		lManager.removeNmeaListener(mNmeaListener);
		lManager.removeGpsStatusListener(mGpsStatusListener);
	}

	public Location getLastKnownGpsLocation() {
		if (mLastGpsLocation != null) {
			// Returns a copy, so callers cannot change the cached fix.
			return new Location(mLastGpsLocation);
		}
		return null;
	}

	/**
	 * Copies into a caller-supplied Location to avoid allocating. A null argument is returned
	 * unchanged.
	 */
	public Location getLastKnownGpsLocation(Location loc) {
		if (mLastGpsLocation != null && loc != null) {
			loc.set(mLastGpsLocation);
		}
		return loc;
	}
	
	public Location getLastKnownLocation() {
		if (mLastLocation != null) {
			return new Location(mLastLocation);
		}
		return null;
	}

	public Location getLastKnownLocation(Location loc) {
		if (mLastLocation != null && loc != null) {
			loc.set(mLastLocation);
		}
		return loc;
	}
}
