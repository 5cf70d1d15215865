/*
 * Serves tracks, track points and waypoints from one SQLite file through the content-provider
 * interface, dispatching every request on the code that urlMatcher assigns to its URI. onCreate
 * opens the single writable database that all later calls use, and the helper creates the three
 * tables the first time the file is opened. Inserts pass from insert through insertType to one
 * validating method per table. Insert, update and delete notify observers of the request URI, and
 * query registers its cursor on that same URI so that listeners learn of those changes.
 */
package com.valnozo.lib.track;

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

import com.valnozo.lib.util.ApiFeatures;

/**
 * Content provider for authority com.valnozo.ulysse over the trackpoints, tracks and waypoints
 * tables of one SQLite file.
 */
public class TracksProvider extends ContentProvider {

   /**
    * Set once by onCreate and shared by every operation; it stays null if opening fails.
    */
   private SQLiteDatabase                                      db;

   /**
    * Unregistered paths give NO_MATCH (-1), which every switch below rejects with
    * IllegalArgumentException.
    */
   private final UriMatcher                                    urlMatcher                  = new UriMatcher(UriMatcher.NO_MATCH);

   /**
    * Odd codes address a whole table; even codes address one row by _id.
    */
   private static final int            TRACKPOINTS                 = 1;
   private static final int            TRACKPOINTS_ID              = 2;
   private static final int            TRACKS                      = 3;
   private static final int            TRACKS_ID                   = 4;
   private static final int            WAYPOINTS                   = 5;
   private static final int            WAYPOINTS_ID                = 6;
   
   private static final String         TRACKPOINTS_TABLE           = "trackpoints";
   private static final String         TRACKS_TABLE                = "tracks";
   private static final String         WAYPOINTS_TABLE             = "waypoints";
   @SuppressWarnings("unused")
   private static final String         TRACK_WAYPOINTS_TABLE       = "trackswaypoint";

   /**
    * SQLiteOpenHelper calls onCreate only when this file is first created, so the schema below
    * applies to new files.
    */
   private static final String         DATABASE_NAME               = "ulyssetracks.db";
   private static final int            DATABASE_VERSION            = 1;
   
   public static final String TAG = "TracksProvider";

   private static class DatabaseHelper extends SQLiteOpenHelper {

      public DatabaseHelper(Context context) {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // Each _id is INTEGER PRIMARY KEY AUTOINCREMENT, so ids of deleted rows are not reused,
         // and inserting NULL there yields the next id.
         db.execSQL("CREATE TABLE " + TRACKPOINTS_TABLE + " ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
         + "longitude INTEGER, "
         + "latitude INTEGER, " 
         + "time INTEGER, " 
         + "provider TEXT, " 
         + "mgrs TEXT, " 
         + "elevation FLOAT, " 
         + "accuracy FLOAT, " 
         + "speed FLOAT, " 
         + "bearing FLOAT, "
         + "scale INTEGER" 
         + ");");
         db.execSQL("CREATE TABLE " + TRACKS_TABLE + " ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
         + "name TEXT, " 
         + "description TEXT, " 
         + "category TEXT, " 
         
         + "startid INTEGER, " 
         + "stopid INTEGER, " 
         + "starttime INTEGER, " 
         + "stoptime INTEGER, " 
         + "numpoints INTEGER, "
         + "totaldistance FLOAT, " 
         + "totaltime INTEGER, " 
         + "movingtime INTEGER, " 
         + "minlat INTEGER, " 
         + "maxlat INTEGER, " 
         + "minlon INTEGER, " 
         + "maxlon INTEGER, " 
         + "avgspeed FLOAT, " 
         + "avgmovingspeed FLOAT, "
         + "maxspeed FLOAT, " 
         + "minelevation FLOAT, " 
         + "maxelevation FLOAT, " 
         + "elevationgain FLOAT, " 
         + "mingrade FLOAT, " 
         + "maxgrade FLOAT, "
         
         + "mapid TEXT, "
         + "tableid STRING"
         + ");");
         // Columns declared STRING take SQLite's NUMERIC affinity, not TEXT. A value such as
         // "0012" stored in icon, uri or provider therefore reads back as the integer 12.
         db.execSQL("CREATE TABLE " + WAYPOINTS_TABLE + " ("
         + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
         + "creationtime INTEGER, " 
         + "name TEXT, " 
         + "description TEXT, " 
         + "category TEXT, " 
         + "icon STRING, " 
         + "uri STRING, " 
         + "provider STRING, " 
         + "duration INTEGER, "
         + "radius FLOAT, " 
         + "starttime INTEGER, " 
         + "longitude INTEGER, " 
         + "latitude INTEGER, " 
         + "time INTEGER, " 
         + "elevation FLOAT, " 
         + "accuracy FLOAT, " 
         + "speed FLOAT, " 
         + "bearing FLOAT, "
         + "look_lat INTEGER, "
         + "look_lon INTEGER, "
         + "look_alt FLOAT, "
         + "look_ang FLOAT, "
         + "trackpoint INTEGER" 
         + ");");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      
      }
   }

