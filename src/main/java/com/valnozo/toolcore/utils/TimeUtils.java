/*
 * Converts between epoch milliseconds and calendar or ISO 8601 forms. getCalendar presents an
 * instant in the default time zone. iso8601ToTime rewrites the offset into the form that
 * SimpleDateFormat's Z pattern accepts, then parses.
 */
package com.valnozo.toolcore.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time utilities class
 *
 */
public class TimeUtils {

    private static final String shortTimeFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String longTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static Calendar getCalendar(long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(time);
        cal.setTimeZone(TimeZone.getDefault());
        return cal;
    }

    public static long iso8601ToTime(String time) throws ParseException {
        SimpleDateFormat dateFormat;

        // A Z becomes +00:00 so that both offset forms go through the same colon removal.
        time = time.replace("Z", "+00:00");

        int cutTailPos, tailPos;

        // With 19 date-time characters the offset colon sits at index 22, or at 26 after a '.' and
        // three fraction digits; dropping it turns +01:00 into +0100.
        if (time.indexOf('.') != -1) {
            dateFormat = new SimpleDateFormat(longTimeFormat);
            cutTailPos = 26;
            tailPos = 27;
        } else {
            dateFormat = new SimpleDateFormat(shortTimeFormat);
            cutTailPos = 22;
            tailPos = 23;
        }
        try {
            time = time.substring(0, cutTailPos) + time.substring(tailPos);
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }
        return dateFormat.parse(time).getTime();
    }
}
