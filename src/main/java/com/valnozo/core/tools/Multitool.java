/*
 * Measures acceleration runs from GPS fixes and feeds a MultitoolView with run times,
 * acceleration, altitude and average speeds. Average speed, speed and location events come from
 * EventBus on the main thread, but only while the tool is registered, which setPause controls.
 * setLocation detects a start when speed rises above a small threshold and extrapolates the true
 * start time. It then interpolates when two speed thresholds and a distance mark were crossed.
 * oneSecUpdate ends a run after 60 ticks, and a long click in racer mode arms and clears it.
 * racerAccess guards race state and viewAccess guards the view reference; where both are held,
 * racerAccess is taken first.
 */
package com.valnozo.core.tools;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.valnozo.core.SpeedometerApplication;
import com.valnozo.core.location.ResetSplitAverageEvent;
import com.valnozo.core.location.SpeedChangedEvent;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.MultitoolView;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.UlysseToolView;
import com.valnozo.toolcore.events.AverageSpeedEvent;
import com.valnozo.toolcore.events.LocationChangedEvent;
import com.valnozo.toolcore.location.GpsLocation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Multitool extends UlysseTool implements UlysseToolView.OnActionListener {

	/** Public settings **/
	
	// multitool mode
	public static final String PREF_MODE 		= "PREF_MT_MODE";
	/**
	 * Both keys are written only by saveState, from the view's mode and extended flag.
	 */
	public static final String PREF_EXT_MODE	= "PREF_MT_EXT_MODE";

	
	/**  RACING STUFF BEGINS HERE ***/
	
	
	private static double		EDGE_100			= 100 / 3.6;
	/**
	 * Thresholds in the units of fix speeds, which DataConverter turns into km/h by multiplying by
	 * 3.6. They are static, so all instances share them. onUpdatePreferences replaces both; this
	 * starting value equals what its case 1 computes, 60 / 2.236936.
	 */
	private static double		EDGE_60				= 26.822403501933;
	
	private static final int COMPONENT_CATEGORY = 0;

    private static final String COMPONENT_NAME = "Racing Meter";

    /**
     * Handed to the application's component list together with the component name and category.
     */
    private static final String[] permissions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] descriptions = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

	

	/**
	 * Distance from the start fix whose crossing time becomes racingQuoterTime.
	 */
	private static final double QUOTER_MILE_METERS = 402.5764895330113;


	private static String TAG = "Multitool";
	
	Context mContext = null;

	// views
	MultitoolView mView = null;
	private Object viewAccess = new Object();
	

	// racing timer
	private int racerTimer = 0;
	private int stopTimer = 0;
	private Object racerAccess = new Object();
	private Boolean inRacing = false;
	private boolean racingArmed = false;
	
	/**
	 * Fixes counted since the start. The detection call itself makes it 1, so 2 triggers the
	 * start-time extrapolation and values above 2 allow interpolation.
	 */
	private int raceLocations = 0;
	
	GpsLocation lastLocation = null; 
	/**
	 * Holds the last slow fix before detection; its time is later overwritten with the
	 * extrapolated start.
	 */
	GpsLocation racingStartLocation = null;
	GpsLocation racingDetectLocation = null;
	GpsLocation racingCalcLocation = null;

	/**
	 * Zero means not yet measured, so each mark is interpolated at most once per run, and all
	 * three nonzero ends the run.
	 */
	private long racing60Time = 0;
	private long racing100Time = 0;
	private long racingQuoterTime = 0;
	
	
	// freeze display
	private boolean freeze = false;

	private float currSpeed =0;
	private float averageSplitSpeed = 0;
	private float averageTripSpeed = 0;
	private float averageTripTotalSpeed = 0;
	
	// speed units
	int mSpeedUnits = 0;
	
	// split average reset request
	public boolean beginSplitAverage = false;

	// night mode
	private boolean nightMode = false;

	public Multitool(Context context) {
		super(context);

		mContext = context;

		// Flags telling the base class which update callbacks this tool uses.
		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;

		setComponentInfo(mContext);
	}

    private void setComponentInfo(Context context) {
        SpeedometerApplication sa = (SpeedometerApplication)(context.getApplicationContext());
        
        // The cast requires the application context to be a SpeedometerApplication.
        sa.mComponents.add(COMPONENT_NAME, COMPONENT_CATEGORY, true, permissions, descriptions);
    }


	private void updateRacerView() {
		synchronized (viewAccess) {
			if(mView != null) {
				mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
			}
		}
	}

	/**
	 * Pushes cached night mode, averages and last altitude so that a reattached view shows current
	 * values straight away.
	 */
	@Override
	public void attachView(View view) {
		synchronized (viewAccess) {
			mView = (MultitoolView) view;
			if(mView != null) {
				mView.setNightMode(nightMode);
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
				if(lastLocation != null)
					mView.setAltitude((float) lastLocation.getAltitude());
				mView.setOnActionListener(this);
			}
		}
	}

	/**
	 * Registers this tool as the action listener so that long clicks reach onAction.
	 */
	@Override
	public View createView(Context context, int x, int y, int w, int h) {
		mView = new MultitoolView(context);
		if(mView != null) {
			mView.init(x, y, w, h);
			mView.onUpdatePreferences();
			mView.setOnActionListener(this);
		}
		else
			return null;
		return mView;
	}

	@Override
	public void destroyView() {
		synchronized (viewAccess) {
			if(mView != null)
				mView.setOnActionListener(null);
			mView = null;
		}
	}

	/**
	 * Detaching also drops the view reference and its listener, so a later attachView must supply
	 * the view again.
	 */
	@Override
	public void detachView() {
		destroyView();
	}

	@Override
	public View getView() {
		return mView;
	}

	@Override
	public boolean hasView() {
		return mView != null;
	}

	@Override
	public void oneSecUpdate() {
		if(freeze)
			return;
		
		boolean updateView = false;

		// when a racing is running we are looking for stop condition
		synchronized (racerAccess) {
			if(inRacing) {
				// Counts ticks since the run started. The run times out on the 60th tick even if
				// some marks are still zero.
				racerTimer ++;
				// racing timeout
				if(racerTimer >= 60) {
				    inRacing = false;
					updateView = true;
				}
			}
		}
		
		// The view update happens after the race lock is released and keeps the lock order.
		if(updateView) {
			synchronized (viewAccess) {
				if(mView != null) {
					// hide the race indicators
					mView.stopRacing();
					mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
				}
			}
		}

	}

	@Override
	public void onUpdatePreferences() {
		super.onUpdatePreferences();
		// update preferences
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs != null) {
			// reading speed and distance units
			mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			// Converts the display-unit thresholds into fix-speed units; for example, km/h gives
			// EDGE_100 = 100 / 3.6 ≈ 27.78 and EDGE_60 ≈ 16.67.
			switch (mSpeedUnits) {
			case 1:
				EDGE_100 = 100.0/2.236936;
				EDGE_60 = 60.0/2.236936;
				break;
			case 2:
				EDGE_100 = 100.0/1.943844;
				EDGE_60 = 60.0/1.943844;
				break;
			default:
				EDGE_100 = 100.0/3.6;
				EDGE_60 = 60.0/3.6;
				break;
			}
		}
		
		synchronized (viewAccess) {
			if(mView != null) {
				mView.onUpdatePreferences();
			}
		}
	}

	@Override
	public void onProfileChanged() {

	}

	@Override
	public void onBeginProfileChange() {

	}

	@Override
	public void setCarMode(boolean carMode) {
	}

	@Override
	public void setNightMode(boolean _nightMode) {
		nightMode = _nightMode;
		if(mView != null)
			mView.setNightMode(nightMode);
	}

	@Override
	public void setPause(boolean _freeze) {
		// Pausing discards the run in progress and all its times. The armed flag is left
		// unchanged.
		freeze = _freeze;
		if(freeze) {
			synchronized (racerAccess) {
				inRacing = false;
				raceLocations = 0;
				racing60Time = 0;
				racing100Time = 0;
				racingQuoterTime = 0;
				synchronized (viewAccess) {
					if(mView != null) {
						mView.stopRacing();
					}
				}
			}
		}

		// This is the only place the tool subscribes, so no events arrive until setPause(false)
		// has been called.
		if (freeze) 
			EventBus.getDefault().unregister(this);
		else 
			EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AverageSpeedEvent event) {
		setAverageSpeeds(event.tripSpeed, event.tripTotalSpeed, event.splitSpeed);	
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(SpeedChangedEvent event) {
		setSpeed(event.speed);
		// A one-shot request: the next speed event posts a single ResetSplitAverageEvent and
		// clears the flag.
		if(beginSplitAverage) {
			beginSplitAverage = false;
			EventBus.getDefault().post(new ResetSplitAverageEvent());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(LocationChangedEvent event) {
		setLocation(event.current);	
	}
	
	@Override
	public void saveState() {
		int				mode;
		
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if(prefs != null) {
			synchronized (viewAccess) {
				// Without a view there is no mode to save, so nothing is written; commit writes
				// synchronously.
				if(mView == null)
					return;
				mode = mView.getMode();
				SharedPreferences.Editor edit = prefs.edit();
				
				edit.putInt(PREF_MODE, mode);
				edit.putBoolean(PREF_EXT_MODE, mView.isExtendedMode());
				// write changes
				edit.commit();
			}
		}
	}

	public void setSpeed(float speed) {
		currSpeed = speed;
	}

	public void setAverageSpeeds(float tripSpeed, float tripTotalSpeed, float splitSpeed) {
		averageTripSpeed = tripSpeed;
		averageTripTotalSpeed = tripTotalSpeed;
		averageSplitSpeed = splitSpeed;
		synchronized (viewAccess) {
			if(mView != null)
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
		}
	}

	public void setAverageTripSpeed(float speed) {
		averageTripSpeed = speed;
		synchronized (viewAccess) {
			if(mView != null)
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
		}
	}

	public void setAverageSplitSpeed(float speed) {
		averageSplitSpeed = speed;
		synchronized (viewAccess) {
			if(mView != null)
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
		}
	}

	public void setAverageTripTotalSpeed(float speed) {
		averageTripTotalSpeed = speed;
		synchronized (viewAccess) {
			if(mView != null)
				mView.setSpeedInfo(averageTripSpeed, averageTripTotalSpeed, averageSplitSpeed);
		}
	}

	public void setLocation(GpsLocation newLocation) {
		// The first fix only seeds lastLocation, because both speeds are needed to test for a
		// start.
		if(lastLocation == null) {
		    lastLocation = newLocation;
		    return;
		}
		
		float s2 = newLocation.getSpeed();
		float s1 = lastLocation.getSpeed();

		// accelerating over 1km/h 
		final boolean accelStart = (s1 < 0.278) && (s2 > 0.278);
		boolean updateView = false;


		// START CALCULATION OF RACING

		synchronized (racerAccess) {
			// first check starting of the movement 
			if( !accelStart && (!racingArmed || !accelStart || inRacing)) {

			} else {
				// moving start detected -- reset the racer and begin a new measurement
				stopTimer = 0;
				// Reached exactly when accelStart is true, whether or not a run is armed or in
				// progress, so any new start restarts the measurement.
				racingArmed = false;
				racerTimer = 0;
				raceLocations = 0;
				racingStartLocation = lastLocation;
				racingDetectLocation = newLocation;
				racing60Time = 0;
				racing100Time = 0;
				racingQuoterTime = 0;
				inRacing = true;
				updateView = true;
			}
		}

		if(updateView) {
			// show the racing start
			synchronized (viewAccess) {
				if(mView != null) {
					mView.setRacingData(racing60Time, racing100Time, racingQuoterTime, racingArmed);
					mView.startRacing();
				}
			}
		}

		// t1 is captured before lastLocation is replaced at the end of the method.
		long t1 = lastLocation.getTime();

		synchronized (racerAccess) {
			if(inRacing) {
				raceLocations ++;
				long tempTime = racingDetectLocation.getTime();
				if(raceLocations == 2) {
					// extrapolate the real start time back from the detection point
					long dT = tempTime - racingStartLocation.getTime();
					float v_1 = s2 - racingDetectLocation.getSpeed();
					// Example: dT 1000, detection speed 1 and s2 3 give v_1 = 2 and dT1 = 500, so
					// the start is placed 500 before the detection fix. Equal speeds give no
					// shift.
					long dT1 = (v_1 != 0) ? (long) (dT * (racingDetectLocation.getSpeed()/v_1)) : 0;
					tempTime -= dT1;
					racingStartLocation.setTime(tempTime);
				}

				if( (racing60Time == 0) && (raceLocations > 2) && (s2 > EDGE_60)) {
					double v_1 = EDGE_60 - s1;
					double dV = (s2 - s1);
					// Linear in speed between the two fixes. Example: s1 15, s2 18, threshold
					// 16.67 and a 1000 gap give dT ≈ 555, so the crossing is t1 + 555.
					long dT = (long) (v_1/dV*(newLocation.getTime() - t1));
					racing60Time = (t1 + dT) - racingStartLocation.getTime();
					if(racing60Time < 0)
						Log.e(TAG, "r60 v1=" + v_1 + " dV=" + dV + " dT=" + dT + " time=" + newLocation.getTime() + " last time=" + t1 + " start time=" + racingStartLocation.getTime());
				}

				if( (racing100Time == 0) && (raceLocations > 2) && (s2 > EDGE_100)) {
					double v_1 = EDGE_100 - s1;
					double dV = (s2 - s1);
					long dT = (long) (v_1/dV*(newLocation.getTime() - t1));
					racing100Time = (t1 + dT) - racingStartLocation.getTime();
					if(racing100Time < 0)
						Log.e(TAG, "r100 v1=" + v_1 + " dV=" + dV + " dT=" + dT + " time=" + newLocation.getTime() + " last time=" + t1 + " start time=" + racingStartLocation.getTime());
				}

				// Linear in distance: dS1 is what remained before the mark and dS2 - Q is the
				// overshoot. The result is measured from the extrapolated start time.
				if( (racingQuoterTime == 0) && (raceLocations > 2)) {
					double dS2 = newLocation.distanceMetersTo(racingStartLocation);
					if(dS2 > QUOTER_MILE_METERS) {
						double dS1 = QUOTER_MILE_METERS - lastLocation.distanceMetersTo(racingStartLocation);
						// Example: if the overshoot equals dS1, the fraction is 0.5, so the mark
						// falls halfway between the two fix times.
						racingQuoterTime = t1 + (long)(dS1/(dS2 - QUOTER_MILE_METERS + dS1)*(newLocation.getTime() - t1)) - racingStartLocation.getTime();
					}
				}
			}

			// Called on every fix, even when no run is in progress.
			updateRacerView();

			// stop the racing when all measurements are done
			if(	(racing60Time != 0) &&
					(racing100Time != 0)&&
					(racingQuoterTime != 0)) {
				// Java monitors are reentrant, so taking racerAccess again here while it is
				// already held does not block.
				synchronized (racerAccess) {
					inRacing = false;
				}
				synchronized (viewAccess) {
					if(mView != null) {
						mView.stopRacing();
					}
				}
			}
		} // END RACING CALCULATION

		
		// acceleration 
		float acceleration = (s2 - s1)/(newLocation.getTime() - t1);

		// save the last location
		lastLocation = newLocation;

		// Acceleration is the speed change divided by the time between the two fixes.
		synchronized (viewAccess) {
			if(mView != null) {
				mView.setAccel(acceleration);
				mView.setAltitude((float) lastLocation.getAltitude());
			}
		}
	}

	@Override
	public boolean onAction(UlysseToolView view, int action, int arg1, int arg2,
			int arg3) {
		
		// A long click in racer mode arms a run. A detected start clears racingArmed again.
		if((action == MultitoolView.ACTION_LONG_CLICK) && (mView != null) &&
				(mView.getMode() == MultitoolView.MODE_RACER)) {
			// arm the racing
			racingArmed = true;
			// This runs without racerAccess. Clearing the times lets the next detected start
			// record fresh marks.
			inRacing = false;
			racing60Time = 0;
			racing100Time = 0;
			racingQuoterTime = 0;
			mView.stopRacing();
			updateRacerView();
			return true;
		}
		// Every other action, or any action outside racer mode, is reported as not handled.
		return false;
	}

	
	@Override
	public void setDeviceOrientation(int _orientation) {
		
	}
}
