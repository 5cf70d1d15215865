/*
 * Turns ambient light readings into day or night events. Each sensor value goes into a
 * DelayedTrigger, and when it fires, onTriggerEvent posts a LightEvent on the default EventBus.
 * activate starts readings and deactivate stops them; no events arrive before activate.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.valnozo.toolcore.logic.DelayedTrigger;
import com.valnozo.toolcore.logic.Trigger;

import org.greenrobot.eventbus.EventBus;

public class LightSensor implements SensorEventListener, Trigger.TriggerEvent {
	
	public static final float NIGHT_TRIGGER = 15;
	public static final float NIGHT_TOLERANCE_UP = 25;
	public static final float NIGHT_TOLERANCE_DOWN = 12;
	
	private final Context mContext;
	private SensorManager mSensorManager;
	private DelayedTrigger mTrigger;
	
	private Sensor mLight;
	
	private boolean isNight = false;
	
	public class LightEvent {
		public final boolean isNight;
		public LightEvent(boolean isNight) {
			this.isNight = isNight;
		}
	}
	
    LightSensor(Context context) {
        this.mContext = context;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The trigger starts at value 0, with 25 as its up threshold and 12 as its down threshold.
        mTrigger = new DelayedTrigger(0, NIGHT_TOLERANCE_UP, NIGHT_TOLERANCE_DOWN, this);
    }
    
    public void activate() {
    	mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    public void deactivate() {
    	mSensorManager.unregisterListener(this);
    }
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		mTrigger.setValue(event.values[0]);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}
	
	@Override
	public void onTriggerEvent(boolean up) {
		// A trigger going up means brighter light, so isNight is its inverse.
		isNight = !up;
		EventBus.getDefault().post(new LightEvent(isNight));
	}

	public void setTriggerValue(float down, float up) {
		// Replaces the trigger while carrying over its last value; the arguments go in as up then
		// down, the reverse of this method's parameter order.
		mTrigger = new DelayedTrigger(mTrigger.getValue(), up, down, this);
	}

}
