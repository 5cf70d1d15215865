/*
 * Watches the ambient light sensor and posts a LightStateEvent on the default EventBus whenever
 * the smoothed reading crosses its threshold. Readings pass from onSensorChanged into
 * DebouncedThreshold, which calls onStateChanged back, and register and unregister control whether
 * readings arrive.
 */
package com.valnozo.core.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.location.threshold.DebouncedThreshold;
import app.location.threshold.Threshold;

import org.greenrobot.eventbus.EventBus;

public class LightSensorMonitor implements SensorEventListener, Threshold.Listener {

    public class LightStateEvent {
        public final boolean lightOn;
        public LightStateEvent (boolean on) {
            lightOn = on;
        }
    }

    private final Context context;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private boolean belowThreshold = false;
    private DebouncedThreshold smoother;


    LightSensorMonitor (Context context) {
        this.context = context;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a light sensor.
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        smoother = new DebouncedThreshold(.0f, 25.f, 12.f, this);
    }

    @Override
    public void onStateChanged(final boolean isAbove) {
        // The event's lightOn receives belowThreshold, true while the reading is not above the
        // threshold.
        belowThreshold = !isAbove;
        EventBus.getDefault().post(new LightStateEvent(belowThreshold));
    }

    public void register() {
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        // Only the first value is used; for a light sensor it holds the illuminance in lux.
        smoother.update(sensorEvent.values[0]);
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

    }
}
