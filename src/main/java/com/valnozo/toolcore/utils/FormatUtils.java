/*
 * Provides helpers for fitting text size, decoding bytes and streams, and formatting times.
 * getAmPm, formatTimeHms, formatHourMinute and formatClock add the default zone's offset at that
 * instant to epoch milliseconds, then take the time of day with division and modulo. formatDate
 * and formatTimeOfDay instead read fields from the local calendar of CalendarUtils. Those two
 * format with the default locale, while the other formatters use Locale.US.
 */
package com.valnozo.toolcore.utils;

import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {

    private static final char[] HEXES = "0123456789ABCDEF".toCharArray();

    /**
     * Shared scratch rectangle. fitTextSizeInRange locks on it so concurrent callers do not
     * overwrite each other's measurement.
     */
    final static Rect textBounds = new Rect();
    
	public static float fitTextSize(String text, float curSize, int pixWidth, Paint paint) {
		return fitTextSizeInRange(text, curSize, pixWidth, paint, 0 , text.length());
	}
	
	/**
	 * Measures characters startIndex up to endIndex at curSize, which stays set on paint, and
	 * scales the size linearly when the text is wider than pixWidth. For example, size 20 with
	 * text 200 px wide in a 100 px space gives 10. Text that already fits keeps curSize.
	 */
	public static float fitTextSizeInRange(String text, float curSize, int pixWidth, Paint paint, int startIndex, int endIndex) {

		float fittingTextSize = curSize;
		int textWidth = 0;

		synchronized (textBounds) {
			textBounds.set(0, 0, 1, 1);
			paint.setTextSize(curSize);
			paint.getTextBounds(text, startIndex, endIndex, textBounds);
			textWidth = textBounds.width();
		}

		if (pixWidth < textWidth) {
			fittingTextSize = curSize * pixWidth / textWidth;
		}
		return fittingTextSize;
	}

	/**
	 * Copies the bytes into a buffer and decodes them with the named charset; an unknown name
	 * throws UnsupportedEncodingException.
	 */
	public static String decodeBytes(byte[] data, String charset) throws UnsupportedEncodingException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		buf.write(data, 0, data.length);
		return buf.toString(charset);
	}

	/**
	 * Reads to end of stream in chunks of 416 chars and decodes as UTF-8 when no charset is given.
	 * The stream is not closed here.
	 */
	public static String readStream(InputStream inputStream, String charsetName) throws IOException {
		char[] buffer = new char[416];
		if (charsetName == null) {
			charsetName = "UTF-8";
		}
		final InputStreamReader in = new InputStreamReader(inputStream, charsetName);
		final StringWriter outWriter = new StringWriter();
		for (int len; (len = in.read(buffer)) != -1; ) {
			outWriter.write(buffer, 0, len);
		}
		return outWriter.toString();
	}
	
	/**
	 * After the offset shift, the hour of day decides the result: local 13:00 gives pm and 00:30
	 * gives am.
	 */
	public static String getAmPm(long timeMs) {
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getOffset(timeMs);
		timeMs += offset;
		long hours = ((timeMs/1000)/3600) % 24;
		return ((hours >= 12) ? "pm" : "am"); 
	}
	
	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}

	/**
	 * Hours wrap at 24 and leftover milliseconds are truncated, so 3,723,000 ms prints 1:02:03 and
	 * 25 hours prints 1:00:00.
	 */
	public static String formatDuration(long duration) {
		long tsSecs = duration/1000;	// remove milliseconds
		long seconds = tsSecs % 60;
		long minutes = (tsSecs/60) % 60;
		long hours = (tsSecs/3600) % 24;
		return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Same truncation and 24-hour wrap as formatDuration, without seconds.
	 */
	public static String formatHoursMinutes(long duration) {
		long tsSecs = duration/1000;	// remove milliseconds
		long minutes = (tsSecs/60) % 60;
		long hours = (tsSecs/3600) % 24;
		return String.format(Locale.US, "%d:%02d", hours, minutes);
	}

	/**
	 * Calendar months start at 0, hence the +1. The output reads year.month.day with two-digit
	 * month and day.
	 */
	public static String formatDate(long tsMillis) {
		Calendar cLocal = CalendarUtils.getCalendar(tsMillis);
		int month = cLocal.get(Calendar.MONTH) + 1;
		int year = cLocal.get(Calendar.YEAR);
		int day = cLocal.get(Calendar.DAY_OF_MONTH);
		return String.format("%d.%02d.%02d", year, month, day);
	}
	
	/**
	 * In 12-hour mode, hour 0 becomes 12 and hours 13 to 23 become 1 to 11. So local 13:05:09
	 * prints 1:05:09 pm and 00:05:09 prints 12:05:09 am. 24-hour mode prints the hour unpadded.
	 */
	public static String formatTimeHms(long tsMillis, boolean use24h) {
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getOffset(tsMillis);
		tsMillis += offset;
		long seconds = tsMillis/1000;	// remove milliseconds
		long secs = seconds % 60;
		long minutes = (seconds/60) % 60;
		long hours = (seconds/3600) % 24;
		String ampm = "am";
		
		if (!use24h) {
			if (hours >= 12)
				ampm = "pm";
			else
				ampm = "am";
			if (hours < 1)
				hours = 12;
			else if (hours > 12)
				hours -= 12;
		}
		if (use24h)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		else
			return String.format(Locale.US, "%d:%02d:%02d %s", hours, minutes, secs, ampm);
	}
	
	/**
	 * Uses the same 12-hour mapping as formatTimeHms but appends no am or pm suffix.
	 */
	public static String formatHourMinute(long tsMillis, boolean use24h) {
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getOffset(tsMillis);
		tsMillis += offset;
		long seconds = tsMillis/1000;	// remove milliseconds
		long minutes = (seconds/60) % 60;
		long hours = (seconds/3600) % 24;
		
		if (!use24h) {
			if (hours < 1)
				hours = 12;
			else if (hours > 12)
				hours -= 12;
		}
		
		return String.format(Locale.US, "%d:%02d", hours, minutes);
	}

	/**
	 * Hours and minutes with the 12-hour mapping of formatTimeHms, plus am or pm in 12-hour mode.
	 */
	public static String formatClock(long tsMillis, boolean use24h) {
		TimeZone tz = TimeZone.getDefault();
		long offset = tz.getOffset(tsMillis);
		tsMillis += offset;
		long seconds = tsMillis/1000;	// remove milliseconds
		long minutes = (seconds/60) % 60;
		long hours = (seconds/3600) % 24;
		String ampm = "am";
		
		if (!use24h) {
			if (hours >= 12)
				ampm = "pm";
			else
				ampm = "am";
			if (hours < 1)
				hours = 12;
			else if (hours > 12)
				hours -= 12;
		}
		if (use24h)
			return String.format(Locale.US, "%d:%02d", hours, minutes);
		else
			return String.format(Locale.US, "%d:%02d %s", hours, minutes, ampm);
	}
	
	/**
	 * No zone offset is applied; only the seconds within the minute are printed, so 65,000 ms
	 * gives :05.
	 */
	public static String formatSeconds(long tsMillis) {
		long seconds = tsMillis/1000;	// remove milliseconds
		long secs = seconds % 60;
		return String.format(Locale.US, ":%02d", secs);
	}
	
	/**
	 * Unlike the offset-based formatters, 24-hour output pads the hour to two digits, for example
	 * 09:05:00.
	 */
	public static String formatTimeOfDay(long tsMillis, boolean use24h) {
		Calendar cLocal = CalendarUtils.getCalendar(tsMillis);
		if (use24h) {
			int hour = cLocal.get(Calendar.HOUR_OF_DAY);
			int minute = cLocal.get(Calendar.MINUTE);
			int seconds = cLocal.get(Calendar.SECOND);
			return String.format("%02d:%02d:%02d", hour, minute, seconds);
		} else {
			// Calendar.HOUR runs 0 to 11; 0 (noon and midnight) prints as 12.
			int hour = cLocal.get(Calendar.HOUR);
			if (hour == 0) hour = 12;
			int minute = cLocal.get(Calendar.MINUTE);
			int seconds = cLocal.get(Calendar.SECOND);
			int ampm = cLocal.get(Calendar.AM_PM);
			return String.format("%d:%02d:%02d %s", hour, minute, seconds, ampm == Calendar.AM ? "am" : "pm");
		}
	}

}
