package com.valnozo.core.preferences.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnozo.core.content.TripStatus;
import com.valnozo.core.location.LocationCodec;
import com.valnozo.core.preferences.db.DbBoolean;
import com.valnozo.core.preferences.db.DbFloat;
import com.valnozo.core.preferences.db.DbInteger;
import com.valnozo.core.preferences.db.DbLong;
import com.valnozo.core.preferences.db.DbMeter;
import com.valnozo.core.preferences.db.DbProfile;
import com.valnozo.core.preferences.db.DbString;
import com.valnozo.core.preferences.db.DbStringSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements interface to SpeedoMeter SQLite database. It allows basic operations with
 * tables of Preferences&Odometer database.
 */
public class PreferencesDatabase extends SQLiteOpenHelper {

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade with the old and new values on
     * the next open. The upgrade checks compare against it.
     */
    private final static int DB_VERSION = 4;

    /**
     * Name of the database file created by SQLiteOpenHelper in the app's database directory.
     */
    private final static String DB_NAME = "speedoPrefs";

    /** Global profile id */
    private final static long GLOBAL_ID = 0L;

    // profile table
    private static final String TABLE_PROFILES = "profiles";
    private static final String PROFILES_COLUMN_ID = "id";
    private static final String PROFILES_COLUMN_NAME = "name";
    private static final String PROFILES_COLUMN_CREATED = "created_at";
    private static final String PROFILES_COLUMN_GLOBAL = "global";

    // boolean values table
    private static final String TABLE_BOOLEANS = "booleans";
    private static final String BOOLEANS_COLUMN_ID = "id";
    private static final String BOOLEANS_COLUMN_NAME = "name";
    private static final String BOOLEANS_COLUMN_VALUE = "value";
    private static final String BOOLEANS_COLUMN_PROFILE = "profile";

    // int (and byte) values table
    private static final String TABLE_INTS = "integers";
    private static final String INTS_COLUMN_ID = "id";
    private static final String INTS_COLUMN_NAME = "name";
    private static final String INTS_COLUMN_VALUE = "value";
    private static final String INTS_COLUMN_PROFILE = "profile";

    // long values table
    private static final String TABLE_LONGS = "longs";
    private static final String LONGS_COLUMN_ID = "id";
    private static final String LONGS_COLUMN_NAME = "name";
    private static final String LONGS_COLUMN_VALUE = "value";
    private static final String LONGS_COLUMN_PROFILE = "profile";

    // float values table
    private static final String TABLE_FLOATS = "floats";
    private static final String FLOATS_COLUMN_ID = "id";
    private static final String FLOATS_COLUMN_NAME = "name";
    private static final String FLOATS_COLUMN_VALUE = "value";
    private static final String FLOATS_COLUMN_PROFILE = "profile";

    // string values table
    private static final String TABLE_STRINGS = "strings";
    private static final String STRINGS_COLUMN_ID = "id";
    private static final String STRINGS_COLUMN_NAME = "name";
    private static final String STRINGS_COLUMN_VALUE = "value";
    private static final String STRINGS_COLUMN_PROFILE = "profile";

    // String set values table
    private static final String TABLE_STRING_SETS = "string_set";
    private static final String STRING_SETS_COLUMN_ID = "id";
    private static final String STRING_SETS_COLUMN_NAME = "name";
    private static final String STRING_SETS_COLUMN_VALUE = "value";
    private static final String STRING_SETS_COLUMN_PROFILE = "profile";

    // Odometer values table
    private static final String TABLE_ODOMETERS = "odometers";
    private static final String ODOMETER_COLUMN_ID = "id";
    private static final String ODOMETER_COLUMN_NAME = "name";
    private static final String ODOMETER_COLUMN_TYPE = "type";
    private static final String ODOMETER_COLUMN_FINISHED = "finished";
    private static final String ODOMETER_COLUMN_RESET_ID = "reset";
    private static final String ODOMETER_COLUMN_RESET_TIMESTAMP = "reset_tm";
    private static final String ODOMETER_COLUMN_STARTED_TIMESTAMP = "begin_tm";
    private static final String ODOMETER_COLUMN_ENDED_TIMESTAMP = "end_tm";
    private static final String ODOMETER_COLUMN_ELAPSED_TIME = "total_tm";
    private static final String ODOMETER_COLUMN_MOVING_TIME = "moving_tm";
    private static final String ODOMETER_COLUMN_BEGIN_POS = "begin_dist";
    private static final String ODOMETER_COLUMN_TOTAL_DISTANCE = "total_dist";
    private static final String ODOMETER_COLUMN_MAX_ABS_DISTANCE = "max_dist";
    private static final String ODOMETER_COLUMN_LAST_ABS_DISTANCE = "last_abs_dist";
    private static final String ODOMETER_COLUMN_TOTAL_ELEVATION = "total_elev";
    private static final String ODOMETER_COLUMN_MAX_ALTITUDE = "max_alt";
    private static final String ODOMETER_COLUMN_MIN_ALTITUDE = "min_alt";
    private static final String ODOMETER_COLUMN_TRACKABLE = "trackable";
    private static final String ODOMETER_COLUMN_MAX_SPEED = "max_speed";
    private static final String ODOMETER_COLUMN_MAX_SPEED_TIME = "max_speed_tm";
    private static final String ODOMETER_COLUMN_LAST_SPEED = "last_speed";
    private static final String ODOMETER_COLUMN_AVERAGE_SPEED = "avrg_speed";
    private static final String ODOMETER_COLUMN_START_LOCATION = "start_loc";
    private static final String ODOMETER_COLUMN_END_LOCATION = "end_loc";
    private static final String ODOMETER_COLUMN_START_ADDRESS = "start_addr";
    private static final String ODOMETER_COLUMN_END_ADDRESS = "end_addr";
    private static final String ODOMETER_COLUMN_PROFILE = "profile";

