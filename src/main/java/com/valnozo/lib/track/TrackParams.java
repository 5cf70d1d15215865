/*
 * Holds a track's summary statistics and moves them in two forms: a binary record through any
 * DataOutput, read back field by field in the same order, and a Parcel of three arrays. Setting
 * the duration or the distance recomputes the average speed, and the bounds widen with each added
 * latitude or longitude. The altitude range follows the running sum of elevation deltas, while
 * ascent grows only through addElevationGain or setTotalAscent. The binary record begins with a
 * version number that reading skips, and the Parcel form carries no version.
 */
package com.valnozo.lib.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Statistics of a track: times in ms, distance in m, speeds in m/s, bounds in microdegrees,
 * altitudes in m. Track keeps them in its file at offset 1024 as one record
 * (writeToFile/writeToStream write it, readFromStream reads it back).
 */
public class TrackParams implements Parcelable {
	/**
	 * Written first in each binary record; readFromStream reads it and discards it.
	 */
	private static final long VERSION = 1;

	private long startTime = 0;
	private long endTime = 0;
	private long duration = 0;
	private long movingTime = 0;
	private double distance = 0;
	private double averageSpeed = 0;
	private double maxSpeed = 0;
	/**
	 * Each bound starts at the opposite extreme, so the first added coordinate sets both its
	 * minimum and its maximum.
	 */
	private int minLatE6 = Integer.MAX_VALUE;
	private int maxLatE6 = Integer.MIN_VALUE;
	private int minLonE6 = Integer.MAX_VALUE;
	private int maxLonE6 = Integer.MIN_VALUE;
	/** Sum of the elevation deltas: the smoothed altitude of the last point. */
	private double elevation = 0;
	/**
	 * Range of the running elevation sum, not of raw altitude readings.
	 */
	private final MinMaxValue altitude = new MinMaxValue();
	private double totalAscent = 0;
	private double totalDescent = 0;
	private final MinMaxValue grade = new MinMaxValue();

	public TrackParams() {
	}

	public long getStartTime() { return startTime; }
	public void setStartTime(long time) { startTime = time; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long time) { endTime = time; }
	public long getDuration() { return duration; }

	public void setDuration(long duration) {
		this.duration = duration;
		updateAverageSpeed();
	}

	public long getMovingTime() { return movingTime; }
	public void setMovingTime(long time) { movingTime = time; }
	public double getDistance() { return distance; }

	public void setDistance(double distance) {
		this.distance = distance;
		updateAverageSpeed();
	}

	public double getAverageSpeed() { return averageSpeed; }
	/**
	 * The value set here replaces the derived speed only until the next setDuration or setDistance
	 * call.
	 */
	public void setAverageSpeed(double speed) { averageSpeed = speed; }
	public double getMaxSpeed() { return maxSpeed; }
	public void setMaxSpeed(double speed) { maxSpeed = speed; }

	private void updateAverageSpeed() {
		// Metres per millisecond times 1000 gives m/s: 1500 m over 300000 ms gives 5 m/s. A
		// duration of zero yields 0 instead of a division by zero.
		averageSpeed = duration > 0 ? distance * 1000.0 / duration : 0;
	}

	public void addLatitude(double latitude) {
		// Truncates toward zero in microdegrees: 48.8566 becomes 48856600, and -0.0000015 becomes
		// -1.
		int e6 = (int) (latitude * 1E6);
		if (e6 < minLatE6) minLatE6 = e6;
		if (e6 > maxLatE6) maxLatE6 = e6;
	}

	public void addLongitude(double longitude) {
		int e6 = (int) (longitude * 1E6);
		if (e6 < minLonE6) minLonE6 = e6;
		if (e6 > maxLonE6) maxLonE6 = e6;
	}

	/**
	 * The argument order is minLat, maxLon, minLon, maxLat, which differs from the getters; the
	 * Parcel reader depends on this order.
	 */
	public void setBounds(int minLatE6, int maxLonE6, int minLonE6, int maxLatE6) {
		this.minLatE6 = minLatE6;
		this.maxLonE6 = maxLonE6;
		this.minLonE6 = minLonE6;
		this.maxLatE6 = maxLatE6;
	}

	public int getMinLatitudeE6() { return minLatE6; }
	public int getMaxLatitudeE6() { return maxLatE6; }
	public int getMinLongitudeE6() { return minLonE6; }
	public int getMaxLongitudeE6() { return maxLonE6; }
	/**
	 * Example: bounds 48800000..48856600 give a span of 56600 microdegrees.
	 */
	public int getLatitudeSpan() { return maxLatE6 - minLatE6; }
	public int getLongitudeSpan() { return maxLonE6 - minLonE6; }

