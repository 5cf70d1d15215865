/*
 * Mutable snapshot of speed, bearing, elevation, trip totals and unit labels, turned to and from
 * JSON with Gson by field name.
 */
package com.valnozo.toolcore.wearable;

import com.google.gson.Gson;

public class StatusSpeedometer {
    public float speed = 0;
    public float bearing = 0;
    public float elevation = 0;
    public float trip_distance = 0;
    public long trip_duration = 0;
    public String speed_units = "";
    public String distance_units = "";
    public String elevation_units = "";


    /**
     * Gson fills only the fields present in the JSON, so absent ones keep the defaults set by the
     * field initializers, such as 0 and empty unit strings.
     */
    public static StatusSpeedometer fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, StatusSpeedometer.class);
    }

    public static String toJson(StatusSpeedometer status) {
        Gson gson = new Gson();
        return gson.toJson(status);
    }

    /**
     * Copies every field from other, so this object ends up equal to it field by field.
     */
    public void set(StatusSpeedometer other) {
        speed = other.speed;
        bearing = other.bearing;
        elevation = other.elevation;
        trip_distance = other.trip_distance;
        trip_duration = other.trip_duration;
        speed_units = other.speed_units;
        distance_units = other.distance_units;
        elevation_units = other.elevation_units;
    }

}