   /**
    * The authority matches TracksProviderUtils.AUTHORITY. "#" matches digits only, so "tracks/42"
    * gives TRACKS_ID while "tracks/abc" matches nothing.
    */
   public TracksProvider() {
      urlMatcher.addURI("com.valnozo.ulysse", "trackpoints", TRACKPOINTS);
      urlMatcher.addURI("com.valnozo.ulysse", "trackpoints/#", TRACKPOINTS_ID);
      urlMatcher.addURI("com.valnozo.ulysse", "tracks", TRACKS);
      urlMatcher.addURI("com.valnozo.ulysse", "tracks/#", TRACKS_ID);
      urlMatcher.addURI("com.valnozo.ulysse", "waypoints", WAYPOINTS);
      urlMatcher.addURI("com.valnozo.ulysse", "waypoints/#", WAYPOINTS_ID);
   }

   /**
    * Accepts only whole-table URIs. A row URI such as "tracks/42" reaches the default case and
    * throws, so single rows are removed through the where clause. Returns the number of rows
    * deleted.
    */
   @Override
   public int delete(Uri url, String where, String[] selectionArgs) {
      int count;
      boolean eraseAll = false;
      String tableName;

      switch (urlMatcher.match(url)) {
      case TRACKPOINTS: {
         tableName = TRACKPOINTS_TABLE;
         break;
      }
      case TRACKS: 
         tableName = TRACKS_TABLE;
         eraseAll = true;
         break;
      case WAYPOINTS:
         tableName = WAYPOINTS_TABLE;
         break;
      default: {
         throw new IllegalArgumentException("Unknown URL " + url);
      }
      }
      
      Log.w(TAG, "provider delete in " + tableName + "!");
      // A null where removes every row of the table.
      count = db.delete(tableName, where, selectionArgs);

      // Notify any observers of our change
      getContext().getContentResolver().notifyChange(url, null, true);
      
      // After any delete on the tracks table, even one that removed nothing, VACUUM rebuilds the
      // database file to release freed pages. It runs after observers have been notified.
      if (eraseAll) {
         Log.i(TAG, "Vacuuming the database");
         db.execSQL("VACUUM");
      }
      return count;
   }

   /**
    * Collection URIs report a dir MIME type and row URIs an item type; unknown URIs throw instead
    * of returning null.
    */
   @Override
   public String getType(Uri url) {
      int match = urlMatcher.match(url);
      switch (match) {
      case TRACKPOINTS:
         return "vnd.android.cursor.dir/vnd.valnozo.trackpoint";
      case TRACKPOINTS_ID:
         return "vnd.android.cursor.item/vnd.valnozo.trackpoint";
      case TRACKS:
         return "vnd.android.cursor.dir/vnd.valnozo.track";
      case TRACKS_ID:
         return "vnd.android.cursor.item/vnd.valnozo.track";
      case WAYPOINTS:
         return "vnd.android.cursor.dir/vnd.valnozo.waypoint";
      case WAYPOINTS_ID:
         return "vnd.android.cursor.item/vnd.valnozo.waypoint";
         
      default: {
         throw new IllegalArgumentException("Unknown URL " + url);
      }
      }
   }

