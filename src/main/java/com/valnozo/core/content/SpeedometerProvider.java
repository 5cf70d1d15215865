/*
 * Exposes an SQLite database of meters, profiles and locations through content URIs under the
 * authority com.valnozo.speedometer. Each public entry point first turns the URI into a UrlType
 * through the UriMatcher, then acts on the matching table. Every one of them uses the db field,
 * which onCreate opens once, so onCreate must succeed before any other call. Each write runs
 * inside a transaction on db. Most writes then notify observers of the caller's URI.
 */
package com.valnozo.core.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.core.database.MetersColumns;
import com.valnozo.core.database.ProfileColumns;

public class SpeedometerProvider extends ContentProvider {
	
	private static final String TAG = SpeedometerProvider.class.getSimpleName();
    static final String DATABASE_NAME = "ulysse.db";
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Each constant's ordinal is its UriMatcher code, and getUrlType indexes values() with that
     * code. Reordering or inserting constants changes which URIs map to which case. Only the six
     * values registered in the constructor can come back from a match.
     */
    enum UrlType {
    		METERS,
    		METERS_ID,
    		PROFILES,
    		PROFILES_ID,
    		LOCATIONS,
    		LOCATIONS_ID,
    		TRACKPOINTS,
    		TRACKPOINTS_ID,
    		TRACKS,
    		TRACKS_ID,
    		WAYPOINTS,
    		WAYPOINTS_ID
    };
    