	public double getMaxAltitude() { return altitude.getMax(); }
	public void setMaxAltitude(double value) { altitude.setMax(value); }
	public double getMinAltitude() { return altitude.getMin(); }
	public void setMinAltitude(double value) { altitude.setMin(value); }
	public double getTotalAscent() { return totalAscent; }
	public void setTotalAscent(double value) { totalAscent = value; }
	public double getTotalDescent() { return totalDescent; }
	public void setTotalDescent(double value) { totalDescent = value; }

	/**
	 * Ascent only grows here or through setTotalAscent; addElevationDelta never raises it.
	 */
	public void addElevationGain(double gain) {
		totalAscent += gain;
	}

	/** The change of the smoothed altitude since the previous point. */
	public void addElevationDelta(double delta) {
		// Example: deltas of +5 and then -3 leave an elevation of 2, an altitude range of 2..5 and
		// a total descent of 3.
		elevation += delta;
		altitude.update(elevation);
		if (delta < 0) totalDescent -= delta;
	}

	/**
	 * Only the extremes of the grade are kept; the last grade value itself is not stored.
	 */
	public void setGrade(double value) {
		grade.update(value);
	}

	public double getMaxGrade() { return grade.getMax(); }
	public double getMinGrade() { return grade.getMin(); }

	public void writeToFile(RandomAccessFile raf) throws IOException {
		write(raf);
	}

	public void writeToStream(DataOutputStream dos) throws IOException {
		write(dos);
	}

	/**
	 * The field order here is the file format: 5 longs, 3 doubles, 4 ints and 7 doubles, 136 bytes
	 * in all. readFromStream must read them in exactly this order.
	 */
	private void write(DataOutput out) throws IOException {
		out.writeLong(VERSION);
		out.writeLong(startTime);
		out.writeLong(endTime);
		out.writeLong(duration);
		out.writeLong(movingTime);
		out.writeDouble(distance);
		out.writeDouble(averageSpeed);
		out.writeDouble(maxSpeed);
		out.writeInt(minLatE6);
		out.writeInt(maxLatE6);
		out.writeInt(minLonE6);
		out.writeInt(maxLonE6);
		out.writeDouble(elevation);
		out.writeDouble(altitude.getMin());
		out.writeDouble(altitude.getMax());
		out.writeDouble(totalAscent);
		out.writeDouble(totalDescent);
		out.writeDouble(grade.getMin());
		out.writeDouble(grade.getMax());
	}

	public void readFromStream(DataInputStream dis) throws IOException {
		// The version is not checked, so a record with any version is read with this layout.
		dis.readLong();
		startTime = dis.readLong();
		endTime = dis.readLong();
		duration = dis.readLong();
		movingTime = dis.readLong();
		distance = dis.readDouble();
		averageSpeed = dis.readDouble();
		maxSpeed = dis.readDouble();
		minLatE6 = dis.readInt();
		maxLatE6 = dis.readInt();
		minLonE6 = dis.readInt();
		maxLonE6 = dis.readInt();
		elevation = dis.readDouble();
		// setMin and setMax mark each range as filled, so later update calls compare against the
		// values read here.
		altitude.setMin(dis.readDouble());
		altitude.setMax(dis.readDouble());
		totalAscent = dis.readDouble();
		totalDescent = dis.readDouble();
		grade.setMin(dis.readDouble());
		grade.setMax(dis.readDouble());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Three arrays in the order longs, ints, doubles, which createFromParcel reads back in the
		// same order.
		dest.writeLongArray(new long[] {startTime, endTime, duration, movingTime});
		dest.writeIntArray(new int[] {minLatE6, maxLatE6, minLonE6, maxLonE6});
		dest.writeDoubleArray(new double[] {distance, averageSpeed, maxSpeed, elevation, altitude.getMin(),
				altitude.getMax(), totalAscent, totalDescent, grade.getMin(), grade.getMax()});
	}

	public static final Parcelable.Creator<TrackParams> CREATOR = new Parcelable.Creator<TrackParams>() {
		@Override
		public TrackParams createFromParcel(Parcel source) {
			TrackParams p = new TrackParams();
			long[] l = source.createLongArray();
			int[] i = source.createIntArray();
			double[] d = source.createDoubleArray();
			p.startTime = l[0]; p.endTime = l[1]; p.duration = l[2]; p.movingTime = l[3];
			// The int array holds minLat, maxLat, minLon, maxLon. Its indices are reordered here
			// to fit the argument order of setBounds.
			p.setBounds(i[0], i[3], i[2], i[1]);
			p.distance = d[0]; p.averageSpeed = d[1]; p.maxSpeed = d[2]; p.elevation = d[3];
			p.altitude.setMin(d[4]); p.altitude.setMax(d[5]);
			p.totalAscent = d[6]; p.totalDescent = d[7];
			p.grade.setMin(d[8]); p.grade.setMax(d[9]);
			return p;
		}

		@Override
		public TrackParams[] newArray(int size) {
			return new TrackParams[size];
		}
	};
}
