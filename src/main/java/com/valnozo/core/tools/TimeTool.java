/*
 * Clock tool that owns a TimeView and can also create clock and date views; it redraws the main
 * view on each one-second update and passes night mode on to it. Alongside the display it keeps
 * the time when moving began today. The constructor restores that time from the current profile's
 * preferences if it was stored on the same calendar day, and setMoving records and stores it the
 * first time it runs while no time is known.
 */
package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.ClockView;
import com.valnozo.core.views.DateView;
import com.valnozo.core.views.TimeView;
import com.valnozo.lib.UlysseTool;
import com.valnozo.lib.Utils;

import java.util.Calendar;

public class TimeTool extends UlysseTool {
	Context mContext = null;
	TimeView mView = null;
	ClockView mClockView = null;
	DateView mDateView = null;
	
	long currMovingBegin = 0;
	long currMoving = 0;
	long currStay = 0;
	long currMovingTotal = 0;

	long todayMovingBegin = 0;
	long todayMoving = 0;
	long todayStay = 0;
	long todayMovingTotal = 0;
	
	private boolean isMoving = false;
	private boolean nightMode = false;

	public TimeTool(Context context) {
		super(context);
		mContext = context;
		usesLocation = true;
		usesHeading = true;
		usesDeviceOrientation = true;
		usesOneSecUpdate = true;
		hasCarMode = true;
		
		// find the date to measure today's moving begins
		Calendar date = Utils.getCalendar(System.currentTimeMillis());
		// Day and year are read now because the same Calendar is reused below for the stored time.
		int currentDayOfYear = date.get(Calendar.DAY_OF_YEAR);
		int currentYear = date.get(Calendar.YEAR);

		SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(mContext);
		if (sp != null) {
			// A missing key defaults to 0, so on first run the begin time does not count as today
			// and stays 0.
			long storedTimestamp = sp.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0);
			// Reusing the Calendar overwrites the current date, which is why its values were read
			// above.
			date.setTimeInMillis(storedTimestamp);
			int storedDayOfYear = date.get(Calendar.DAY_OF_YEAR);
			int storedYear = date.get(Calendar.YEAR);
			// Both fields must match. The same day of year in another year, for example day 64 of
			// last year against day 64 of this year, differs in YEAR and resets the value to 0.
			if (storedDayOfYear == currentDayOfYear && storedYear == currentYear) {
				// same day of the year - take the stored value
				todayMovingBegin = storedTimestamp;
			} else {
				// different day - nothing recorded for today yet
				todayMovingBegin = 0;
			}
		}
	}

	@Override
	public void attachView(View view) {
		mView = (TimeView) view;
	}

	@Override
	public View createView(Context context, int x, int y, int w, int h) {
		mView = new TimeView(context);
		if (mView != null) {
			mView.init(x,y,w,h);
			return mView;
		} else
			return null;
	}

	public View createClockView(Context context, int x, int y, int w, int h) {
		mClockView = new ClockView(context);
		if (mClockView != null) {
			mClockView.init(x,y,w,h);
			return mClockView;
		} else
			return null;
	}

	public View createDateView(Context context, int x, int y, int w, int h) {
		mDateView = new DateView(context);
		if (mDateView != null) {
			mDateView.init(x,y,w,h);
			return mDateView;
		} else
			return null;
	}

	@Override
	public void destroyView() {
		mView = null;
	}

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
		return ((mView != null) ? true : false);
	}

	@Override
	public void onBeginProfileChange() {}

	@Override
	public void onProfileChanged() {}

	@Override
	public void oneSecUpdate() {
		// mView is null before createView or attachView and after destroyView or detachView, so
		// updates at those times do nothing.
		if (mView != null ) {
			mView.invalidate();
		}
	}

	@Override
	public void setCarMode(boolean mode) {}

	@Override
	public void setDeviceOrientation(int oreintation) {}

	public void setMoving(boolean moving) {
		if (isMoving != moving) {
			if (!moving) {
				// begin stay
				if (currMovingBegin == 0) {
					currMovingBegin = System.currentTimeMillis();
					// Today's value is written only while none is known for the day, so a restart
					// on the same day restores it through the constructor.
					if (todayMovingBegin == 0) {
						todayMovingBegin = currMovingBegin;
						
						// store this time to preferences
						SharedPreferences sp = ProfileManager.getCurrentSharedPreferences(mContext);
						if (sp != null) {
							SharedPreferences.Editor e = sp.edit();
							e.putLong("PREF_TODAY_MOVE_BEGIN_TIME", todayMovingBegin);
							// commit() writes synchronously before returning.
							e.commit();
						}
					}
				}
			}
			isMoving = moving;
		}
	}

	/* (non-Javadoc)
	 * @see com.valnozo.lib.UlysseTool#setNightMode(boolean)
	 */
	@Override
	public void setNightMode(boolean night) {
		nightMode = night;
		if (mView != null){
			mView.setNightMode(nightMode);
		}
	}

	@Override
	public void setPause(boolean pause) {}
}
