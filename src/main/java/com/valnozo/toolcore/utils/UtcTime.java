/*
 * Holds one instant as final fields: epoch millis plus calendar fields read back from a Calendar.
 * Every constructor except the Calendar one starts from Calendar.getInstance(), which is the
 * current moment in the default zone. It overwrites the fields it is given, then reads all fields
 * back. As a result, unsupplied fields keep their current values, and out-of-range inputs come
 * back normalized by the lenient Calendar. isDate and isTime record which parts were supplied.
 */
package com.valnozo.toolcore.utils;

import java.util.Calendar;

/**
 * Calendar fields of a point in time in the default time zone;
 * time stored as millis since EPOCH.
 *
 */
public class UtcTime {
    public final int day;
    /**
     * Follows Calendar.DAY_OF_WEEK: 1 is Sunday and 7 is Saturday.
     */
    public final int weekDay;
    public final int yearDay;
    /**
     * Zero-based as in Calendar: 0 is January.
     */
    public final int month;
    public final int year;
    /**
     * Hour of day, from 0 to 23.
     */
    public final int hour;
    public final int min;
    public final int sec;
    public final int msec;
    /**
     * Records which of date and time the constructor was given; the other part still holds the
     * current date or time.
     */
    public final boolean isDate, isTime;
    public final long time;

    public UtcTime() {
        Calendar cal = Calendar.getInstance();

        time = cal.getTimeInMillis();

        day = cal.get(Calendar.DATE);
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);

        isDate = true;
        isTime = true;
    }

    /**
     * The month is zero-based. Years below 100 are treated as two-digit years: 51–99 map to
     * 1951–1999 and 0–50 to 2000–2050. Hour, minute, second and millisecond stay at the current
     * time, so time is not midnight.
     */
    public UtcTime(int _day, int _month, int _year) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, _day);
        cal.set(Calendar.MONTH, _month);
        if (_year < 100) {
            if (_year > 50) {
                _year = 1900 + _year;
            } else {
                _year = 2000 + _year;
            }
        }
        cal.set(Calendar.YEAR, _year);

        // Reading time resolves the set fields. For example, day 31 with month 1 in a non-leap
        // year normalizes to March 3, and the fields below report that.
        time = cal.getTimeInMillis();

        day = cal.get(Calendar.DATE);
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);

        isDate = true;
        isTime = false;
    }

    /**
     * Keeps today's date and replaces only the time of day.
     */
    public UtcTime(int _hour, int _min, int _sec, int _msec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, _hour);
        cal.set(Calendar.MINUTE, _min);
        cal.set(Calendar.SECOND, _sec);
        cal.set(Calendar.MILLISECOND, _msec);

        time = cal.getTimeInMillis();

        day = cal.get(Calendar.DATE);
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);

        isDate = false;
        isTime = true;
    }

    /**
     * Applies the date and two-digit-year rules of the three-argument constructor together with an
     * explicit time of day.
     */
    public UtcTime(int _day, int _month, int _year, int _hour, int _min, int _sec, int _msec) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, _day);
        cal.set(Calendar.MONTH, _month);
        if (_year < 100) {
            if (_year > 50) {
                _year = 1900 + _year;
            } else {
                _year = 2000 + _year;
            }
        }
        cal.set(Calendar.YEAR, _year);
        cal.set(Calendar.HOUR_OF_DAY, _hour);
        cal.set(Calendar.MINUTE, _min);
        cal.set(Calendar.SECOND, _sec);
        cal.set(Calendar.MILLISECOND, _msec);

        time = cal.getTimeInMillis();

        day = cal.get(Calendar.DATE);
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);

        isDate = true;
        isTime = true;
    }

    /**
     * The fields describe the given instant in the default time zone.
     */
    public UtcTime(long _time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(_time);

        day = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);
        time = _time;
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        isDate = true;
        isTime = true;
    }

    /**
     * The fields come from the given calendar in its own time zone, and its instant is used rather
     * than the current moment.
     */
    public UtcTime(Calendar cal) {

        day = cal.get(Calendar.DATE);
        month = cal.get(Calendar.MONTH);
        year = cal.get(Calendar.YEAR);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        msec = cal.get(Calendar.MILLISECOND);

        time = cal.getTimeInMillis();
        weekDay = cal.get(Calendar.DAY_OF_WEEK);
        yearDay = cal.get(Calendar.DAY_OF_YEAR);
        isDate = true;
        isTime = true;
    }
}
