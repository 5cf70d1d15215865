/*
 * Turns locations, NMEA sentences and satellite status from Android's LocationManager, or from a
 * GpsEmulator when isAltGps is set, into EventBus events. Each location goes onLocationChanged →
 * filterLocation → processNewLocation. Locations without speed are dropped, and altitude can be
 * lowered by the geoidal separation from the latest GGA sentence. newSpeedBearingCalc checks speed
 * and bearing against the previous location, the speed is smoothed, and MaxSpeedEvent,
 * LocationPair and LocationHolder are posted. Speed state sits in inherited fields (currSpeed,
 * prevSpeed, moving) and private fields here, changed under the instance lock. The constructor
 * registers listeners at once; finish stops posting and start resumes it.
 */
package com.valnozo.core.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Implements LocationListener, the legacy GpsStatus.Listener and OnNmeaMessageListener, so one
 * object receives locations, engine status and NMEA text.
 */
@TargetApi(29)
public class LocationProvider30 extends LocationProviderBase implements LocationListener, GpsStatus.Listener,
        OnNmeaMessageListener {
    private static String TAG = "LocationProvider30"; //$NON-NLS-1$
    /**
     * Locations whose reported speed is at or below this value, in m/s, skip the distance-based
     * check in newSpeedBearingCalc.
     */
    private static final float MIN_PROCESSED_SPEED = 4.67f; // ~ 10 mph

    final static long fastLocationPeriod = 1000 * 60; // 60 seconds
    final static long slowLocationPeriod = 1000 * 60; // 60 seconds
    // speedFilter smooths the GPS speed readings
    static SensorFilter speedFilter = new SensorFilter(3);
    private Context mContext = null;
    private boolean isGeoSeparation = false;
    private boolean isUseMsl = true;
    /**
     * Separation in meters from the latest GGA sentence that carries it; it is applied only once
     * isGeoSeparation is true.
     */
    private float geoidalSeparation = 0.0f;
    /**
     * mLastLocation and mPrevLocation are shifted by onLocationChanged on each location, and
     * processNewLocation reads both for the posted distance pair.
     */
    private GpsLocation mLastLocation = null;
    private GpsLocation mPrevLocation = null;
    private LocationManager locationManager = null;
    GnssStatus.Callback mGnssStatusCallback;
    private boolean useNmeaLocations = false;
    protected boolean logNmeaErrors = false;
    private boolean isAltGps = false;
    private GpsEmulator altGps = null;
    /**
     * Single shared instance handed out by get.
     */
    private static LocationProvider30 mThis = null;
    // flag shows that process updates should not do anything
    private boolean isFinished = false;
    /**
     * Created on the constructing thread, so GNSS status callbacks run on that thread's Looper;
     * construction fails on a thread without one.
     */
    private Handler mGnssHandler = new Handler();
    /**
     * One object reused by every satellite update: each update reinitializes it and posts the same
     * instance, so subscribers see later changes.
     */
    private final SatsStatus mSatStatus = new SatsStatus();
    private boolean invalidGpsInputTrigger = false;

    /**
     * Registers for updates immediately when a LocationManager is available, so locations can
     * arrive before start() is called.
     */
    public LocationProvider30(Context context) {
        mContext = context;
        mGnssStatusCallback = new GnssCallback();

        try {
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        } catch (final SecurityException e) {
            Log.e(TAG, "SecurityException in CTOR"); //$NON-NLS-1$
        }
        if (locationManager != null) registerListeners();
    }

    public void onPermissionGranted() {
    }

    /**
     * Forwards GnssStatus callbacks, delivered through mGnssHandler, as GpsStatusEvent posts. Only
     * onFirstFix passes a time value (ttffMillis), and only onSatelliteStatusChanged passes
     * satellite data.
     */
    final class GnssCallback extends GnssStatus.Callback {
        @Override
        public void onStarted() {
            super.onStarted();
            GpsStatusEvent event = null;
            event = new GpsStatusEvent(
                    GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.STARTED, 0);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onStopped() {
            super.onStopped();
            GpsStatusEvent event = null;
            event = new GpsStatusEvent(
                    GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.STOPPED, 0);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
            GpsStatusEvent event = null;
            event = new GpsStatusEvent(
                    GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.FIRST_FIX, ttffMillis);
            EventBus.getDefault().post(event);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            mSatStatus.init(status);
            GpsStatusEvent event = null;
            event = new GpsStatusEvent(
                    GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, mSatStatus, GpsStatusEvent.EngineStatus.FIRST_FIX, 0);
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Returns the speed to use for location, the current fix, given prevLocation, and updates
     * moving, speedValid, currAccel, prevSpeed and lastMovingBearing. The recalculation runs only
     * with a previous fix, accuracy below 25 m and reported speed above MIN_PROCESSED_SPEED.
     */
    private float newSpeedBearingCalc(GpsLocation location, GpsLocation prevLocation) {
        long dt;
        float distm = 0; // distance in meters
        float speed = location.getSpeed();

        boolean correctedGpsSpeed = false;
        if (prevLocation != null && location.getAccuracy() < 25 && location.getSpeed() > MIN_PROCESSED_SPEED) {
            // dt is in milliseconds, since Location times are epoch milliseconds.
            dt = location.getTime() - prevLocation.getTime();
            distm = prevLocation.distanceMetersTo(location);
            // hack for stand still trigger.
            // This hack prevents wrong speed calculation without movement of the device
            moving = distm > 0.5;
            // Example: 20 m over 1000 ms gives 20 m/s. With dt of 0 the result is NaN when distm
            // is also 0, which becomes 0 next; otherwise it is Infinity, which the cap below turns
            // into 515.
            float calcSpeed = (distm * 1000 / (float) (dt)); // speed in m / sec
            if (Float.isNaN(calcSpeed)) calcSpeed = 0.0f;

            // GPS speed can't be greater than 515 m/sec
            if (calcSpeed > 515.0f) {
                calcSpeed = 515.0f;
            }

            correctedGpsSpeed = false;
            currAccel = 0.0f;

            // gps chip may send "invalid location" value for the speed to the activity
            // we have to fix it, especially for speed == 0
            final boolean useDoppler = location.getSpeed() < 515.0f;
            // A reported speed of 515 m/s or more counts as invalid, and calcSpeed is then used
            // instead.
            speedValid = useDoppler;
            // 0.56 m/s is about 2 km/h. Below it, or with an invalid reported speed, calcSpeed
            // replaces the reported speed: a reported 600 with 12 m covered in 1 s gives 12.
            if (calcSpeed > 0.56 && useDoppler) {
                // speed > 2 km/h
                if (location.getSpeed() < 0.1f) {
                    // GPS speed is about zero, but we have a strange way, assume something
                    // is wrong in the GPS speed calculation

                    // calculate current acceleration
                    float accel = (location.getSpeed() - currSpeed) / (dt / 1000.0f);
                    // currSpeed holds the previous filtered speed, so accel is the change per
                    // second from it; a drop from 10 to 0 m/s over 1 s gives -10.
                    currAccel = accel;

                    // if speed jumped too high in a short time (greater that 30 m/s^2 = 3g)
                    // we replace it with previous good speed.
                    if (prevSpeed > 1.4f && accel > 30f) {
                        correctedGpsSpeed = true;
                        speed = prevSpeed;
                    }
                }

                // if GPS is byggy and updates coordinates at same cell or same point over and over,
                // but we can get it's slow moving with this simple trick.
                if (prevSpeed < 0.1f && speed < 1.4f) {
                    // GPS speed is about zero, so we reset speed
                    correctedGpsSpeed = true;
                    speed = 0.0f;
                }

                speedValid = true;

            } else {
                // speed < 2 km/h or invalid GPS speed:
                // use simple speed calculation from previous locations
                speed = calcSpeed;
            }

        } else {
            // Without the distance check the reported speed is kept, only capped at 515 m/s.
            speedValid = true;
            if (speed > 515.0f)
                speed = 515.0f;
        }

        // While the speed is corrected or near zero, the location keeps the heading of the last
        // movement instead of its own.
        if (correctedGpsSpeed || speed < 0.1) {
            location.setBearing(lastMovingBearing);
        } else {
            lastMovingBearing = location.getBearing();
        }

        // After a correction prevSpeed is reset to 0 rather than keeping the substituted value.
        if (correctedGpsSpeed) prevSpeed = 0; else prevSpeed = speed;
        return speed;
    }

    /**
     * Registers either the emulator, with this object as its listener, or the real GPS provider,
     * NMEA listener and GNSS callback. A permission or other runtime failure is logged and leaves
     * the provider without updates.
     */
    private void registerListeners() {
        if (isAltGps) {

            // Mock GPS provider
            altGps = new GpsEmulator(mContext);
            altGps.setMode(true, true);
            // passing this listener to be sent updates
            altGps.start(this);
            Log.d(TAG, "Location listener mock registered");

        } else {
            try {
                try {
                    if (locationManager == null)
                        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                } catch (final SecurityException e) {
                    Log.e(TAG, "SecurityException in registerListeners() for mContext.getSystemService(Context.LOCATION_SERVICE)"); //$NON-NLS-1$
                }

                // minTime 0 and minDistance 0 request every location the GPS produces.
                if (locationManager != null) {

                    // Real GPS provider
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                    locationManager.addNmeaListener(this);
                    locationManager.registerGnssStatusCallback(mGnssStatusCallback, mGnssHandler);
                } else {
                    Log.e(TAG, "No location manager acquired.");
                }
            } catch (final SecurityException e) {
                Log.e(TAG, "SecurityException during location listener registration: " + e.getMessage(), e); //$NON-NLS-1$
            } catch (final RuntimeException e) {
                Log.e(TAG, "Could not register location listener: " + e.getMessage(), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Undoes registerListeners for whichever source isAltGps selects; a SecurityException during
     * removal is logged and skips the removals after it.
     */
    private void unregisterLocationListener() {

        if (isAltGps) {
            if (altGps != null) altGps.stop();
        } else {
            try {
                if (locationManager == null)
                    locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            } catch (final SecurityException e) {
                Log.e(TAG, "SecurityException in unregisterLocationListener() for mContext.getSystemService(Context.LOCATION_SERVICE)"); //$NON-NLS-1$
            }
            if (locationManager != null) {
                try {
                    locationManager.removeUpdates(this);
                    locationManager.removeNmeaListener(this);
                    locationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
                } catch (final SecurityException e) {
                    Log.e(TAG, "Could not unregister location listener: " + e.getMessage(), e); //$NON-NLS-1$
                }
            } else {
                Log.e(TAG, "No location manager."); //$NON-NLS-1$
            }
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "finish location provider."); //$NON-NLS-1$
        // Set before unregistering, so any processNewLocation call that starts after this point
        // returns without posting.
        isFinished = true;
        unregisterLocationListener();
    }

    @Override
    public Location getLastLocation() {
        Location loc = null;
        try {
            // Reads the network provider's last known location, not the GPS one; a
            // SecurityException yields null.
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            loc = null;
            Log.e(TAG, "SecurityException on getLastLocation()");
        }
        return loc;
    }

    private void onOldStatusChanged(int event) {
    }

    /**
     * Legacy status path: queries the current GpsStatus and posts satellite data only when that
     * query succeeded; unknown event codes post nothing.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        GpsStatusEvent ev = null;
        GpsStatus status = null;
        try {
            status = locationManager.getGpsStatus(null);
        } catch (SecurityException e) {
            status = null;
        }
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                ev = new GpsStatusEvent(
                        GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.FIRST_FIX, status == null ? 0 : status.getTimeToFirstFix());
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                ev = new GpsStatusEvent(
                        GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.STARTED, 0);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                ev = new GpsStatusEvent(
                        GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, null, GpsStatusEvent.EngineStatus.STOPPED, 0);
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (status != null) {
                    mSatStatus.init(status.getSatellites());
                    ev = new GpsStatusEvent(
                            GpsStatusEvent.EventState.UNDEFINED, GpsStatusEvent.EventState.UNDEFINED, mSatStatus, GpsStatusEvent.EngineStatus.FIRST_FIX, 0);
                }
                break;
            default:
                break;
        }
        if (ev != null) {
            EventBus.getDefault().post(ev);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // sometimes GPS sends location without speed
        if (!location.hasSpeed()) return;

        long currentT = System.currentTimeMillis();

        // When MSL is on and a GGA separation is known, altitude becomes ellipsoid height minus
        // separation, e.g. 150.0 - 47.3 = 102.7 m.
        GpsLocation recvLoc = new GpsLocation(location);

        // we may use MSL altitude
        if (isUseMsl && isGeoSeparation) recvLoc.setAltitude(recvLoc.getAltitude() - geoidalSeparation);

        // stupid but correct way
        mPrevLocation = mLastLocation;
        // mPrevLocation was shifted just above, before this overwrite, because filterLocation and
        // processNewLocation compare the new location with it.
        mLastLocation = recvLoc;

        mLastLocation = filterLocation(mLastLocation, mPrevLocation);

        // Passes on the speed that filterLocation wrote into the location.
        processNewLocation(mLastLocation, mLastLocation.getSpeed());
    }

    @Override
    public void onNmeaMessage(String message, long timestamp) {
        // Only lines beginning with '$' are treated as sentences; anything else is ignored.
        if (message.startsWith("$")) {
            // only GGA sentences carry the geoidal separation
            if (message.regionMatches(3, "GGA", 0, 3)) {
                try {
                    NMEASentence sentence = NMEAParserLight.parse(message);
                    // Only sentences of type 0 are cast to GgaSentence.
                    if (sentence.getType() == 0) {
                        GgaSentence gga = (GgaSentence) sentence;
                        if (gga.hasGeoidalSeparation) {
                            // Once set, isGeoSeparation stays true, and the separation keeps its
                            // last value until another GGA sentence replaces it.
                            isGeoSeparation = true;
                            geoidalSeparation = gga.geoidalSeparation.floatValue();
                        }
                    }
                } catch (UnsupportedEncodingException | NumberFormatException e) {
                    // malformed sentence, ignore it
                } catch (IllegalArgumentException e) {
                    // All parse failures are swallowed; only these two kinds are logged, and only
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
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only the GPS provider's state is reported: FALSE here when disabled, TRUE below when
        // enabled, with the engine status left undefined.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            EventBus.getDefault().post(new GpsStatusEvent(GpsStatusEvent.EventState.FALSE, GpsStatusEvent.EventState.UNDEFINED,
                    null, GpsStatusEvent.EngineStatus.UNDEFINED, 0));
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            EventBus.getDefault().post(new GpsStatusEvent(GpsStatusEvent.EventState.TRUE, GpsStatusEvent.EventState.UNDEFINED,
                    null, GpsStatusEvent.EngineStatus.UNDEFINED, 0));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Do nothing
    }

    /**
     * Runs under the instance lock shared with filterLocation and posts nothing after finish().
     */
    @Override
    public void processNewLocation(GpsLocation l, float speed) {
        synchronized (this) {
            if (isFinished) return;

            // Set max speed
            if (makeScreenshot) {
                // Peak detection: when speed falls below the previous sample, that sample was a
                // peak. The current location is copied, and if the peak beats the best so far its
                // time is posted. For 10, 14, 12, the 12 m/s location records a peak of 14.
                if (speed > maxSpeed) maxSpeed = speed;
                else if (speed < lastSpeed) {
                    mLastMaxSpeedLocation.copyFrom(l);
                    if (lastSpeed > maxSpeedShot) {
                        maxSpeedShot = lastSpeed;
                        EventBus.getDefault().post(new IndexedTime(0, mLastMaxSpeedLocation.getTime()));
                    }
                }

            }
            // lastSpeed is updated only after the peak check, which compares against the previous
            // sample.
            lastSpeed = speed;
            EventBus.getDefault().post(new MaxSpeedEvent(speed));

            float distm = 0; // distance in meters
            // The distance uses the mLastLocation and mPrevLocation fields, not l, and stays 0 for
            // the first location.
            if (mPrevLocation != null) {
                distm = mLastLocation.distanceMetersTo(mPrevLocation);
            }

            // Posted for every location, with a null previous location the first time.
            EventBus.getDefault().post(new LocationPair(mPrevLocation, mLastLocation, distm));

            EventBus.getDefault().post(new LocationHolder(l));
        }
    }

    @Override
    public void start() {
        Log.d(TAG, "start location provider."); //$NON-NLS-1$
        // The finish gate is cleared before registering, so the first new location is processed.
        isFinished = false;
        registerListeners();
    }

    @Override
    public void useMsl(boolean state) {
        isUseMsl = state;
    }

    /**
     * Both values are read by filterLocation on each location.
     */
    @Override
    public void slowSpeed(boolean use, float threshold) {
        useSlowSpeed = use;
        slowSpeedThreshold = threshold;
    }

    /**
     * Returns the shared instance, creating it once. The second null check inside the lock stops
     * two racing callers from both constructing one, and context matters only on that first
     * creation.
     */
    @Override
    public LocationProvider30 get(Context context) {
        LocationProvider30 instance = mThis;
        if (instance == null) {
            synchronized (LocationProvider23.class) {
                instance = mThis;
                if (mThis == null) {
                    instance = new LocationProvider30(context);
                    mThis = instance;
                }
            }
        }
        return instance;
    }

    private boolean speedValid = false;
    private float lastMovingBearing = 0;

    private boolean useSlowSpeed = false;
    /**
     * About 7 km/h; below it, slow-speed mode may switch filterLocation to the smoothed speed.
     */
    private float slowSpeedThreshold = 1.94f; // meters/sec
    private float currAccel = 0; // current acceleration in m/s^2

    /**
     * Epoch milliseconds of the last location seen by filterLocation.
     */
    long lastLocationTime = 0l;
    long nextSlowLocationTime = 0l;
    long nextFastLocationTime = 0l;
    /**
     * Accuracy of the last filtered location, starting at 3000 m until one arrives.
     */
    float lastLocationAcc = 3000.0f; // 3 kilometers

    private boolean autoLocationAddress = false;
    private float maxSpeed = 0.0f;
    private float maxSpeedShot = 0.0f;
    private float lastSpeed = 0.0f;
    /**
     * Preallocated and refilled by copyFrom, so peak recording allocates nothing new.
     */
    private GpsLocation mLastMaxSpeedLocation = new GpsLocation("");

    @Override
    public GpsLocation filterLocation(GpsLocation location, GpsLocation prevLocation) {
        synchronized (LocationProvider30.this) {

            // Every location that passes through here is marked valid.
            isValidLocation = true;

            float acc = location.getAccuracy();
            float locSpeed = 0;

            // Runs before smoothing because it may replace the reported speed and updates the
            // speed and bearing state used below.
            locSpeed = newSpeedBearingCalc(location, prevLocation);

            float speed = locSpeed;
            // now we can reduce GPS errors by running through the filter
            float filteredSpeed = speedFilter.Average(speed);

            lastLocationTime = location.getTime();

            // Slow-speed mode below the threshold: a falling speed coming from above the threshold
            // is taken raw, so the reading drops at once instead of lagging in the filter;
            // otherwise the filtered value is used. With 1.94, currSpeed 5.0 then 0.8 gives 0.8,
            // and a following 0.5 gives the filtered average.
            if (useSlowSpeed && speed < slowSpeedThreshold) {

                if (currSpeed > slowSpeedThreshold && currSpeed > speed) {
                    // make decay using the last current speed to avoid
                    // stupid readings like these
                    // 5.7, 5.1, 4.3, 3.8, 0.8, 2.7, 1.8, 0.52, 0.28
                    // it gives 5 0.4 0.3 0.2 0.1 0 0 0 ...
                    currSpeed = speed;
                } else {
                    // just set speed as it is
                    currSpeed = filteredSpeed;
                }
            } else {
                // Outside slow-speed mode, or at or above the threshold, the unsmoothed speed is
                // used, though the filter was still fed above.
                currSpeed = speed;
            }

            // Writing currSpeed into the location is how processNewLocation receives the final
            // speed.
            location.setSpeed(currSpeed);
            lastLocationAcc = acc;

        }
        return location;
    }

}
