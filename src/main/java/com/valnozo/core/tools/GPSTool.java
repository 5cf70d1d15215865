/*
 * Tracks GPS health for a status display and for listeners. Satellite counts come from the legacy
 * GpsStatus listener up to API O and from a GnssStatus callback after that. Location fixes arrive
 * over EventBus and record their time and accuracy. updateState, called from outside, ages the
 * flags signalRecent and usable from the time since the last fix. Results are pushed to an
 * optional GpsStatusView, whose reference is guarded by lock. Flag transitions are reported to
 * registered StateListeners. setPaused and resume register or unregister the status source.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.annotation.RequiresApi;

import app.location.model.LocationPair;

import com.valnozo.core.content.UlysseGpsStatus;
import com.valnozo.core.location.GpsStatusEvent;
import com.valnozo.core.views.GpsStatusView;
import com.valnozo.lib.SensorTool;
import com.valnozo.toolcore.location.GpsLocation;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GPSTool extends SensorTool implements GpsStatus.Listener {

    /**
     * In updateState, usable becomes true once the last fix is at least this many milliseconds
     * old.
     */
    private static final int USABLE_TIME = 9000; // 9 seconds - position expire time
    /**
     * In updateState, signalRecent becomes true once the last fix is at least this many
     * milliseconds old.
     */
    private static final int SIGNAL_RECENT_TIME = 7000; // 7 seconds - signal expire time

    /**
     * Result of the last listener or callback registration; updateState forces it to true while
     * paused.
     */
    private boolean gnssActive = false;

    Context context = null;
    GpsStatusView view = null;
    /**
     * Guards only the view reference. Flags and satellite counts are written without it.
     */
    private final Object lock = new Object();
    private long lastFixTime = 0;
    /**
     * Reused through set() on each fix rather than replaced.
     */
    private Location lastLocation = new Location("none");
    private UlysseGpsStatus gpsStatus = new UlysseGpsStatus();
    private boolean paused = false;
    public boolean usable = true;
    public boolean signalRecent = true;
    public boolean fixEvent = false;
    public float accuracy = 0;

    /**
     * Passed back into getGpsStatus so the platform can fill the same object each time.
     */
    private GpsStatus legacyStatus = null;
    private int satelliteCount = 0;
    private int usedSatelliteCount = 0;
    /**
     * Stamped on every satellite report; updateState uses it to decay satelliteCount when reports
     * stop.
     */
    private long lastSatelliteTime = 0;
    private boolean nightMode = false;

    /**
     * Bound to the Looper of the constructing thread, so GNSS callbacks are delivered on that
     * thread.
     */
    private Handler handler = new Handler();
    android.location.GnssStatus.Callback gnssCallback = null;

    public GPSTool(Context ctx) {
        super(ctx);
        context = ctx;

        this.enabled = true;

        EventBus.getDefault().register(this);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    final class GnssStatusToolsProvider extends android.location.GnssStatus.Callback {

        @Override
        public void onFirstFix(int ttffMillis) {
            super.onFirstFix(ttffMillis);
        }

        @Override
        public void onSatelliteStatusChanged(android.location.GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            lastSatelliteTime = SystemClock.elapsedRealtime();
            // Only satellites with svid 1–64, azimuth 0–360 and elevation 0–90 are counted; for
            // example, an entry with elevation -1 or svid 65 is skipped entirely.
            int maxSatellites = status.getSatelliteCount();

            int cnt = 0;
            int cntUsed = 0;

            float azi = 0;
            float ele = 0;

            for (int i = 0; i < maxSatellites; i++) {
                int prn = status.getSvid(i);
                if (prn < 1 || prn > 64) continue;

                azi = status.getAzimuthDegrees(i);
                ele = status.getElevationDegrees(i);

                if (azi > 360 || azi < 0 || ele > 90 || ele < 0) continue;

                cnt++;

                if (status.usedInFix(i)) {
                    cntUsed++;
                }
            }

            satelliteCount = cnt;
            usedSatelliteCount = cntUsed;

            synchronized (lock) {
                // The runnable reads the view field when it runs, not when it is posted. If
                // clearView nulls the field in between, the catch absorbs the resulting
                // NullPointerException.
                if (view != null) view.post(new Runnable() {
                                     @Override
                                     public void run() {
                                         try {
                                             view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
                                         } catch (NullPointerException ignored) {
                                         }
                                     }
                                 }
                );
            }
        }

        @Override
        public void onStarted() {
            super.onStarted();
        }

        @Override
        public void onStopped() {
            super.onStopped();
            // When the engine stops, usable is set to true and listeners are told at once, without
            // waiting for updateState.
            usable = true;
            notifyListeners();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void registerGnss() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // An existing callback is unregistered before being registered again so it is not
            // added twice; otherwise it is created once here.
            if (gnssCallback != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                gnssCallback = new GnssStatusToolsProvider();
            }
            // registerGnssStatusCallback reports success as a boolean, which becomes the active
            // flag.
            gnssActive = locationManager.registerGnssStatusCallback(gnssCallback, handler);

        } catch (SecurityException e) {
            Log.e("GPSTool", "SecurityException in setCallbacks()");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void unregisterGnss() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.unregisterGnssStatusCallback(gnssCallback);
        } catch (SecurityException e) {
            Log.e("GPSTool", "SecurityException in setCallbacks()");
        }
    }


    @SuppressWarnings("deprecation")
    private void unregisterListener() {
        LocationManager locationManager;
        // API O and below use the deprecated GpsStatus listener, even where GnssStatus exists (N
        // to O); only later releases use the GNSS callback.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeGpsStatusListener(this);
            } catch (SecurityException e) {
                Log.e("GPSTool", "SecurityException in setCallbacks()");
            }
        } else {
            unregisterGnss();
            Log.i("GPSTool", "unregistered GNSS Listener");
        }
    }

    @SuppressWarnings("deprecation")
    private void registerListener() {
        LocationManager locationManager;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Removing first keeps repeated registerListener calls from adding this listener
                // twice.
                locationManager.removeGpsStatusListener(this);
                gnssActive = locationManager.addGpsStatusListener(this);
            } catch (SecurityException e) {
                Log.e("GPSTool", "SecurityException in setCallbacks()");
            }
        } else {
            registerGnss();
            Log.i("GPSTool", "registered GNSS Listener");
        }
    }


    public UlysseGpsStatus getGpsStatus() {
        return gpsStatus;
    }

    public View getView() {
        return view;
    }

    public boolean hasView() {
        return view != null;
    }

    /**
     * Worked example: with the last fix 5 s ago, both flags are false. At 8 s, signalRecent is
     * true and usable is false. At 10 s, both are true. While no satellite report has arrived for
     * over 7000 ms, each call with an aged fix drops satelliteCount by one.
     */
    public void updateState() {
        // Paused shows a fixed state: active, with neither flag set, and listeners are not
        // notified.
        if (paused) {
            gnssActive = true;
            signalRecent = false;
            usable = false;
            fixEvent = false;

            synchronized (lock) {
                if (view != null) {
                    view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
                }
            }
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();

        boolean prevSignalRecent = signalRecent;
        boolean prevUsable = usable;

        if ((currentTime - lastFixTime) < SIGNAL_RECENT_TIME) {
            signalRecent = false;
            usable = false;
        } else {
            signalRecent = true;
            if ((currentTime - lastFixTime) < USABLE_TIME) {
                usable = false;
            } else {
                usable = true;
            }
            if (currentTime - lastSatelliteTime > 7000 && satelliteCount > 0) {
                satelliteCount--;
            }
        }

        // Listeners are told only when a flag actually flips, not on every periodic call.
        if (prevSignalRecent != signalRecent || prevUsable != usable) {
            notifyListeners();
        }

        synchronized (lock) {
            if (view != null) {
                view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
            }
        }
    }

    public interface StateListener {
        void onStateChanged(boolean signalOk, boolean signalExpired, int satsCount, int satsActive);
    }

    /**
     * Created lazily by addListener; it stays null until the first listener is added.
     */
    private ArrayList<StateListener> listeners;

    public void removeListener(StateListener listener) {
        try {
            if (listeners != null) {
                listeners.remove(listener);
            }
        } catch (UnsupportedOperationException e) {
            Log.v("GPSTool", "removing listener exception");
        }
    }

    public void onStart() {
    }

    public void onPause() {
    }

    /**
     * Registers the status source for the current API level, without touching the paused flag.
     */
    public void resume() {
        registerListener();
    }

    /**
     * Each fix resets both flags to false and notifies listeners only if either flag was set. It
     * then copies the state into gpsStatus.
     */
    public void onLocationUpdate(GpsLocation newLocation) {
        lastLocation.set(newLocation);
        accuracy = newLocation.getAccuracy();
        lastFixTime = SystemClock.elapsedRealtime();

        // reset signal-ok flags
        boolean prevSignalRecent = signalRecent;
        boolean prevUsable = usable;
        signalRecent = false;
        usable = false;

        if (prevSignalRecent || prevUsable) {
            notifyListeners();
        }

        // gpsStatus is refreshed only here, so getGpsStatus reflects the state at the last fix,
        // not later aging by updateState.
        gpsStatus.accuracy = accuracy; // current precision in meters
        gpsStatus.active = gnssActive; // module state
        gpsStatus.signalRecent = signalRecent;
        gpsStatus.usable = usable;
        gpsStatus.fixEvent = fixEvent;
        gpsStatus.satellitesUsed = usedSatelliteCount;

        gpsStatus.satellitesVisible = satelliteCount;

        synchronized (lock) {
            if (view != null) {
                view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
            }
        }
    }

    public void addListener(StateListener listener) {
        if (listeners == null) listeners = new ArrayList<>();
        if (listeners != null) listeners.add(listener);
    }

    /**
     * Pausing unregisters the status source so no satellite updates arrive; unpausing registers it
     * again. The view is told either way.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            unregisterListener();
        } else {
            registerListener();
        }
        synchronized (lock) {
            if (view != null) {
                view.setPause(paused);
            }
        }
    }

    @Override
    public void reload() {
        super.reload();
        synchronized (lock) {
            if (view != null) {
                view.loadPreferences();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair pair) {
        onLocationUpdate(pair.end);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_STOPPED:
                usable = true;

                notifyListeners();
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    try {
                        // If a SecurityException is thrown, the previous status object stays in
                        // place and updateSatellites counts from it, or returns if it was never
                        // filled.
                        legacyStatus = locationManager.getGpsStatus(legacyStatus);
                    } catch (SecurityException e) {
                    }
                    updateSatellites();
                }

                break;
            default:
                break;
        }
    }

    private void updateSatellites() {
        // Stamped before the null check, so even a report that yields no status object postpones
        // the count decay in updateState.
        lastSatelliteTime = SystemClock.elapsedRealtime();

        if (legacyStatus == null) return;

        int cnt = 0;
        int cntUsed = 0;

        float azi = 0;
        float ele = 0;

        for (GpsSatellite sat : legacyStatus.getSatellites()) {
            int prn = sat.getPrn();
            if (prn < 1 || prn > 64) continue;

            azi = sat.getAzimuth();
            ele = sat.getElevation();

            if (azi > 360 || azi < 0 || ele > 90 || ele < 0) continue;

            cnt++;

            if (sat.usedInFix()) {
                cntUsed++;
            }
        }

        satelliteCount = cnt;
        usedSatelliteCount = cntUsed;

        synchronized (lock) {
            if (view != null) view.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     try {
                                         view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
                                     } catch (NullPointerException ignored) {
                                     }
                                 }
                             }
            );
        }
    }

    public void setView(View v) {
        synchronized (lock) {
            // v must be a GpsStatusView or null, since the cast fails on any other View.
            view = (GpsStatusView) v;
            if (view != null) {
                view.setNightMode(nightMode);
                // Pushes night mode and the current state immediately, so a newly attached view
                // does not wait for the next update.
                view.updateStatus(gnssActive, signalRecent, usable, fixEvent, accuracy, satelliteCount, usedSatelliteCount);
            }
        }
    }

    public View createView(Context ctx, int x, int y, int w, int h) {
        // Unlike setView, this assigns the view without taking lock and does not push night mode
        // or the current status.
        view = new GpsStatusView(ctx);

        if (view != null) {
            view.initSize(x, y, w, h);
            view.loadPreferences();
        } else {
            return null;
        }
        return view;
    }

    public void clearView() {
        synchronized (lock) {
            view = null;
        }
    }

    public void detachView() {
        clearView();
    }

    /**
     * Sends signalRecent as signalOk and usable as signalExpired. It returns true whether or not
     * any listener exists.
     */
    public boolean notifyListeners() {
        if (listeners != null) {
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                StateListener listener = listeners.get(i);
                if (listener != null) {
                    listener.onStateChanged(signalRecent, usable, satelliteCount, usedSatelliteCount);
                }
            }
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GpsStatusEvent evt) {
        // Only recorded here; the value appears at the next view update or listener call.
        fixEvent = (evt.state == GpsStatusEvent.EventState.TRUE);
    }
}