    /** Singleton instance of Database */
    private static volatile PreferencesDatabase instance = null;
    /** Locking object for Singleton instantiation */
    private static final Object LOCK = new Object();

    /**
     * Creates or gets the instance of speedometer Database
     * @param context the inner context object
     */
    public static PreferencesDatabase getInstance(Context context) {

        // Double-checked locking: the first null test skips the lock once the instance exists, and
        // the second, under LOCK, stops two threads that both saw null from each building a
        // helper. Reading the volatile field once into a local keeps the later checks on the same
        // value.
        PreferencesDatabase result = instance;
        if (result == null) {
            synchronized (LOCK) {
                result = instance;
                if (result == null) {
                    // Only the Context of the first caller is kept; contexts passed on later calls
                    // are ignored.
                    result = new PreferencesDatabase(context);
                    instance = result;
                }
            }
        }
        return result;
    }

    /**
     * Default private database constructor
     * @param context an inner context
     */
    private PreferencesDatabase(Context context) {
        // A null cursor factory makes SQLite return its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Creates all necessary tables for application
     * @param db the database object
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // created_at defaults to the local time as text, e.g. "2000-01-31 13:45:00". insertProfile
        // never supplies it, so this default is the only source of the value for new profiles.
        String CREATE_PROFILES_TABLE = "CREATE TABLE " + TABLE_PROFILES + " ("
                + PROFILES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PROFILES_COLUMN_NAME + " TEXT,"
                + PROFILES_COLUMN_CREATED + " DATETIME NOT NULL DEFAULT (datetime(CURRENT_TIMESTAMP, 'localtime')), "
                + PROFILES_COLUMN_GLOBAL + " BOOLEAN"
                + ")";
        db.execSQL(CREATE_PROFILES_TABLE);

        String CREATE_BOOLEANS_TABLE = "CREATE TABLE " + TABLE_BOOLEANS + " ("
                + BOOLEANS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + BOOLEANS_COLUMN_NAME + " TEXT,"
                + BOOLEANS_COLUMN_VALUE + " BOOLEAN,"
                + BOOLEANS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_BOOLEANS_TABLE);

