/*
 * Base type for parsed NMEA sentences. It defines enums for status, fix quality and mode codes.
 * Its static helpers let subclasses turn field text into signed coordinates, mode values and
 * speeds through NMEAParserLight.parseValue.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.ConstGeo;
import com.valnozo.toolcore.utils.FormatUtils;

public abstract class NMEASentence {

    public enum Status {
        valid,
        invalid,
        unknown
    }

    public enum Fix {
        invalid,
        gps,
        dgps,
        pps,
        rtk,
        frtk,
        drm,
        manual,
        simulation,
        unknown

    }

    public enum Mode1 {
        manual,
        auto,
        unknown
    }


    public enum Mode2 {
        none,
        t2d,
        t3d,
        unknown
    }

    public enum Mode23 {
        autonom,
        dgps,
        est,
        invalid,
        simulator,
        unknown
    }

    /**
     * Each subclass returns its own code: GGA 0, GLL 1, GSA 2, GSV 3.
     */
    public abstract int getType();

    /**
     * An empty value gives 0. Otherwise the parsed degrees are negated when the direction is S, in
     * either case.
     */
    protected static double parseLatitude(String value, String valueType, String direction) {

        double result = 0;
        if (FormatUtils.isNotEmpty(value)) {
            result = (Double)NMEAParserLight.parseValue(value, valueType);
            if (direction.equalsIgnoreCase("S"))
                result = -result;
        }
        return result;
    }

    /**
     * Same as parseLatitude, but W negates.
     */
    protected static double parseLongitude(String value, String valueType, String direction) {
        double result = 0;
        if (FormatUtils.isNotEmpty(value)) {
            result = (Double)NMEAParserLight.parseValue(value, valueType);
            if (direction.equalsIgnoreCase("W"))
                result = -result;
        }
        return result;
    }



    /**
     * Maps the one-letter mode to Mode23, ignoring case. null or any other letter gives unknown.
     */
    protected static Mode23 parseMode(String mode) {

        if (mode == null)
            return Mode23.unknown;
        if (mode.equalsIgnoreCase("A"))
            return Mode23.autonom;
        if (mode.equalsIgnoreCase("D"))
            return Mode23.dgps;
        if (mode.equalsIgnoreCase("E"))
            return Mode23.est;
        if (mode.equalsIgnoreCase("N"))
            return Mode23.invalid;
        if (mode.equalsIgnoreCase("S"))
            return Mode23.simulator;
        return Mode23.unknown;
    }



    /**
     * Unlike the coordinate helpers this has no empty check, so value must hold a number. Units N
     * and K divide by the ConstGeo scales; other or empty units leave the speed unchanged.
     */
    protected static double parseSpeed(String value, String valueType, String units) {
        double speed = (Double)NMEAParserLight.parseValue(value, valueType);
        if (FormatUtils.isNotEmpty(units)) {
            if (units.equalsIgnoreCase("N"))
                speed /= ConstGeo.SPEED_KNOT_SCALE; // knots
            else if (units.equalsIgnoreCase("K")) // km/h
                speed /= ConstGeo.SPEED_KM_SCALE;
        }
        return speed;
    }

}
