package com.valnozo.core.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.core.views.DualTimerView;
import com.valnozo.lib.SensorTool;
import com.valnozo.lib.UtilityHelpers;

import java.util.Calendar;

/**
 * Records when the vehicle stopped and the start of movement for the current UTC day. The daily
 * value is kept in preferences.
 */
public class MoveTimeTracker extends SensorTool 
{
    Context context = null;

    DualTimerView view = null;
    
    long stopTime = 0; // time when vehicle stopped
    long todayStartTime = 0; // saved daily time when vehicle started motion

    private boolean moving = false;

    public MoveTimeTracker(Context ctx)
    {
        super(ctx);
        context = ctx;
        providesView = true;

        // update today tracking time data
        Calendar calendar = UtilityHelpers.getUtcCalendar(System.currentTimeMillis());

        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);

    	// update today counters
    	SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(context);
   	
    	if(settings != null)
    	{
    		// With nothing saved, the daily start stays 0. A saved value from any other
    		// UTC day and year resets the daily start to 0.
    		long savedTodayStart = settings.getLong("PREF_TODAY_MOVE_BEGIN_TIME", 0);
    		calendar.setTimeInMillis(savedTodayStart);
	    
    		int savedDay = calendar.get(Calendar.DAY_OF_YEAR);
    		int savedYear = calendar.get(Calendar.YEAR);
	    
    		if(savedDay == day && savedYear == year)
    			todayStartTime = savedTodayStart;
    		else
    			todayStartTime = 0; 
    	}
    }

    public View createView(Context ctx, int x, int y, int w, int h)
    {
        view = new DualTimerView(ctx);
        view.initSize(x, y, w, h);
        return view;
    }

    public View getView() { return view; }

    public void attachView(View v) { view = (DualTimerView) v; }

    public void clearView() { view = null; }

    /** Shows the time since the first stop of this run and since today's first stop. */
    public void invalidateView()
    {
        if (view != null)
        {
            long now = System.currentTimeMillis();
            view.setTimes(stopTime == 0 ? 0 : (now - stopTime) / 1000,
                    todayStartTime == 0 ? 0 : (now - todayStartTime) / 1000);
        }
    }

    public void setMoving(boolean moving){
        // Acts only on a change from moving to stopped, and only while stopTime is still 0. Since
        // nothing here resets stopTime, only the first stop is recorded.
        if(this.moving != moving && !moving && stopTime == 0){
            stopTime = System.currentTimeMillis(); //Time vehicle started to stop
            if(todayStartTime == 0){ //First moving start time
                // The daily start is set once and committed synchronously, so it survives a
                // restart on the same day.
                todayStartTime = stopTime;
                SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(context);
                if(settings != null)
                {
                    SharedPreferences.Editor prefEditor = settings.edit();
                    prefEditor.putLong("PREF_TODAY_MOVE_BEGIN_TIME", todayStartTime);
                    prefEditor.commit();
                }
            }
        }
        this.moving = moving;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void setScreenOn(boolean on) {

    }
}
