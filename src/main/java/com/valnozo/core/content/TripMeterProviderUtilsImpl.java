/*
 * Maps trip meter records between TripStatus objects and rows of the meters table, reached through
 * a ContentResolver. Writes go through createContentValues, which turns every field into a column
 * value. Reads go through a cursor whose current row createMeter copies into a new TripStatus.
 * getMeter, getAllMeters and deleteMeter all query MetersColumns.CONTENT_URI, and deleteMeter
 * first looks the meter up with getMeter, deleting only when a row is found. The resolver given to
 * the constructor is the only state and is shared by every call.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.MetersColumns;

import java.util.ArrayList;
import java.util.List;

public class TripMeterProviderUtilsImpl implements TripMeterProviderUtils {
	
	private static final String TAG = "TripMeterProviderUtilsImpl";

	/**
	 * Every query, insert, update and delete goes through this resolver; it is set once in the
	 * constructor and never replaced.
	 */
	private final ContentResolver contentResolver;

	public TripMeterProviderUtilsImpl(ContentResolver contentResolver) {
		this.contentResolver = contentResolver;
	}

	/**
	 * Builds one value per TripStatus field, keyed by the same column names that createMeter reads
	 * back. _id is put only for an id of 0 or more, so a meter with id -1 leaves the key out,
	 * which insertMeter relies on. Boolean fields go in as Boolean values, which createMeter reads
	 * back as int, treating nonzero as true.
	 */
	private ContentValues createContentValues(TripStatus meter) {
		ContentValues values = new ContentValues();
		if (meter.getId() >= 0) {
			values.put("_id", meter.getId());
		}
		values.put("type", meter.getType());
		values.put("profile", meter.getProfileId());
		values.put("name", meter.getName());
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
	
	/**
	 * ContentResolver.query may return null, so callers check for it; the caller owns any returned
	 * cursor and must close it.
	 */
	private Cursor getMeterCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return contentResolver.query(MetersColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public void deleteAllMeters() {
		// A null where clause and null args remove every row under the meters URI.
		contentResolver.delete(MetersColumns.CONTENT_URI, null, null);
	}

	@Override
	public void deleteMeter(long meterId) {
		// The lookup means a negative id, or one with no matching row, returns without calling
		// delete.
		if (getMeter(meterId) != null) {
			String where = "_id=?";
			String[] selectionArgs = new String[] { Long.toString(meterId) };
			contentResolver.delete(MetersColumns.CONTENT_URI, where, selectionArgs);
		}
	}

	/**
	 * Reads only the row the cursor currently points at; the caller positions the cursor and
	 * closes it. If any listed column is absent from the projection, getColumnIndexOrThrow throws
	 * IllegalArgumentException, so the cursor must carry all columns, as a null projection gives.
	 * A column holding NULL skips its setter, leaving whatever new TripStatus() set.
	 */
	@Override
	public TripStatus createMeter(Cursor cursor) {

		int idColumnIdx = cursor.getColumnIndexOrThrow("_id");
		int typeColumnIdx = cursor.getColumnIndexOrThrow("type");
		int profileColumnIdx = cursor.getColumnIndexOrThrow("profile");
		int nameColumnIdx = cursor.getColumnIndexOrThrow("name");
		int finishedColumnIdx = cursor.getColumnIndexOrThrow("finished");
		int resetColumnIdx = cursor.getColumnIndexOrThrow("reset");
		int resetTmColumnIdx = cursor.getColumnIndexOrThrow("reset_tm");
		int beginTmColumnIdx = cursor.getColumnIndexOrThrow("begin_tm");
		int endTmColumnIdx = cursor.getColumnIndexOrThrow("end_tm");
		int totalTmColumnIdx = cursor.getColumnIndexOrThrow("total_tm");
		int movingTmColumnIdx = cursor.getColumnIndexOrThrow("moving_tm");
		int beginDistColumnIdx = cursor.getColumnIndexOrThrow("begin_dist");
		int totalDistColumnIdx = cursor.getColumnIndexOrThrow("total_dist");
		int maxDistColumnIdx = cursor.getColumnIndexOrThrow("max_dist");
		int lastAbsDistColumnIdx = cursor.getColumnIndexOrThrow("last_abs_dist");
		int totalElevationColumnIdx = cursor.getColumnIndexOrThrow("total_elevation");
		int maxAltColumnIdx = cursor.getColumnIndexOrThrow("max_altitude");
		int minAltColumnIdx = cursor.getColumnIndexOrThrow("min_altitude");
		int trackableColumnIdx = cursor.getColumnIndexOrThrow("trackable");
		int maxSpeedColumnIdx = cursor.getColumnIndexOrThrow("max_speed");
		int maxTimeColumnIdx = cursor.getColumnIndexOrThrow("max_speed_tm");
		int lastSpeedColumnIdx = cursor.getColumnIndexOrThrow("last_speed");
		int avrgSpeedColumnIdx = cursor.getColumnIndexOrThrow("avrg_speed");
		int trackIdColumnIdx = cursor.getColumnIndexOrThrow("track_id");
		int noteColumnIdx = cursor.getColumnIndexOrThrow("note");
		int startLocColumnIdx = cursor.getColumnIndexOrThrow("start_loc_id");
		int endLocColumnIdx = cursor.getColumnIndexOrThrow("end_loc_id");
		int maxLocColumnIdx = cursor.getColumnIndexOrThrow("max_loc_id");
		int startAddrColumnIdx = cursor.getColumnIndexOrThrow("start_addr");
		int endAddrColumnIdx = cursor.getColumnIndexOrThrow("end_addr");

		TripStatus meter = new TripStatus();
		if (!cursor.isNull(idColumnIdx)) {
			meter.setId(cursor.getLong(idColumnIdx));
		}
		if (!cursor.isNull(typeColumnIdx)) {
			meter.setType(cursor.getLong(typeColumnIdx));
		}
		if (!cursor.isNull(profileColumnIdx)) {
			meter.setProfileId(cursor.getLong(profileColumnIdx));
		}
		if (!cursor.isNull(nameColumnIdx)) {
			meter.setName(cursor.getString(nameColumnIdx));
		}
		// Stored as an integer: 0 means false and any other value, such as 1 or 2, means true.
		if (!cursor.isNull(finishedColumnIdx)) {
			meter.setFinished(cursor.getInt(finishedColumnIdx) != 0);
		}
		if (!cursor.isNull(resetColumnIdx)) {
			meter.setReset(cursor.getInt(resetColumnIdx));
		}
		if (!cursor.isNull(resetTmColumnIdx)) {
			meter.setResetTime(cursor.getLong(resetTmColumnIdx));
		}
		if (!cursor.isNull(beginTmColumnIdx)) {
			meter.setBeginTime(cursor.getLong(beginTmColumnIdx));
		}
		if (!cursor.isNull(endTmColumnIdx)) {
			meter.setEndTime(cursor.getLong(endTmColumnIdx));
		}
		if (!cursor.isNull(totalTmColumnIdx)) {
			meter.setTotalTime(cursor.getLong(totalTmColumnIdx));
		}
		if (!cursor.isNull(movingTmColumnIdx)) {
			meter.setMovingTime(cursor.getLong(movingTmColumnIdx));
		}
		if (!cursor.isNull(beginDistColumnIdx)) {
			meter.setBeginDistance(cursor.getDouble(beginDistColumnIdx));
		}
		if (!cursor.isNull(totalDistColumnIdx)) {
			meter.setTotalDistance(cursor.getDouble(totalDistColumnIdx));
		}
		if (!cursor.isNull(maxDistColumnIdx)) {
			meter.setMaxDistance(cursor.getDouble(maxDistColumnIdx));
		}
		if (!cursor.isNull(lastAbsDistColumnIdx)) {
			meter.setLastAbsDistance(cursor.getDouble(lastAbsDistColumnIdx));
		}
		if (!cursor.isNull(totalTmColumnIdx)) {
			meter.setTotalTime(cursor.getLong(totalTmColumnIdx));
		}
		if (!cursor.isNull(movingTmColumnIdx)) {
			meter.setMovingTime(cursor.getLong(movingTmColumnIdx));
		}
		if (!cursor.isNull(maxTimeColumnIdx)) {
			meter.setMaxTime(cursor.getLong(maxTimeColumnIdx));
		}
		if (!cursor.isNull(maxSpeedColumnIdx)) {
			meter.setMaxSpeed(cursor.getDouble(maxSpeedColumnIdx));
		}
		if (!cursor.isNull(minAltColumnIdx)) {
			meter.setMinAltitude(cursor.getDouble(minAltColumnIdx));
		}
		if (!cursor.isNull(maxAltColumnIdx)) {
			meter.setMaxAltitude(cursor.getDouble(maxAltColumnIdx));
		}
		if (!cursor.isNull(totalElevationColumnIdx)) {
			meter.setTotalElevationGain(cursor.getDouble(totalElevationColumnIdx));
		}
		if (!cursor.isNull(lastSpeedColumnIdx)) {
			meter.setLastSpeed(cursor.getDouble(lastSpeedColumnIdx));
		}
		if (!cursor.isNull(avrgSpeedColumnIdx)) {
			meter.setAverageSpeed(cursor.getDouble(avrgSpeedColumnIdx));
		}
		if (!cursor.isNull(trackableColumnIdx)) {
			meter.setTrackable(cursor.getInt(trackableColumnIdx) == 0 ? false : true);
		}
		if (!cursor.isNull(trackIdColumnIdx)) {
			meter.setTrackId(cursor.getInt(trackIdColumnIdx));
		}
		if (!cursor.isNull(noteColumnIdx)) {
			meter.setNote(cursor.getString(noteColumnIdx));
		}
		if (!cursor.isNull(startLocColumnIdx)) {
			meter.setStartLocationId(cursor.getLong(startLocColumnIdx));
		}
		if (!cursor.isNull(endLocColumnIdx)) {
			meter.setEndLocationId(cursor.getLong(endLocColumnIdx));
		}
		if (!cursor.isNull(maxLocColumnIdx)) {
			meter.setMaxLocationId(cursor.getLong(maxLocColumnIdx));
		}
		if (!cursor.isNull(startAddrColumnIdx)) {
			meter.setStartAddress(cursor.getString(startAddrColumnIdx));
		}
		if (!cursor.isNull(endAddrColumnIdx)) {
			meter.setEndAddress(cursor.getString(endAddrColumnIdx));
		}
		return meter;
	}

	/**
	 * Returns every meter ordered by _id ascending; a null cursor or an empty table yields an
	 * empty list, never null.
	 */
	@Override
	public List<TripStatus> getAllMeters() {
		   Cursor cursor = getMeterCursor(null, null, null, "_id");
		   ArrayList<TripStatus> meters = new ArrayList<TripStatus>();
		   if (cursor != null) {
		      // Presizing to the row count lets all N adds proceed without the list regrowing.
		      meters.ensureCapacity(cursor.getCount());
		      // moveToFirst is false on zero rows, so the loop is skipped; otherwise each row is
		      // converted in turn until moveToNext passes the last one.
		      if (cursor.moveToFirst()) {
		         do {
		        	 TripStatus meter = createMeter(cursor);
					 meters.add(meter);
		         } while(cursor.moveToNext());
		      }
		      cursor.close();
		   }
		   return meters;
	}

	/**
	 * Returns the meter whose _id equals meterId, or null when the id is negative or no row
	 * matches.
	 */
	@Override
	public TripStatus getMeter(long meterId) {
        // Negative ids, such as the -1 that insertMeter sets, short-circuit to null without any
        // query.
        if (meterId < 0) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = getMeterCursor(null, "_id=?", new String[] { Long.toString(meterId) }, "_id");
            // A fresh cursor sits before the first row, so moveToNext lands on the first match;
            // the finally block closes the cursor even after this return.
            if (cursor != null && cursor.moveToNext()) {
            	return createMeter(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
	}

	/**
	 * The null projection returns all columns, so rows from this cursor can be passed to
	 * createMeter; the caller must close it.
	 */
	@Override
	public Cursor getMeterCursor(String where, String[] selectionArgs, String sortOrder) {
		return getMeterCursor(null, where, selectionArgs, sortOrder);
	}

	@Override
	public Uri insertMeter(TripStatus meter) {
		meter.setId(-1L); // Reset the id since the meter is new
		// Because the id is now -1, createContentValues leaves out _id. The returned Uri
		// identifies the inserted row, while the caller's object still holds id -1 afterwards.
		return contentResolver.insert(MetersColumns.CONTENT_URI, createContentValues(meter));
	}

	@Override
	public void updateMeter(TripStatus meter) {
		ContentValues values = createContentValues(meter);
		String where = "_id=?";
		String[] selectionArgs = new String[] { Long.toString(meter.getId()) };
		contentResolver.update(MetersColumns.CONTENT_URI, values, where, selectionArgs);
	}

}
