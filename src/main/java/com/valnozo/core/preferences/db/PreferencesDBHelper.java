/*
 * Stores typed preference values for named profiles in one SQLite database, along with odometer
 * trip records and overlay rows whose table names come from DbOverlay. Every value table has the
 * same id, name, value and profile columns, so one setting is one row tagged with its profile's
 * id. Each put method inserts when the object's id is 0 and writes the generated id back into the
 * object; otherwise it replaces the row with that id. Each getMap method loads all rows of one
 * profile into a map keyed by name. A single shared helper owns the connection, and
 * beginTransaction/endTransaction wrap batches of writes on it.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valnozo.core.content.TripStatus;
import com.valnozo.core.location.LocationCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Callers get the one shared instance through getInstance, because the constructor is private.
 */
public class PreferencesDBHelper extends SQLiteOpenHelper {

	private final static String TAG = "PreferencesDBHelper";
	/**
	 * Every Log.d guarded by this flag, and dbgOutObjectsMap, is skipped while it stays false.
	 */
	static final boolean dbgOut = false;

	// Database Version
	private static final int DATABASE_VERSION = 4;

	// Database Name
	private static final String DATABASE_NAME = "speedoPrefs";

	// Table Names
	public static final String TABLE_PROFILES = "profiles";
	/**
	 * The boolean, integer, long, float, string and string set tables differ only in the SQL type
	 * of their value column.
	 */
	public static final String TABLE_BOOL = "booleans";
	public static final String TABLE_INT = "integers";
	public static final String TABLE_LONG = "longs";
	public static final String TABLE_FLOAT = "floats";
	public static final String TABLE_STRING = "strings";
	public static final String TABLE_STRING_SET = "string_set";
	/**
	 * One row per trip record; TABLE_METERS_COLUMNS lists its columns.
	 */
	public static final String TABLE_METERS = "odometers"; // Odometer

	// Common column names
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_NOTE = "note";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_RAWID = "rowid";

	// table columnes definition
	// . . . profile
	private static final String KEY_CREATED_AT = "created_at";
	/**
	 * Holds 1 or 0 after a Java boolean is stored; getAllProfiles turns it back into a boolean
	 * with getInt != 0.
	 */
	private static final String KEY_GLOBAL = "global";
	// . . . booleans, integers, longs  &  floats
	private static final String KEY_VAL = "value";
	private static int COLUMN_VALUE = 1;
	// . . . odometers
	private static final String KEY_TYPE = "type";
	private static final String KEY_FINISHED = "finished";
	private static final String KEY_RESET = "reset";
	private static final String KEY_RESET_TIME = "reset_tm";
	private static final String KEY_BEGIN_TIME = "begin_tm";
	private static final String KEY_END_TIME = "end_tm";
	private static final String KEY_TOTAL_TIME = "total_tm";
	private static final String KEY_MOVING_TIME = "moving_tm";
	private static final String KEY_BEGIN_DIST = "begin_dist";
	private static final String KEY_TOTAL_DIST = "total_dist";
	private static final String KEY_MAX_DIST = "max_dist";
	private static final String KEY_LAST_ABS_DIST = "last_abs_dist";
	private static final String KEY_TOTAL_ELEV = "total_elev";
	private static final String KEY_MAX_ALT = "max_alt";
	private static final String KEY_MIN_ALT = "min_alt";
	private static final String KEY_TRACKABLE = "trackable";
	private static final String KEY_MAX_SPEED = "max_speed";
	private static final String KEY_MAX_SPEED_TIME = "max_speed_tm";
	private static final String KEY_LAST_SPEED = "last_speed";
	private static final String KEY_AVR_SPEED = "avrg_speed";
	private static final String KEY_START_LOC = "start_loc";
	private static final String KEY_END_LOC = "end_loc";
	private static final String KEY_START_ADR = "start_addr";
	private static final String KEY_END_ADR = "end_addr";
	/**
	 * Follows the column order of CREATE_TABLE_METERS, with profile last.
	 */
	public static final String TABLE_METERS_COLUMNS[] = { KEY_ID, KEY_NAME,
			KEY_TYPE, KEY_FINISHED, KEY_RESET, KEY_RESET_TIME, KEY_BEGIN_TIME, KEY_END_TIME, 
			KEY_TOTAL_TIME, KEY_MOVING_TIME, KEY_BEGIN_DIST, KEY_TOTAL_DIST, KEY_MAX_DIST,
			KEY_LAST_ABS_DIST, KEY_TOTAL_ELEV, KEY_MAX_ALT, KEY_MIN_ALT, KEY_TRACKABLE,
			KEY_MAX_SPEED, KEY_MAX_SPEED_TIME, KEY_LAST_SPEED, KEY_AVR_SPEED,
			KEY_START_LOC, KEY_END_LOC, KEY_START_ADR, KEY_END_ADR,
			KEY_PROFILE};

	// table create statements
	// profiles table create statement
	private static final String CREATE_TABLE_PROFILES = "CREATE TABLE "
			+ TABLE_PROFILES + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_CREATED_AT + " DATETIME NOT NULL "
			+ "DEFAULT (datetime("
			+ "CURRENT_TIMESTAMP"
			+ ", 'localtime')), "
			+ KEY_GLOBAL + " BOOLEAN"
			+ ")";

