/*
 * Turns platform GPS callbacks into filtered fixes posted on the default EventBus. Each location
 * update has its altitude lowered by the geoid separation read from GGA NMEA sentences. Its speed
 * and bearing are then corrected by newSpeedBearingCalc and filterLocation. processNewLocation
 * tracks speed peaks and posts a MaxSpeedEvent, a LocationPair of previous and current fix, and a
 * LocationHolder. GPS status and provider changes are posted as GpsStatusEvent. start registers
 * the listeners (or a GpsEmulator when isAltGps is set), and finish unregisters them and makes
 * processNewLocation drop later fixes.
 */
package com.valnozo.core.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.util.Log;

import app.location.model.IndexedTime;
import app.location.model.LocationHolder;
import app.location.model.LocationPair;

import com.valnozo.core.service.GpsEmulator;
import com.valnozo.lib.SensorFilter;
import com.valnozo.toolcore.location.GgaSentence;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.location.NMEAParserLight;
import com.valnozo.toolcore.location.NMEASentence;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

@TargetApi(29)
public class LocationProvider23 extends LocationProviderBase implements LocationListener, GpsStatus.Listener, OnNmeaMessageListener {
	private static String TAG = "LocationProvider23";

	// smooths the reported speed over the last three values
	static SensorFilter speedFilter = new SensorFilter(3);

	private Context mContext = null;
	
	/**
	 * Becomes true on the first GGA sentence carrying a geoid separation and is not cleared
	 * afterwards.
	 */
	private boolean isGeoSeparation = false;
	private boolean isUseMsl = true;
	private float geoidalSeparation = 0.0f;
	private GpsLocation mLastLocation = null;
	private GpsLocation mPrevLocation = null;

	private LocationManager locationManager = null;
	
	private boolean useNmeaLocations = false;
	
	protected boolean logNmeaErrors = false;
	/**
	 * When true, registerListeners starts a GpsEmulator that feeds this listener instead of using
	 * the LocationManager.
	 */
	private boolean isAltGps = false;
	private GpsEmulator altGps = null;
	private static LocationProvider23 mThis = null;
	
	private boolean isFinished = false;
	
	private final SatsStatus mSatStatus = new SatsStatus();
	
	private boolean invalidGpsInputTrigger = false;
	private boolean speedValid = false;
	/**
	 * Bearing of the last fix that counted as moving; stationary fixes are given this bearing.
	 */
	private float lastMovingBearing = 0.0f;
	
	private boolean useSlowSpeed = false;
	/**
	 * Default slow-speed threshold in m/s, replaced through slowSpeed.
	 */
	private float slowSpeedThreshold = 1.94f;
	private float currAccel = 0.0f;
	
	long lastLocationTime = 0 ;//ms
	long nextSlowLocationTime = 0; // ms
	long nextFastLocationTime = 0;
	/**
	 * Holds the accuracy of the latest filtered fix, in metres.
	 */
	float lastLocationAcc = 3000; // m
	
	private boolean autoLocationAddress = false;

	
	//some simplest speed vs accel filtering
		private static final float MIN_PROCESSED_SPEED = 4.67f;
		
	static final long fastLocationPeriod = 1L * 60 * 1000; // 1 min ms
	static final long slowLocationPeriod = 1L * 60 * 1000; // 1 min ms
	
	private float maxSpeed = 0f; // m/s
	private float maxSpeedShot = 0f; // m/s
	private float lastSpeed = 0f;
	/**
	 * Reused buffer that copyFrom overwrites at each speed drop, so it holds the fix just after
	 * the last peak.
	 */
	private GpsLocation mLastMaxSpeedLocation = new GpsLocation("");
	
	
	