	private final UriMatcher uriMatcher;
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}
	
	private UrlType getUrlType(Uri url) {
		int code = uriMatcher.match(url);
		// UriMatcher.NO_MATCH is -1, so any unregistered URI ends here with an
		// IllegalArgumentException rather than an out-of-range array index.
		if (code < 0) { throw new IllegalArgumentException("Unknown URL " + url); }
		return UrlType.values()[code];
	}
	
    /**
     * Set only by onCreate(Context). It stays null if opening the database failed.
     */
    private SQLiteDatabase db;
    
    public SpeedometerProvider() {
    	super();
    	
    	uriMatcher.addURI("com.valnozo.speedometer", "meters", UrlType.METERS.ordinal());
    	// The # pattern matches only numeric segments, so "meters/12" maps to METERS_ID. The query
    	// and update methods can then read that second segment as the row id.
    	uriMatcher.addURI("com.valnozo.speedometer", "meters/#", UrlType.METERS_ID.ordinal());
    	uriMatcher.addURI("com.valnozo.speedometer", "profiles", UrlType.PROFILES.ordinal());
    	uriMatcher.addURI("com.valnozo.speedometer", "profiles/#", UrlType.PROFILES_ID.ordinal());
    	uriMatcher.addURI("com.valnozo.speedometer", "locations", UrlType.LOCATIONS.ordinal());
    	uriMatcher.addURI("com.valnozo.speedometer", "locations/#", UrlType.LOCATIONS_ID.ordinal());
    }
    
	/**
	 * Dispatches collection URIs to the typed insert helpers. Item URIs such as "meters/3" reach
	 * the default branch and throw.
	 */
	private Uri insertContentValues(Uri url, UrlType urlType,
			ContentValues contentValues) {
		Uri res = null;
		
		switch (urlType) {
		case METERS:
			res = insertMeter(url, contentValues);
			break;

		case PROFILES:
			res = insertProfile(url, contentValues);
			break;

		case LOCATIONS:
			res = insertLocation(url, contentValues);
			break;

		default:
			throw new IllegalArgumentException("Unknown url " + url);
		}
		
		return res;
	}

	/*
     * deletes the matching rows of a table
     */
    @Override
    public int delete(final Uri url, final String selection, final String[] selectionArgs) {
    	String table = null;
    	
    	// Only collection URIs are accepted here. Deleting "profiles/4" throws, so callers delete
    	// a single row by passing an _id selection on "profiles".
    	UrlType urlType = getUrlType(url);
    	switch (urlType) {
		case METERS:
			table = "meters";
			break;

		case PROFILES:
			table = "profiles";
			break;

		case LOCATIONS:
			table = "locations";
			break;
	
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		
    	Log.w(TAG, "Deleting table " + table);
        
    	int rowsAffected=0;
        /*
         * Begin transaction
         */
        try {
            db.beginTransaction();
            rowsAffected = db.delete(table, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. An exception
            // from db.delete therefore rolls back.
            db.endTransaction();
        }

        /*
         * Send notification that we've deleted the items
         */
        getContext().getContentResolver().notifyChange(url, null, true);
        
        return rowsAffected;
    }

    @Override
    public String getType(final Uri url) {
    	
    	UrlType urlType = getUrlType(url);
    	
    	// Collection URIs return a dir MIME type and numeric-id URIs return an item type,
    	// following the ContentResolver convention.
    	switch (urlType) {
    		case METERS:
    			return "vnd.android.cursor.dir/vnd.valnozo.meter";
    		case PROFILES:
    			return "vnd.android.cursor.dir/vnd.valnozo.profile";
    		case LOCATIONS:
    			return "vnd.android.cursor.dir/vnd.valnozo.location";
    		case METERS_ID:
    			return "vnd.android.cursor.item/vnd.valnozo.meter";
    		case PROFILES_ID:
    			return "vnd.android.cursor.item/vnd.valnozo.profile";
    		case LOCATIONS_ID:
    			return "vnd.android.cursor.item/vnd.valnozo.location";
    		default:
    			throw new IllegalArgumentException("Unknown URL " + url);
    	}
    }

    @Override
    public Uri insert(final Uri url, final ContentValues values) {
    	
    	// A null values map becomes an empty one. The typed inserts pass "_id" as the null-column
    	// hack, so an empty map still inserts a row with every other column null.
    	ContentValues operableValues = (values == null) ? new ContentValues() : values;
    	
        Uri insertUrl = null;
        
        try {
            /*
             * Begin transaction
             */
            db.beginTransaction();

            // getUrlType runs inside the try, so an unknown URL also reaches endTransaction
            // without being marked successful.
            insertUrl = insertContentValues(url, getUrlType(url), operableValues);

            /*
             * If all we have to do is insert the single transaction then 
             * mark the transaction as successful.
             */
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        
        return insertUrl;
    }
    
    /**
     * Returns the raw row id, or -1 on failure. Unlike the Uri overload, it opens no transaction
     * and sends no notification.
     */
    public long insertMeter(ContentValues operableValues) {
		return db.insert("meters", "_id", operableValues);
	}
    
    public long insertProfile(ContentValues operableValues) {
		return db.insert("profiles", "_id", operableValues);
	}

	public Uri insertLocation(Uri url, ContentValues operableValues) {
		long rowId = db.insert("locations", "_id", operableValues);
		if (rowId < 0) { throw new SQLException("Failed to insert a location " + url); }
		// Builds the new row's URI from the row id. For example, row id 42 yields
		// LocationColumns.CONTENT_URI with "/42" appended.
		Uri insertUrl = ContentUris.appendId(LocationColumns.CONTENT_URI.buildUpon(), rowId).build();
		// Observers of the caller's collection URI are notified, not the new row's URI. When
		// called from insert, this runs before the transaction commits.
		getContext().getContentResolver().notifyChange(url, null, true);
		return insertUrl;
	}
	
	public Uri insertMeter(Uri url, ContentValues operableValues) {
		long rowId = db.insert("meters", "_id", operableValues);
		if (rowId < 0) { throw new SQLException("Failed to insert a meter " + url); }
		Uri insertUrl = ContentUris.appendId(MetersColumns.CONTENT_URI.buildUpon(), rowId).build();
		getContext().getContentResolver().notifyChange(url, null, true);
		return insertUrl;
	}

	public Uri insertProfile(Uri url, ContentValues operableValues) {
		long rowId = db.insert("profiles", "_id", operableValues);
		if (rowId < 0) { throw new SQLException("Failed to insert a profile " + url); }
		Uri insertUrl = ContentUris.appendId(ProfileColumns.CONTENT_URI.buildUpon(), rowId).build();
		getContext().getContentResolver().notifyChange(url, null, true);
		return insertUrl;
	}

	/*
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // Delegates to the package-level overload, which can also be called with any Context.
        return onCreate(this.getContext());
    }

    boolean onCreate(final Context context) {
        final DatabaseHelper openHelper = new DatabaseHelper(context);
        
        try {
            // getWritableDatabase creates the tables through DatabaseHelper.onCreate on the first
            // open.
            db = openHelper.getWritableDatabase();
        } catch (final SQLiteException e) {
            Log.e(TAG, "Unable to open database for writing.", e);
        }
        
        // Returning false tells the framework the provider failed to start. The error itself is
        // only logged.
        return db != null;
    }

    @Override
    public Cursor query(final Uri url, final String[] projection, final String selection,
            final String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        
        final UrlType uriType = getUrlType(url);
        
        switch (uriType) {
	        case METERS:
                qBuilder.setTables("meters");
                // A null sort order on a collection defaults to ascending _id. An explicit order
                // passed by the caller is kept.
                if (sortOrder == null) {
                    sortOrder = "_id";
                }
	        	break;
	        case PROFILES:
                qBuilder.setTables("profiles");
                if (sortOrder == null) {
                    sortOrder = "_id";
                }
	        	break;
	        case LOCATIONS:
                qBuilder.setTables("locations");
                if (sortOrder == null) {
                    sortOrder = "_id";
                }
	        	break;
	        case METERS_ID:
                qBuilder.setTables("meters");
                // For "meters/7", the path segments are ["meters", "7"], so the added restriction
                // is "_id=7". The query builder ANDs it with the caller's selection.
                qBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
	        	// A single-row lookup discards any caller sort order.
	        	sortOrder = null;
	        	break;
	        case PROFILES_ID:
                qBuilder.setTables("profiles");
                qBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
	        	sortOrder = null;
	        	break;
	        case LOCATIONS_ID:
                qBuilder.setTables("locations");
                qBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
	        	sortOrder = null;
	        	break;
	        default:
	            throw new IllegalArgumentException("Unknown url " + url);
        }
        
        final Cursor ret = qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor for changes on the queried URI. notifyChange calls on that URI, or
        // on a parent such as the collection URI, trigger reloads.
        ret.setNotificationUri(getContext().getContentResolver(), url);
        return ret;
    }

    @Override
    public int update(final Uri url, final ContentValues values, String selection,
            final String[] selectionArgs) {
    	
    	String table = null;
    	String where = null;
        
        final UrlType urlType = getUrlType(url);
        
        switch (urlType) {
	        case METERS:
	        	// Collection updates go to helpers that run their own transaction but send no
	        	// change notification, unlike the item-URI path below.
	        	return updateMeters(values, selection, selectionArgs);
	        case PROFILES:
	        	return updateProfiles(values, selection, selectionArgs);
	        case LOCATIONS:
	        	return updateLocations(values, selection, selectionArgs);
	        case METERS_ID:
	        	// For "meters/7" with the selection "name=?", the where clause becomes "_id=7 AND
	        	// (name=?)". selectionArgs still bind the caller's placeholders.
	        	table = "meters";
	        	where = "_id=" + url.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
	        	break;
	        case PROFILES_ID:
	        	table = "profiles";
	        	where = "_id=" + url.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
	        	break;
	        case LOCATIONS_ID:
	        	table = "locations";
	        	where = "_id=" + url.getPathSegments().get(1);
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                }
	        	break;
	        default:
	            throw new IllegalArgumentException("Unknown url " + url);
        }
        
    	int rowsAffected=0;
        /*
         * Begin transaction
         */
        try {
            db.beginTransaction();
            // table and where are set only by the three item cases. Every other case has already
            // returned or thrown by this point.
            rowsAffected = db.update(table, values, where, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        /*
         * Send notification that we've updated the items
         */
        getContext().getContentResolver().notifyChange(url, null, true);
        
        return rowsAffected;
    }

	/**
	 * Updates every row matching the selection, or the whole table when the selection is null.
	 * Returns the count SQLite reports.
	 */
	public int updateLocations(final ContentValues values,
			final String selection, final String[] selectionArgs) {
		int rowsAffected=0;
        /*
         * Begin transaction
         */
        try {
            db.beginTransaction();
            rowsAffected = db.update("locations", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        return rowsAffected;
	}

	public int updateMeters(final ContentValues values,
			final String selection, final String[] selectionArgs) {
		int rowsAffected=0;
        /*
         * Begin transaction
         */
        try {
            db.beginTransaction();
            rowsAffected = db.update("meters", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        return rowsAffected;
	}

	public int updateProfiles(final ContentValues values,
			final String selection, final String[] selectionArgs) {
		int rowsAffected=0;
        /*
         * Begin transaction
         */
        try {
            db.beginTransaction();
            rowsAffected = db.update("profiles", values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        return rowsAffected;
	}
    
    /**
     * Opens the database file named DATABASE_NAME. The second constructor lets a caller choose
     * another file name.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(final Context context) {
            this(context, DATABASE_NAME);
        }

        public DatabaseHelper(final Context context, final String databaseName) {
            // The schema version passed here is the literal 1. onUpgrade runs only when this
            // number is larger than the version stored in the file.
            super(context, databaseName, null, 1);
        }
        
        @Override
        public void onCreate(final SQLiteDatabase database) {
        	// Creates all three tables on the first open of a new file. Each table's _id is an
        	// AUTOINCREMENT key, so ids of deleted rows are not reused.
        	database.execSQL("CREATE TABLE meters (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, profile INTEGER, name TEXT, finished BOOLEAN, reset INTEGER, reset_tm INTEGER, begin_tm INTEGER, end_tm INTEGER, total_tm INTEGER, moving_tm INTEGER, begin_dist DOUBLE, total_dist DOUBLE, max_dist DOUBLE, last_abs_dist DOUBLE, total_elevation DOUBLE, max_altitude DOUBLE, min_altitude DOUBLE, trackable BOOLEAN, max_speed DOUBLE, max_speed_tm INTEGER, last_speed DOUBLE, avrg_speed DOUBLE, track_id INTEGER, note VARCHAR(255), start_loc_id INTEGER, end_loc_id INTEGER, max_loc_id INTEGER, start_addr VARCHAR(255), end_addr VARCHAR(255));");
        	database.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, note TEXT, current BOOLEAN);");
        	database.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, longitude INTEGER, latitude INTEGER, time INTEGER, mgrs TEXT, provider TEXT, elevation FLOAT, accuracy FLOAT, speed FLOAT, bearing FLOAT, scale INTEGER);");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        	// Only logs the version change. The existing tables and rows are left as they were.
        	Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }

	
}
