package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.CalendarFields;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.List;

public class GgaSentence extends NMEASentence {

    /**
     * One notation per field after the header, indexed to match fields.get(i) below.
     */
    private static final String[] FIELD_TYPES = {
            "hhmmss.ss", "llll.ll", "a",
            "yyyyy.yy", "a", "x", "xx", "x.x", "x.x", "M", "x.x", "M", "x.x", "xxxx"};

    // altitude in M, if available
    public final Double altitude;

    // defines, if altitude field is available
    public final boolean hasAltitude;

    // height of the geoid above the WGS84 ellipsoid in M, if available
    public final Double geoidalSeparation;

    public final boolean hasGeoidalSeparation;

    // defines Fix mode
    public final Fix fix;
    // defines satellites number
    public final int satellites;

    /**
     * At least 14 fields are required. Absent values must arrive as empty strings, which split
     * preserves.
     */
    public GgaSentence(String talkerId, List<String> fields) {
        int provided = fields.size();
        if (provided < 14) {
            throw new IllegalArgumentException(String.format(
                    "Incorrect parameters set. Need %d, received %d",
                    14,
                    provided));
        }
        // time
        CalendarFields time;
        // An empty time field gives a default CalendarFields instead of throwing.
        if (FormatUtils.isNotEmpty(fields.get(0)))
            time = (CalendarFields) NMEAParserLight.parseValue(fields.get(0), FIELD_TYPES[0]);
        else
            time = new CalendarFields();

        // latitude
        double latitude = FormatUtils.isNotEmpty(fields.get(1)) ?
                parseLatitude(fields.get(1), FIELD_TYPES[1], fields.get(2))
                : 0;
        // longitude
        double longitude = FormatUtils.isNotEmpty(fields.get(3)) ?
                parseLongitude(fields.get(3), FIELD_TYPES[3], fields.get(4))
                : 0;


        // fix
        int q = (Integer) NMEAParserLight.parseValue(fields.get(5), FIELD_TYPES[5]);
        // Quality 0 maps to invalid, 1 to gps, 2 to dgps and 6 to drm. Values 3, 4, 5 and anything
        // else map to Fix.unknown.
        if (q == 0)
            fix = Fix.invalid;
        else if (q < 3)
            fix = q == 1 ? Fix.gps : Fix.dgps;
        else if (q == 6)
            fix = Fix.drm;
        else
            fix = Fix.unknown;

        // satellites in use
        satellites = FormatUtils.isNotEmpty(fields.get(6)) ?
                (Integer) NMEAParserLight.parseValue(fields.get(6), FIELD_TYPES[6])
                : 0;

        // hdop
        String cand = fields.get(7);
        // An empty HDOP becomes null rather than 0.
        Double hdop = cand.isEmpty() ?
                null
                : (Double)NMEAParserLight.parseValue(cand, FIELD_TYPES[7]);

        // altitude
        // Altitude is undefined when its field is empty or no satellites are in use. In that case
        // altitude is 0.0 and hasAltitude is false, so readers must check hasAltitude before using
        // altitude.
        if (fields.get(8).isEmpty() || satellites == 0) {
            // altitude undefined
            altitude = 0.0;
            hasAltitude = false;
        } else {
            // Field 9 holds the unit, and only "f" changes the value.
            altitude = NMEAParserLight.convertUnits(
                    (Double)NMEAParserLight.parseValue(fields.get(8), FIELD_TYPES[8]),
                    fields.get(9));
            hasAltitude = true;

        }

        // geoid
        cand = fields.get(10);
        // Empty geoid separation and differential age fields become null.
        hasGeoidalSeparation = !cand.isEmpty();
        geoidalSeparation = cand.isEmpty() ?
                null
                : (Double)NMEAParserLight.parseValue(cand, FIELD_TYPES[10]);

        // age of diffs
        cand = fields.get(12);
        Double diffAge = cand.isEmpty() ?
                null
                : (Double)NMEAParserLight.parseValue(cand, FIELD_TYPES[12]);
    }



    @Override
    public int getType() {
        return 0;
    }
}
