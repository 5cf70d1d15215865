package com.valnozo.core.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.valnozo.core.preferences.ProfileManager;

/**
 * Class to automate features with demo periods of use.
 *
 * Allows to determine if some feature can be used, based on its period of demonstration.
 */
public class TimedFeature {
	private final int mDurationDays;
	private final long mDurationMillis;
	private final Context mContext;
	private final String mPrefKey;
	
	public TimedFeature(Context context, int daysDuration, String startPreferenceKey) {
		mContext = context;
		mDurationDays = daysDuration;
		// 24L keeps the product in long. 30 days is 2,592,000,000 ms, which is past the int range.
		mDurationMillis = daysDuration * 24L * 60 * 60 * 1000;
		mPrefKey = startPreferenceKey;
	}


	/**
	 * Expired once no whole day is left. This includes when preferences are unavailable, since
	 * getDaysLeft then returns 0.
	 */
	public boolean isExpired() {
		if (getDaysLeft() <= 0) {
			return true;
		}
		
		return false;
	}
	
	public int getDaysLeft() {
		long currentTime = System.currentTimeMillis();
		
		SharedPreferences globalPrefs = ProfileManager.getGlobalSharedPreferences(mContext);
		if(globalPrefs != null) {
			// 0 means the feature has never been started.
			long featureStartTime = globalPrefs.getLong(mPrefKey, 0);
			
			if (featureStartTime == 0) { // first use: remember the start time
				final SharedPreferences.Editor editor = globalPrefs.edit();
				if (editor != null) {
					editor.putLong(mPrefKey, currentTime);
					editor.commit();
				}
				
				// The first call writes the start time and reports the full duration.
				return mDurationDays;
			} else {
				// Integer division truncates. With 30 days and 29.5 days gone, the result is 0, so
				// the feature is expired. Elapsed time past the duration gives negative values.
				return (int) ((mDurationMillis - (currentTime - featureStartTime)) / (24 * 60 * 60 * 1000L));
			}	
		}
		
		return 0;
	}

}
