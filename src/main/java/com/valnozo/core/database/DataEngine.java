package com.valnozo.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

/**
 * Holds the trip database schema and the content URIs under AUTHORITY. It has no instance state;
 * everything is static.
 */
public class DataEngine {
	public static final String TAG = "DataEngine";

	public static final String AUTHORITY = "com.valnozo.provider.speedometer";

	/**
	 * Opens or creates the "Trips" database file. onCreate runs only when the file does not exist
	 * yet, so a schema change here reaches existing installs only if DATABASE_VERSION is raised.
	 */
	static class TripDatabaseHelper extends SQLiteOpenHelper {

        public static String DATABASE_NAME = "Trips";
        /**
         * Raising this runs onUpgrade, which deletes every stored trip.
         */
        public static int DATABASE_VERSION = 1;

		TripDatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	StringBuilder sqlCreateString = new StringBuilder();
        	sqlCreateString.append("CREATE TABLE ").append(Trips.TABLE_NAME);
        	sqlCreateString.append(" (");
        	// INTEGER PRIMARY KEY makes _ID the SQLite rowid, so an insert without an id gets one
        	// assigned.
        	sqlCreateString.append(Trips._ID).append(" INTEGER PRIMARY KEY,");
           	sqlCreateString.append(Trips.COLUMN_NAME_NAME).append(" TEXT,");
           	sqlCreateString.append(Trips.COLUMN_NAME_BEGIN_TIME).append(" INTEGER,");
           	// This creates only _ID, name, begin_time and end_time. The other COLUMN_NAME
           	// constants in Trips have no column in this table.
           	sqlCreateString.append(Trips.COLUMN_NAME_END_TIME).append(" INTEGER");
        	sqlCreateString.append(");");

        	db.execSQL(sqlCreateString.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The drop must come before onCreate, because CREATE TABLE without IF NOT EXISTS fails
            // while the table is still present.
            db.execSQL("DROP TABLE IF EXISTS " + Trips.TABLE_NAME);
            onCreate(db);
        }
    }

	/**
	 * The container class for trips
	 *
	 */
	public static final class Trips implements BaseColumns {

		/**
		 * The name of the table with trips
		 */
		public static final String TABLE_NAME = "trips";

		/**
		 * The scheme of the content
		 */
		private static final String SCHEME = "content://";

		/**
		 * The path element for all trips
		 */
		private static final String PATH_TRIPS = "/trips";

		private static final String PATH_LIVE_FOLDER = "/live_folders/trips";

		/**
		 * The path element for a single trip
		 */
		private static final String PATH_TRIP_ID= PATH_TRIPS + "/";

        /**
         * The id position in the trip path after /trips/
         */
        public static final int TRIP_ID_PATH_POSITION = 1;

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY
        		+ PATH_TRIPS);

        /**
         * The content URI base for a single trip. Callers must
         * append a numeric trip id to this Uri to retrieve a trip
         */

        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
        		+ PATH_TRIP_ID);

        /**
         * The content URI match pattern for a single trip, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY
        		+ PATH_TRIP_ID + "#");

        /**
         * Content URI for the 'live folders' provider.
         */
        public static final Uri LIVE_FOLDER_URI = Uri.parse(SCHEME + AUTHORITY
        		+ PATH_LIVE_FOLDER);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of trips.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.trip";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single trip.
         */

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.valnozo.trip";

        /**
         * The default sort order for this table
         */

        public static final String DEFAULT_SORT_ORDER = Trips.COLUMN_NAME_BEGIN_TIME + " DESC";

        /**
         * These names appear directly in SQL, so renaming one changes which column a statement
         * refers to.
         */
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_BEGIN_TIME = "begin_time";
        public static final String COLUMN_NAME_END_TIME = "end_time";
        public static final String COLUMN_NAME_FINISH = "finished";
        public static final String COLUMN_NAME_RESET = "reset";
        public static final String COLUMN_NAME_RESET_TIME = "reset_time";
        public static final String COLUMN_NAME_MOVING_TIME = "moving_time";
        public static final String COLUMN_NAME_BEGIN_DISTANCE = "begin_dist";
        public static final String COLUMN_NAME_TOTAL_DISTANCE = "total_dist";
        public static final String COLUMN_NAME_MAX_DISTANCE = "max_dist";
        public static final String COLUMN_NAME_LASTABS_DISTANCE = "last_abs_dist";
        public static final String COLUMN_NAME_TOTAL_ELEVATION = "total_elevation";

        public static final String COLUMN_NAME_BEGIN_LOCATION_ID = "begin_locid";
        public static final String COLUMN_NAME_END_LOCATION_ID = "end_locid";
        public static final String COLUMN_NAME_MAXSPEED_LOCATION_ID = "max_speed_locid";

        public static final String COLUMN_NAME_TRACKABLE = "trackable";
        public static final String COLUMN_NAME_MAX_SPEED = "max_speed";
        public static final String COLUMN_NAME_MAX_SPEED_TIME = "max_speed_time";
        public static final String COLUMN_NAME_LAST_SPEED = "lastspeed";
        public static final String COLUMN_NAME_AVERAGE_SPEED = "avrg_speed";

		/**
		 * The constructor is private so Trips stays a holder of constants.
		 */
		private Trips()
		{
		}
	}
}
