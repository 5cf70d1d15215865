/*
 * Turns incoming GPS fixes into a corrected speed and bearing and can trigger reverse geocoding.
 * onNewLocation first validates each fix against coordinate ranges and a jump check against the
 * last accepted fix. It then corrects speed and bearing, feeds the speed into a three-sample
 * filter, copies the fix into mLocation, schedules address lookups and picks the reported speed.
 * mLocation, prevLocation and speedFilter are static, so all instances share them; run and stop
 * attach and detach the address listener.
 */
package com.valnozo.core;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;

import com.valnozo.lib.AddressDetector;
import com.valnozo.lib.SensorFilter;
import com.valnozo.toolcore.location.GpsLocation;

import java.util.List;

public class LocationProcessor implements AddressDetector.OnAddressFoundListener {

	private static String TAG = "LocationProcessor";
	/**
	 * In m/s. Fixes at or below this speed, or with accuracy of 25 or worse, skip the distance
	 * cross-check and keep their reported speed, capped at 515.
	 */
	private static final float MIN_PROCESSED_SPEED = 4.67f;

    private Context mContext;

    private static GpsLocation mLocation = new GpsLocation("none");
    static SensorFilter speedFilter = new SensorFilter(3);
	private boolean isRunned = false;
	SensorFilter timeFilter = new SensorFilter(7);

	private static GpsLocation prevLocation;

	private AddressDetector adrDetector = null;

	public boolean moving = false;
	private boolean speedValid = false;

	private float lastMovingBearing = 0;
	public float currSpeed = 0;
	public float prevSpeed = 0;
	private float currAccel = 0;

	public boolean isValidLocation = false;

	long lastLocationTime = 0;
	final static long slowLocationPeriod = 60000;
	final static long fastLocationPeriod = 60000;
	long nextSlowLocationTime = 0;
	long nextFastLocationTime = 0;
	/**
	 * Starts high so that the first stationary fix triggers a lookup. Afterwards it holds the
	 * previous fix's accuracy.
	 */
	float lastLocationAcc = 3000;
	private boolean autoLocationAddress = false;

	private boolean useSlowSpeed = true;
	private float slowSpeedThreshold = 1.94f; // in m/s

	public LocationProcessor(Context context) {
		mContext = context;
		adrDetector = new AddressDetector(mContext);
	}

	protected static boolean isValidLocation(GpsLocation newLocation) {
		double latitude = Math.abs(newLocation.getLatitude());
		double longitude = Math.abs(newLocation.getLongitude());
		double altitude = newLocation.getAltitude();
		// Rejects fixes with altitude outside -1000..18000 m and fixes within 0.01 degrees of 0,0
		// on both axes.
		boolean validLocation = (newLocation != null && latitude <= 90
				&& longitude <= 180 && altitude < 18000 // plausible altitude range
				&& altitude > -1000 && (latitude > 0.01 || longitude > 0.01));

		if (!validLocation)
			return false;

		if (prevLocation != null) {
			// compare the distance between last location and current one with
			// speed: when the speed derived from the distance exceeds the
			// average reported speed by more than 50 m/s per second, it is an error
			float distance = prevLocation.distanceMetersTo(newLocation);
			// Example: a 1000 m jump over 2 s with both reported speeds 10 m/s gives calcSpeed 500
			// and avgSpeed 10, and (500-10)/2 = 245 > 50, so the fix is rejected.
			if (distance > 100) {
				double time = (double) (newLocation.getTime() - prevLocation.getTime()) / 1000.0;
				float calcSpeed = (float) (distance / time);
				float avgSpeed = (prevLocation.getSpeed() + newLocation.getSpeed()) / 2;
				if ((calcSpeed - avgSpeed) / time > 50) {
					Log.e(TAG, "Invalid location distance");
					validLocation = false;
				}

			}
		}

		// Only accepted fixes become prevLocation, so one rejected outlier does not become the
		// reference for the next fix.
		if (validLocation) {
			prevLocation = newLocation;
		}

		return validLocation;
	}

	public static boolean isValidSpeed(Location gpsLocation,
			Location netLocation, float gpsAlpha, float netAlpha) {
		boolean res = true;

		// Only gpsLocation's speed is checked, against the same 515 m/s ceiling used in
		// newSpeedBearingCalc.
		if (gpsLocation.getSpeed() > 515) {
			res = false;
		}

		return res;
	}