        String CREATE_INTS_TABLE = "CREATE TABLE " + TABLE_INTS + " ("
                + INTS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + INTS_COLUMN_NAME + " TEXT,"
                + INTS_COLUMN_VALUE + " INTEGER,"
                + INTS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_INTS_TABLE);

        String CREATE_LONGS_TABLE = "CREATE TABLE " + TABLE_LONGS + " ("
                + LONGS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LONGS_COLUMN_NAME + " TEXT,"
                + LONGS_COLUMN_VALUE + " INTEGER,"
                + LONGS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_LONGS_TABLE);

        String CREATE_FLOATS_TABLE = "CREATE TABLE " + TABLE_FLOATS + " ("
                + FLOATS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + FLOATS_COLUMN_NAME + " TEXT,"
                + FLOATS_COLUMN_VALUE + " REAL,"
                + FLOATS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_FLOATS_TABLE);

        String CREATE_STRINGS_TABLE = "CREATE TABLE " + TABLE_STRINGS + " ("
                + STRINGS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + STRINGS_COLUMN_NAME + " TEXT,"
                + STRINGS_COLUMN_VALUE + " TEXT,"
                + STRINGS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_STRINGS_TABLE);

        String CREATE_STRING_SETS_TABLE = "CREATE TABLE " + TABLE_STRING_SETS + " ("
                + STRING_SETS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + STRING_SETS_COLUMN_NAME + " TEXT,"
                + STRING_SETS_COLUMN_VALUE + " TEXT,"
                + STRING_SETS_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_STRING_SETS_TABLE);

        // The odometer table keeps one row per trip record. Its columns mirror the TripStatus
        // fields read in loadOdometers.
        String CREATE_ODOMETERS_TABLE = "CREATE TABLE " + TABLE_ODOMETERS + " ("
                + ODOMETER_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ODOMETER_COLUMN_NAME + " TEXT,"
                + ODOMETER_COLUMN_TYPE + " INTEGER,"
                + ODOMETER_COLUMN_FINISHED + " BOOLEAN,"
                + ODOMETER_COLUMN_RESET_ID + " INTEGER,"
                + ODOMETER_COLUMN_RESET_TIMESTAMP + " INTEGER,"
                + ODOMETER_COLUMN_STARTED_TIMESTAMP + " INTEGER,"
                + ODOMETER_COLUMN_ENDED_TIMESTAMP + " INTEGER,"
                + ODOMETER_COLUMN_ELAPSED_TIME + " INTEGER,"
                + ODOMETER_COLUMN_MOVING_TIME + " INTEGER,"
                + ODOMETER_COLUMN_BEGIN_POS + " REAL,"
                + ODOMETER_COLUMN_TOTAL_DISTANCE + " REAL,"
                + ODOMETER_COLUMN_MAX_ABS_DISTANCE + " REAL,"
                + ODOMETER_COLUMN_LAST_ABS_DISTANCE + " REAL,"
                + ODOMETER_COLUMN_TOTAL_ELEVATION + " REAL,"
                + ODOMETER_COLUMN_MAX_ALTITUDE + " REAL,"
                + ODOMETER_COLUMN_MIN_ALTITUDE + " REAL,"
                + ODOMETER_COLUMN_TRACKABLE + " BOOLEAN,"
                + ODOMETER_COLUMN_MAX_SPEED + " REAL,"
                + ODOMETER_COLUMN_MAX_SPEED_TIME + " INTEGER,"
                + ODOMETER_COLUMN_LAST_SPEED + " REAL,"
                + ODOMETER_COLUMN_AVERAGE_SPEED + " REAL,"
                + ODOMETER_COLUMN_START_LOCATION + " TEXT,"
                + ODOMETER_COLUMN_END_LOCATION + " TEXT,"
                + ODOMETER_COLUMN_START_ADDRESS + " TEXT,"
                + ODOMETER_COLUMN_END_ADDRESS + " TEXT,"
                + ODOMETER_COLUMN_PROFILE + " INTEGER"
                + ")";
        db.execSQL(CREATE_ODOMETERS_TABLE);

        // insert global profile as default profile id 0
        String insertGlobalProfile = "INSERT INTO profiles (id,name,global)\n" +
                "VALUES (" + GLOBAL_ID + ", 'Global', 1 );";
        // The global profile is inserted with the explicit id 0 (GLOBAL_ID). Because AUTOINCREMENT
        // continues after the highest id used, later profiles get ids starting at 1.
        db.execSQL(insertGlobalProfile);
    }

    private static final String LOG_TAG = "PreferencesDBHelper";

    /**
     * Upgrade existing tables to new version
     * @param db the database object
     * @param oldVersion old version
     * @param newVersion new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Runs only when the target version is below 4. The existence checks below also create
            // string_set when it is missing.
            if (newVersion < 4) {
                String CREATE_STRING_SETS_TABLE = "CREATE TABLE " + TABLE_STRING_SETS + " ("
                        + STRING_SETS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + STRING_SETS_COLUMN_NAME + " TEXT,"
                        + STRING_SETS_COLUMN_VALUE + " TEXT,"
                        + STRING_SETS_COLUMN_PROFILE + " INTEGER"
                        + ")";
                db.execSQL(CREATE_STRING_SETS_TABLE);
            }
            // This block runs for every upgrade whose target is below 5, which with DB_VERSION 4
            // means every upgrade. Each table is checked and created only if missing, so the block
            // is harmless to repeat. Raising DB_VERSION to 5 or more skips it unless this bound
            // changes too.
            if (newVersion < 5) {
                // check tables existence and create if necessary
                if (!tableExists(TABLE_PROFILES, db)) {
                    // A missing table is recreated empty. A table that already exists is left as
                    // it is, even if its columns differ from the current schema.
                    Log.w(LOG_TAG, "table <" + TABLE_PROFILES + "> recreated!");
                    String CREATE_PROFILES_TABLE = "CREATE TABLE " + TABLE_PROFILES + " ("
                            + PROFILES_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + PROFILES_COLUMN_NAME + " TEXT,"
                            + PROFILES_COLUMN_CREATED + " DATETIME NOT NULL DEFAULT (datetime(CURRENT_TIMESTAMP, 'localtime')), "
                            + PROFILES_COLUMN_GLOBAL + " BOOLEAN"
                            + ")";
                    db.execSQL(CREATE_PROFILES_TABLE);
                }

                // Every check passes the db handed to onUpgrade. Calling getWritableDatabase()
                // from inside an open or upgrade callback is a recursive open, which
                // SQLiteOpenHelper rejects.
                if (!tableExists(TABLE_BOOLEANS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_BOOLEANS + "> recreated!");
                    String CREATE_BOOLEANS_TABLE = "CREATE TABLE " + TABLE_BOOLEANS + " ("
                            + BOOLEANS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + BOOLEANS_COLUMN_NAME + " TEXT,"
                            + BOOLEANS_COLUMN_VALUE + " BOOLEAN,"
                            + BOOLEANS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_BOOLEANS_TABLE);
                }

                if (!tableExists(TABLE_INTS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_INTS + "> recreated!");
                    String CREATE_INTS_TABLE = "CREATE TABLE " + TABLE_INTS + " ("
                            + INTS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + INTS_COLUMN_NAME + " TEXT,"
                            + INTS_COLUMN_VALUE + " INTEGER,"
                            + INTS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_INTS_TABLE);
                }

                if (!tableExists(TABLE_LONGS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_LONGS + "> recreated!");
                    String CREATE_LONGS_TABLE = "CREATE TABLE " + TABLE_LONGS + " ("
                            + LONGS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + LONGS_COLUMN_NAME + " TEXT,"
                            + LONGS_COLUMN_VALUE + " INTEGER,"
                            + LONGS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_LONGS_TABLE);
                }

                if (!tableExists(TABLE_FLOATS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_FLOATS + "> recreated!");
                    String CREATE_FLOATS_TABLE = "CREATE TABLE " + TABLE_FLOATS + " ("
                            + FLOATS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + FLOATS_COLUMN_NAME + " TEXT,"
                            + FLOATS_COLUMN_VALUE + " REAL,"
                            + FLOATS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_FLOATS_TABLE);
                }

                if (!tableExists(TABLE_STRINGS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_STRINGS + "> recreated!");
                    String CREATE_STRINGS_TABLE = "CREATE TABLE " + TABLE_STRINGS + " ("
                            + STRINGS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + STRINGS_COLUMN_NAME + " TEXT,"
                            + STRINGS_COLUMN_VALUE + " TEXT,"
                            + STRINGS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_STRINGS_TABLE);
                }

                if (!tableExists(TABLE_STRING_SETS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_STRING_SETS + "> recreated!");
                    String CREATE_STRING_SETS_TABLE = "CREATE TABLE " + TABLE_STRING_SETS + " ("
                            + STRING_SETS_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + STRING_SETS_COLUMN_NAME + " TEXT,"
                            + STRING_SETS_COLUMN_VALUE + " TEXT,"
                            + STRING_SETS_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_STRING_SETS_TABLE);
                }

                if (!tableExists(TABLE_ODOMETERS, db)) {
                    Log.w(LOG_TAG, "table <" + TABLE_ODOMETERS + "> recreated!");
                    String CREATE_ODOMETERS_TABLE = "CREATE TABLE " + TABLE_ODOMETERS + " ("
                            + ODOMETER_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + ODOMETER_COLUMN_NAME + " TEXT,"
                            + ODOMETER_COLUMN_TYPE + " INTEGER,"
                            + ODOMETER_COLUMN_FINISHED + " BOOLEAN,"
                            + ODOMETER_COLUMN_RESET_ID + " INTEGER,"
                            + ODOMETER_COLUMN_RESET_TIMESTAMP + " INTEGER,"
                            + ODOMETER_COLUMN_STARTED_TIMESTAMP + " INTEGER,"
                            + ODOMETER_COLUMN_ENDED_TIMESTAMP + " INTEGER,"
                            + ODOMETER_COLUMN_ELAPSED_TIME + " INTEGER,"
                            + ODOMETER_COLUMN_MOVING_TIME + " INTEGER,"
                            + ODOMETER_COLUMN_BEGIN_POS + " REAL,"
                            + ODOMETER_COLUMN_TOTAL_DISTANCE + " REAL,"
                            + ODOMETER_COLUMN_MAX_ABS_DISTANCE + " REAL,"
                            + ODOMETER_COLUMN_LAST_ABS_DISTANCE + " REAL,"
                            + ODOMETER_COLUMN_TOTAL_ELEVATION + " REAL,"
                            + ODOMETER_COLUMN_MAX_ALTITUDE + " REAL,"
                            + ODOMETER_COLUMN_MIN_ALTITUDE + " REAL,"
                            + ODOMETER_COLUMN_TRACKABLE + " BOOLEAN,"
                            + ODOMETER_COLUMN_MAX_SPEED + " REAL,"
                            + ODOMETER_COLUMN_MAX_SPEED_TIME + " INTEGER,"
                            + ODOMETER_COLUMN_LAST_SPEED + " REAL,"
                            + ODOMETER_COLUMN_AVERAGE_SPEED + " REAL,"
                            + ODOMETER_COLUMN_START_LOCATION + " TEXT,"
                            + ODOMETER_COLUMN_END_LOCATION + " TEXT,"
                            + ODOMETER_COLUMN_START_ADDRESS + " TEXT,"
                            + ODOMETER_COLUMN_END_ADDRESS + " TEXT,"
                            + ODOMETER_COLUMN_PROFILE + " INTEGER"
                            + ")";
                    db.execSQL(CREATE_ODOMETERS_TABLE);
                }
            }
        }
    }

    /**
     * Returns true, if name table exists in a database
     * @param tblName the name of table
     * @param db the database object
     * @return true if table exists
     */
    public boolean tableExists(final String tblName, SQLiteDatabase db) {
        Cursor cursor;

        boolean ret = false;
        // With no handle supplied, opening a writable database first makes the helper run onCreate
        // or onUpgrade, so the lookup sees the current schema. Callers already inside those
        // callbacks must pass their db instead.
        if (db == null) {
            SQLiteDatabase rdb = getWritableDatabase();
            rdb.close();
            db = getReadableDatabase();
        }

        // sqlite_master holds one row per table, index, trigger or view, and tbl_name is the
        // owning table for each. DISTINCT and the count > 0 test therefore answer only whether the
        // table exists.
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

        cursor = db.rawQuery(query, new String[]{tblName});
        if( cursor != null ) {
            if(cursor.getCount()>0) {
                ret = true;
            }
            cursor.close();
        }else{
            ret = false;
        }
        return ret;
    }

    // All CRUD(Create, Read, Update, Delete) Operations

    /**
     * Opens transaction to handle huge number of update queries
     */
    public void beginTransaction() {
        // Transactions belong to the calling thread. The matching endTransaction() must run on the
        // same thread, and every write in between goes through this same connection.
        getWritableDatabase().beginTransaction();
    }

    /**
     * Adds new profile
     * @param profile_name new profile name
     * @param createdAt creation date, not stored
     * @param global is global flag
     */
    public long addProfile(String profile_name, String createdAt, boolean global) {
        // Opens the writable database each call; the helper reuses its one connection while it
        // stays open.
        return insertProfile(profile_name, createdAt, global, getWritableDatabase());
    }

    /**
     * createdAt is accepted but not written; the column default sets the creation time. Returns
     * the new row id, or -1 if the insert failed.
     */
    public long insertProfile(String profile_name, String createdAt, boolean global, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(PROFILES_COLUMN_NAME, profile_name);
        values.put(PROFILES_COLUMN_GLOBAL, global);

        // Inserting row
        long id = db.insert(TABLE_PROFILES, null, values);
        if (id == -1) {
            Log.e(LOG_TAG, "error inserting profile <" + profile_name + ">");
        }

        return id;
    }

    /** Finishes database transaction */
    public void endTransaction() {
        SQLiteDatabase db = getWritableDatabase();
        // The transaction is always marked successful, so everything done since beginTransaction()
        // is committed. There is no rollback path here.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Creates new profile. The result is place into returned profile parameter
     * @param profile the profile to be created
     * @return true if profile created;
     */
    public boolean createProfile(DbProfile profile) {
        // The id is stored even when it is -1. The return value is the only sign that the insert
        // failed.
        profile.setId(addProfile(profile.getName(), profile.getCreatedAt(), profile.isGlobal()));
        return profile.getId() != -1;
    }

    /** Drops all tables and creates them again */
    public void recreateTables() {
        // Drops every table, so all profiles, values and odometers are lost.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS profiles");
        db.execSQL("DROP TABLE IF EXISTS booleans");
        db.execSQL("DROP TABLE IF EXISTS integers");
        db.execSQL("DROP TABLE IF EXISTS longs");
        db.execSQL("DROP TABLE IF EXISTS floats");
        db.execSQL("DROP TABLE IF EXISTS strings");
        db.execSQL("DROP TABLE IF EXISTS string_set");
        db.execSQL("DROP TABLE IF EXISTS odometers");
        // onCreate inserts the global profile again, so after the reset the database holds exactly
        // one profile (id 0) and no values.
        onCreate(db);
    }

    /**
     * Deletes boolean value from internal storage
     * @param b the boolean value to be deleted
     */
    public void deleteBoolean(DbBoolean b) {
        deleteBoolean(b, getWritableDatabase());
    }

    /**
     * Deletes boolean value from internal storage
     * @param b the boolean value to be deleted
     */
    public void deleteBoolean(DbBoolean b, SQLiteDatabase db) {
        // Deletes by row id only. An entry that was never saved (id 0) matches no row, and the
        // call changes nothing.
        db.delete(TABLE_BOOLEANS, BOOLEANS_COLUMN_ID + " = ?", new String[]{String.valueOf(b.getId())});
    }

    /**
     * Deletes float value from internal storage
     * @param f the float value to be deleted
     */
    public void deleteFloat(DbFloat f) {
        deleteFloat(f, getWritableDatabase());
    }

    /**
     * Deletes float value from internal storage
     * @param f the float value to be deleted
     */
    public void deleteFloat(DbFloat f, SQLiteDatabase db) {
        db.delete(TABLE_FLOATS, FLOATS_COLUMN_ID + " = ?", new String[]{String.valueOf(f.getId())});
    }

    /**
     * Deletes integer value from internal storage
     * @param i the integer value to be deleted
     */
    public void deleteInteger(DbInteger i) {
        deleteInteger(i, getWritableDatabase());
    }

    /**
     * Deletes integer value from internal storage
     * @param i the integer value to be deleted
     */
    public void deleteInteger(DbInteger i, SQLiteDatabase db) {
        db.delete(TABLE_INTS, INTS_COLUMN_ID + " = ?", new String[] { String.valueOf(i.getId()) });
    }

    /**
     * Deletes long value from internal storage
     * @param l the long value to be deleted
     */
    public void deleteLong(DbLong l) {
        deleteLong(l, getWritableDatabase());
    }

    /**
     * Deletes long value from internal storage
     * @param l the long value to be deleted
     */
    public void deleteLong(DbLong l, SQLiteDatabase db) {
        db.delete(TABLE_LONGS, LONGS_COLUMN_ID + " = ?", new String[] { String.valueOf(l.getId()) });
    }

    /**
     * Deletes profile together with its values from internal storage
     * @param profile profile to be deleted
     */
    public void deleteProfile(DbProfile profile) {
        SQLiteDatabase db = getWritableDatabase();
        // The profile row and its values in six value tables are removed in one transaction, so
        // either all of them go or none do.
        db.beginTransaction();
        db.delete(TABLE_PROFILES,  PROFILES_COLUMN_ID + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_BOOLEANS,  BOOLEANS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_INTS,      INTS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_LONGS,     LONGS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_FLOATS,    FLOATS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_STRINGS,   STRINGS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        db.delete(TABLE_STRING_SETS,   STRING_SETS_COLUMN_PROFILE + " = ?", new String[] { String.valueOf(profile.getId()) });
        // Odometer rows whose profile column equals this id are left in place.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Closes the helper's shared connection. The next getWritableDatabase() or
        // getReadableDatabase() call reopens it.
        db.close();
    }

    /**
     * Deletes string value from internal storage
     * @param b the string value to be deleted
     */
    public void deleteString(DbString b) {
        deleteString(b, getWritableDatabase());
    }

    /**
     * Deletes string value from internal storage
     * @param b the string value to be deleted
     */
    public void deleteString(DbString b, SQLiteDatabase db) {
        db.delete(TABLE_STRINGS, STRINGS_COLUMN_ID + " = ?", new String[] { String.valueOf(b.getId()) });
    }

    /**
     * Deletes string set from internal storage
     * @param s the string set to be deleted
     */
    public void deleteStringSet(DbStringSet s) {
        deleteStringSet(s, getWritableDatabase());
    }

    /**
     * Deletes string set from internal storage
     * @param s the string set to be deleted
     */
    public void deleteStringSet(DbStringSet s, SQLiteDatabase db) {
        db.delete(TABLE_STRING_SETS, STRING_SETS_COLUMN_ID + " = ?", new String[] { String.valueOf(s.getId()) });
    }

    /**
     * Clears global strings
     */
    public void clearGlobalStrings() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // Removes only rows of the strings table that belong to profile 0. The other value tables
        // and other profiles are untouched.
        db.delete(TABLE_STRINGS,
                STRINGS_COLUMN_PROFILE + " = ?",
                new String[]{Long.toString(GLOBAL_ID)});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Opens a list of all registered profiles
     * @return all registered profiles
     */
    public List<DbProfile> getProfiles() {
        List<DbProfile> profileList = new ArrayList<>();

        // Opening a writable database first makes the helper create or upgrade the schema before
        // the read.
        SQLiteDatabase db = getWritableDatabase();
        db = getReadableDatabase();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_PROFILES;

        // An SQLiteException is swallowed, so the caller gets an empty list, or the profiles read
        // before the failure, instead of an exception.
        try (Cursor cursor = db.rawQuery(selectQuery, null)) {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                int profileId = cursor.getColumnIndex(PROFILES_COLUMN_ID);
                int profileNameId = cursor.getColumnIndex(PROFILES_COLUMN_NAME);
                int profileCreatedId = cursor.getColumnIndex(PROFILES_COLUMN_CREATED);
                int profileGlobalId = cursor.getColumnIndex(PROFILES_COLUMN_GLOBAL);
                do {
                    // The global column is stored as 0 or 1, and any non-zero value counts as
                    // true.
                    DbProfile profile = new DbProfile(cursor.getInt(profileGlobalId) != 0);
                    profile.setId(cursor.getInt(profileId));
                    profile.setName(cursor.getString(profileNameId));
                    profile.setCreatedAt(cursor.getString(profileCreatedId));
                    // Adding profile to list
                    profileList.add(profile);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
        }

        // return profile list
        return profileList;
    }

    /**
     * Opens a list of all saved boolean values for given profile
     * @param profile_id the profile id
     * @return all saved boolean values
     */
    public Map<String, Object> loadBooleans(long profile_id) {
        // Select All Query
        Map<String, Object> booleanMap = new HashMap<>();
        // profile_id is a long, so concatenating it puts only a number into the SQL. No ORDER BY
        // is given, so row order is whatever SQLite returns.
        String selectQuery = "SELECT  * FROM " + TABLE_BOOLEANS +
                " WHERE " + BOOLEANS_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        // An empty result leaves the map empty.
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            // Column indexes are looked up once, because every row of this SELECT * has the same
            // layout.
            int entryId = cursor.getColumnIndex(BOOLEANS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(BOOLEANS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(BOOLEANS_COLUMN_VALUE);
            do {
                DbBoolean e = new DbBoolean();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                // Booleans are stored as integers. ContentValues writes true as 1 and false as 0,
                // and any non-zero value reads back as true.
                e.setValue(cursor.getInt(valueId) != 0);
                e.setProfile(profile_id);
                // Adding boolean entry to map
                booleanMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return boolean map
        return booleanMap;
    }

    /**
     * Opens a list of all saved float values for given profile
     * @param profile_id the profile id
     * @return all saved float values for given profile
     */
    public Map<String, Object> loadFloats(long profile_id) {
        Map<String, Object> floatMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FLOATS +
                " WHERE " + FLOATS_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            int entryId = cursor.getColumnIndex(FLOATS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(FLOATS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(FLOATS_COLUMN_VALUE);
            do {
                DbFloat e = new DbFloat();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setValue(cursor.getFloat(valueId));
                e.setProfile(profile_id);
                // Adding float entry to map
                floatMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return floats map
        return floatMap;
    }

    /**
     * Opens a list of all saved integer values for given profile
     * @param profile_id the profile id
     * @return all saved integer values for given profile
     */
    public Map<String, Object> loadIntegers(long profile_id) {
        Map<String, Object> intMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_INTS +
                " WHERE " + INTS_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            int entryId = cursor.getColumnIndex(INTS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(INTS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(INTS_COLUMN_VALUE);
            do {
                DbInteger e = new DbInteger();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setValue(cursor.getInt(valueId));
                e.setProfile(profile_id);
                // Adding integer entry to map
                intMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return integers map
        return intMap;
    }

    /**
     * Opens a list of all saved string values for given profile
     * @param profile_id the profile id
     * @return all saved string values for given profile
     */
    public Map<String, Object> loadStrings(long profile_id) {
        Map<String, Object> strMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STRINGS +
                " WHERE " + STRINGS_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            int entryId = cursor.getColumnIndex(STRINGS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(STRINGS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(STRINGS_COLUMN_VALUE);
            do {
                DbString e = new DbString();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setValue(cursor.getString(valueId));
                e.setProfile(profile_id);
                // Adding string entry to map
                strMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return strings map
        return strMap;
    }

    /**
     * Opens a list of all saved string sets for given profile
     * @param profile_id the profile id
     * @return all saved string sets
     */
    public Map<String, Object> loadStringSets(long profile_id) {
        Map<String, Object> strMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_STRING_SETS +
                " WHERE " + STRING_SETS_COLUMN_PROFILE + " = " + profile_id;

        SQLiteDatabase db = getReadableDatabase();
        // looping through all rows and adding to map
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            int entryId = cursor.getColumnIndex(STRING_SETS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(STRING_SETS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(STRING_SETS_COLUMN_VALUE);
            do {
                DbStringSet e = new DbStringSet();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setValue(cursor.getString(valueId));
                e.setProfile(profile_id);
                // Adding string set entry to map
                strMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return strings sets map
        return strMap;
    }

    /**
     * Opens a list of all saved long values for given profile
     * @param profile_id the profile id
     * @return all saved long values for given profile
     */
    public Map<String, Object> loadLongs(long profile_id) {
        // The map is keyed by name. If several rows share a name within a profile, the last one
        // read wins.
        Map<String, Object> intMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_LONGS +
                " WHERE " + LONGS_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            int entryId = cursor.getColumnIndex(LONGS_COLUMN_ID);
            int nameId = cursor.getColumnIndex(LONGS_COLUMN_NAME);
            int valueId = cursor.getColumnIndex(LONGS_COLUMN_VALUE);
            do {
                DbLong e = new DbLong();
                e.setId(cursor.getInt(entryId));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setValue(cursor.getLong(valueId));
                e.setProfile(profile_id);
                // Adding long entry to map
                intMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return longs map
        return intMap;
    }

    /**
     * Opens a list of all saved odometer values for given profile
     * @param profile_id the profile id
     * @return all saved odometer values for given profile
     */
    public Map<String, Object> loadOdometers(long profile_id) {
        Map<String, Object> odoMap = new HashMap<>();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_ODOMETERS +
                " WHERE " + ODOMETER_COLUMN_PROFILE + " = " + profile_id;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex(ODOMETER_COLUMN_ID);
            int nameId = cursor.getColumnIndex(ODOMETER_COLUMN_NAME);
            int typeId = cursor.getColumnIndex(ODOMETER_COLUMN_TYPE);
            int finishedId = cursor.getColumnIndex(ODOMETER_COLUMN_FINISHED);
            int resetId = cursor.getColumnIndex(ODOMETER_COLUMN_RESET_ID);
            int resetTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_RESET_TIMESTAMP);
            int beginTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_STARTED_TIMESTAMP);
            int endTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_ENDED_TIMESTAMP);
            int totalTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_ELAPSED_TIME);
            int movingTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_MOVING_TIME);
            int beginDistId = cursor.getColumnIndex(ODOMETER_COLUMN_BEGIN_POS);
            int totalDistId = cursor.getColumnIndex(ODOMETER_COLUMN_TOTAL_DISTANCE);
            int maxDistId = cursor.getColumnIndex(ODOMETER_COLUMN_MAX_ABS_DISTANCE);
            int lastDistId = cursor.getColumnIndex(ODOMETER_COLUMN_LAST_ABS_DISTANCE);
            int totalElevationId = cursor.getColumnIndex(ODOMETER_COLUMN_TOTAL_ELEVATION);
            int maxAltitudeId = cursor.getColumnIndex(ODOMETER_COLUMN_MAX_ALTITUDE);
            int minAltitudeId = cursor.getColumnIndex(ODOMETER_COLUMN_MIN_ALTITUDE);
            int trackableId = cursor.getColumnIndex(ODOMETER_COLUMN_TRACKABLE);
            int maxSpeedId = cursor.getColumnIndex(ODOMETER_COLUMN_MAX_SPEED);
            int maxSpeedTimeId = cursor.getColumnIndex(ODOMETER_COLUMN_MAX_SPEED_TIME);
            int lastSpeedId = cursor.getColumnIndex(ODOMETER_COLUMN_LAST_SPEED);
            int averageSpeedId = cursor.getColumnIndex(ODOMETER_COLUMN_AVERAGE_SPEED);
            int startLocationId = cursor.getColumnIndex(ODOMETER_COLUMN_START_LOCATION);
            int endLocationId = cursor.getColumnIndex(ODOMETER_COLUMN_END_LOCATION);
            int startAddressId = cursor.getColumnIndex(ODOMETER_COLUMN_START_ADDRESS);
            int endAddressId = cursor.getColumnIndex(ODOMETER_COLUMN_END_ADDRESS);
            do {
                DbMeter e = new DbMeter();
                TripStatus t = new TripStatus();

                // The name is set both on the entry, which is the map key, and on the TripStatus
                // it carries.
                e.setId(cursor.getInt(id));
                String name = cursor.getString(nameId);
                e.setName(name);
                e.setProfile(profile_id);

                // create odometer entry
                t.setName(cursor.getString(nameId));
                t.setType(cursor.getLong(typeId));
                t.setFinished(cursor.getInt(finishedId) != 0);
                t.setReset(cursor.getInt(resetId));
                t.setResetTime(cursor.getLong(resetTimeId));
                t.setBeginTime(cursor.getLong(beginTimeId));
                t.setEndTime(cursor.getLong(endTimeId));
                t.setTotalTime(cursor.getLong(totalTimeId));
                t.setMovingTime(cursor.getLong(movingTimeId));
                t.setBeginDistance(cursor.getDouble(beginDistId));
                t.setTotalDistance(cursor.getDouble(totalDistId));
                t.setMaxDistance(cursor.getDouble(maxDistId));
                t.setLastAbsDistance(cursor.getDouble(lastDistId));
                t.setTotalElevationGain(cursor.getDouble(totalElevationId));
                t.setMaxAltitude(cursor.getDouble(maxAltitudeId));
                t.setMinAltitude(cursor.getDouble(minAltitudeId));
                t.setTrackable(cursor.getInt(trackableId) != 0);
                t.setMaxSpeed(cursor.getDouble(maxSpeedId));
                t.setMaxTime(cursor.getLong(maxSpeedTimeId));
                t.setLastSpeed(cursor.getDouble(lastSpeedId));
                t.setAverageSpeed(cursor.getDouble(averageSpeedId));
                // Locations are stored as text and turned back into objects by LocationCodec.
                t.setStartLocation(LocationCodec.fromString(cursor.getString(startLocationId)));
                t.setEndLocation(LocationCodec.fromString(cursor.getString(endLocationId)));
                t.setStartAddress(cursor.getString(startAddressId));
                t.setEndAddress(cursor.getString(endAddressId));

                e.setValue(t);
                // Adding odometer entry to map
                odoMap.put(name, e);
            } while (cursor.moveToNext());
        }
        cursor.close();
        // return odometers map
        return odoMap;
    }

    /**
     * Saves singular boolean value into its table
     * @param value a boolean value to be saved
     */
    public long saveBoolean(DbBoolean value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = value.getId();
        // The id column is left out for new entries so AUTOINCREMENT picks the value. Writing 0
        // here would store a row with id 0.
        if (id != 0) {
            values.put(BOOLEANS_COLUMN_ID, value.getId());
        }
        values.put(BOOLEANS_COLUMN_NAME, value.getName());
        values.put(BOOLEANS_COLUMN_VALUE, value.getValue());
        values.put(BOOLEANS_COLUMN_PROFILE, value.getProfile());

        // Inserting row
        long r;
        // replace resolves conflicts only on the primary key. Two entries with the same name and
        // profile but different ids become two rows, and the load methods then keep only one of
        // them.
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_BOOLEANS, null, values);
        } else {
            r = db.insert(TABLE_BOOLEANS, null, values);
        }
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + value.getName() + ">,  id:" + value.getId() + ",  value:" + value.getValue());
        } else if (id == 0) {
            // The id assigned on insert is written back so the next save of the same object
            // replaces this row instead of adding a new one. On failure (-1) the entry keeps id 0.
            value.setId(r);
        }
        return r;
    }

    /**
     * Saves singular float value into its table
     * @param value it a float value to be saved
     */
    public long saveFloat(DbFloat value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = value.getId();
        if (id != 0) {
            values.put(FLOATS_COLUMN_ID, value.getId());
        }
        values.put(FLOATS_COLUMN_NAME, value.getName());
        values.put(FLOATS_COLUMN_VALUE, value.getValue());
        values.put(FLOATS_COLUMN_PROFILE, value.getProfile());

        // Inserting row
        long r;
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_FLOATS, null, values);
        } else {
            r = db.insert(TABLE_FLOATS, null, values);
        }
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + value.getName() + ">,  id:" + value.getId() + ",  value:" + value.getValue());
        } else if (id == 0) {
            value.setId(r);
        }

        return r;
    }

    /**
     * Saves singular integer value into its table
     * @param value an integer value to be saved
     */
    public long saveInteger(DbInteger value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = value.getId();
        if (id != 0) {
            values.put(INTS_COLUMN_ID, value.getId());
        }
        values.put(INTS_COLUMN_NAME, value.getName());
        values.put(INTS_COLUMN_VALUE, value.getValue());
        values.put(INTS_COLUMN_PROFILE, value.getProfile());

        // Inserting row
        long r;
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_INTS, null, values);
        } else {
            r = db.insert(TABLE_INTS, null, values);
        }
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + value.getName() + ">,  id:" + value.getId() + ",  value:" + value.getValue());
        } else if (id == 0) {
            value.setId(r);
        }

        return r;
    }

    /**
     * Saves singular string value into its table
     * @param value a string value to be saved
     */
    public long saveString(DbString value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = value.getId();
        if (id != 0) {
            values.put(STRINGS_COLUMN_ID, value.getId());
        }
        values.put(STRINGS_COLUMN_NAME, value.getName());
        values.put(STRINGS_COLUMN_VALUE, value.getValue());
        values.put(STRINGS_COLUMN_PROFILE, value.getProfile());

        // Inserting row
        long r;
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_STRINGS, null, values);
        } else {
            r = db.insert(TABLE_STRINGS, null, values);
        }
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + value.getName() + ">,  id:" + value.getId() + ",  value:" + value.getValue());
        } else if (id == 0) {
            value.setId(r);
        }
        return r;
    }

    /**
     * Saves singular long value into its table
     * @param value a long value to be saved
     */
    public long saveLong(DbLong value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        long id = value.getId();
        if (id != 0) {
            values.put(LONGS_COLUMN_ID, value.getId());
        }
        values.put(LONGS_COLUMN_NAME, value.getName());
        values.put(LONGS_COLUMN_VALUE, value.getValue());
        values.put(LONGS_COLUMN_PROFILE, value.getProfile());

        // Inserting row
        long r;
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_LONGS, null, values);
        } else {
            r = db.insert(TABLE_LONGS, null, values);
        }
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + value.getName() + ">,  id:" + value.getId() + ",  value:" + value.getValue());
        } else if (id == 0) {
            value.setId(r);
        }
        return r;
    }

    /** Saves a set of STRING values
     * @param value DbStringSet object to be saved
     */
    public long saveStringSet(DbStringSet value) {
        // Storage and the id handling for string sets are done entirely by DbStringSet.store.
        return DbStringSet.store(getWritableDatabase(), value);
    }

    /** Saves odometer entry into database
     * @param odometer an odometer entry
     * @return row id, or -1 on error
     */
    public long saveOdometer(DbMeter odometer) {
        SQLiteDatabase db = getWritableDatabase();
        // All columns, including any id, come from getContent(). This method adds nothing to
        // them.
        ContentValues values = odometer.getContent();
        long id = odometer.getId();
        // Inserting row
        long r;
        // An id of 0 means the entry has never been stored. AUTOINCREMENT ids start at 1, so 0
        // never names a real row in the value tables. A non-zero id goes through replace, which
        // overwrites the row with that primary key, or inserts a row with that id if none exists.
        if (id != 0) {
            // existing entry
            r = db.replace(TABLE_ODOMETERS, null, values);
        } else {
            r = db.insert(TABLE_ODOMETERS, null, values);
        }
        // On failure the id stays unchanged, so an entry with id 0 is inserted again on the next
        // save.
        if (r == -1) {
            Log.e(LOG_TAG, "error replacing <" + odometer.getName() + ">,  id:" + odometer.getId() + ",  value:" + odometer.getValue());
        } else if (id == 0) {
            odometer.setId(r);
        }
        return r;
    }

    /** Saves profile's name
     * @param profile profile to be saved
     */
    public long saveProfile(DbProfile profile) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The id is always written, so this replaces the row with the profile's id. Saving a
        // Profile whose id is still 0 overwrites the global profile row.
        values.put(PROFILES_COLUMN_ID, profile.getId());
        values.put(PROFILES_COLUMN_NAME, profile.getName());
        values.put(PROFILES_COLUMN_CREATED, profile.getCreatedAt());
        values.put(PROFILES_COLUMN_GLOBAL, profile.isGlobal());

        // Under REPLACE conflict resolution, a NULL put into the NOT NULL created_at column is
        // replaced by the column default instead of failing the statement.
        long r = db.replace(TABLE_PROFILES, null, values);
        if (r == -1) {
            Log.e(LOG_TAG, "error inserting profile <" + profile.getName() + ">");
        }

        return r;
    }

    /** Returns name of database */
    public static String getDbName() {
        return DB_NAME;
    }
}
