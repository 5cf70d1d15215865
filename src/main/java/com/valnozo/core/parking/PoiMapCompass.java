/*
 * A class with context and sensor manager fields and an empty constructor.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.hardware.SensorManager;

public class PoiMapCompass {

    private Context mContext;
    private SensorManager mSensorManager;

    public PoiMapCompass(Context ctx) {
    }
}
