/*
 * Times a standing start from GPS fixes. A race starts when speed rises past 0.278 m/s, and the
 * times to reach speed60, speed100 and 402.58 m are each found by linear interpolation between
 * consecutive fixes and shown on a GaugeView. Fixes, orientation vectors and max-speed events
 * arrive through EventBus on the main thread. A race ends when all three times are set, after 60
 * calls to tick, or on setSuspended(true). View access holds lock, and race state is changed while
 * synchronized on started.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.location.LocationPlaceholder;
import com.valnozo.core.location.MaxSpeedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.GaugeView;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.SensorTool;
import com.valnozo.toolcore.location.GpsLocation;

import app.location.model.LocationPair;
import app.location.model.Vector3;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RacingTool extends SensorTool implements
        ControlView.ActionListener {

    /**
     * Tag for the error log written when an interpolated time comes out negative.
     */
    private static String TAG = "Multitool";
    // speed thresholds in m/s
    private static double speed100 = 27.77777777777778;
    /**
     * speed100 above is 100 km/h (100 / 3.6 = 27.78) and this is 60 mph (60 × 0.44704). reload
     * replaces both from the speed unit preference.
     */
    private static double speed60 = 26.822403501933;
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] locationPermissionsBackup = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Used by reload to read the current profile's preferences.
     */
    Context context = null;
    GaugeView view = null;
    private Object lock = new Object();
    /**
     * Incremented on each tick while a race runs; at 60 the race is ended.
     */
    private int count = 0;
    /**
     * TRUE while a race runs; set by a start in updateLocation and cleared by tick, by completing
     * all three times, or by setSuspended(true).
     */
    private Boolean started = Boolean.FALSE;
    /**
     * Set by action 1 in view mode 4, cleared when a race starts, and passed to the view with the
     * race times.
     */
    private boolean armed = false;
    /**
     * Counts fixes since the start: the second one corrects the start time and thresholds are
     * tested only from the third.
     */
    private int sampleCount = 0;

    /**
     * Previous fix; the first fix received is only stored here.
     */
    GpsLocation lastLocation = null;
    /**
     * Fix taken just before the start crossing, whose time is later moved to the estimated start
     * moment.
     */
    GpsLocation startLocation = null;
    /**
     * First fix taken above the start threshold.
     */
    GpsLocation currentLocation = null;
    /**
     * Race times are measured from the corrected start time; 0 means the mark has not been reached
     * yet.
     */
    private long time60 = 0;
    private long time100 = 0;
    private long time400 = 0;

    private boolean suspended = false;
    private float orientationC = 0;
    private float orientationA = 0;
    private float orientationB = 0;
    int unitMode = 0;

    /**
     * When true, the next MaxSpeedEvent clears it and posts a LocationPlaceholder.
     */
    public boolean pendingStart = false;
    private boolean nightMode = false;

    public RacingTool(Context context) {
        super(context);
        this.context = context;
        usesLocation = true;
        registerTool(context);
    }

    /**
     * Pushes all three times and the armed flag to the view under lock.
     */
    private void updateView() {
        synchronized (lock) {
            if (view != null)
                view.setRaceTimes(time60, time100, time400, armed);
        }
    }

    private void registerTool(Context context) {
        SpeedometerApplication app = (SpeedometerApplication) context.getApplicationContext();
        app.mComponents.add("Racing Meter", 0, true, locationPermissions, locationPermissionsBackup);
    }

    /**
     * Ends a race after 60 calls and stops the view's timer outside the started block, holding
     * lock only for the view update.
     */
    public void tick() {
        if (suspended)
            return;
        boolean isStopped = false;
        synchronized(started) {
            if (started) {
                count++;
                if (count >= 60) {
                    started = Boolean.FALSE;
                    isStopped = true;
                }
            }
        }

        if (isStopped) {
            synchronized(lock) {
                if(view != null) {
                    view.stopTimer();
                    view.setRaceTimes(time60, time100, time400, armed);
                }
            }
        }
    }

    /**
     * Arming clears any race in progress and its times, stops the view timer and shows the cleared
     * times.
     */
    @Override
    public boolean onAction(ControlView controlView, int action, int n1, int n2, int n3) {
        if (action == 1) {
            // action 1 in view mode 4 arms a new race
            if (view != null && view.getMode() == 4) {
                armed = true;
                started = Boolean.FALSE;
                time60 = time100 = time400 = 0;
                view.stopTimer();
                updateView();
                return true;
            }
        }
        return false;
    }

    public void onStart() {}
    public void onStop() {}
    public void onSpeedChanged(float speed) {}

    /**
     * The thresholds are static, so a reload changes them for every instance; a stored unit value
     * that is not an integer makes parseInt throw NumberFormatException.
     */
    @Override
    public void reload() {
        super.reload();
        SharedPreferences preferences = ProfileManager.getCurrentSharedPreferences(context);
        if (preferences != null) {
            unitMode = Integer.parseInt(preferences.getString("PREF_SPEED_UNITS", "1"));
            switch (unitMode) {
                case 1:
                    // 100 and 60 mph
                    speed100 = 44.704005836555;
                    speed60 = 26.822403501933;
                    break;
                case 2:
                    // 100 and 60 knots
                    speed100 = 51.44445747704034;
                    speed60 = 30.866674486224206;
                    break;
                default:
                    // 100 and 60 km/h
                    speed100 = 27.77777777777778;
                    speed60 = 16.666666666666668;
            }
        }
        synchronized(lock) {
            if(view != null) {
                view.loadPreferences();
            }
        }
    }

    /**
     * Detaches this listener from the view before dropping the reference so the old view stops
     * calling back.
     */
    public void clearView() {
        synchronized(lock) {
            if (view != null)
                view.setOnActionListener(null);
            view = null;
        }
    }

    /**
     * Replays orientation and, once a fix exists, altitude onto the new view; race times reach it
     * on the next update.
     */
    public void setView(View v) {
        synchronized(lock) {
            view = (GaugeView)v;
            if (view != null) {
                view.setNightMode(nightMode);
                view.setSpeeds(orientationA, orientationB, orientationC);
                if(lastLocation != null)
                    view.setAltitude((float) lastLocation.getAltitude());
                view.setOnActionListener(this);
            }
        }
    }

    public View createView(Context context, int w, int h, int smallWidth, int smallHeight) {
        view = new GaugeView(context);
        if (view != null) {
            view.initSize(w, h, smallWidth, smallHeight);
            view.loadPreferences();
            view.setOnActionListener(this);
        }
        return view;
    }

    public void onDestroy() {
        clearView();
    }

    public View getView() {
        return view;
    }

    public boolean hasView() {
        return (view != null);
    }

    /**
     * Stores the angles so setView can replay them, then forwards azimuth, pitch and roll to the
     * view.
     */
    public void setOrientation(float azimuth, float pitch, float roll) {
        orientationA = azimuth;
        orientationB = pitch;
        orientationC = roll;
        synchronized(lock) {
            if (view != null)
                view.setSpeeds(orientationA, orientationB, orientationC);
        }
    }

    /**
     * Each fix is compared with the previous one, so a single fix can't start or time a race.
     */
    public void updateLocation(GpsLocation loc) {
        if (lastLocation == null) {
            lastLocation = loc;
            return;
        }

        float currentSpeed = loc.getSpeed();
        float lastSpeed = lastLocation.getSpeed();
        boolean start = false;
        // A start is a rise across 0.278 m/s between two fixes, e.g. 0.1 then 0.5. Any such
        // crossing resets the times and starts a race, even while one is running and whether or
        // not it was armed.
        if ((lastSpeed < 0.278) && (currentSpeed > 0.278)) {
            start = true;
        }

        synchronized(started) {
            if (start || ((this.armed) && (start) && (!started))) {
                this.armed = false;
                count = 0;
                sampleCount = 0;
                startLocation = lastLocation;
                currentLocation = loc;
                time60 = time100 = time400 = 0;
                started = Boolean.TRUE;
                start = true;
            } else
                start = false;
        }
        // View calls happen outside the started block, holding only lock.
        if (start) {
            synchronized(lock) {
                if(view != null) {
                    view.setRaceTimes(time60, time100, time400, armed);
                    view.startTimer();
                }
            }
        }
        // Captured before lastLocation is replaced at the end of this method.
        long lastTime = lastLocation.getTime();
        synchronized (started) {
            if (started) {
                double ds;
                double dv;
                long dt;

                ++sampleCount;
                long stopTime = currentLocation.getTime();
                // On the second fix, moves the start back from currentLocation by a fraction of
                // the first interval. Example: start fix at 1000 and currentLocation at 2000 with
                // speed 1.0, and this fix at speed 3.0: part = 1/(3-1) = 0.5, delta = 1000 × 0.5 =
                // 500, so the start time becomes 1500.
                if ((sampleCount == 2) && (currentSpeed != currentLocation.getSpeed())) {
                    // calculate begin time
                    float part = currentLocation.getSpeed() / (currentSpeed - currentLocation.getSpeed());
                    long delta = (long) ((stopTime - startLocation.getTime()) * part);
                    startLocation.setTime(stopTime - delta);
                }
                // Example: lastSpeed 25, currentSpeed 28, speed60 26.82 and fixes 1000 apart give
                // ds 1.82, dv 3, dt 607, so the mark is placed 607 after the previous fix; a
                // negative result is logged with its inputs.
                if ((time60 == 0) && (sampleCount > 2) && (currentSpeed > speed60)) {
                    ds = (speed60 - lastSpeed);
                    dv = (currentSpeed - lastSpeed);
                    dt = (long) ((loc.getTime() - lastTime) * (ds / dv));
                    time60 = dt + lastTime - startLocation.getTime();
                    if (time60 < 0) {
                        Log.e(TAG, "r60 v1=" + ds + " dV=" + dv + " dT=" + dt + " time=" + loc.getTime() + " last time=" + lastTime + " start time=" + startLocation.getTime());
                    }
                }
                if ((time100 == 0) && (sampleCount > 2) && (currentSpeed > speed100)) {
                    ds = (speed100 - lastSpeed);
                    dv = (currentSpeed - lastSpeed);
                    dt = (long) (ds / dv * (loc.getTime() - lastTime));
                    time100 = dt + lastTime - startLocation.getTime();
                    if (time100 < 0) {
                        Log.e(TAG, "r100 v1=" + ds + " dV=" + dv + " dT=" + dt + " time=" + loc.getTime() + " last time=" + lastTime + " start time=" + startLocation.getTime());
                    }
                }
                // Interpolates by distance in the same way. This time is measured from the
                // corrected start time, like the other times.
                if (time400 == 0) {
                    if (sampleCount > 2) {
                        double distance = loc.distanceMetersTo(startLocation);
                        // Example: previous distance 390 and current distance 410 give remaining
                        // 12.58 and a denominator of 20, so the mark falls 0.629 of the way
                        // through the interval.
                        if (distance > 402.5764895330113) {
                            // interpolate the moment the distance mark was passed
                            double remaining = 402.5764895330113 - lastLocation.distanceMetersTo(startLocation);
                            time400 = (long) (remaining / (distance - 402.5764895330113 + remaining) * (loc.getTime() - lastTime)) + lastTime
                                    - startLocation.getTime();
                        }
                    }
                }
            }
            // Runs once per fix while a race is running, so the view keeps current times.
            updateView();
            // The race ends only after all three marks have been reached.
            if ((time60 != 0) && (time100 != 0) && (time400 != 0)) {
                synchronized (started) {
                    started = Boolean.FALSE;
                }
                synchronized (lock) {
                    if(view != null)
                        view.stopTimer();
                }
            }
        }
        // Speed change divided by the raw difference of the fix times, not by seconds.
        float accel = (currentSpeed - lastSpeed) / (loc.getTime() - lastTime);
        lastLocation = loc;
        synchronized (lock) {
            if (view != null) {
                view.setAccel(accel);
                view.setAltitude((float) loc.getAltitude());
            }
        }
    }

    /**
     * Suspending clears the race and its times and stops the timer; the tool unregisters from
     * EventBus while suspended and registers again when resumed.
     */
    public void setSuspended(boolean isSuspended) {
        suspended = isSuspended;
        if (suspended) {
            synchronized (started) {
                started = Boolean.FALSE;
                sampleCount = 0;
                time60 = time100 = time400 = 0;
                synchronized (lock) {
                    if (view != null)
                        view.stopTimer();
                }
            }
        }
        if( suspended)
            EventBus.getDefault().unregister(this);
        else
            EventBus.getDefault().register(this);
    }

    /**
     * Only the end location of the pair is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair pair) {
        updateLocation(pair.end);
    }

    /**
     * Vector components x, y, z are taken as azimuth, pitch, roll.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Vector3 orientation) {
        setOrientation(orientation.x, orientation.y, orientation.z);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MaxSpeedEvent event) {
        // onSpeedChanged is empty, so the event's only effect here is the pending placeholder
        // post.
        onSpeedChanged(event.speed);
        if(pendingStart) {
            pendingStart = false;
            EventBus.getDefault().post(new LocationPlaceholder());
        }
    }

}
