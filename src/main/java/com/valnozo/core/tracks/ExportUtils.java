package com.valnozo.core.tracks;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Pair;

import com.valnozo.core.R;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utilities for exporting {@link Track}.
 */
public class ExportUtils {

	private static final String ISO_8601_DATE_TIME_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	/**
	 * The pattern writes a literal 'Z', so the formatter must stay in UTC (set below) for the
	 * output to be correct.
	 */
	private static final SimpleDateFormat ISO_8601_DATE_TIME_FORMAT = new SimpleDateFormat(
			ISO_8601_DATE_TIME_FORMAT_STRING);
	private static final SimpleDateFormat ISO_8601_BASE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static final String HTML_LINE_BREAK = "<br>";
	private static final String TEXT_LINE_BREAK = "\n";
	private static final String HTML_PARAGRAPH_SEPARATOR = "<p>";
	private static final String TEXT_PARAGRAPH_SEPARATOR = "\n\n";

	static {
		ISO_8601_DATE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		ISO_8601_BASE.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Exports a track as gpx.
	 * 
	 * @param track
	 * @param includeAllTrackPoints true to include all track points, false
	 *            otherwise.
	 */
	public static void exportTrackAsGPX(Context context, Track track, boolean includeAllTrackPoints, boolean start, boolean stop) {
		GpxWriter trackWriter = new GpxWriter(context, includeAllTrackPoints, start, stop);
		track.saveAs(trackWriter, context);
	} 

	/**
	 * Exports a track as kml.
	 * 
	 * @param track
	 */
	public static void exportTrackAsKml(Context context, Track track) {
		KmlWriter trackWriter = new KmlWriter(context);
		track.saveAs(trackWriter, context);
	}


	/**
	 * Format data that need to be embedded inside a CDATA tag by taking care of
	 * any existing CDATA end tag. For instance, ']]>' will become ']]]]><![CDATA[>'
	 * 
	 * @param data that need to be formated to fit in a CDATA tag
	 * @return well formated data to fit in a CDATA tagged section
	 */
	public static String formatCData(final String unformattedString) {
		StringBuilder buffer = new StringBuilder();
		String cdStart = "<![CDATA[";
		String cdEnd = "]]>";
		// Splits each ']]>' across two CDATA sections, e.g. "a]]>b" becomes
		// "<![CDATA[a]]]]><![CDATA[>b]]>".
		String patchedString = unformattedString.replaceAll(
				cdEnd, cdEnd.substring(0, 2) + cdEnd + cdStart + cdEnd.substring(2));

		buffer.append(cdStart);
		buffer.append(patchedString);
		buffer.append(cdEnd);

		return buffer.toString();
	} 

	/**
	 * Formats date and time.
	 * 
	 * @param context the context
	 * @param time the time in milliseconds since epoch
	 * @return date and time of day.
	 */
	public static String formatDateTime(Context context, long time) {
		String date = DateFormat.getDateFormat(context).format(time);
		String timeOfDay = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME).toString();
		return date + " " + timeOfDay;
	}

	/**
	 * Formats the date time per ISO 8601.
	 * 
	 * @param time the time in milliseconds since epoch
	 * @return ISO 8601 date time string
	 */
	public static String formatDateTimeIso8601(long time) {
		return ISO_8601_DATE_TIME_FORMAT.format(time);
	}

	/**
	 * Formats elapsed time
	 * 
	 * @param time the elapsed time in milliseconds
	 * @return the elapsed time string
	 */
	public static String formatElapsedTime(long time) {
		return DateUtils.formatElapsedTime(time / 1000);
	}

	/**
	 * Formats elapsed time, always including the hour.
	 * 
	 * @param time the elapsed time in milliseconds
	 * @return the elapsed time string formatted as H:MM:SS
	 */
	public static String formatElapsedTimeWithHour(long time) {
		String elapsedTimeString = formatElapsedTime(time);

		String times[] = TextUtils.split(elapsedTimeString, ":");
		// Under an hour the framework returns MM:SS, so an hour is prepended, e.g. 125000 ms gives
		// "02:05" and then "0:02:05".
		if (times.length == 2) {
			return "0:" + elapsedTimeString;
		}

		return elapsedTimeString;
	}

