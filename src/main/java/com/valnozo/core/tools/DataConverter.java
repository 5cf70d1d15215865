/*
 * Converts distances and speeds into the user's chosen units and formats them with 0 to 3
 * decimals. A single shared instance is created from the first context passed to getInstance.
 * updatePreferences reads the unit keys from the current profile and sets the labels and
 * multipliers that every getter then applies. Until it has run, speeds convert to 0 because the
 * speed multiplier starts at 0.0, while distances already use kilometres.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;

public class DataConverter {

	private static DataConverter mThis = null;
	private final Context mContext;

	private DataConverter(final Context context) {
		mContext = context;
	}

	/**
	 * Later calls ignore their context and return the instance built from the first one.
	 */
	public static DataConverter getInstance(final Context context) {
		if (mThis == null) {
			synchronized (DataConverter.class) {
				if (mThis == null)
					mThis = new DataConverter(context);	
			}
		}
		return mThis;
	}
	
	/**
	 * Indexed by the clamped decimal count, so dec 5 picks "%.3f" and dec -1 picks "%.0f".
	 */
	private static String[] decFormat = {"%.0f", "%.1f", "%.2f", "%.3f"};

	private int mDistUnits = 0;
	private int mSpeedUnits = 0;

	String strDistanceUnits = "km";
	String strSpeedUnits = "km/h";
	protected double distCoeff = 0.001;
	private double mSpeedCoeff = 0.0;
	
	/**
	 * Example: dist 1500 with distCoeff 0.001 and dec 1 gives "1.5". String.format uses the
	 * default locale, so the decimal separator can differ.
	 */
	public String getDistanceString(double dist, int dec) {
		double d = dist * distCoeff;
		return String.format(decFormat[dec > 3 ? 3 : (dec < 0 ? 0 : dec)], d);
	}
	
	public String getDistanceUnits() {
		return strDistanceUnits;
	}

	public double getDistanceValue(double dist) {
		return dist * distCoeff;
	}

	public String getSpeedString(final float speed, final int dec) {
		double d = speed * mSpeedCoeff;
		return String.format(decFormat[dec > 3 ? 3 : (dec < 0 ? 0 : dec)], d);
	}
	
	public String getSpeedUnits() {
		return strSpeedUnits;

	}

	public float getSpeedValue(final float speed) {
		return (float) (speed * mSpeedCoeff);
	}

	public void updatePreferences() {
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(mContext);
		if (prefs != null) {
			// reading global preferences

			// distance units
			// A missing key gives "1"; a non-numeric value makes parseInt throw.
			mDistUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
			Resources res = mContext.getResources();

			// Cases 1 and 2 share the same multiplier and differ only in the label resource.
			switch (mDistUnits) {
			case 1:
				strDistanceUnits = res.getString(R.string.dist_units_miles_f);
				distCoeff = 0.000621;
				break;

			case 2:
				strDistanceUnits = res.getString(R.string.dist_units_miles_y);
				distCoeff = 0.000621;
				break;

			case 3:
				strDistanceUnits = res.getString(R.string.dist_units_naval);
				distCoeff = 0.00054;
				break;

			default:
				strDistanceUnits = res.getString(R.string.dist_units_km);
				distCoeff = 0.001;
				break;
			}			

			// speed units
			mSpeedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
			// Runs after the distance switch and overwrites strDistanceUnits and distCoeff for the
			// default and knots cases. Case 1 keeps the distance label.
			switch (mSpeedUnits) {
			// Example: distance pref 2 with speed pref 0 ends with the km label and 0.001,
			// whatever the distance switch chose.
			default:
				strSpeedUnits = res.getString(R.string.speed_units_km);
				mSpeedCoeff = 3.6;
				strDistanceUnits = res.getString(R.string.dist_units_km);
				distCoeff = 0.001;
				break;
			case 1:
				strSpeedUnits = res.getString(R.string.speed_units_ml);
				mSpeedCoeff = 2.236936;
				break;
			case 2:
				strSpeedUnits = res.getString(R.string.speed_units_knots);
				strDistanceUnits = res.getString(R.string.dist_units_naval);
				distCoeff = 0.00054;
				mSpeedCoeff = 1.943844;
				break;
			}			
		}

	}

}