	// booleans table create statement
	private static final String CREATE_TABLE_BOOLEANS = "CREATE TABLE "
			+ TABLE_BOOL + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " BOOLEAN,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// integers table create statement
	private static final String CREATE_TABLE_INTS = "CREATE TABLE "
			+ TABLE_INT + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " INTEGER,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// longs table create statement
	private static final String CREATE_TABLE_LONGS = "CREATE TABLE "
			+ TABLE_LONG + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " INTEGER,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// floats table create statement
	private static final String CREATE_TABLE_FLOATS = "CREATE TABLE "
			+ TABLE_FLOAT + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " REAL,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// strings table create statement
	private static final String CREATE_TABLE_STRINGS = "CREATE TABLE "
			+ TABLE_STRING + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " TEXT,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// string set table create statement
	private static final String CREATE_TABLE_STRING_SET = "CREATE TABLE "
			+ TABLE_STRING_SET + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_VAL + " TEXT,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	// odometers table create statement
	private static final String CREATE_TABLE_METERS = "CREATE TABLE "
			+ TABLE_METERS + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ KEY_TYPE + " INTEGER,"
			+ KEY_FINISHED + " BOOLEAN,"
			+ KEY_RESET + " INTEGER,"
			+ KEY_RESET_TIME + " INTEGER,"
			+ KEY_BEGIN_TIME + " INTEGER,"
			+ KEY_END_TIME + " INTEGER,"
			+ KEY_TOTAL_TIME + " INTEGER,"
			+ KEY_MOVING_TIME + " INTEGER,"
			+ KEY_BEGIN_DIST + " REAL,"
			+ KEY_TOTAL_DIST + " REAL,"
			+ KEY_MAX_DIST + " REAL,"
			+ KEY_LAST_ABS_DIST + " REAL,"
			+ KEY_TOTAL_ELEV + " REAL,"
			+ KEY_MAX_ALT + " REAL,"
			+ KEY_MIN_ALT + " REAL,"
			+ KEY_TRACKABLE + " BOOLEAN,"
			+ KEY_MAX_SPEED + " REAL,"
			+ KEY_MAX_SPEED_TIME + " INTEGER,"
			+ KEY_LAST_SPEED + " REAL,"
			+ KEY_AVR_SPEED + " REAL,"
			+ KEY_START_LOC + " TEXT,"
			+ KEY_END_LOC + " TEXT,"
			+ KEY_START_ADR + " TEXT,"
			+ KEY_END_ADR + " TEXT,"
			+ KEY_PROFILE + " INTEGER"
			+ ")";

	/**
	 * Seeds the profile with explicit id 0 named Global. Because AUTOINCREMENT continues from the
	 * highest id used, the first profile added later gets id 1.
	 */
	private static final String CREATE_DEF_PROFILES =
			"INSERT INTO " + TABLE_PROFILES + " (id,name,global)\n"
					+ "VALUES (0, 'Global', 1 );";

	/**
	 * volatile makes the double-checked read in getInstance see only a fully constructed helper.
	 */
	private static volatile PreferencesDBHelper mInstance = null;
	/**
	 * Lock used only by getInstance while it creates the instance.
	 */
	private static final Object mtx = new Object();

	/**
	 * Passing the name and version lets SQLiteOpenHelper call onCreate on a new file, or onUpgrade
	 * when the stored version is lower, on first open.
	 */
	private PreferencesDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Only the first caller's context builds the helper; contexts passed later are ignored.
	 * Copying the field into a local means the volatile field is read once when the instance
	 * already exists.
	 */
	public static PreferencesDBHelper getInstance(Context context) {
		// Double-check locking for thread safety
		PreferencesDBHelper instance = mInstance;
		if (instance == null) {
			synchronized (mtx) {
				instance = mInstance;
				if (instance == null) {
					// A second check under the lock stops two threads that both saw null from
					// creating two helpers.
					mInstance = instance = new PreferencesDBHelper(context);
				}
			}
		}
		return instance;
	}

	public static String getDbName() {
		return DATABASE_NAME;
	}

	/**
	 * Casts each map value to DbGenericValue, so a map holding any other type throws
	 * ClassCastException here.
	 */
	private void dbgOutObjectsMap(String tab, long profile, Map<String, Object> map)
	{
		Log.d(TAG, ".");
		Log.d(TAG, "====>>>   " + tab + " for profile:" + profile);
		for (Map.Entry<String, Object> obj : map.entrySet())
		{
			DbGenericValue gv = (DbGenericValue) obj.getValue();
			Log.d(TAG, "val:" + gv.getName() + "\t\t\t = " + gv.getValue() + ", \t\tid:" + gv.getId());
		}		
	}