	private float newSpeedBearingCalc(GpsLocation newLocation) {
		float fresSpeed = newLocation.getSpeed();
		boolean embedded = false;

		float accuracy = newLocation.getAccuracy();
		if (accuracy < 25 && newLocation.getSpeed() > MIN_PROCESSED_SPEED) {
			long newTime = newLocation.getTime();

			// mLocation still holds the previously processed fix here, because onNewLocation
			// overwrites it only after this method returns.
			float elapsedMs = newTime - mLocation.getTime();

			float distance = mLocation.distanceMetersTo(newLocation);
			moving = (distance > 0.5);
			// speed derived from the distance between the fixes
			float calcSpeed = distance * 1000.f / elapsedMs;
			if (Float.isNaN(calcSpeed)) {
				calcSpeed = 0;
			}
			if (calcSpeed > 515) {
				calcSpeed = 515;
			}

			currAccel = 0;
			speedValid = (newLocation.getSpeed() < 515);
			// A fix keeps its reported speed, subject to the spike rules below, when the fixes
			// show more than 0.56 m/s of motion; otherwise the distance-based speed replaces it.
			if ((calcSpeed > 0.56) && speedValid) {
				// A near-zero reported speed is replaced by prevSpeed when prevSpeed exceeds 1.4
				// and currAccel, measured against currSpeed, exceeds 30.
				if (fresSpeed < 0.1f) {
					float oldSpeed = currSpeed;
					float newSpeed = fresSpeed;
					currAccel = (newSpeed - oldSpeed) / (elapsedMs / 1000);
					if ((prevSpeed > 1.4f) && (currAccel > 30)) {
						fresSpeed = prevSpeed;
						embedded = true;
					}
				}
				// Starting from rest, speeds under 1.4 m/s are forced to zero.
				if (prevSpeed < 0.1f && fresSpeed < 1.4f) {
					fresSpeed = 0;
					embedded = true;
				}
				speedValid = true;
			} else {
				fresSpeed = calcSpeed;
			}
		} else {
			speedValid = true;
			if (fresSpeed > 515)
				fresSpeed = 515;
		}
		// Substituted or near-zero speeds reuse the last moving bearing, so the heading does not
		// change while stopped.
		if (embedded || (fresSpeed < 0.1)) {
			newLocation.setBearing(lastMovingBearing);
		} else {
			lastMovingBearing = newLocation.getBearing();
		}
		// Resetting prevSpeed to 0 after a substitution means the next fix in this branch is
		// zeroed if it is below 1.4 m/s.
		if (embedded)
			prevSpeed = 0;
		else
			prevSpeed = fresSpeed;

		return fresSpeed;
	}

	private void processForAddress(float crSpeed) {
		if (autoLocationAddress) {
			long newTime = mLocation.getTime();

			// Converts m/s to km/h. For example, 1.5 m/s is 5.4 km/h, which takes the slow branch:
			// at most one lookup of mode 0 per slowLocationPeriod. Below 1 km/h, a lookup runs
			// only when accuracy improves; faster speeds use mode 1.
			float newSpeed = (float) (crSpeed * 3.6);
			if (adrDetector != null) {
				if (newSpeed < 1) {
					if (mLocation.getAccuracy() < lastLocationAcc)
						adrDetector.findLocationAddress(mLocation, 0, false);
				} else if (newSpeed <= 6 && newTime > nextSlowLocationTime) {
					nextSlowLocationTime = newTime + slowLocationPeriod;
					adrDetector.findLocationAddress(mLocation, 0, false);
				} else if (newTime > nextFastLocationTime) {
					nextFastLocationTime = newTime + fastLocationPeriod;
					adrDetector.findLocationAddress(mLocation, 1, false);
				}
			}
		}
	}

	public void detectSlowSpeed(boolean detect) {
		useSlowSpeed = detect;
	}

	public void detectSlowSpeed(boolean detect, float threshold) {
		useSlowSpeed = detect;
		slowSpeedThreshold = threshold;
	}

	public boolean isRunned() {
		return isRunned;
	}

	public boolean isSlowSpeedAllowed() {
		return useSlowSpeed;
	}
	
	public boolean onNewLocation(GpsLocation newLocation) {
		synchronized (this) {
			float crSpeed = 0;
			// An invalid fix returns before any state changes.
			if (!isValidLocation(newLocation)) {
				return false;
			}
			isValidLocation = true;
			float newAcc = newLocation.getAccuracy();

			crSpeed = newSpeedBearingCalc(newLocation);
			// The filter is fed on every valid fix, even when the average is not used.
			float avgSpeed = speedFilter.Average(crSpeed);

			mLocation.set(newLocation);
			lastLocationTime = mLocation.getTime();

			processForAddress(crSpeed);

			// Example with a threshold of 1.94: if currSpeed is 3 and crSpeed is 1, the speed
			// drops straight to 1. If currSpeed is 1.5, the filtered average is used.
			if (useSlowSpeed && crSpeed < slowSpeedThreshold) {
				if (currSpeed > slowSpeedThreshold && currSpeed > crSpeed) {
					currSpeed = crSpeed;
				} else {
					// keep averaged speed
					currSpeed = avgSpeed;
				}
			} else {
				currSpeed = crSpeed;
			}
			
			mLocation.setSpeed(currSpeed);
			lastLocationAcc = newAcc;
			// Reports the validity computed in newSpeedBearingCalc, not isValidLocation.
			return speedValid;
		}
	}
	
	/**
	 * onNewLocation does not check isRunned, so run and stop only control address callbacks.
	 */
	public void run() {
		isRunned = true;
		if (adrDetector != null) {
			adrDetector.setOnAddressFoundListener(this);
		}
	}

	public void stop() {
		isRunned = false;
		if (adrDetector != null) {
			adrDetector.removeOnAddressFoundListener(this);
		}
	}
	
	@Override
	public boolean onAddressFound(AddressDetector detector, int index,
			List<Address> addresses) {
		return false;
	}


}