	/**
	 * Picks the speed to report for nextLocation and adjusts its bearing, reading and updating
	 * prevSpeed and lastMovingBearing, so it is called once per fix in time order.
	 */
	private float newSpeedBearingCalc(GpsLocation nextLocation, GpsLocation prevLocation) {
		
		
		float newSpeed = nextLocation.getSpeed();
		boolean stabiliseValue = false;
		
		float dist = 0;
		long dt = 0;
		
		// caclulate instant speed and acceleration
		if ((prevLocation != null) 
				&& (nextLocation.getAccuracy() < 25.0f) 
				&& (nextLocation.getSpeed() > MIN_PROCESSED_SPEED)) 
		{
			
			
			// A speed is derived only for fixes more accurate than 25 m whose reported speed
			// exceeds MIN_PROCESSED_SPEED; for example, 20 m over 1000 ms gives 20 m/s. This step
			// also sets moving when the fix moved more than half a metre.
			dt = nextLocation.getTime() - prevLocation.getTime(); // ms
			dist = prevLocation.distanceMetersTo(nextLocation); // m
			moving = dist > 0.5;
			float spd = dist * 1000.0f / (float)dt; // m/s
			
			// With equal timestamps dt is 0. Zero distance then gives NaN, mapped to 0 here, and
			// any other distance gives infinity, which the 515 clamp caps.
			if(Float.isNaN(spd)) {
				spd = 0.0f;
			}
			
			if(spd > 515.0f) spd = 515.0f;
			currAccel = 0.0f;
			
			// reported speed is valid only below the speed limit
			speedValid = nextLocation.getSpeed() < 515.0f;
			
			
			// When the derived speed is above 0.56 m/s and the reported one below 515, the
			// reported speed is kept. Otherwise the derived speed replaces it; for example, a
			// reported 6 m/s with 0.3 m moved in one second gives 0.3.
			if (spd > 0.56 && speedValid) {
				if(newSpeed < 0.1f) {
					// to avoid false acceleration while standing still
					currAccel = (newSpeed - currSpeed) / (dt / 1000.0f); // m/s^2
					// scan if acceleration to zero is too high and averrall speed was > 5
					// it means that device switched to false zero for some reason
					// we gotta get previous valid speed then and don't change bearing
					if((prevSpeed > 1.4f) && (currAccel > 30.0f)) {
						newSpeed = prevSpeed;
						stabiliseValue = true;
					}
				}
				
				if((prevSpeed < 0.1f) && (newSpeed < 1.4f)) {
					// second scan if the previous speed was less then 0.1m/s we can't match acceleration
					// for this case we give expected 0-crossing
					
					newSpeed = 0.0f;
					stabiliseValue = true;
				}
				
				speedValid = true;
			} else {
				newSpeed = spd;
			}
			
			
		} else {

			// Fixes that skip the derivation keep their reported speed, capped at 515 m/s.
			speedValid = true;
			
			if (newSpeed > 515.0f) newSpeed = 515.0f;
		}
		 
		// set bearing
		if (stabiliseValue || (newSpeed < 0.1f)){ // eligible speed check
			// A stabilised or near-zero speed gets the last moving bearing, so a stationary device
			// keeps its heading instead of the one reported with the fix.
			nextLocation.setBearing(lastMovingBearing);
		} else {
			lastMovingBearing = nextLocation.getBearing();
		}
		
		// store previous speed value
		if(stabiliseValue) {
			prevSpeed = 0.0f;
		} else {
			prevSpeed = newSpeed;
		}
		
		return newSpeed;
	}

	/**
	 * Registers the listeners at once when a LocationManager is available.
	 */
	public LocationProvider23(Context context) {
		mContext = context;
		
		// Data source
		try {
			locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		} catch (SecurityException secEx) {
		}

		// register listeners
		if(locationManager != null) registerListeners();
	}
	
	/**
	 * Register all listeners depending on settings
	 */
	private void registerListeners() {
		if (isAltGps) {
			altGps = new GpsEmulator(mContext);
			altGps.setMode(true, true);
			altGps.start(this);
			
			Log.d(TAG, "Location listener mock registered");

		} else {
			try {
				try {
					// Fetched again on each registration, so it is set even if the constructor's
					// lookup failed.
					locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
				} catch (SecurityException secEx) {
				}
				
				if (locationManager == null) {
					Log.e(TAG, "No location manager acquired.");
					return;
				}
				
				// register GPS location listener
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				
				// register NMEA listeners
				locationManager.addNmeaListener(this);
				
				// register GPS status listener
				locationManager.addGpsStatusListener(this);
			} catch(SecurityException secEx) {
				// The three registrations share one try, so a failure skips the ones after it.
				Log.e(TAG, "SecurityException during location listener registration: " + secEx.getMessage(), secEx);
			} catch (RuntimeException ex) {
				Log.e(TAG, "Could not register location listener: " + ex.getMessage(), ex);
			}
		}
	}
	
