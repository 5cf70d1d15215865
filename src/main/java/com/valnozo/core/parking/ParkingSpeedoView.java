/*
 * Speed gauge view: while resumed it is registered on the default EventBus and feeds each
 * LocationEvent's speed into a GaugeView on the main thread, and onLayout hands its bounds to that
 * gauge. onResume reads the speed-unit preference and passes a factor and label to the gauge;
 * onPause unregisters, so the two are called in pairs.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.toolcore.events.LocationEvent;
import com.valnozo.toolcore.gui.GaugeView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParkingSpeedoView extends View  {

    private static String TAG = "ParkingSpeedoView";

	private final GaugeView mGauge;

	private final Context mContext;
	
	/**
	 * 0 until onResume reads PREF_SPEED_UNITS; 1 selects mph, 2 knots, anything else km/h.
	 */
	private int mSpeedUnits = 0;
	String strSpeedUnits = "km/h";
	// settings for maximum scale speed of the speedometers
	private float maxScaleSpeed = 240.0f;

	
	public ParkingSpeedoView(Context context) {
		super(context);
		mContext = context;
		mGauge = new GaugeView();

		init();
	}

	public ParkingSpeedoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mGauge = new GaugeView();
		
		init();
	}

	private void init() {
 	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}					


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationEvent evt) {
    	// Passes the raw metres-per-second value from Location.getSpeed unchanged.
    	mGauge.setValue(evt.location.getSpeed(), false);
	}
	
	
    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Bounds are in the parent's coordinates, as onLayout receives them.
		mGauge.setRect(l, t, r, b);
		
		super.onLayout(changed, l, t, r, b);
	}		

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onPause() {
        EventBus.getDefault().unregister(this);
	}

	public void onResume() {
        EventBus.getDefault().register(this);
    		// Check if there is config param changed
    		SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(mContext);
    		mSpeedUnits = 0;
    		float unitM = 1.0f;
    		// Without profile preferences the factor stays 1.0 and label and scale keep earlier
    		// values.
    		if (settings != null) {

    			// A missing preference reads as 1, mph; a non-numeric value makes parseInt throw
    			// NumberFormatException.
    			mSpeedUnits = Integer.parseInt(settings.getString("PREF_SPEED_UNITS", "1"));
    			switch (mSpeedUnits) {
    			case 1:
    				strSpeedUnits = getResources().getString(R.string.speed_units_ml);
    				maxScaleSpeed = Integer.parseInt(settings.getString("PREF_MAX_SPEED_MPH", "150"));
    				// Each factor is that unit per metre per second: 1 m/s is 2.236936 mph,
    				// 1.943844 knots or 3.6 km/h.
    				unitM = 2.236936f;
    				break;
    			case 2:
    				strSpeedUnits = getResources().getString(R.string.speed_units_knots);
    				maxScaleSpeed = Integer.parseInt(settings.getString("PREF_MAX_SPEED_KNOTS", "130"));
    				unitM = 1.943844f;
    				break;
    			default:
    				strSpeedUnits = getResources().getString(R.string.speed_units_km);
    				maxScaleSpeed = Integer.parseInt(settings.getString("PREF_MAX_SPEED_KMH", "260"));
    				unitM = 3.6f;
    				break;
    			}
    		}

    		// apply the unit factor and label to the gauge
    		mGauge.setValueUnit(unitM, strSpeedUnits);
	}
}
