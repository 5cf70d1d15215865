/*
 * Moves meter (TripStatus) and profile rows between a content provider and Java objects through
 * one ContentResolver. Reads go through the private getMeterCursor and getProfileCursor helpers,
 * which query the meters or profiles content URI. createMeter and createProfile then turn the
 * cursor's current row into an object, and the get methods close the cursor when they are done.
 * Writes go the other way: createContentValues flattens an object into column values for insert
 * and update, and leaves out _id when the id is negative so the provider picks the key. Single-row
 * deletes look the row up first and skip the delete when no row is found.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.core.database.MetersColumns;
import com.valnozo.core.database.ProfileColumns;
import com.valnozo.lib.track.Track;

import java.util.ArrayList;
import java.util.List;

public class SpeedometerProviderUtilsImpl implements SpeedometerProviderUtils {
    
    @SuppressWarnings("unused")
    private static final String TAG = "SpeedometerProviderUtilsImpl";
    
    private static final int MAX_LATITUDE = 90 * 1000000;
    
    /**
     * Set once in the constructor; every query, insert, update and delete in this class goes
     * through it.
     */
    private final ContentResolver contentResolver;
    
    private int defaultCursorBatchSize = 2000;

    public SpeedometerProviderUtilsImpl(final ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public int bulkInsertTrackPoint(Location[] points, int bufferSize, long trackId) {
        return 0;
    }

    @Override
    public TripStatus createMeter(Cursor cursor) {
        // All indexes are looked up before any value is read. getColumnIndexOrThrow raises
        // IllegalArgumentException if any of these columns is missing, so the cursor must come
        // from a query with a null (all-column) projection, even when the caller needs only a few
        // fields.
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int typeIndex = cursor.getColumnIndexOrThrow("type");
        int profileIndex = cursor.getColumnIndexOrThrow("profile");
        int nameIndex = cursor.getColumnIndexOrThrow("name");
        int finishIndex = cursor.getColumnIndexOrThrow("finished");
        int resetIndex = cursor.getColumnIndexOrThrow("reset");
        int resetTimeIndex = cursor.getColumnIndexOrThrow("reset_tm");
        int beginTimeIndex = cursor.getColumnIndexOrThrow("begin_tm");
        int endTimeIndex = cursor.getColumnIndexOrThrow("end_tm");
        int totalTimeIndex = cursor.getColumnIndexOrThrow("total_tm");
        int movingTimeIndex = cursor.getColumnIndexOrThrow("moving_tm");
        int beginDistIndex = cursor.getColumnIndexOrThrow("begin_dist");
        int totalDistIndex = cursor.getColumnIndexOrThrow("total_dist");
        int maxDistIndex = cursor.getColumnIndexOrThrow("max_dist");
        int lastAbsDistIndex = cursor.getColumnIndexOrThrow("last_abs_dist");
        int elevationIndex = cursor.getColumnIndexOrThrow("total_elevation");
        int maxAltIndex = cursor.getColumnIndexOrThrow("max_altitude");
        int minAltIndex = cursor.getColumnIndexOrThrow("min_altitude");
        int trackableIndex = cursor.getColumnIndexOrThrow("trackable");
        int maxSpeedIndex = cursor.getColumnIndexOrThrow("max_speed");
        int maxSpeedTimeIndex = cursor.getColumnIndexOrThrow("max_speed_tm");
        int lastSpeedIndex = cursor.getColumnIndexOrThrow("last_speed");
        int avrgSpeedIndex = cursor.getColumnIndexOrThrow("avrg_speed");
        int trackIndex = cursor.getColumnIndexOrThrow("track_id");
        int noteIndex = cursor.getColumnIndexOrThrow("note");
        int startLocIndex = cursor.getColumnIndexOrThrow("start_loc_id");
        int endLocIndex = cursor.getColumnIndexOrThrow("end_loc_id");
        int maxLocIndex = cursor.getColumnIndexOrThrow("max_loc_id");
        int startAddressIndex = cursor.getColumnIndexOrThrow("start_addr");
        int endAddressIndex = cursor.getColumnIndexOrThrow("end_addr");
        
        // Each field is set only when its column is non-null, so a NULL column leaves the
        // TripStatus default in place. The cursor is never moved here, so the caller must position
        // it on a row first.
        TripStatus meter = new TripStatus();
        if (!cursor.isNull(idIndex))
            meter.setId(cursor.getLong(idIndex));
        if (!cursor.isNull(typeIndex))
            meter.setType(cursor.getLong(typeIndex));
        if (!cursor.isNull(profileIndex))
            meter.setProfileId(cursor.getLong(profileIndex));
        if (!cursor.isNull(nameIndex))
            meter.setName(cursor.getString(nameIndex));
        // Turns the stored integer flag into a boolean: 0 gives false, and any other value, such
        // as 1 or -1, gives true.
        if (!cursor.isNull(finishIndex))
            meter.setFinished((cursor.getInt(finishIndex) == 0) ? false : true);
        if (!cursor.isNull(resetIndex))
            meter.setReset(cursor.getInt(resetIndex));
        if (!cursor.isNull(resetTimeIndex))
            meter.setResetTime(cursor.getLong(resetTimeIndex));
        if (!cursor.isNull(beginTimeIndex))
            meter.setBeginTime(cursor.getLong(beginTimeIndex));
        if (!cursor.isNull(endTimeIndex))
            meter.setEndTime(cursor.getLong(endTimeIndex));
        if (!cursor.isNull(totalTimeIndex))
            meter.setTotalTime(cursor.getLong(totalTimeIndex));
        if (!cursor.isNull(movingTimeIndex))
            meter.setMovingTime(cursor.getLong(movingTimeIndex));
        if (!cursor.isNull(beginDistIndex))
            meter.setBeginDistance(cursor.getDouble(beginDistIndex));
        if (!cursor.isNull(totalDistIndex))
            meter.setTotalDistance(cursor.getDouble(totalDistIndex));
        if (!cursor.isNull(maxDistIndex))
            meter.setMaxDistance(cursor.getDouble(maxDistIndex));
        if (!cursor.isNull(lastAbsDistIndex))
            meter.setLastAbsDistance(cursor.getDouble(lastAbsDistIndex));
        if (!cursor.isNull(totalTimeIndex))
            meter.setTotalTime(cursor.getLong(totalTimeIndex));
        if (!cursor.isNull(movingTimeIndex))
            meter.setMovingTime(cursor.getLong(movingTimeIndex));
        if (!cursor.isNull(maxSpeedTimeIndex))
            meter.setMaxTime(cursor.getLong(maxSpeedTimeIndex));
        if (!cursor.isNull(maxSpeedIndex))
            meter.setMaxSpeed(cursor.getDouble(maxSpeedIndex));
        if (!cursor.isNull(minAltIndex))
            meter.setMinAltitude(cursor.getDouble(minAltIndex));
        if (!cursor.isNull(maxAltIndex))
            meter.setMaxAltitude(cursor.getDouble(maxAltIndex));
        if (!cursor.isNull(elevationIndex))
            meter.setTotalElevationGain(cursor.getDouble(elevationIndex));
        if (!cursor.isNull(lastSpeedIndex))
            meter.setLastSpeed(cursor.getDouble(lastSpeedIndex));
        if (!cursor.isNull(avrgSpeedIndex))
            meter.setAverageSpeed(cursor.getDouble(avrgSpeedIndex));
        // Same flag rule as finished: only 0 reads as false.
        if (!cursor.isNull(trackableIndex))
            meter.setTrackable(cursor.getInt(trackableIndex) == 0 ? false : true);
        if (!cursor.isNull(trackIndex))
            meter.setTrackId(cursor.getInt(trackIndex));
        if (!cursor.isNull(noteIndex))
            meter.setNote(cursor.getString(noteIndex));
        if (!cursor.isNull(startLocIndex))
            meter.setStartLocationId(cursor.getLong(startLocIndex));
        if (!cursor.isNull(endLocIndex))
            meter.setEndLocationId(cursor.getLong(endLocIndex));
        if (!cursor.isNull(maxLocIndex))
            meter.setMaxLocationId(cursor.getLong(maxLocIndex));
        if (!cursor.isNull(startAddressIndex))
            meter.setStartAddress(cursor.getString(startAddressIndex));
        if (!cursor.isNull(endAddressIndex))
            meter.setEndAddress(cursor.getString(endAddressIndex));
        return meter;
    }

    @Override
    public Profile createProfile(Cursor cursor) {
        // Same pattern as createMeter: all four columns must be present in the cursor, and NULL
        // columns keep the Profile defaults.
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        int nameIndex = cursor.getColumnIndexOrThrow("name");
        int noteIndex = cursor.getColumnIndexOrThrow("note");
        int currentIndex = cursor.getColumnIndexOrThrow("current");

        Profile profile = new Profile();
        if (!cursor.isNull(idIndex))
            profile.setId(cursor.getLong(idIndex));
        if (!cursor.isNull(nameIndex))
            profile.setName(cursor.getString(nameIndex));
        if (!cursor.isNull(noteIndex))
            profile.setNote(cursor.getString(noteIndex));
        // A stored 0 means not current, and any non-zero value means current.
        if (!cursor.isNull(currentIndex))
            profile.setCurrent(cursor.getInt(currentIndex) != 0);
        return profile;
    }

    @Override
    public Track createTrack(Cursor cursor) {
        return null;
    }

    @Override
    public Location createTrackPoint(Cursor cursor) {
        return null;
    }

    @Override
    public void deleteAllMeters() {
        // A null selection and null arguments match every row under the meters URI.
        contentResolver.delete(MetersColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deleteAllProfiles() {
        // With the argument "1", the selection _id>=1 removes every profile whose key is 1 or
        // more; a row with _id 0 or below is left in place.
        final String[] selectionArgs = new String[] { "1" };
        contentResolver.delete(ProfileColumns.CONTENT_URI, "_id>=?", selectionArgs);
    }

    @Override
    public void deleteAllTracks() {
    }

    @Override
    public void deleteMeter(long id) {
        // getMeter returns null for a negative id or a missing row, and then no delete is issued.
        // For id 7, the delete runs with _id=? bound to "7".
        final TripStatus meter = getMeter(id);
        if (meter != null) {
            final String[] selectionArgs = new String[] { Long.toString(id) };
            contentResolver.delete(MetersColumns.CONTENT_URI, "_id=?", selectionArgs);
        }
    }

    @Override
    public void deleteProfile(long id) {
        // The same guard as deleteMeter: the delete runs only when getProfile finds the row.
        final Profile profile = getProfile(id);
        if (profile != null) {
            final String[] selectionArgs = new String[] { Long.toString(id) };
            contentResolver.delete(ProfileColumns.CONTENT_URI, "_id=?", selectionArgs);
        }
    }

    @Override
    public void deleteTrack(long trackId) {
    }

    @Override
    public List<TripStatus> getAllMeters() {
        // A null projection returns every column, which createMeter needs, and rows come back in
        // ascending _id order.
        final Cursor cursor = getMeterCursor(null, null, null, "_id");
        final ArrayList<TripStatus> list = new ArrayList<TripStatus>();
        if (cursor != null) {
            // Sizes the list to the row count up front, so adding the rows does not grow it again.
            list.ensureCapacity(cursor.getCount());
            // moveToFirst returns false on an empty result, so the loop never runs and an empty
            // list comes back. A null cursor also gives an empty list.
            if (cursor.moveToFirst()) {
                do {
                    list.add(createMeter(cursor));
                } while (cursor.moveToNext());
            }
            // The cursor can be closed here because only the TripStatus objects built from it
            // leave the method.
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Profile> getAllProfiles() {
        // Mirrors getAllMeters: profiles are read in _id order, and an empty list is returned for
        // a null or empty cursor.
        final Cursor cursor = getProfileCursor(null, null, null, "_id");
        final ArrayList<Profile> list = new ArrayList<Profile>();
        if (cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(createProfile(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Track> getAllTracks() {
        return null;
    }

    @Override
    public Profile getCurrentProfile() {
        Cursor cursor = null;
        try {
            // Matches rows whose current column equals "1". If several rows match, the _id sort
            // makes the one with the lowest key win.
            cursor = getProfileCursor(null, 
                    "current=?", 
                    new String[] {"1"}, "_id");
            // A fresh cursor sits before the first row, so moveToNext moves onto row 0. A false
            // result means no row matched, and null is returned.
            if (cursor != null && cursor.moveToNext()) {
                return createProfile(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public long getFirstTrackPointId(long trackId) {
        return 0;
    }

    @Override
    public TripStatus getLastMeter() {
        Cursor cursor = null;
        try {
            // The subquery picks the largest _id in the meters table, so at most one row matches:
            // the meter with the highest key. An empty table yields no row, and the method returns
            // null.
            cursor = getMeterCursor(null, "_id=(select max(_id) from meters)", 
                    null, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createMeter(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public Track getLastTrack() {
        return null;
    }

    @Override
    public long getLastTrackPointId(long trackId) {
        return 0;
    }

    @Override
    public Location getLastValidTrackPoint() {
        return null;
    }

    @Override
    public Location getLastValidTrackPoint(long trackId) {
        return null;
    }

    @Override
    public TripStatus getMeter(long id) {
        // A negative id returns null without running a query; insertMeter uses -1 to mark an
        // object that has no key yet.
        if (id < 0) return null;
        Cursor cursor = null;
        try {
            // Passes the id as a bound argument, so id 42 becomes the string "42" rather than
            // being pasted into the selection text.
            cursor = getMeterCursor(null, "_id=?", 
                    new String[] { Long.toString(id) }, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createMeter(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public Cursor getMeterCursor(String selection, String[] selectionArgs, String sortOrder) {
        // Passes a null projection, so the cursor has every meter column and can be handed to
        // createMeter. The caller owns the cursor and must close it.
        return getMeterCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Profile getProfile(long id) {
        if (id < 0) return null;
        Cursor cursor = null;
        try {
            cursor = getProfileCursor(null, "_id=?", 
                    new String[] { Long.toString(id) }, "_id");
            if (cursor != null && cursor.moveToNext()) {
                return createProfile(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public Cursor getProfileCursor(String selection, String[] selectionArgs, String sortOrder) {
        // Also a null projection, so every profile column is present for createProfile; the caller
        // must close the cursor.
        return getProfileCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public Track getTrack(long trackId) {
        return null;
    }

    @Override
    public Cursor getTrackCursor(String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Cursor getTrackPointCursor(long trackId, long startTrackPointId, int numTrackPoints, boolean descending) {
        return null;
    }

    @Override
    public LocationIterator getTrackPointLocationIterator(long trackId, long startTrackPointId, boolean descending,
            LocationFactory locationFactory) {
        return null;
    }

    @Override
    public Uri insertMeter(TripStatus meter) {
        // Marks the object as unsaved so createContentValues leaves out _id and the provider
        // assigns the key. The caller's meter keeps id -1 afterwards, because the new key is not
        // written back into it here.
        meter.setId(-1);
        return contentResolver.insert(MetersColumns.CONTENT_URI, createContentValues(meter));
    }

    @Override
    public Uri insertProfile(Profile profile) {
        // Same as insertMeter: the profile is left with id -1, and _id is left to the provider.
        profile.setId(-1);
        return contentResolver.insert(ProfileColumns.CONTENT_URI, createContentValues(profile));
    }

    @Override
    public Uri insertTrack(Track track) {
        return null;
    }

    @Override
    public Uri insertTrackPoint(Location location, long trackId) {
        return null;
    }

    @Override
    public void updateMeter(TripStatus meter) {
        // The object's own id selects the row, and createContentValues also writes that same _id
        // when it is 0 or more. With id -1, as insertMeter leaves it, _id is left out of the
        // values and the selection looks for _id=-1.
        final String[] selectionArgs = new String[] { Long.toString(meter.getId()) };
        contentResolver.update(MetersColumns.CONTENT_URI, createContentValues(meter), 
                "_id=?", selectionArgs);
    }

    @Override
    public void updateProfile(Profile profile) {
        final String[] selectionArgs = new String[] { Long.toString(profile.getId()) };
        // The same keying as updateMeter: the profile's id is bound into _id=?, and every other
        // column is overwritten from the object.
        contentResolver.update(
                ProfileColumns.CONTENT_URI, createContentValues(profile),
                "_id=?", selectionArgs);
    }

    @Override
    public void updateTrack(Track track) {
    }

    /**
     * Every profile read in this class ends here; a null projection means all columns.
     */
    private Cursor getProfileCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(ProfileColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Every meter read in this class ends here, against the meters content URI.
     */
    private Cursor getMeterCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(MetersColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Creates the {@link android.content.ContentValues} object from a Profile
     * object
     */
    private ContentValues createContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        // _id is written only when the id is 0 or more, so the -1 set by insertProfile leaves the
        // key to the provider.
        if (profile.getId() >= 0)
            values.put("_id", profile.getId());
        values.put("name", profile.getName());
        values.put("note", profile.getNote());
        // Stored from a boolean; createProfile reads it back with getInt and treats any non-zero
        // value as true.
        values.put("current", profile.isCurrent());

        return values;
    }

    private ContentValues createContentValues(TripStatus meter) {
        ContentValues values = new ContentValues();

        // Same key rule as for profiles: a negative id leaves _id out of the values.
        if (meter.getId() >= 0)
            values.put("_id", meter.getId());
        values.put("type", meter.getType());
        values.put("profile", meter.getProfileId());
        values.put("name", meter.getName());
        // Column names here must match those read in createMeter, so a row written here reads back
        // field for field.
        values.put("finished", meter.isFinished());
        values.put("reset", meter.getReset());
        values.put("reset_tm", meter.getResetTime());
        values.put("begin_tm", meter.getBeginTime());
        values.put("end_tm", meter.getEndTime());
        values.put("total_tm", meter.getTotalTime());
        values.put("moving_tm", meter.getMovingTime());
        values.put("begin_dist", meter.getBeginDistance());
        values.put("total_dist", meter.getTotalDistance());
        values.put("max_dist", meter.getMaxDistance());
        values.put("last_abs_dist", meter.getLastAbsDistance());
        values.put("total_elevation", meter.getTotalElevationGain());
        values.put("max_altitude", meter.getMaxAltitude());
        values.put("min_altitude", meter.getMinAltitude());
        values.put("trackable", meter.isTrackable());
        values.put("max_speed", meter.getMaxSpeed());
        values.put("max_speed_tm", meter.getMaxTime());
        values.put("last_speed", meter.getLastSpeed());
        values.put("avrg_speed", meter.getAverageSpeed());
        values.put("track_id", meter.getTrackId());
        values.put("note", meter.getNote());
        values.put("start_loc_id", meter.getStartLocationId());
        values.put("end_loc_id", meter.getEndLocationId());
        values.put("max_loc_id", meter.getMaxLocationId());
        values.put("start_addr", meter.getStartAddress());
        values.put("end_addr", meter.getEndAddress());

        return values;
    }


}