	/**
	 * Unregister all location listeners
	 */
	private void unregisterLocationListener() {
		if (isAltGps) {
			if (altGps != null) {
				altGps.stop();
			}
		} else {
	        try {
	        	locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	        } catch (SecurityException secEx) {
	        }
			
			if (locationManager == null) {
				Log.e(TAG, "No location manager.");
				return;
			}
			
			try {
				// The three removals share one try, so a failure skips the ones after it.
				locationManager.removeUpdates(this);
				locationManager.removeNmeaListener(this);
				locationManager.removeGpsStatusListener(this);
			}  catch (RuntimeException ex) {
				Log.e(TAG, "Could not unregister location listener: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public GpsLocation filterLocation(GpsLocation location, GpsLocation prev) {
		// Locked on this, like processNewLocation, so two fixes never update the speed state at
		// the same time.
		synchronized (this) {
			isValidLocation = true;
			
			float hdop = location.getAccuracy();
			
				// update speed
			float locSpeed = newSpeedBearingCalc(location, prev);
			
			// The filter is fed on every fix, so its value is current whenever slow-speed mode
			// needs it. speedFilter is static and shared by all instances.
			float spd = speedFilter.Average(locSpeed);
			
			lastLocationTime = location.getTime();
			
			// In slow-speed mode a slow fix shows the filtered speed, except right after a fast
			// one. With threshold 1.94, currSpeed 5 and locSpeed 1, the raw 1 is used so the drop
			// shows at once. Outside the mode, or at or above the threshold, the raw speed is
			// used.
			if(useSlowSpeed && (locSpeed < slowSpeedThreshold)) {
				if((currSpeed > slowSpeedThreshold) && (currSpeed > locSpeed)) {
					currSpeed = locSpeed;
				} else {
					currSpeed = spd;
				}
			} else {
				currSpeed = locSpeed;
			}
			
			// The location is changed in place and also returned.
			location.setSpeed(currSpeed);
			
			lastLocationAcc = hdop;
		}
		return location;
	}

	@Override
	public void finish() {
		Log.d(TAG, "finish location provider.");
		// Set before unregistering so fixes still arriving are dropped by processNewLocation.
		isFinished = true;
		unregisterLocationListener();
	}

	@Override
	public Location getLastLocation() {
		Location mLocation = null;
		try {
			// Returns the network provider's cached fix, or null when there is none or permission
			// is denied.
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}  catch (SecurityException secEx) {
			Log.e(TAG, "SecurityException on getLastLocation()");
		}
		
		return mLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Fixes without speed are dropped before they touch any state.
		if (!location.hasSpeed())
		    return;

		long timeStamp = System.currentTimeMillis();
		
		GpsLocation newLocation = new GpsLocation(location);
		// Converts the altitude to height above mean sea level; for example, 120 m minus a 45 m
		// separation gives 75 m.
		if(isUseMsl && isGeoSeparation) {
			
			// Once any GGA sentence has carried the geoid separation, isGeoSeparation stays true.
			// Until then the separation is 0 and the altitude is unchanged.
			newLocation.setAltitude(newLocation.getAltitude() - geoidalSeparation);
		}
		// apply new location to previous
		mPrevLocation = mLastLocation;
		// The shift happens before filtering because processNewLocation reads mPrevLocation and
		// mLastLocation directly.
		mLastLocation = newLocation;
		
		mLastLocation = filterLocation(mLastLocation, mPrevLocation);

		// send finally good location to GPS counter
		processNewLocation(mLastLocation, mLastLocation.getSpeed());
	}

	@Override
	public void onNmeaMessage(String message, long timestamp) {
		// Index 3 skips the $ and the two-letter talker id, so a GGA sentence from any talker
		// matches.
		if (message.startsWith("$") && message.regionMatches(3, "GGA", 0, 3)) {
			try {
				NMEASentence parsedSentence = NMEAParserLight.parse(message);
				// The cast relies on type 0 being a GgaSentence.
				if (parsedSentence.getType() == 0) {
					GgaSentence ggaSentence = (GgaSentence)parsedSentence;
					if (ggaSentence.hasGeoidalSeparation) {
						isGeoSeparation = true;
						geoidalSeparation = ggaSentence.geoidalSeparation.floatValue();
					}
				}
			} catch (UnsupportedEncodingException e) {
			} catch (NumberFormatException e) {
			} catch (IllegalArgumentException e) {
				// Malformed sentences are dropped. Only these two failures are logged, and only
				// when logNmeaErrors is set.
				if (logNmeaErrors) {
					Log.i(TAG, e.getMessage() + ", nmea: " + message);
				}
			} catch (NullPointerException e) {
				if (logNmeaErrors) {
					Log.i(TAG, e.getMessage() + ", nmea: " + message);
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			// GPS turned off, so FALSE is posted as the first state with the other fields left
			// undefined.
			EventBus.getDefault().post(new GpsStatusEvent(GpsStatusEvent.EventState.FALSE, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.UNDEFINED, 0));
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			EventBus.getDefault().post(new GpsStatusEvent(GpsStatusEvent.EventState.TRUE, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.UNDEFINED, 0));
		}

	}

	@Override
	public void onGpsStatusChanged(int event) {
		GpsStatus status = null;
		GpsStatusEvent statusEvent = null;
		try {
			// Null when permission is denied; the first-fix event then reports 0 and satellite
			// status posts nothing.
			status = locationManager.getGpsStatus(null);
		} catch(SecurityException sex) {
		}
		
		switch(event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, 
						null, GpsStatusEvent.EngineStatus.FIRST_FIX, (status == null) ? 0 : status.getTimeToFirstFix());
			
			break;
			
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			if(status != null) {
				// The same SatsStatus instance is refilled for each update, so every posted event
				// refers to it.
				mSatStatus.init(status.getSatellites());
				statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED, 
						GpsStatusEvent.EventState.UNDEFINED, 
						mSatStatus, GpsStatusEvent.EngineStatus.FIRST_FIX, 0);
			}
			
			break;
			

		case GpsStatus.GPS_EVENT_STARTED:
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, 
					null, GpsStatusEvent.EngineStatus.STARTED, 0);
			
			break;
			
		case GpsStatus.GPS_EVENT_STOPPED:
			statusEvent = new GpsStatusEvent(GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, 
					null, GpsStatusEvent.EngineStatus.STOPPED, 0);

			break;
			
		}
		
		// Event codes other than the four handled post nothing.
		if(statusEvent != null) {
			EventBus.getDefault().post(statusEvent);
			
			
		}

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	private void onOldStatusChanged(int status) {
	}
	
	@Override
	public void processNewLocation(GpsLocation location, float currSpeed) {
		synchronized (this) {
			// stop all processing if provider is deactivated
			if(isFinished) return;
			
			// store max speed
			if (makeScreenshot) {
				// maxSpeed follows rises in speed. On the first drop below the previous speed,
				// lastSpeed is the peak, and a screenshot request goes out if it beats the best
				// peak so far. For example, 10, 12, 11 sets maxSpeed to 12, then at 11 posts an
				// IndexedTime with the time of the 11 m/s fix.
				if(currSpeed > maxSpeed) {
					
					maxSpeed = currSpeed;
				} else if(currSpeed < lastSpeed) {
					// detect speed inflection
					// store location data of last speed inflection
					mLastMaxSpeedLocation.copyFrom(location);
					
					if(lastSpeed > maxSpeedShot) {
						// new max speed detected
						maxSpeedShot = lastSpeed;
						
						
						// send request to make screenshot of maximized speed
						EventBus.getDefault().post(new IndexedTime(0, mLastMaxSpeedLocation.getTime()));
					}
				}
			}
			lastSpeed = currSpeed;
			
			EventBus.getDefault().post(new MaxSpeedEvent(currSpeed));
			
			float distance = 0.0f;
			if(mPrevLocation != null) {
				// Distance uses the shifted fields rather than the location argument; the first
				// fix, which has no previous fix, reports 0.
				distance = mLastLocation.distanceMetersTo(mPrevLocation);
			}
			
			LocationPair newPair = new LocationPair(mPrevLocation, mLastLocation, distance);
			EventBus.getDefault().post(newPair);
			
			EventBus.getDefault().post(new LocationHolder(location));
		}
	}
	
	@Override
	public void slowSpeed(boolean slowSpeed, float slowSpeedThreshold) {
		useSlowSpeed = slowSpeed;
		this.slowSpeedThreshold = slowSpeedThreshold;
	}

	@Override
	public void start() {
		Log.d(TAG, "start location provider.");
		isFinished = false;
		// Clearing isFinished before registering lets processNewLocation accept fixes again after
		// a finish.
		registerListeners();
	}

	@Override
	public void useMsl(boolean status) {
		this.isUseMsl = status;
	}

	@Override
	public LocationProvider23 get(Context context) {
		// Returns the shared static instance, building it with the given context on first use;
		// later contexts are ignored. The second null check under the class lock stops two threads
		// from each building one.
		LocationProvider23 inst = mThis;
		if(mThis == null) {
			synchronized(LocationProvider23.class) {
				inst = mThis;
				if(mThis == null) {
					mThis = new LocationProvider23(context);
					inst = mThis;
				}
			}
		}
		
		return inst;
	}

	public void onPermissionGranted() {
		
	}
}
