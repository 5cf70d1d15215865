/*
 * Shows the latest GPS heading and a time-weighted average speed on a CompassView, and registers
 * itself under "Compass" with the application's component list along with its location
 * permissions. Location pairs arrive through EventBus on the main thread, and updateLocation then
 * stores bearing and speed, folds the speed into a running distance and time sum, and pushes the
 * bearing and the average to the view. Calls into the view and changes to the view field in
 * setView and releaseView hold lock, while the averaging fields are guarded by averageLock. Action
 * 1 in view mode 1 restarts the average.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.views.CompassView;
import com.valnozo.lib.ControlView;
import com.valnozo.lib.SensorTool;
import com.valnozo.toolcore.location.GpsLocation;

import app.location.model.LocationPair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CompassTool extends SensorTool implements
        GPSTool.StateListener, ControlView.ActionListener {
    /**
     * The same two permissions are handed to registration as both the primary and the backup list.
     */
    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] locationPermissionsBackup = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};



    /**
     * Null until createView or setView supplies a view and again after releaseView, so every
     * update checks it first.
     */
    CompassView compassView = null;
    private Object lock = new Object();
    private int tickCount = 0;
    private float bearing = 0f;
    private float speed = 0f;
    /**
     * tick returns early while this is true, and setView copies it to a new view's paused flag.
     */
    private boolean listening = true;
    /**
     * Holds the last enginesOn value from onStateChanged so that setView can apply it to a view
     * attached later.
     */
    private boolean inputTimeout = true;
    /**
     * Zero means no fix has been seen yet; updateLocation seeds it with the first fix's time so
     * that fix adds no elapsed time.
     */
    private long lastTime = 0;
    private float elapsedWeight = 0f;
    private double distanceSum = 0.0d;
    private float averageSpeed = 0f;  // average speed since the last reset
    private Object averageLock = new Object();
    private boolean nightMode = false;


    public CompassTool(Context context) {
        super(context);
        usesLocation = true;
        registerTool(context);
    }

    /**
     * Weights each speed by the seconds since the previous fix, so the average is total distance
     * over total time. Example: lastTime 10000, fix at 12000 with speed 5 gives delta_t 2,
     * distanceSum 10, weight 2, average 5; a fix at 13000 with speed 8 adds 8 and 1 for an average
     * of 18/3 = 6. While no time has elapsed, such as on the first fix, the current speed is used
     * instead.
     */
    private void accumulate(float speed, long currentTime) {
        synchronized (averageLock) {
            float delta_t = (currentTime - lastTime) / 1000f;
            float weight = delta_t;
            distanceSum += speed * delta_t;
            elapsedWeight += weight;
            if (elapsedWeight > 0f)
                averageSpeed = (float) (distanceSum / elapsedWeight);
            else
                averageSpeed = speed;
            lastTime = currentTime;
        }
    }

    /**
     * Starts the average over from the last stored speed; lastTime is kept so the next fix is
     * weighted by the time since the previous fix.
     */
    private void resetAverage() {
        synchronized (averageLock) {
            elapsedWeight = 0f;
            averageSpeed = speed;
            distanceSum = 0.0d;
        }
    }

    private void registerTool(Context context) {
        SpeedometerApplication app = (SpeedometerApplication) context.getApplicationContext();
        app.mComponents.add("Compass", 0, true, locationPermissions, locationPermissionsBackup);
    }

    /**
     * The view receives the average rather than the instantaneous speed; bearing and speed are
     * stored outside the lock so setView can replay the bearing.
     */
    public void updateLocation(GpsLocation loc) {
        if (lastTime == 0)
            lastTime = loc.getTime();
        float bearingNow = loc.getBearing();
        float speedNow = loc.getSpeed();
        bearing = bearingNow;
        speed = speedNow;
        accumulate(speed, loc.getTime());
        synchronized(lock) {
            if (compassView != null) {
                compassView.setBearing(bearingNow);
                compassView.setSpeed(averageSpeed);
            }
        }
    }

    /**
     * Copies the flag to the view's paused field, then unregisters from EventBus when it is true
     * and registers when it is false, so location events only arrive while it is false.
     */
    public void setListening(boolean isListening) {
        listening = isListening;
        synchronized(lock) {
            if(compassView != null)
                compassView.paused = isListening;
        }
        if(isListening)
            EventBus.getDefault().unregister(this);
        else
            EventBus.getDefault().register(this);
    }

    /**
     * Only enginesOn is used; the timeout arguments are ignored.
     */
    @Override
    public void onStateChanged(boolean enginesOn, boolean timeout_flag, int timeout,
                               int maxTimeout) {
        inputTimeout = enginesOn;
        synchronized(lock) {
            if(compassView != null)
                compassView.setInputTimeout(inputTimeout);
        }

    }

    /**
     * While not listening, counts calls and wraps the count back to 0 on every fifth.
     */
    public void tick() {
        if (listening)
            return;
        tickCount++;
        if ((tickCount / 5) >= 1) {
            tickCount = 0;
        }
    }

    /**
     * Returns true only when it handled the action, so other actions and modes are left to other
     * listeners.
     */
    @Override
    public boolean onAction(ControlView view, int what, int a1, int a2, int a3) {
        if(what == 1) {
            // action 1 in view mode 1 restarts the speed averaging
            if(compassView != null && compassView.getMode() == 1) {
                resetAverage();
                return true;
            }
        }
        return false;
    }

    public void onStart() {}
    public void onStop() {}

    @Override
    public void reload() {
       super.reload();
        synchronized(lock) {
            if(compassView != null)
                compassView.loadPreferences();
        }
    }

    /**
     * Replays the stored night mode, paused flag, input timeout and bearing onto the new view;
     * speed is not replayed, so the average appears on the next fix.
     */
    public void setView(View view) {
        synchronized(lock) {
            compassView = (CompassView)view;
            if(compassView != null) {
                compassView.setNightMode(nightMode);
                compassView.paused = listening;
                compassView.setInputTimeout(inputTimeout);
                compassView.setBearing(bearing);
                compassView.setOnActionListener(this);
            }
        }
    }


    /**
     * Assigns the field without taking lock and sets no action listener; those and the stored
     * state are applied when setView is called.
     */
    public View createView(Context context, int w, int h, int smallWidth, int smallHeight) {
        compassView = new CompassView(context);
        if (compassView != null) {
            compassView.initSize(w, h, smallWidth, smallHeight);
            compassView.loadPreferences();
        }
        return compassView;
    }

    public void releaseView() {
        synchronized(lock) {
            compassView = null;
        }
    }

    public void onDestroy() {
        releaseView();
    }

    public float getBearing() {
        return bearing;
    }

    public View getView() {
        return compassView;
    }

    public boolean hasView() {
        return (compassView != null);
    }

    /**
     * Only the end location of the pair is used.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationPair pair) {
        updateLocation(pair.end);
    }
}
