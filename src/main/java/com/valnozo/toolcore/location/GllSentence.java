/*
 * Reads a GLL position sentence from its comma-split fields: signed latitude and longitude, the
 * fix time, the A/V status and an optional mode letter.
 */
package com.valnozo.toolcore.location;

import com.valnozo.toolcore.utils.CalendarFields;
import com.valnozo.toolcore.utils.FormatUtils;

import java.util.List;

public class GllSentence extends NMEASentence {

    private static final String[] FIELD_TYPES = {
            "llll.ll", "a", "yyyyy.yy", "a", "hhmmss.ss", "a", "a" };

    public GllSentence(String talkerId, List<String> fields) {

        double latitude = parseLatitude(fields.get(0), FIELD_TYPES[0], fields.get(1));

        double longitude = parseLongitude(fields.get(2), FIELD_TYPES[2], fields.get(3));

        // time
        CalendarFields time;
        // An empty time field yields a default CalendarFields rather than a parse error.
        if (FormatUtils.isNotEmpty(fields.get(4)))
            time = (CalendarFields) NMEAParserLight.parseValue(fields.get(4), FIELD_TYPES[4]);
        else
            time = new CalendarFields();

        // valid
        boolean valid = fields.get(5).equalsIgnoreCase("A");

        // mode
        Mode23 mode;
        // Senders may stop after the status field, so the mode is read only when a seventh,
        // non-empty field exists.
        if (fields.size() > 6 && FormatUtils.isNotEmpty(fields.get(6)))
            mode = parseMode(fields.get(6));
        else
            mode = Mode23.unknown;
    }

    @Override
    public int getType() {
        return 1;
    }
}