	/**
	 * Also called by clearAll after its tables are dropped. The Global profile is inserted last,
	 * after the profiles table exists.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_PROFILES);
		db.execSQL(CREATE_TABLE_BOOLEANS);
		db.execSQL(CREATE_TABLE_INTS);
		db.execSQL(CREATE_TABLE_LONGS);
		db.execSQL(CREATE_TABLE_FLOATS);
		db.execSQL(CREATE_TABLE_STRINGS);
		db.execSQL(CREATE_TABLE_STRING_SET);
		db.execSQL(CREATE_TABLE_METERS);		// Odometer
		// adding global profile
		db.execSQL(CREATE_DEF_PROFILES);
	}

	/**
	 * With DATABASE_VERSION at 4, opening an older file reaches the second branch, which creates
	 * each missing table by name and leaves existing tables and their rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db,
			int oldVersion, int newVersion) {
		// A same or lower target version changes nothing.
		if (newVersion <= oldVersion)
			return;
		// create new string set db table if version less than 4
		if (newVersion < 4)
		{
			// add string_set table
			db.execSQL(CREATE_TABLE_STRING_SET);
		}

		// Each table is checked through isTableExists against sqlite_master, using the db handed
		// in, so only the missing tables are created.
		if (newVersion < 5)
		{
			// recreate any table that does not exist
			if (!isTableExists(TABLE_PROFILES, db)) {
				Log.w(TAG, "table <" + TABLE_PROFILES + "> recreated!");
				db.execSQL(CREATE_TABLE_PROFILES);
			}
			if (!isTableExists(TABLE_BOOL, db)) {
				Log.w(TAG, "table <" + TABLE_BOOL + "> recreated!");
				db.execSQL(CREATE_TABLE_BOOLEANS);
			}
			if (!isTableExists(TABLE_INT, db)) {
				Log.w(TAG, "table <" + TABLE_INT + "> recreated!");
				db.execSQL(CREATE_TABLE_INTS);
			}
			if (!isTableExists(TABLE_LONG, db)) {
				Log.w(TAG, "table <" + TABLE_LONG + "> recreated!");
				db.execSQL(CREATE_TABLE_LONGS);
			}
			if (!isTableExists(TABLE_FLOAT, db)) {
				Log.w(TAG, "table <" + TABLE_FLOAT + "> recreated!");
				db.execSQL(CREATE_TABLE_FLOATS);
			}
			if (!isTableExists(TABLE_STRING, db)) {
				Log.w(TAG, "table <" + TABLE_STRING + "> recreated!");
				db.execSQL(CREATE_TABLE_STRINGS);
			}
			if (!isTableExists(TABLE_STRING_SET, db)) {
				Log.w(TAG, "table <" + TABLE_STRING_SET + "> recreated!");
				db.execSQL(CREATE_TABLE_STRING_SET);
			}
			// The odometer table is checked like the value tables.
			if (!isTableExists(TABLE_METERS, db)) {
				Log.w(TAG, "table <" + TABLE_METERS + "> recreated!");
				db.execSQL(CREATE_TABLE_METERS);		// Odometer
			}
		}
	}

	/*
	 * Creating a profile
	 *   param : profile name
	 */
	public long addProfile(String pName, String pCreatedAt, boolean pGlobal) {
		// Uses the helper's shared writable connection. The overload below takes a db so that
		// calls inside an existing transaction can reuse it.
		return addProfile(pName, pCreatedAt, pGlobal, getWritableDatabase());
	}

	/*
	 * Creating a profile
	 *   param : profile name
	 */
	public long addProfile(String pName, String pCreatedAt, boolean pGlobal, SQLiteDatabase pDb) {
		// Only name and global are written. The id comes from AUTOINCREMENT, and created_at takes
		// the column default, the local date and time of the insert.
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, pName);
		values.put(KEY_GLOBAL, pGlobal);