   @Override
   public Uri insert(Uri url, ContentValues initialValues) {
      Log.d(TAG, "insert");
      ContentValues values;
      // A null argument is replaced by an empty set so the validators can call containsKey; an
      // empty set still fails the track-point and track checks.
      if (initialValues != null) {
         values = initialValues;
      } else {
         values = new ContentValues();
      }

      Uri result;
      int type = urlMatcher.match(url);
      result = insertType(url, type, values);
      return result;
   }

   private Uri insertTrack(Uri url, ContentValues values) {
      
   // Make sure that the start time and start id are set.
      boolean hasTime = values.containsKey("starttime");
      boolean hasStartId = values.containsKey("startid");
      // containsKey is true even for a key mapped to null, so an explicit null passes this check.
      if (!hasTime || !hasStartId) {
         throw new IllegalArgumentException("Both start time and start id values are required.");
      }

      // db.insert returns -1 on failure; this test also treats a row id of 0 as a failure.
      long rowId = db.insert(TRACKS_TABLE, "_id", values);

      if (rowId <= 0)
         throw new SQLException("Failed to insert row into " + url);

      // The result is TracksColumns.CONTENT_URI with the row id appended, for example row 7 gives
      // ".../7". Observers are notified on the request URI, not on this new row URI.
      Uri trackUri = ContentUris.appendId(TracksColumns.CONTENT_URI.buildUpon(), rowId).build();

      getContext().getContentResolver().notifyChange(url, null, true);
      return trackUri;
   }
   
   /**
    * No column is required. Because of the "_id" null-column hack, even an empty set inserts a
    * row, as INSERT INTO waypoints(_id) VALUES (NULL), and the AUTOINCREMENT key fills in the next
    * id.
    */
   private Uri insertWaypoint(Uri url, ContentValues values) {
      // create the waypoint row
      long rowId = db.insert(WAYPOINTS_TABLE, "_id", values);

      if (rowId <= 0)
         throw new SQLException("Failed to insert row into " + url);

      Uri waypointUri = ContentUris.appendId(WaypointsColumns.CONTENT_URI.buildUpon(), rowId).build();

      getContext().getContentResolver().notifyChange(url, null, true);
      return waypointUri;
   }   

   private Uri insertTrackPoint(Uri url, ContentValues values) {
      // Validate input values.
      // Make sure that the longitude, latitude, and time are set.
      boolean hasLatitude = values.containsKey("latitude");
      boolean hasLongitude = values.containsKey("longitude");
      boolean hasTime = values.containsKey("time");
      // All three keys must be present, though their values may be null.
      if (!hasLatitude || !hasLongitude || !hasTime) {
         throw new IllegalArgumentException("Latitude, longitude, and time values are required.");
      }
      
      long rowId = db.insert(TRACKPOINTS_TABLE, "_id", values);
      // Only a negative row id counts as a failure here. It is reported as SQLiteException, a
      // subclass of SQLException, so callers that catch SQLException cover both insert paths.
      if (rowId < 0) {
         throw new SQLiteException("Failed to insert row into " + url);
      }

      Uri pointUri = ContentUris.appendId(TrackPointsColumns.CONTENT_URI.buildUpon(), rowId).build();

      getContext().getContentResolver().notifyChange(url, null, true);

      return pointUri;
   }
   
   /**
    * Only the three whole-table codes insert; a row URI such as "waypoints/5" throws.
    */
   private Uri insertType(Uri url, int type, ContentValues values) {
      Uri result;

      switch (type) {
      case TRACKPOINTS: {
         result = insertTrackPoint(url, values);
         break;
      }
      case TRACKS: {
         result = insertTrack(url, values);
         break;
      }
      case WAYPOINTS: {
         result = insertWaypoint(url, values);
         break;
      }
      default: {
         // Don't know how to handle this type.
         throw new IllegalArgumentException("Unknown URL " + url);
      }
      }
      return result;
   }