	/**
	 * Formats date and time relative to now. Times older than a week are
	 * formatted as absolute date and time.
	 * 
	 * @param context the context
	 * @param time the time in milliseconds since epoch
	 * @return the relative date time string
	 */
	public static String formatRelativeDateTime(Context context, long time) {
		long now = Calendar.getInstance().getTimeInMillis();
		// One week is 604,800,000 ms, which still fits in an int. Future times give a negative
		// difference and are shown as relative.
		if (now - time > 1000 * 60 * 60 * 24 * 7) {
			return formatDateTime(context, time);
		} else {
			// A resolution of 60000 ms means nothing finer than minutes is shown.
			return DateUtils.getRelativeTimeSpanString(time, now, 60000,
					DateUtils.FORMAT_ABBREV_RELATIVE)
					.toString();
		}
	}

	/**
	 * Generates a description of a track.
	 * 
	 * @param track
	 * @param html true to include HTML tags.
	 */
	public static String generateDescription(Context context, Track track, boolean html) {
		String paragraphSeparator = html ? HTML_PARAGRAPH_SEPARATOR : TEXT_PARAGRAPH_SEPARATOR;
		String lineBreak = html ? HTML_LINE_BREAK : TEXT_LINE_BREAK;

		StringBuilder builder = new StringBuilder();
		String appUrlStart = html ? "<a href='http://app.example'>" : "";
		String appUrlEnd = html ? "</a>" : "";
		builder.append("Created by ").append(appUrlStart).append("Ulysse Speedometer").append(appUrlEnd).append(" for Android")
		.append(paragraphSeparator);
		// A null value is printed as the text "null" by String.format.
		writeString(track.getName(), builder, "Name: %1$s", lineBreak);
		writeString(track.getCategory(), builder, "Activity type: %1$s", lineBreak);
		writeString(track.getDescription(), builder, "Description: %1$s", lineBreak);
		builder.append(generateTripStatisticsDescription(track.getStat(), html, context));
		return builder.toString();
	} 

	/**
	 * Generates a trip statistics description.
	 * 
	 * @param track
	 * @param html true to include HTML tags.
	 * @param context 
	 */
	private static String generateTripStatisticsDescription(TrackParams track, boolean html, Context context) {
		String lineBreak = html ? HTML_LINE_BREAK : TEXT_LINE_BREAK;
		StringBuilder builder = new StringBuilder();
		writeDistance(track.getTotalDistance(), builder, R.string.description_total_distance, lineBreak, context);
		writeTime(track.getTotalTime(), builder, R.string.description_total_time, lineBreak, context);
		writeTime(track.getMovingTime(), builder, R.string.description_moving_time, lineBreak, context);

		// The converted speeds are returned so that each pace below uses exactly the same numbers
		// as the speed lines.
		Pair<Double, Double> averageSpeed = writeSpeed(track.getAverageSpeed(), builder, R.string.description_average_speed,
				lineBreak, context);
		Pair<Double, Double> averageMovingSpeed = writeSpeed(track.getAverageMovingSpeed(), builder,
				R.string.description_average_moving_speed, lineBreak, context);
		Pair<Double, Double> maxSpeed = writeSpeed(track.getMaxSpeed(), builder, R.string.description_max_speed, lineBreak, context);

		writePace(averageSpeed, builder, R.string.description_average_pace, lineBreak, context);
		writePace(averageMovingSpeed, builder, R.string.description_average_moving_pace, lineBreak, context);
		writePace(maxSpeed, builder, R.string.description_fastest_pace, lineBreak, context);

		writeElevation(track.getMaxElevation(), builder, R.string.description_max_elevation, lineBreak, context);
		writeElevation(track.getMinElevation(), builder, R.string.description_min_elevation, lineBreak, context);
		writeElevation(track.getTotalElevationGain(), builder, R.string.description_elevation_gain, lineBreak, context);

		writeGrade(track.getMaxGrade(), builder, R.string.description_max_grade, lineBreak, context);
		writeGrade(track.getMinGrade(), builder, R.string.description_min_grade, lineBreak, context);

		builder.append(context.getString(R.string.description_recorded_time, formatDateTime(context, track.getStartTime())))
		.append(lineBreak);
		return builder.toString();
	}

