/*
 * Receives NMEA sentences as a GPS status listener and discards each one.
 */
package com.valnozo.core.service;

import android.location.GpsStatus;

public class NmeaProcessor implements GpsStatus.NmeaListener {

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
    }
}
