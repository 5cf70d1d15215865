/*
 * Turns epoch milliseconds into a Calendar whose fields read in the default time zone; the UTC
 * starting zone leaves the instant unchanged.
 */
package com.valnozo.toolcore.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtils {
    public static Calendar getCalendar(long tsMillis) {
        Calendar cLocal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cLocal.setTimeInMillis( tsMillis );
        cLocal.setTimeZone(TimeZone.getDefault());
        return cLocal;
    }
}