		// insert row
		long result = pDb.insert(TABLE_PROFILES, null, values);
		// insert returns -1 on failure and the new row id otherwise.
		if (result == -1)
		{
			Log.e (TAG, "error inserting profile <" + pName + ">");
		}
		return result;
	}

	public boolean addProfile(DbProfile pProfile) {
		// The returned id is stored in the profile even when it is -1, which is how the boolean
		// result below is decided.
		pProfile.setId(addProfile(pProfile.getName(), pProfile.getCreatedAt(), pProfile.isGlobal()));
		if( pProfile.getId() != -1)
			return true;
		return false;
	}

	/**
	 * updating preference
	 */
	public long putProfile(DbProfile dbProfile) {
		// The id is included, so REPLACE removes the row with that id and writes all four columns
		// from the object. If no row has that id, a row is created with it.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ID, dbProfile.getId());
		values.put(KEY_NAME, dbProfile.getName());
		values.put(KEY_CREATED_AT, dbProfile.getCreatedAt());
		values.put(KEY_GLOBAL, dbProfile.isGlobal());

		// update row
		long result = db.replace(TABLE_PROFILES, null, values);
		if (result == -1)
		{
			Log.e (TAG, "error inserting profile <" + dbProfile.getName() + ">");
		}
		return result;
	}

	/**
	 * Delegates to the overload below using the shared writable connection.
	 */
	public long putProfile(String pName, String pCreatedAt, boolean pGlobal) {
		return putProfile(pName, pCreatedAt, pGlobal, getWritableDatabase());
	}

	public long putProfile(String pName, String pCreatedAt, boolean pGlobal, SQLiteDatabase pDb) {
		// No id is put, and id is the only unique column, so this REPLACE never matches an
		// existing row and adds a new one on each call.
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, pName);
		values.put(KEY_CREATED_AT, pCreatedAt);
		values.put(KEY_GLOBAL, pGlobal);

		// update row
		long result = pDb.replace(TABLE_PROFILES, null, values);
		if (result == -1)
		{
			Log.e (TAG, "error inserting profile <" + pName + ">");
		}
		return result;
	}

	/**
	 * Must be paired with endTransaction on the same thread. The helper's shared writable
	 * connection is what both calls use.
	 */
	public void beginTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
	}

	public void endTransaction() {
		SQLiteDatabase db = getWritableDatabase();
		// The transaction is marked successful before it ends, so every write since
		// beginTransaction is committed.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/*
	 * Updating a preference
	 */
	public long putBoolean(DbBoolean pBoolean) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// An id of 0 means the value has not been stored yet. It is then inserted without an id so
		// AUTOINCREMENT picks one. Any other id is put into the values so REPLACE overwrites that
		// row.
		long id = pBoolean.getId();
		if (id != 0) {
			values.put(KEY_ID, pBoolean.getId());
		}
		values.put(KEY_NAME, pBoolean.getName());
		values.put(KEY_VAL, pBoolean.getValue());
		values.put(KEY_PROFILE, pBoolean.getProfile());

		// update row
		long result = (id == 0) ?
				db.insert(TABLE_BOOL, null, values) :
					db.replace(TABLE_BOOL, null, values);
				// On failure the object's id stays as it was, so an unsaved value is still at 0.
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pBoolean.getName() + ">,  id:" + pBoolean.getId() + ",  value:" + pBoolean.getValue());
				}
				else if (id == 0) {
					// Example: a new DbBoolean with id 0 is inserted as row 17, setId(17) runs,
					// and the next putBoolean with that object replaces row 17 instead of adding a
					// row.
					pBoolean.setId(result);
				}

				return result;
	}

	/**
	 * updating preference
	 */
	public long putInt(DbInteger pInteger) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Same id rule as putBoolean: 0 means insert and take the generated id, any other id means
		// replace that row.
		long id = pInteger.getId();
		if (id != 0) {
			values.put(KEY_ID, pInteger.getId());
		}
		values.put(KEY_NAME, pInteger.getName());
		values.put(KEY_VAL, pInteger.getValue());
		values.put(KEY_PROFILE, pInteger.getProfile());

		// update row
		long result = (id == 0) ?
				db.insert(TABLE_INT, null, values) :
					db.replace(TABLE_INT, null, values);
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pInteger.getName() + ">,  id:" + pInteger.getId() + ",  value:" + pInteger.getValue());
				}
				else if (id == 0) {
					// The generated id is written back only after a fresh insert.
					pInteger.setId(result);
				}

				return result;
	}

	/**
	 * updating preference
	 */
	public long putLong(DbLong pLong) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Same insert-or-replace rule on the longs table. Longs are stored in an INTEGER column,
		// which holds the full 64-bit range.
		long id = pLong.getId();
		if (id != 0) {
			values.put(KEY_ID, pLong.getId());
		}
		values.put(KEY_NAME, pLong.getName());
		values.put(KEY_VAL, pLong.getValue());
		values.put(KEY_PROFILE, pLong.getProfile());

		// update row
		long result = (id == 0) ?
				db.insert(TABLE_LONG, null, values) :
					db.replace(TABLE_LONG, null, values);
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pLong.getName() + ">,  id:" + pLong.getId() + ",  value:" + pLong.getValue());
				}
				else if (id == 0) {
					pLong.setId(result);
				}

				return result;
	}

	/**
	 * updating preference
	 */
	public long putFloat(DbFloat pFloat) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Same insert-or-replace rule on the floats table, which has a REAL value column.
		long id = pFloat.getId();
		if (id != 0) {
			values.put(KEY_ID, pFloat.getId());
		}
		values.put(KEY_NAME, pFloat.getName());
		values.put(KEY_VAL, pFloat.getValue());
		values.put(KEY_PROFILE, pFloat.getProfile());

		// update row
		long result = (id == 0) ?
				db.insert(TABLE_FLOAT, null, values) :
					db.replace(TABLE_FLOAT, null, values);
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pFloat.getName() + ">,  id:" + pFloat.getId() + ",  value:" + pFloat.getValue());
				}
				else if (id == 0) {
					pFloat.setId(result);
				}

				return result;
	}

	/**
	 * updating preference
	 */
	public long putString(DbString pString) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Same insert-or-replace rule on the strings table.
		long id = pString.getId();
		if (id != 0) {
			values.put(KEY_ID, pString.getId());
		}
		values.put(KEY_NAME, pString.getName());
		values.put(KEY_VAL, pString.getValue());
		values.put(KEY_PROFILE, pString.getProfile());

		// update row
		long result = (id == 0) ?
				db.insert(TABLE_STRING, null, values) :
					db.replace(TABLE_STRING, null, values);
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pString.getName() + ">,  id:" + pString.getId() + ",  value:" + pString.getValue());
				}
				else if (id == 0) {
					pString.setId(result);
				}

				return result;
	}
	/*
	 * updating string set
	 */
	public long putStringSet(DbStringSet pStringSet) {
		// Id handling and the row layout for string sets are handled by DbStringSet.store, not by
		// this class.
		return DbStringSet.store(getWritableDatabase(), pStringSet);

	}
	/*
	 * Updating a odometer
	 */
	public long putMeter(DbMeter pMeter) {
		SQLiteDatabase db = getWritableDatabase();
		// Every column comes from pMeter.getContent(). Nothing here adds the id, so whether
		// REPLACE overwrites the existing row depends on the id that getContent includes.
		ContentValues values = pMeter.getContent();
		long id = pMeter.getId();
		// update row
		long result = (id != 0) ?
				db.replace(TABLE_METERS, null, values) :
					db.insert(TABLE_METERS, null, values);
		if (result == -1)
		{
			// The log line calls getValue on the meter, so the object's own string form of its
			// value is what appears.
			Log.e (TAG, "error replacing <" + pMeter.getName() + ">,  id:" + pMeter.getId() + ",  value:" + pMeter.getValue());
		}
		else if (id == 0) {
			// As in the other put methods, only a fresh insert writes the new id back.
			pMeter.setId(result);
		}

		return result;
	}

	/*
	 * Updating a overlay
	 */
	public long putOverlay(DbOverlay pOverlay) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		long id = pOverlay.getId();
		// The id is put first, and fill then adds the overlay's other columns to the same values.
		if (id != 0) {
			values.put(KEY_ID, pOverlay.getId());
		}
		pOverlay.fill(values);

		// update row
		long result = (id != 0) ?
				db.replace(pOverlay.getTableName(DbOverlay.TABLE_OVERLAYS_INDEX), null, values) :
					db.insert(pOverlay.getTableName(DbOverlay.TABLE_OVERLAYS_INDEX), null, values);
				if (result == -1)
				{
					Log.e (TAG, "error replacing <" + pOverlay.getName() + ">,  id:" + pOverlay.getId());
				}
				else if (id == 0) {
					pOverlay.setId(result);
				}

				return result;
	}

	/*
	 * Updating a application
	 */
	public long putOverlayApp(String pAppName, int pAlpha, int pProfile) {
		SQLiteDatabase db = getWritableDatabase();
		// Looks up the app's row in this profile first, so REPLACE can reuse its id and overwrite
		// that row instead of adding a second one. Both arguments are bound as strings.
		Cursor c = db.rawQuery("SELECT * FROM " 
				+ DbOverlay.getTableNameS(DbOverlay.TABLE_APPLICATIONS_INDEX) 
				+ " WHERE " + KEY_NAME + " = ?"
				+ " AND " + KEY_PROFILE + " = ?",
				new String[] { String.valueOf(pAppName), String.valueOf(pProfile) });
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, pAppName);
		values.put(KEY_PROFILE, pProfile);
		values.put("alpha", pAlpha);

		// update row
		if (c.moveToFirst()) {
			// When this app already has a row in this profile, its id is carried into the values
			// passed to replace.
			values.put(KEY_ID, c.getInt(c.getColumnIndex(KEY_ID)));
		}
		// The cursor is closed before the write because only the found id is needed from it.
		c.close();
		// When no row matched, values has no id, so REPLACE inserts a new row with a generated id.
		// The call returns that row id, or -1 on failure.
		long result = db.replace(DbOverlay.getTableNameS(DbOverlay.TABLE_APPLICATIONS_INDEX), null, values);
		if (result == -1)
		{
			Log.e (TAG, "error insert <" + pAppName + ">");
		}
		return result;
	}

	/**
	 * Each delete pair follows this pattern: the one-argument form uses the shared writable
	 * connection, and the two-argument form uses the caller's db, for example inside its own
	 * transaction.
	 */
	public void deleteBoolean(DbBoolean pBoolean) {
		deleteBoolean(pBoolean, getWritableDatabase());
	}

	/*
	 * Deleting a preference
	 */
	public void deleteBoolean(DbBoolean pBoolean, SQLiteDatabase pDb) {
		// Matches by id only. An object still at id 0 matches no row written by putBoolean,
		// because AUTOINCREMENT ids start at 1.
		pDb.delete(TABLE_BOOL, KEY_ID + " = ?",
				new String[] { String.valueOf(pBoolean.getId()) });
	}

	public void deleteInt(DbInteger pInteger) {
		deleteInt(pInteger, getWritableDatabase());
	}

	public void deleteInt(DbInteger pInteger, SQLiteDatabase pDb) {
		// Deletes the integer row by id only; the name and profile are not checked.
		pDb.delete(TABLE_INT, KEY_ID + " = ?",
				new String[] { String.valueOf(pInteger.getId()) });
	}

	public void deleteLong(DbLong pLong) {
		deleteLong(pLong, getWritableDatabase());
	}

	public void deleteLong(DbLong pLong, SQLiteDatabase pDb) {
		// Deletes the long row by id only.
		pDb.delete(TABLE_LONG, KEY_ID + " = ?",
				new String[] { String.valueOf(pLong.getId()) });
	}

	public void deleteFloat(DbFloat pFloat) {
		deleteFloat(pFloat, getWritableDatabase());
	}

	public void deleteFloat(DbFloat pFloat, SQLiteDatabase pDb) {
		// Deletes the float row by id only.
		pDb.delete(TABLE_FLOAT, KEY_ID + " = ?",
				new String[] { String.valueOf(pFloat.getId()) });
	}

	public void deleteString(DbString pString) {
		deleteString(pString, getWritableDatabase());
	}

	public void deleteString(DbString pString, SQLiteDatabase pDb) {
		// Deletes the string row by id only.
		pDb.delete(TABLE_STRING, KEY_ID + " = ?",
				new String[] { String.valueOf(pString.getId()) });
	}

	public void deleteStringSet(DbStringSet pStringSet) {
		deleteStringSet(pStringSet, getWritableDatabase());
	}

	public void deleteStringSet(DbStringSet pStringSet, SQLiteDatabase pDb) {
		// Deletes one string set row by its id.
		pDb.delete(TABLE_STRING_SET, KEY_ID + " = ?",
				new String[] { String.valueOf(pStringSet.getId()) });
	}

	public void deleteMeter(DbMeter pMeter) {
		deleteMeter(pMeter, getWritableDatabase());
	}

	public void deleteMeter(DbMeter pMeter, SQLiteDatabase pDb) {
		// Deletes one odometer row by its id.
		pDb.delete(TABLE_METERS, KEY_ID + " = ?",
				new String[] { String.valueOf(pMeter.getId()) });
	}

	public void deleteOverlay(DbOverlay pOverlay) {
		deleteOverlay(pOverlay, getWritableDatabase());
	}

	public void deleteOverlay(DbOverlay pOverlay, SQLiteDatabase pDb) {
		// Uses the overlay's own table name, as putOverlay does.
		pDb.delete(pOverlay.getTableName(DbOverlay.TABLE_OVERLAYS_INDEX),
				KEY_ID + " = ?",
				new String[] { String.valueOf(pOverlay.getId()) });
	}

	// delete all preferences of a profile
	public void deleteProfile(DbProfile pProfile) {

		// The profile row and its rows in the boolean, integer, long, float, string and string set
		// tables are removed in one transaction, so the deletes are committed together.
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String[] args = new String[] {String.valueOf(pProfile.getId())};

		db.delete(TABLE_PROFILES, KEY_ID + " = ?", args);
		db.delete(TABLE_BOOL, KEY_PROFILE + " = ?", args);
		db.delete(TABLE_INT, KEY_PROFILE + " = ?", args);
		db.delete(TABLE_LONG, KEY_PROFILE + " = ?", args);
		db.delete(TABLE_FLOAT, KEY_PROFILE + " = ?", args);
		db.delete(TABLE_STRING, KEY_PROFILE + " = ?", args);
		db.delete(TABLE_STRING_SET, KEY_PROFILE + " = ?", args);
		db.setTransactionSuccessful();
		db.endTransaction();
		// The shared connection is closed here. A later getWritableDatabase or getReadableDatabase
		// call on this helper opens a new one.
		db.close(); // Closing database connection
	}

	public void clearAll() {
		// Drops the eight tables created in onCreate and runs onCreate again, leaving empty tables
		// and only the Global profile 0.
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROFILES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_INT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LONG);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOAT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRING);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STRING_SET);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_METERS);

		onCreate(db);
	}

	// Current date/time as text
	public static String getDateTime() {
		// A new formatter on each call means concurrent callers never share formatter state. The
		// pattern gives the same text layout as the created_at default of
		// datetime(CURRENT_TIMESTAMP, 'localtime').
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	public boolean isTableExists(String pTable, SQLiteDatabase pDb) {

		// onUpgrade always passes its own db, so this branch runs only for other callers that pass
		// null.
		if (pDb == null ) {
			// close the writable db and obtain a readable one
			getWritableDatabase().close();
			pDb = getReadableDatabase();
		}
		// sqlite_master lists every table by name, so any returned row means the table exists.
		Cursor cursor = pDb.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
				new String[] { String.valueOf(pTable) });
		if (cursor != null) {
			// getCount walks the result to count its rows. A count above zero is enough, and the
			// cursor is closed on both paths.
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;

	}

	/**
	 * Returns every profile row, including Global with id 0, in whatever order the query yields.
	 */
	public List<DbProfile> getAllProfiles() {
		List<DbProfile> profiles = new ArrayList<DbProfile>();

		// obtain the shared db
		SQLiteDatabase lDb = getWritableDatabase();

		// obtain readable db
		lDb = getReadableDatabase();

		// A SQLiteException, for example when the profiles table is missing, is caught and the
		// list built so far is returned, which may be empty.
		try {
			String selectQuery = "SELECT  * FROM " + TABLE_PROFILES;
			Cursor c = lDb.rawQuery(selectQuery, null);
			// looping through all rows and adding to list
			if (c.moveToFirst()) {
				// Column positions are looked up once and reused for every row.
				int id_index = c.getColumnIndex(KEY_ID);
				int name_index = c.getColumnIndex(KEY_NAME);
				int date_index = c.getColumnIndex(KEY_CREATED_AT);
				int global_index = c.getColumnIndex(KEY_GLOBAL);
				do {
					// SQLite has no boolean type, so the stored 1 or 0 is read as an integer and
					// compared with zero.
					boolean global = c.getInt(global_index) != 0;
					DbProfile profile = new DbProfile(global);
					profile.setId(c.getInt(id_index));
					profile.setName(c.getString(name_index));
					profile.setCreatedAt(c.getString(date_index));
					if (dbgOut)
						Log.d(TAG, "getAllProfiles::  " + c.getString(name_index) + "(" + c.getInt(id_index) + ")");
					// Adding map to list
					profiles.add(profile);
				} while (c.moveToNext());
			} else {
				if (dbgOut)
					Log.d(TAG, "getAllProfiles::   no profiles");
			}
			c.close();
		}
		catch(SQLiteException e) {
			if (dbgOut)
				Log.d(TAG, "getAllProfiles::   NO TABLE " + TABLE_PROFILES);
		}
		// return contact list
		return profiles;
	}

	/**
	 * Builds a map from setting name to DbBoolean for one profile. The id is appended to the SQL
	 * as a long, so only digits and a sign can reach the query.
	 */
	public Map<String, Object> getMapBooleans(long pProfileId) {
		Map<String, Object> booleans = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_BOOL
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			// Names are map keys, so if a profile has two rows with the same name, the row read
			// later wins. Without ORDER BY, which row that is is not fixed.
			do {
				DbBoolean pref = new DbBoolean();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				// The value column holds 1 or 0, and anything nonzero reads as true.
				pref.setValue(c.getInt(val_index) != 0);
				pref.setProfile(pProfileId);
				if (dbgOut)
					Log.d(TAG, "getMapBooleans [" + pProfileId + "]:: val:" + name + " = " + pref.getValue());
				// Adding map to list
				booleans.put(name,  pref);
			} while (c.moveToNext());
		}
		else {
			if (dbgOut)
				Log.d(TAG, "getMapBooleans [" + pProfileId + "]:: val: no values");
		}
		c.close();
		if (dbgOut)
			dbgOutObjectsMap("getMapBooleans", pProfileId, booleans);

		return booleans;
	}

	/**
	 * Same pattern as getMapBooleans on the integers table. A profile with no rows gives an empty
	 * map.
	 */
	public Map<String, Object> getMapInts(long pProfileId) {
		Map<String, Object> ints = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_INT
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			do {
				DbInteger pref = new DbInteger();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				// getInt truncates anything wider than 32 bits that sits in the INTEGER column.
				pref.setValue(c.getInt(val_index));
				pref.setProfile(pProfileId);
				// Adding map to list
				ints.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();

		if (dbgOut)
			dbgOutObjectsMap("getMapInts", pProfileId, ints);
		return ints;
	}

	/**
	 * Same pattern on the longs table, read with getLong so the full 64 bits survive.
	 */
	public Map<String, Object> getMapLongs(long pProfileId) {
		Map<String, Object> longs = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_LONG
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			do {
				DbLong pref = new DbLong();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				pref.setValue(c.getLong(val_index));
				pref.setProfile(pProfileId);
				// Adding map to list
				longs.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();
		if (dbgOut)
			dbgOutObjectsMap("getMapLongs", pProfileId, longs);
		return longs;
	}

	/**
	 * Same pattern on the floats table.
	 */
	public Map<String, Object> getMapFloats(long pProfileId) {
		Map<String, Object> floats = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_FLOAT
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			do {
				DbFloat pref = new DbFloat();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				// getFloat narrows the stored REAL, a double in SQLite, to float precision.
				pref.setValue(c.getFloat(val_index));
				pref.setProfile(pProfileId);
				// Adding map to list
				floats.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();
		if (dbgOut)
			dbgOutObjectsMap("getMapFloats", pProfileId, floats);
		return floats;
	}

	/**
	 * get All String set preferences
	 * support array in general sense
	 * 
	 * @param pProfileId the profile id in database
	 * @return Map with preferences found in specified profile
	 */
	public Map<String, Object> getMapStringSet(long pProfileId) {
		// Each row is one DbStringSet whose value is the single text column. Any splitting into
		// elements is left to DbStringSet.
		Map<String, Object> set = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_STRING_SET
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			do {
				DbStringSet pref = new DbStringSet();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				pref.setValue(c.getString(val_index));
				pref.setProfile(pProfileId);
				// Adding map to list
				set.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();
		if (dbgOut)
			dbgOutObjectsMap("getMapStringSet", pProfileId, set);
		return set;
	}

	/**
	 * Same pattern on the strings table, with text values.
	 */
	public Map<String, Object> getMapStrings(long pProfileId) {
		Map<String, Object> strings = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_STRING
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int val_index = c.getColumnIndex(KEY_VAL);
			do {
				DbString pref = new DbString();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				pref.setValue(c.getString(val_index));
				pref.setProfile(pProfileId);
				// Adding map to list
				strings.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();
		if (dbgOut)
			dbgOutObjectsMap("getMapStrings", pProfileId, strings);
		return strings;
	}   

	/**
	 * Rebuilds one DbMeter per odometer row, wrapping a TripStatus filled column by column, keyed
	 * by the row's name.
	 */
	public Map<String, Object> getMapMeters(long pProfileId) {
		Map<String, Object> meters = new HashMap<String, Object>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_METERS
				+ " WHERE " + KEY_PROFILE
				+ " = " + pProfileId;

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// profile's meters
		if (c.moveToFirst()) {
			// All column indexes are resolved once before the loop, so reading each row only needs
			// index lookups.
			int id_index = c.getColumnIndex(KEY_ID);
			int name_index = c.getColumnIndex(KEY_NAME);
			int type_index = c.getColumnIndex(KEY_TYPE);
			int finished_index = c.getColumnIndex(KEY_FINISHED);
			int reset_index = c.getColumnIndex(KEY_RESET);
			int reset_time_index = c.getColumnIndex(KEY_RESET_TIME);
			int begin_time_index = c.getColumnIndex(KEY_BEGIN_TIME);
			int end_time_index = c.getColumnIndex(KEY_END_TIME);
			int total_time_index = c.getColumnIndex(KEY_TOTAL_TIME);
			int moving_time_index = c.getColumnIndex(KEY_MOVING_TIME);
			int begin_dist_index = c.getColumnIndex(KEY_BEGIN_DIST);
			int total_dist_index = c.getColumnIndex(KEY_TOTAL_DIST);
			int max_dist_index = c.getColumnIndex(KEY_MAX_DIST);
			int last_abs_dist_index = c.getColumnIndex(KEY_LAST_ABS_DIST);
			int total_elev_index = c.getColumnIndex(KEY_TOTAL_ELEV);

			int max_alt_index = c.getColumnIndex(KEY_MAX_ALT);
			int min_alt_index = c.getColumnIndex(KEY_MIN_ALT);
			int trackable_index = c.getColumnIndex(KEY_TRACKABLE);
			int max_speed_index = c.getColumnIndex(KEY_MAX_SPEED);
			int max_speed_time_index = c.getColumnIndex(KEY_MAX_SPEED_TIME);
			int last_speed_index = c.getColumnIndex(KEY_LAST_SPEED);
			int avrg_speed_index = c.getColumnIndex(KEY_AVR_SPEED);

			int start_loc_index = c.getColumnIndex(KEY_START_LOC);
			int end_loc_index = c.getColumnIndex(KEY_END_LOC);
			int start_adr_index = c.getColumnIndex(KEY_START_ADR);
			int end_adr_index = c.getColumnIndex(KEY_END_ADR);

			do {
				DbMeter pref = new DbMeter();
				TripStatus trip = new TripStatus();
				pref.setId(c.getInt(id_index));
				String name = c.getString(name_index);
				pref.setName(name);
				pref.setProfile(pProfileId);

				trip.setName(c.getString(name_index));
				trip.setType(c.getLong(type_index));
				// Flags are stored as integers, and any nonzero value reads as true.
				trip.setFinished(c.getInt(finished_index) == 0 ? false : true);
				trip.setReset(c.getInt(reset_index));
				trip.setResetTime(c.getLong(reset_time_index));
				trip.setBeginTime(c.getLong(begin_time_index));
				trip.setEndTime(c.getLong(end_time_index));
				trip.setTotalTime(c.getLong(total_time_index));
				trip.setMovingTime(c.getLong(moving_time_index));
				// Distances, elevation, altitudes and speeds are stored in REAL columns and read
				// back as doubles.
				trip.setBeginDistance(c.getDouble(begin_dist_index));
				trip.setTotalDistance(c.getDouble(total_dist_index));
				trip.setMaxDistance(c.getDouble(max_dist_index));
				trip.setLastAbsDistance(c.getDouble(last_abs_dist_index));
				trip.setTotalElevationGain(c.getDouble(total_elev_index));
				trip.setMaxAltitude(c.getDouble(max_alt_index));
				trip.setMinAltitude(c.getDouble(min_alt_index));
				trip.setTrackable( c.getInt(trackable_index) == 0 ? false : true);
				trip.setMaxSpeed(c.getDouble(max_speed_index));
				// max_speed_tm is passed to setMaxTime.
				trip.setMaxTime(c.getLong(max_speed_time_index));
				trip.setLastSpeed(c.getDouble(last_speed_index));
				trip.setAverageSpeed(c.getDouble(avrg_speed_index));
				// Locations are stored as text and rebuilt through LocationCodec.
				trip.setStartLocation(LocationCodec.fromString(c.getString(start_loc_index)));
				// The end location is rebuilt the same way as the start location.
				trip.setEndLocation(LocationCodec.fromString(c.getString(end_loc_index)));
				trip.setStartAddress(c.getString(start_adr_index));
				trip.setEndAddress(c.getString(end_adr_index));

				// The meter's value is the trip itself, and the meter is keyed by name.
				pref.setValue(trip);
				// Adding map to list
				meters.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();

		if (dbgOut)
			dbgOutObjectsMap("getMapMeters", pProfileId, meters);
		return meters;
	}   

	/**
	 * The query comes entirely from DbOverlay.getSelectOp for the given profile.
	 */
	public Map<String, Object> getMapOverlays(long pProfileId, String selection) {
		Map<String, Object> overlays = new HashMap<String, Object>();

		// Select All Query
		String selectQuery = DbOverlay.getSelectOp(pProfileId);

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);


		// looping through all rows and adding to list; columns are read by position
		if (c.moveToFirst()) {
			do {
				DbOverlay pref = new DbOverlay();
				// Positions 0 to 15 must match the column order produced by getSelectOp, so
				// changing that select list means changing these indexes too.
				pref.setId(c.getInt(0));
				String name = c.getString(1);
				if(dbgOut)
					Log.d(TAG, "getMapOverlays ---- name:" + name);
				pref.setName(name);
				pref.setType(c.getInt(2));
				pref.setAppId(c.getInt(3));
				pref.setAppName(c.getString(4));
				pref.setAlpha(c.getInt(5));
				pref.setXV(c.getInt(6));
				pref.setYV(c.getInt(7));
				pref.setXH(c.getInt(8));
				pref.setYH(c.getInt(9));
				pref.setCxV(c.getInt(10));
				pref.setCyV(c.getInt(11));
				pref.setCxH(c.getInt(12));
				pref.setCyH(c.getInt(13));
				pref.setParam(c.getString(14));
				pref.setOn(c.getInt(15));

				// The profile is set from the argument, not read from the cursor.
				pref.setProfile(pProfileId);
				// Adding map to list
				overlays.put(name,  pref);
			} while (c.moveToNext());
		}
		c.close();
		if(dbgOut)
			dbgOutObjectsMap("getMapOverlays", pProfileId, overlays);
		return overlays;
	}   

	public void fixDbError1_9_63() {
		// The target is profile 0, the Global profile that onCreate inserts.
		int id = 0;

		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		String[] args = new String[] {String.valueOf(id)};
		// Only strings rows of profile 0 are deleted, inside a transaction. Other value tables and
		// the profile row itself are left in place.
		db.delete(TABLE_STRING, KEY_PROFILE + " = ?", args);
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closes the shared connection, as deleteProfile does. The next database request on the
		// helper reopens it.
		db.close(); // Closing database connection
	}


}
