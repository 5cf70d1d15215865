/*
 * Works out which days form the weekend and the workweek for the country from
 * Utils.getLocaleBasedOnSimCountry, and shares them through one lazily created instance. The
 * constructor picks a lookup by API level. Both lookups derive the workweek as the days between
 * the end of the weekend and its start, wrapping round the week. Getters return Calendar day
 * numbers, or those numbers minus one for SQLite.
 */
package com.fenronor.jedai.plugin.utils;

import android.annotation.TargetApi;
import android.icu.util.Calendar;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

public class JedAIWeekData {

    private static JedAIWeekData sInstance = null;

    /**
     * The Saturday-Sunday weekend and Monday-Friday workweek stay in place when no locale is
     * available.
     */
    private int mWeekendBegin = Calendar.SATURDAY;
    private int mWeekendEnd = Calendar.SUNDAY;
    private int mWorkweekBegin = Calendar.MONDAY;
    private int mWorkweekEnd = Calendar.FRIDAY;

    private JedAIWeekData() {
        this(Utils.getLocaleBasedOnSimCountry());
    }

    private JedAIWeekData(@Nullable Locale aLocale) {

        if (aLocale == null) {
            return;
        }

        // Below API 24 ICU's WeekData is unavailable, so the bundled country table is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            initJedAIWeekData(aLocale);
        } else {
            initJedAIWeekDataApi24(aLocale);
        }

    }

    @NonNull
    public static JedAIWeekData getInstance() {
        // The instance is created on the first call and never rebuilt, so a country that becomes
        // known later is not picked up.
        if (sInstance == null) {
            sInstance = new JedAIWeekData();
        }
        return sInstance;
    }

    /**
     * Returns the day before the given Calendar day, wrapping Sunday (1) back to Saturday (7);
     * this ends the workweek the day before the weekend starts.
     */
    private int getWeekdayCease(final int aWeekdayCease) {
        int weekdayCease = aWeekdayCease;

        if (aWeekdayCease == Calendar.SUNDAY) {
            weekdayCease = Calendar.SATURDAY;
        } else {
            weekdayCease--;
        }
        return weekdayCease;
    }

    /**
     * Returns the day after the given Calendar day, wrapping Saturday (7) round to Sunday (1).
     */
    private int getWeekdayOnset(final int aWeekdayOnset) {
        int weekdayOnset = aWeekdayOnset;

        if (aWeekdayOnset == Calendar.SATURDAY) {
            weekdayOnset = Calendar.SUNDAY;
        } else {
            weekdayOnset++;
        }
        return weekdayOnset;
    }

    /**
     * Looks up the weekend days for the locale's country in the bundled table,
     * falling back to Saturday-Sunday when the country is not listed.
     *
     * @param aLocale locale whose country code is used for the lookup
     */
    private void initJedAIWeekData(@NonNull Locale aLocale) {

        int wkendStart = 0;
        int wkendEnd = 0;

        String country = aLocale.getCountry();

        int[] weekend = ConstantsWeek.WEEKEND_ICU.get(country);

        if (weekend == null) {
            wkendStart = Calendar.SATURDAY;
            wkendEnd = Calendar.SUNDAY;
        } else {
            wkendStart = weekend[0];
            wkendEnd = weekend[1];
        }

        // For a Friday (6) to Saturday (7) weekend, the workweek runs from Sunday (1) to Thursday
        // (5).
        int workTimeStart = getWeekdayOnset(wkendEnd);
        int workTimeEnd = getWeekdayCease(wkendStart);

        mWeekendBegin = wkendStart;
        mWeekendEnd = wkendEnd;
        mWorkweekBegin = workTimeStart;
        mWorkweekEnd = workTimeEnd;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void initJedAIWeekDataApi24(@NonNull Locale aLocale) {
        Calendar calendar = Calendar.getInstance(aLocale);
        Calendar.WeekData weekData = calendar.getWeekData();

        // A null WeekData falls back to Saturday-Sunday, the same default as the table lookup.
        int wkendStart = weekData == null ? Calendar.SATURDAY : weekData.weekendOnset;
        int wkendEnd = weekData == null ? Calendar.SUNDAY : weekData.weekendCease;


        int workTimeStart = getWeekdayOnset(wkendEnd);
        int workTimeEnd = getWeekdayCease(wkendStart);

        mWeekendBegin = wkendStart;
        mWeekendEnd = wkendEnd;
        mWorkweekBegin = workTimeStart;
        mWorkweekEnd = workTimeEnd;
    }


    public int getCalendarWeekendBegin() {
        return mWeekendBegin;
    }

    public int getCalendarWeekendEnd() {
        return mWeekendEnd;
    }

    public int getCalendarWorkweekBegin() {
        return mWorkweekBegin;
    }

    public int getCalendarWorkweekEnd() {
        return mWorkweekEnd;
    }

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7. Subtracting one gives 0 to 6 with Sunday
     * as 0, the numbering of SQLite's strftime('%w').
     */
    public int getSQLiteWeekendBegin() {
        return mWeekendBegin - 1;
    }

    public int getSQLiteWeekendEnd() {
        return mWeekendEnd - 1;
    }

    public int getSQLiteWorkweekBegin() {
        return mWorkweekBegin - 1;
    }

    public int getSQLiteWorkweekEnd() {
        return mWorkweekEnd - 1;
    }

}
