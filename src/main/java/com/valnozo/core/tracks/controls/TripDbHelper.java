/*
 * Opens trips.db at schema version 1 and turns each matching row of the trips table into a DbTrip.
 * The table's column order fixes the cursor positions that DbTrip.loadFromCursor reads. Both
 * queries hold the read lock of a ReentrantReadWriteLock, so they can run together, while
 * dropAndRecreate holds the write lock, so no query sees the table while it is being rebuilt.
 * Schema statements go through execQuietly, which discards SQLiteException.
 */
package com.valnozo.core.tracks.controls;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * DB connector for the trips info
 */

public class TripDbHelper extends SQLiteOpenHelper {

    // SQL queries
    private static final String SQL_CREATE = "CREATE TABLE trips(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "profile INTEGER," +
            "name TEXT," +
            "finished BOOLEAN," +
            "begin_tm INTEGER," +
            "end_tm INTEGER," +
            "total_tm INTEGER," +
            "moving_tm INTEGER," +
            "begin_dist REAL," +
            "trip_dist REAL," +
            "last_abs_dist REAL," +
            "total_elev REAL," +
            "max_alt REAL," +
            "min_alt REAL," +
            "track TEXT," +
            "max_speed REAL," +
            "max_speed_tm INTEGER," +
            "avrg_speed REAL," +
            "start_loc TEXT," +
            "end_loc TEXT," +
            "start_addr TEXT," +
            "end_addr TEXT," +
            "max_lat INTEGER," +
            "min_lat INTEGER," +
            "max_lon INTEGER," +
            "min_lon INTEGER," +
            "max_grade REAL," +
            "min_grade REAL," +
            "note TEXT)";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    private static final String SQL_DROP = "DROP TABLE IF EXISTS trips";

    /**
     * The write lock waits for running queries and blocks new ones until the table exists again.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    public TripDbHelper(Context context) {
        super(context, "trips.db", null, 1);
    }

    /**
     * Swallows SQLiteException, so a CREATE on an existing table, or any other failing statement,
     * goes unreported to the caller.
     */
    private void execQuietly(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (SQLiteException ignored) {}
    }

    /**
     * Deletes every stored trip and leaves an empty table with the same columns.
     */
    void dropAndRecreate() {
        writeLock.lock();
        try {
            final SQLiteDatabase db = getWritableDatabase();
            execQuietly(db, SQL_DROP);
            onCreate(db);
        } finally {
            writeLock.unlock();
        }
    }

    /** Returns all trips for profileId with begin_tm >= fromTime. */
    List<DbTrip> queryByProfileSince(long profileId, long fromTime) {
        final String sql = "SELECT * FROM trips"
                + " WHERE profile = " + profileId
                + " AND begin_tm >= " + fromTime;
        final List<DbTrip> result = new ArrayList<DbTrip>();
        readLock.lock();
        try {
            final Cursor cur = getReadableDatabase().rawQuery(sql, null);
            // moveToFirst is false when no row matches, which gives an empty list; otherwise each
            // row becomes a DbTrip read by column position.
            if (cur.moveToFirst()) {
                do {
                    result.add(new DbTrip(cur));
                } while (cur.moveToNext());
            }
            cur.close();
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /** Returns all trips for profileId with begin_tm in [from, to). Bounds swapped if from > to. */
    List<DbTrip> queryByProfileRange(long profileId, long from, long to) {
        final List<DbTrip> result = new ArrayList<DbTrip>();
        // Bounds of 500 and 100 become [100, 500). Equal bounds select nothing, because begin_tm
        // cannot be both >= and < the same value.
        if (from >= to) {
            final long tmp = from;
            from = to;
            to = tmp;
        }
        final String sql = "SELECT * FROM trips"
                + " WHERE profile = " + profileId
                + " AND (begin_tm >= " + from
                + " AND begin_tm < " + to + ")";
        readLock.lock();
        try {
            final Cursor cur = getReadableDatabase().rawQuery(sql, null);
            if (cur.moveToFirst()) {
                do {
                    result.add(new DbTrip(cur));
                } while (cur.moveToNext());
            }
            cur.close();
        } finally {
            readLock.unlock();
        }
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execQuietly(db, SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version increase drops and rebuilds the table, which discards all stored trips.
        if (newVersion > oldVersion) {
            execQuietly(db, SQL_DROP);
            onCreate(db);
        }
    }
}
