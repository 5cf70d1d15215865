/*
 * Stores trips in one SQLite table through SQLiteOpenHelper, which creates the table on first open
 * and drops and recreates it when the version number rises. Rows go in as ContentValues from
 * DbTrip.getContent and come back by building a DbTrip from each cursor row. Writes hold the write
 * half of a read-write lock and reads hold the read half, so within one helper instance a read
 * waits for a running write while reads may overlap. Query methods return new lists, filtered by
 * profile and begin_tm where asked.
 */
package com.valnozo.core.tracks.trip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TripDBHelper extends SQLiteOpenHelper {
    final private static String TAG = "TripDBHelper";
    /**
     * When true, each read method logs the trips it returns; while false those branches never run.
     */
    private final static boolean dbgOut = false;
    
    final private static String DATABASE_NAME = "trips.db";
    /**
     * Raising this number makes onUpgrade drop the trips table, discarding every stored row.
     */
    final private static int DATABASE_VERSION = 1;

    
    final static String TABLE_TRIPS = "trips";

    private static final String CREATE_TABLE_TRIPS = "CREATE TABLE " + TABLE_TRIPS
        + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "profile INTEGER,"        
        + "name TEXT,"
		+ "finished BOOLEAN,"
		+ "begin_tm INTEGER,"
		+ "end_tm INTEGER,"
		+ "total_tm INTEGER,"
		+ "moving_tm INTEGER,"
        + "begin_dist REAL,"
		+ "trip_dist REAL,"
		+ "last_abs_dist REAL,"
		+ "total_elev REAL,"
		+ "max_alt REAL,"
		+ "min_alt REAL,"
        + "track TEXT,"
		+ "max_speed REAL,"
		+ "max_speed_tm INTEGER,"
		+ "avrg_speed REAL,"
        + "start_loc TEXT,"
        + "end_loc TEXT,"
        + "start_addr TEXT,"        
		+ "end_addr TEXT,"
		+ "max_lat INTEGER,"
		+ "min_lat INTEGER,"
		+ "max_lon INTEGER,"
		+ "min_lon INTEGER,"
		+ "max_grade REAL,"
		+ "min_grade REAL,"
        + "note TEXT"
        + ")";
    
    /**
     * putTrip and clearAll take w and the three queries take r, so rows are never read halfway
     * through a write made by this helper.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock r = rwl.readLock();
    private final Lock w = rwl.writeLock();    
    
    public TripDBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execSQL(db, CREATE_TABLE_TRIPS);
    }

    /**
     * Any SQLiteException is caught and discarded, so onCreate, onUpgrade and clearAll carry on
     * whether or not the statement ran.
     */
    private void execSQL(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldv, int newv) {
    	// Only an increase rebuilds the schema, by dropping the table and running onCreate again;
    	// stored trips are not carried over.
    	if(newv > oldv) {
    		execSQL(db, "DROP TABLE IF EXISTS " + TABLE_TRIPS);
            onCreate(db);
        }
    }
    
    public static String getDbName() {
    	return DATABASE_NAME;
    }

    /**
     * Runs under the write lock so no query in this helper can fall between the drop and the
     * recreate and find no table.
     */
    void clearAll() {
        w.lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            execSQL(db, "DROP TABLE IF EXISTS " + TABLE_TRIPS);
            onCreate(db);
        } finally {
            w.unlock();
        }
    }
    
private void dbgOutObjectsList(String prompt, long profileId, List<DbTrip> tracks) {
	Log.d(TAG, ".");
	Log.d(TAG, "====>>>   " + prompt + " for profile:" + profileId);
	
	for(DbTrip s : tracks) {
		Log.d(TAG, s.toShortString(122));
	}
}
    
    /**
     * A trip with id 0 is inserted and the new row id is written back into it, so the next save of
     * the same object takes the replace path; for example, a new trip saved once gets id 17 and
     * its second save calls replace. Returns the row id, or -1 when the database call fails.
     */
    long putTrip(DbTrip trip) {
        long rc = 0;
        w.lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = trip.getContent();
            long originalId = trip.getId();
            if(originalId != 0) {
            	rc = db.replace(TABLE_TRIPS, null,  cv);
            } else {
            	rc = db.insert(TABLE_TRIPS, null,  cv);
            }
            // -1 is the Android failure value for insert and replace; the trip keeps its old id
            // and only a log line records the failure.
            if(rc == -1) {
            	Log.e(TAG, "error replacing <" + trip.getName() + ">,  id:" + trip.getId() + ",  value:" + trip.getValue());
            } else {
            	if(originalId == 0)
            		trip.setId(rc);
            }
        } finally {
            w.unlock();
        }
        return rc;
    }

    /**
     * Returns every row; an empty table gives an empty list because moveToFirst returns false.
     */
    List<DbTrip> getAllTrips() {
        List<DbTrip> list = new ArrayList<DbTrip>();
        r.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor values = db.rawQuery("SELECT * FROM " + TABLE_TRIPS, null);
            if (values.moveToFirst()) {
                do {
                	DbTrip tr = new DbTrip(values);
                    list.add(tr);
                } while (values.moveToNext());
            }
            values.close();
        } finally {
            r.unlock();
        }
        if(dbgOut)
        	dbgOutObjectsList("all trips",  0, list);
        
        return list;
    }
    
    List<DbTrip> getTrips(long profile, long fromTime) {
        List<DbTrip> list = new ArrayList<DbTrip>();
        // The values are concatenated into the SQL; the begin_tm bound is inclusive and there is
        // no upper limit.
        String sel1 = "SELECT * FROM " + TABLE_TRIPS + " WHERE profile = " + profile + " AND begin_tm >= " + fromTime;
        r.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor values = db.rawQuery(sel1, null);
            if (values.moveToFirst()) {
                do {
                	DbTrip tr = new DbTrip(values);
                    list.add(tr);
                } while (values.moveToNext());
            }
            values.close();
        } finally {
            r.unlock();
        }
        if(dbgOut)
        	dbgOutObjectsList("trips out of " + 0,  profile, list);
        	
        return list;
    }
    
    /**
     * Selects the profile's trips whose begin_tm lies in a half-open range: from the smaller bound
     * up to, but excluding, the larger one.
     */
    List<DbTrip> getTrips(long profile, long fromTime, long toTime) {
        List<DbTrip> list = new ArrayList<DbTrip>();
        long tMin = 0, tMax = 0;
        // The bounds may come in either order: fromTime 500 and toTime 200 give tMin 200 and tMax
        // 500, selecting begin_tm 200 through 499. Equal times give an empty list, since no value
        // is both >= and < the same bound.
        if(fromTime < toTime) {
        	tMin = fromTime;
        	tMax = toTime;
        } else  {	// swap times if toTime older than fromTime
        	tMax = fromTime;
        	tMin = toTime;
        }           
        
        String sel2 = "SELECT * FROM " + TABLE_TRIPS + " WHERE profile = " + profile + " AND (begin_tm >= " + tMin + " AND begin_tm < " + tMax + ")";
        r.lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor values = db.rawQuery(sel2, null);
            if (values.moveToFirst()) {
                do {
                	DbTrip tr = new DbTrip(values);
                    list.add(tr);
                } while (values.moveToNext());
            }
            values.close();
        } finally {
            r.unlock();
        }
        if(dbgOut)
        	dbgOutObjectsList("trips out of " + 0,  profile, list);
        	
        return list;
    }
}
