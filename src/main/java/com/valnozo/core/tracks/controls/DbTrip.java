/*
 * Holds one row of the trips table as plain fields. loadFromCursor fills every field by column
 * position, reset returns the object to a fresh trip with a time-based name, and toString prints
 * every field. Latitude, longitude, altitude and grade are each kept as a TrackBounds min/max pair
 * rather than as separate numbers. The column positions follow the order of the trips table that
 * TripDbHelper creates and reads with SELECT *.
 */
package com.valnozo.core.tracks.controls;

import android.database.Cursor;
import android.location.Location;

import com.valnozo.core.location.LocationCodec;
import com.valnozo.core.preferences.database.PreferenceEntry;
import com.valnozo.lib.MovingAverage;
import com.valnozo.lib.track.TrackBounds;

import java.util.Calendar;

/**
 * Data holder class for trip DB record
 */

public class DbTrip extends PreferenceEntry {

    private long id = 0L;
    private long profileId = 0L;
    private String name = "";
    private boolean finished = false;
    /**
     * A value of -1 means the time has not been set on an object made with the no-arg constructor;
     * reset uses 0 instead.
     */
    private long beginTime = -1;
    private long endTime = -1;
    private long totalTime = 0;
    private long movingTime = 0;
    private double beginDist = 0;
    private double totalDist = 0;
    private double absDist = 0;
    private double totalElev = 0;

    private String track = "";

    private double maxSpeed = 0;
    private long maxSpeedTime = -1;
    private double avrSpeed = 0;

    private Location beginCoord = null;
    private Location endCoord;

    private String note = "";
    private String beginAddress = "";
    private String endAddress = "";

    /**
     * Min/max pairs, each filled from two adjacent columns by loadFromCursor and cleared by reset.
     */
    private final TrackBounds latRange = new TrackBounds();
    private final TrackBounds lonRange = new TrackBounds();
    private final TrackBounds altRange = new TrackBounds();
    private final TrackBounds gradeRange = new TrackBounds();

    /**
     * Static, so one set of averages, built with 25, 25 and 5, is shared by every DbTrip instead
     * of each trip having its own.
     */
    private final static MovingAverage sm_averAltitude = new MovingAverage(25);
    private final static MovingAverage sm_averGrade = new MovingAverage(25);
    private final static MovingAverage sm_filterSpeed = new MovingAverage(5);

    /**
     * Changed here only through setStored; reset does not touch it.
     */
    protected boolean stored = false;
    public boolean locked = false;
    public boolean selected = false;


    public DbTrip(Cursor cur)
    {
        loadFromCursor(cur);
    }

    /**
     * Builds year-month-day-hhmmss from the current local time, with every part after the year
     * padded to two digits. One is added to Calendar.MONTH because it counts from 0. Two calls
     * within the same second return the same name.
     */
    public static String generateName()
    {
        Calendar cal = Calendar.getInstance();
        return String.format("%d-%02d-%02d-%02d%02d%02d", 
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND));
    }


    @Override
    public long getProfileId() {
        return profileId;
    }

    @Override
    public void setId(long recordId) {
        id = recordId;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getMaxAltitude() {
        return altRange.getMax();
    }

    public double getMinAltitude() {
        return altRange.getMin();
    }

    public String getNote() {
        return note;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public double getTotalDist() {
        return totalDist;
    }

    public boolean isStored() {
        return stored;
    }

    /**
     * Reads columns by position: 0 id, 1 profile, 2 name, and so on up to 28 note. Any change to
     * the table's column order shifts these indexes. Column 14, track, is read near the end even
     * though its index falls between the altitude and speed columns.
     */
    public void loadFromCursor(Cursor cur)
    {
        id = cur.getInt(0); 
        name = cur.getString(2);
        profileId = cur.getLong(1);

        // Any nonzero stored value counts as finished.
        finished = cur.getInt(3) == 0 ? false : true;

        beginTime = cur.getLong(4);
        endTime = cur.getLong(5);
        totalTime = cur.getLong(6);
        movingTime = cur.getLong(7);

        beginDist = cur.getDouble(8);
        totalDist = cur.getDouble(9);
        absDist = cur.getDouble(10);
        totalElev = cur.getDouble(11);

        // In each pair the max column comes before the min column, as with max_alt at 12 and
        // min_alt at 13.
        altRange.setMax(cur.getDouble(12));
        altRange.setMin(cur.getDouble(13));

        maxSpeed = cur.getDouble(15);
        maxSpeedTime = cur.getLong(16);
        avrSpeed = cur.getDouble(17);

        beginCoord = LocationCodec.fromString(cur.getString(18));
        endCoord = LocationCodec.fromString(cur.getString(19));

        beginAddress = cur.getString(20);
        endAddress = cur.getString(21);

        latRange.setMax(cur.getDouble(22));
        latRange.setMin(cur.getDouble(23));
        lonRange.setMax(cur.getDouble(24));
        lonRange.setMin(cur.getDouble(25));
        gradeRange.setMax(cur.getDouble(26));
        gradeRange.setMin(cur.getDouble(27));

        track = cur.getString(14);

        note = cur.getString(28);
    }

    /**
     * Prepares the object for a new trip: id back to 0, a freshly generated name, counters at 0,
     * ranges and addresses cleared. Fields not assigned here, such as stored and the flags, keep
     * their values.
     */
    public void reset()
    {
        id = 0L;
        name = generateName();
        note = "";
        finished = false;
        beginTime = 0;
        endTime = 0;
        totalTime = 0;
        movingTime = 0;
        beginDist = 0;
        totalDist = 0;
        absDist = 0;
        totalElev = 0;

        altRange.reset();

        maxSpeed = 0;
        maxSpeedTime = 0;
        avrSpeed = 0;

        beginCoord = null;
        beginAddress = "";
        endAddress = "";

        latRange.reset();
        lonRange.reset();
        gradeRange.reset();

        track = "";
    }

    public void setStored(boolean stored) {
        this.stored  = stored;
    }

    @Override
    public String toString()
    {	
        return "DbTrip { id:"+id+
            ", name:"+name+
            ", profile:"+profileId+
            ", finished:"+finished+
            ", begin:"+beginTime+
            ", end:"+endTime+
            ", total time:"+totalTime+
            ", moving time:"+movingTime+
            ", begin dist:"+beginDist+
            ", total dist:"+totalDist+
            ", abs dist:"+absDist+
            ", total elev:"+totalElev+

            ", max alt:"+getMaxAltitude()+
            ", min alt:"+getMinAltitude()+

            ", max speed:"+maxSpeed+
            ", max speed time:"+maxSpeedTime+			
            ", avr speed:"+avrSpeed+

            ", begin coord:"+LocationCodec.toString(beginCoord)+
            ", end coord:"+LocationCodec.toString(endCoord)+

            ", begin address:"+beginAddress+
            ", end address:"+endAddress+

            ", latitude min:"+latRange.getMin()+
            ", latitude max:"+latRange.getMax()+
            ", longitude min:"+lonRange.getMin()+
            ", longitude_max:"+lonRange.getMax()+
            ", grade_min:"+gradeRange.getMin()+
            ", grade_max:"+gradeRange.getMax()+

            ", track:"+track+
            ", note:"+note+
            "}";
    }

    /**
     * Leaves every field at its declared default, so the begin and end times stay -1 until the
     * object is loaded or reset.
     */
    public DbTrip() {}

}