	private static double getPace(double speed) {
		// Speed in km/h or mi/h gives minutes per km or mile, e.g. 12 km/h gives 5 min/km; zero
		// speed gives 0 rather than infinity.
		return speed == 0.0 ? 0.0 : 60 / speed;
	}

	/**
	 * Writes a distance value.
	 * 
	 * @param distance
	 * @param builder
	 * @param messageId
	 * @param lineBreak
	 * @param context context
	 */
	private static void writeDistance(double distance, StringBuilder builder, int messageId, String lineBreak, Context context) {
		// Distance is in meters, e.g. 10000 m is written as 10 km and 6.21 mi.
		builder.append(context.getString(messageId, distance * 0.001,
				distance * 0.000621));
		builder.append(lineBreak);
	}

	/**
	 * Writes an elevation value.
	 * 
	 * @param elevation
	 * @param builder
	 * @param messageId
	 * @param lineBreak
	 * @param context 
	 */
	private static void writeElevation(double elevation, StringBuilder builder, int messageId, String lineBreak, Context context) {
		long elevationInM = Math.round(elevation);
		// 100 m is written as 100 m and 328 ft.
		long elevationInFt = Math.round(elevation * 3.281);
		builder.append(context.getString(messageId, elevationInM, elevationInFt));
		builder.append(lineBreak);
	}

	/**
	 * Writes a grade value.
	 * 
	 * @param grade
	 * @param builder
	 * @param messageId
	 * @param lineBreak
	 * @param context
	 */
	private static void writeGrade(double grade, StringBuilder builder, int messageId, String lineBreak, Context context) {
		long value = 0;
		// A NaN or infinite grade is written as 0; otherwise a fraction becomes a percent, e.g.
		// 0.057 gives 6.
		if (!Double.isNaN(grade) && !Double.isInfinite(grade)) {
			value = Math.round(grade * 100);
		}
		builder.append(context.getString(messageId, value));
		builder.append(lineBreak);
	}

	/**
	 * Writes pace values (min/km, min/mi) based on speeds (km/h, mi/h)
	 * 
	 * @param speeds the speed in km/h,mi/h
	 * @param builder
	 * @param messageId resource if of the message
	 * @param lineBreak
	 * @param context 
	 */
	private static void writePace(Pair<Double, Double> speeds, StringBuilder builder, int messageId, String lineBreak,
			Context context) {
		double paceInMinPerKm = getPace(speeds.first);
		double paceInMinPerMi = getPace(speeds.second);
		builder.append(context.getString(messageId, paceInMinPerKm, paceInMinPerMi));
		builder.append(lineBreak);
	}

	/**
	 * Writes a speed value.
	 * 
	 * @param speed speed in m/s
	 * @param builder
	 * @param messageId
	 * @param lineBreak
	 * @param context 
	 */
	private static Pair<Double, Double> writeSpeed(double speed, StringBuilder builder, int messageId, String lineBreak,
			Context context) {
		// Speed is in m/s, e.g. 10 m/s gives 36 km/h and about 22.37 mi/h.
		double speedInKmPerHour = speed * 3.6;
		double speedInMiPerHour = speed * 2.236936;
		builder.append(context.getString(messageId, speedInKmPerHour, speedInMiPerHour));
		builder.append(lineBreak);

		return Pair.create(speedInKmPerHour, speedInMiPerHour);
	}

	/**
	 * Writes a string with substituted values
	 * 
	 * @param value
	 * @param builder
	 * @param format
	 * @param lineBreak
	 */
	private static void writeString(String value, StringBuilder builder, String format, String lineBreak) {
		builder.append(String.format(format, value));
		builder.append(lineBreak);
	}

	/**
	 * Writes time.
	 * 
	 * @param time
	 * @param builder
	 * @param messageId
	 * @param lineBreak
	 * @param context 
	 */
	private static void writeTime(long time, StringBuilder builder, int messageId, String lineBreak, Context context) {
		builder.append(context.getString(messageId, formatElapsedTime(time)));
		builder.append(lineBreak);
	}
}
