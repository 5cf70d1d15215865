/*
 * Process-wide GPS source created once through getInstance. start either listens for raw NMEA
 * sentences or subscribes to platform GPS fixes. In NMEA mode, processNmea parses each sentence
 * and merges its fields into the last* fields. Every accepted sentence builds a fresh Location
 * from those fields, stores it in mLastLocation and fires it to registered EventListeners. stop
 * removes whichever registrations start made. loadGpsAssistanceData uses the static context set by
 * the constructor, so getInstance must have run first.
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
import com.valnozo.toolcore.utils.GeoUtils;
import com.valnozo.toolcore.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;

public class GPSLocationSensor {
	
	private static final String TAG = "GPSLocationSensor";

    private boolean started = false;
    
    LocationListener mLocationListener = null;
    GpsStatus.NmeaListener mNmeaListener = null;
    GpsStatus.Listener mGpsStatusListener = null;
    
    /**
     * Starts as an empty GPS-provider location and is later overwritten in place by every fix, so
     * copies handed out by the getters stay independent.
     */
    private Location mLastLocation = new Location(LocationManager.GPS_PROVIDER);
    
    private static final int ONE_SECOND = 1000;
    private static Context mContext = null;
    /**
     * Volatile, so a thread that sees a non-null instance in getInstance also sees it fully
     * constructed.
     */
    private static volatile GPSLocationSensor mThis = null;
    private static boolean gpsAssistanceLoaded = false;
    
    private boolean useNmea = false;
    
    // internal variables intended to build full location fix
    private double lastLatitude = 0.0;
    private double lastLongitude = 0.0;
    private float  lastSpeed = 0.0f;
    private float  lastBearing = 0.0f;
    private double lastAltitude = 0.0;
    private float  lastAccuracy = 0.0f;
    private int    lastSats = 0;
    private double lastSeparation = 0d;
	
	// =========================Constructors================================
	private GPSLocationSensor(Context context) {
		// The application context is kept instead of the caller's, so the static field does not
		// hold on to an Activity.
		mContext = context.getApplicationContext();
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				mLastLocation.set(loc);
				fireLocationChanged(loc);
			}
			public void onProviderDisabled(String provider){
			}
			public void onProviderEnabled(String provider){
			}
			public void onStatusChanged(String provider, int status, Bundle extras){}
		};
		
		mNmeaListener = new GpsStatus.NmeaListener() {
			public void onNmeaReceived(long timestamp, String nmea) {
				processNmea(timestamp, nmea);
			}
		};
		mGpsStatusListener = new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {}
		};

		LocationManager LocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// get last known location from GPS
		Location lastLoc = LocMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if ( lastLoc != null)
			mLastLocation.set(lastLoc);

		// get last known location from NETWORK
		lastLoc = LocMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// The network fix is read second, so when both providers have one, it replaces the GPS
		// fix.
		if ( lastLoc != null)
			mLastLocation.set(lastLoc);
	}
	
	/**
	 * notify all listeners about location changes
	 * @param loc
	 */
	private void fireLocationChanged(final Location loc) {
		locListenersList.fireEvent( new ListenerList.FireHandler<EventListener>() {
			public void fireEvent(EventListener listener) {
				listener.onLocationChanged(loc);
			}
		});
	}
	
	public static GPSLocationSensor getInstance(Context context) {
		// Double-check locking
		GPSLocationSensor res = mThis;
		if (res == null) {
			synchronized(LocationSensor.class) {
				res = mThis;
				// Checked again under the lock, so when two threads race past the first check,
				// only one creates the instance.
				if (res == null) {
					mThis = res = new GPSLocationSensor(context);
				}
			}
		}
		return res;
	}
	
	public static void loadGpsAssistanceData( final boolean reset){
		// The flag is set only inside the worker thread, so each call made before a load succeeds
		// starts another polling thread.
		if ( gpsAssistanceLoaded )
			return;
		// start a new cycled thread, that will load actual data as soon as it will be possible.
		// if loading was successfull, the finish the thread
		try {
			Runnable r = new Runnable(){
				@Override
				public void run() {
					while ( !gpsAssistanceLoaded ){
						if (NetworkUtils.isNetworkConnected(mContext)){
							LocationManager lManager = (LocationManager) mContext
									.getSystemService(Context.LOCATION_SERVICE);

							if (lManager != null){
								// delete old data
								if ( reset )
									lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
								try {
									lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
									lManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);
									// Reached only when both injection commands return without
									// throwing; the loop then ends after one more sleep.
									gpsAssistanceLoaded = true;
								} catch (Exception ee) { 
									Log.e(TAG, "loading assistance exception: " + ee.getMessage());
								}
							}
						}
						
						// pause before the next attempt
						try {
							Thread.sleep(ONE_SECOND); // in ms
						} catch (InterruptedException e) {
							Log.e(TAG, "Thread InterruptedException: " + e.getMessage());
						}
					} // while thread continue and not loaded
				}
			};
			
			new Thread(r).start();
		} catch (OutOfMemoryError oe){
			Log.e(TAG, oe.getMessage());
		}
	}
	
	/**
	 * Speed and bearing are set only when the current sentence supplied them. Otherwise the
	 * Location has neither, while altitude and position carry over from earlier sentences.
	 */
	private void makeLocationAndFire(long time, boolean withBearing, boolean withSpeed){
		Location workLocation = new Location(LocationManager.GPS_PROVIDER);
		workLocation.setLatitude(lastLatitude);
		workLocation.setLongitude(lastLongitude);
		workLocation.setTime(time);
		
		if (withSpeed)	workLocation.setSpeed(lastSpeed);
		if (withBearing)workLocation.setBearing(lastBearing);
		workLocation.setAccuracy(lastAccuracy);
		workLocation.setAltitude(lastAltitude);
		if (mLastLocation != null)
			mLastLocation.set(workLocation);
		else
			mLastLocation = new Location(workLocation);

		fireLocationChanged(workLocation);
	}
	
	public static interface EventListener {

		public final static int STATUS_GPS_ONLINE	= 0;
		public final static int STATUS_GPS_OFFLINE	= 1;

		public void onLocationChanged(Location loc);
		public void onStatusChanged(int status);

	}

	private void processNmea(long timestamp, String message){
		NMEASentence ns = null;
		try {
			// A parse exception leaves ns null, so the sentence is dropped silently.
			ns = NMEAParserLight.parse(message);
		} catch (UnsupportedEncodingException e) {
		} catch (IllegalArgumentException e) {
		}
		if ( ns == null)
			return;
		
		// Only ids 0, 1, 4 and 5 are handled; every other sentence type is ignored.
		switch ( ns.getSentenceId() ){
		// $xxGGA
		case 0:
			// read parameters: time, lat/lon, fix mode, sats in view, horizontal dop, [height, geoid comp]
			GGASentence gga = (GGASentence)ns;
			// skip sentences with invalid or unknown fix
			if (gga.fix != GGASentence.Fix.invalid && gga.fix != GGASentence.Fix.unknown){
				// The bearing is computed from the previous stored point to the new one, before
				// the stored coordinates are overwritten.
				lastBearing = (float) GeoUtils.bearingToFast(lastLatitude, lastLongitude, gga.latitude, gga.longitude);
				lastLatitude 	= gga.latitude;
				lastLongitude 	= gga.longitude;
				
				if (gga.isAltitude) lastAltitude = gga.altitude;
				if (gga.isGeoSeparation) lastSeparation = gga.geoSeparation;
			
				// GGA carries no speed, so the Location is built without it.
				makeLocationAndFire(gga.time.time, true, false);
			
			}
			
			break;

		// $xxGLL
		case 1:
			GLLSentence gll = (GLLSentence)ns;
			
			if ( gll.isValid ){
				lastBearing = (float) GeoUtils.bearingToFast(lastLatitude, lastLongitude, gll.latitude, gll.longitude);
				lastLatitude  = gll.latitude;
				lastLongitude = gll.longitude;
				
				makeLocationAndFire(gll.time.time, true, false);
				
			}
			break;
			
			// $xxRMC
		case 4:
			RMCSentence rmc = (RMCSentence)ns;
			// An RMC sentence is accepted only when its status is valid and it has a speed; its
			// course, if present, replaces the bearing computed from positions.
			if ( rmc.isValid && rmc.isSpeed){
				lastLatitude  = rmc.latitude;
				lastLongitude = rmc.longitude;
				lastSpeed = rmc.speed.floatValue();
				if ( rmc.isCourse ) lastBearing = rmc.course.floatValue();
				
				makeLocationAndFire(rmc.time.time, rmc.isCourse, true);
			}
			break;
							
			// $xxVTG
		case 5:
			VTGSentence vtg = (VTGSentence)ns;
			if ( ( vtg.isValid ) && (vtg.isKmhSpeed || vtg.isKnotsSpeed) ){
				// VTG speed is converted to m/s, and km/h is preferred when both are present; for
				// example, 36 km/h divided by 3.6 gives 10 m/s, and 19.43844 knots divided by
				// 1.943844 also gives 10 m/s.
				if (vtg.isKmhSpeed)
					lastSpeed = (float) (vtg.kmhSpeed/3.6d);
				else
					lastSpeed = (float) (vtg.knotsSpeed/1.943844d);
					
				if ( vtg.isTrueCourse ) lastBearing = vtg.trueCourse.floatValue();
				
				// VTG has no time field, so the callback timestamp is used, and position comes
				// from the last GGA, GLL or RMC.
				makeLocationAndFire(timestamp, vtg.isTrueCourse, true);
			}
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Holds the EventListeners notified by fireLocationChanged for both NMEA-built and platform
	 * fixes.
	 */
	ListenerList<EventListener> locListenersList = new ListenerList<EventListener>();
	
	/**
	 * add new listener of the event of location changing
	 * 
	 * @param listener
	 */
	public void addLocationListener(EventListener listener) {
		locListenersList.add(listener);
	}

	/**
	 * this method returns last known location using internal storage
	 * 
	 * @return copy of last known location or null if no location known
	 */
	public Location getLastKnownLocation() {
		// A copy is returned, so callers cannot change the stored fix.
		if ( mLastLocation != null)
			return new Location(mLastLocation);
		return null;
	}
	
	/**
	 * this method copies internal location into provided object
	 */
	public Location getLastKnownLocation(Location toLoc) {
		if ( mLastLocation != null && toLoc != null){
			// Fills a caller-supplied object to avoid allocating, and returns toLoc even when
			// nothing was copied.
			toLoc.set(mLastLocation);
		}
		return toLoc;
	}
	
	/**
	 * remove listener of location changing event
	 * 
	 * @param listener
	 */
	public  void removeLocationListener(EventListener listener) {
		locListenersList.remove(listener);
	}
	
	public void  setLastLocation(Location loc) {
		if (loc != null) {
			if ( mLastLocation != null)
				mLastLocation.set(loc);
			else
				mLastLocation = new Location(loc);
		}
	}

	/**
	 * starts receiving location data using NMEA
	 */
	public void start() {
		start(true);
	}

	public void start(boolean isNmea) {
		// Repeated starts are ignored until stop runs, so listeners are never registered twice.
		if (!started) {
			// The mode is remembered so that stop removes exactly the registrations made here.
			useNmea = isNmea;
			LocationManager mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if ( isNmea ){
				mLocMgr.addNmeaListener(mNmeaListener);
			}else {
				// A minimum time of zero and a minimum distance of zero request every fix the
				// provider produces.
				mLocMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, mLocationListener);
				mLocMgr.addGpsStatusListener(mGpsStatusListener);
			}

			started = true;
		}
	}
	
	/**
	 * stops receiving location data
	 */
	public void stop() {
		if (started) {
			LocationManager mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if ( useNmea )
				mLocMgr.removeNmeaListener(mNmeaListener);
			else{
				mLocMgr.removeUpdates(mLocationListener);
				mLocMgr.removeGpsStatusListener(mGpsStatusListener);
			}
			started = false;
		}
	}

}
