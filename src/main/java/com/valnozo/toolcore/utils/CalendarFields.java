/*
 * Builds a Calendar in the default time zone and locale from one of four inputs, then reads its
 * date and time fields. The inputs are the current moment, an epoch time, a day, month and year,
 * or a time of day on today's date. Each constructor works on its own local Calendar, so instances
 * share no state.
 */
package com.valnozo.toolcore.utils;

import java.util.Calendar;

public class CalendarFields {

	    public CalendarFields() {
	        // Calendar.getInstance starts at the current moment, so this constructor reads the
	        // fields of now.
	        Calendar cal = Calendar.getInstance();

	        long time = cal.getTimeInMillis();

	        cal.get(Calendar.DAY_OF_MONTH);
	        cal.get(Calendar.MONTH);
	        cal.get(Calendar.YEAR);
	        cal.get(Calendar.HOUR_OF_DAY);
	        cal.get(Calendar.MINUTE);
	        cal.get(Calendar.SECOND);
	        cal.get(Calendar.MILLISECOND);
	        cal.get(Calendar.DAY_OF_WEEK);
	        cal.get(Calendar.DAY_OF_YEAR);

	    }
	    
	    // read calendar fields of the given epoch time
	    public CalendarFields(long time) {
	        Calendar cal = Calendar.getInstance();
	        // The argument is milliseconds since the epoch; a value in seconds would land in
	        // January 1970.
	        cal.setTimeInMillis(time);
	        cal.get(Calendar.DAY_OF_MONTH);
	        cal.get(Calendar.MONTH);
	        cal.get(Calendar.YEAR);
	        cal.get(Calendar.HOUR_OF_DAY);
	        cal.get(Calendar.MINUTE);
	        cal.get(Calendar.SECOND);
	        cal.get(Calendar.MILLISECOND);
	        cal.get(Calendar.DAY_OF_WEEK);
	        cal.get(Calendar.DAY_OF_YEAR);
	    }


	    // read calendar fields of the given day, month and year (two-digit years above 50 are 19xx, else 20xx)
	    public CalendarFields(int day, int month, int year) {
	        Calendar cal = Calendar.getInstance();
	        cal.set(Calendar.DAY_OF_MONTH, day);
	        // Calendar.MONTH counts from zero, so March is 2; hour, minute and second keep the
	        // current time because only the date is set.
	        cal.set(Calendar.MONTH, month);
	        if (year < 100) {
	            // Example: 99 becomes 1999, 50 becomes 2050 and 7 becomes 2007; a negative year
	            // also passes the check, so -5 becomes 1995.
	            if (year > 50)
	                year += 1900;
	            else
	                year += 2000;
	        }
	        cal.set(Calendar.YEAR, year);
	        long time = cal.getTimeInMillis();

	        cal.get(Calendar.DAY_OF_MONTH);
	        cal.get(Calendar.MONTH);
	        cal.get(Calendar.YEAR);
	        cal.get(Calendar.HOUR_OF_DAY);
	        cal.get(Calendar.MINUTE);
	        cal.get(Calendar.SECOND);
	        cal.get(Calendar.MILLISECOND);
	        cal.get(Calendar.DAY_OF_WEEK);
	        cal.get(Calendar.DAY_OF_YEAR);

	    }
	    
	    /**
	     * Reads calendar fields of today with the provided hours, minutes, seconds and milliseconds
	     */
	    public CalendarFields(int hour, int minute, int second, int millisecond) {
	        Calendar cal = Calendar.getInstance();
	        // HOUR_OF_DAY is the 24-hour field, so 14 means 2 pm; the default lenient Calendar
	        // rolls hour 25 over to 1 am on the next day.
	        cal.set(Calendar.HOUR_OF_DAY, hour);
	        cal.set(Calendar.MINUTE, minute);
	        cal.set(Calendar.SECOND, second);
	        cal.set(Calendar.MILLISECOND, millisecond);

	        long time = cal.getTimeInMillis();

	        cal.get(Calendar.DAY_OF_MONTH);
	        cal.get(Calendar.MONTH);
	        cal.get(Calendar.YEAR);
	        cal.get(Calendar.HOUR_OF_DAY);
	        cal.get(Calendar.MINUTE);
	        cal.get(Calendar.SECOND);
	        cal.get(Calendar.MILLISECOND);
	        cal.get(Calendar.DAY_OF_WEEK);
	        cal.get(Calendar.DAY_OF_YEAR);
	    }

	
}