   @Override
   public boolean onCreate() {
      // getWritableDatabase creates the file and its tables on first use.
      DatabaseHelper dbHelper = new DatabaseHelper(getContext());
      try {
         db = dbHelper.getWritableDatabase();
      }
      catch (SQLiteException e) {
         Log.e(TAG, "Unable to open database for writing", e);
      }
      // Returning false tells the platform that the provider did not start.
      return db == null ? false : true;
   }

   @Override
   public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
      String[] projection = projectionIn;
      SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

      int match = urlMatcher.match(url);
      switch (match) {
      case TRACKPOINTS: {
         qb.setTables(TRACKPOINTS_TABLE);
         // Whole-table queries default to ascending _id order when the caller gives none.
         if (sortOrder == null) {
            sortOrder = "_id";
         }
         break;
      }
      case TRACKPOINTS_ID: {
         qb.setTables(TRACKPOINTS_TABLE);
         qb.appendWhere("_id=" + url.getPathSegments().get(1));
         sortOrder = null;
         break;
      }
      case TRACKS: {
         qb.setTables(TRACKS_TABLE);
         if (sortOrder == null) {
           sortOrder = "_id";
         }
         break;
      }
      case TRACKS_ID: {
         qb.setTables(TRACKS_TABLE);
         qb.appendWhere("_id=" + url.getPathSegments().get(1));
         sortOrder = null;
         break;
      }
      case WAYPOINTS: {
         qb.setTables(WAYPOINTS_TABLE);
         if (sortOrder == null) {
           sortOrder = "_id";
         }
         break;
      }
      case WAYPOINTS_ID: {
         qb.setTables(WAYPOINTS_TABLE);
         qb.appendWhere("_id=" + url.getPathSegments().get(1));
         sortOrder = null;
         break;
      }
      default: {
         throw new IllegalArgumentException("Unknown URL " + url);
      }
      }

      // This only logs the generated SQL when the ApiFeatures check passes; the query below runs
      // either way.
      if (ApiFeatures.getInstance().canReuseSQLiteQueryBuilder()) {
	         Log.i(TAG, "Build query: " + qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null));
      }
      
      // Get the database and run the query
      Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

      // Tell the cursor what url to watch, so it knows when its source data changes
      cursor.setNotificationUri(getContext().getContentResolver(), url);
      return cursor;
   }

   /**
    * Returns the number of rows changed. Observers are notified even when that number is zero.
    */
   @Override
   public int update(Uri url, ContentValues values, String where, String[] selectionArgs) {
      int count;
      String segment;
      int match = urlMatcher.match(url);
      switch (match) {
      case TRACKPOINTS: {
         // With a null where, every row of the table is updated.
         count = db.update(TRACKPOINTS_TABLE, values, where, selectionArgs);
         break;
      }
      case TRACKPOINTS_ID: {
         // Row URIs put the id before the caller's clause: "tracks/42" with where "name=?" becomes
         // "_id=42 AND (name=?)", and an empty or null where leaves just "_id=42". selectionArgs
         // fill only the placeholders in the caller's part.
         segment = url.getPathSegments().get(1);
         count = db.update(TRACKPOINTS_TABLE, values, "_id=" + segment
         + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
         break;
      }
      case TRACKS: {
         count = db.update(TRACKS_TABLE, values, where, selectionArgs);
         break;
      }
      case TRACKS_ID: {
         segment = url.getPathSegments().get(1);
         count = db.update(TRACKS_TABLE, values, "_id=" + segment
         + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
         break;
      }
      case WAYPOINTS: {
         count = db.update(WAYPOINTS_TABLE, values, where, selectionArgs);
         break;
      }
      case WAYPOINTS_ID: {
         segment = url.getPathSegments().get(1);
         count = db.update(WAYPOINTS_TABLE, values, "_id=" + segment
         + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
         break;
      }
      default: {
         throw new IllegalArgumentException("Unknown URL " + url);
      }
      }

      // The notification goes to the request URI, so an update through "tracks/42" is announced
      // under that row URI.
      getContext().getContentResolver().notifyChange(url, null, true);
      return count;
   }
}
