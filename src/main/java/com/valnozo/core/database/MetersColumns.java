package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema and URI constants for the meters table. These URIs use the authority
 * com.valnozo.speedometer, not DataEngine.AUTHORITY.
 */
public interface MetersColumns extends BaseColumns {
	/**
	 * The name of the table with meters
	 */
	public static final String TABLE_NAME = "meters";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI =  Uri.parse("content://com.valnozo.speedometer/"+TABLE_NAME);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of meters.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.meter";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single meter.
	 */
	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.valnozo.meter";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = BaseColumns._ID;

	/**
	 * AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. COLUMNS lists these names
	 * in this same order, so keep both in step when adding or moving a column.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE "
		+ TABLE_NAME
		+ " ("
		+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "type INTEGER, "
		+ "profile INTEGER, "
		+ "name TEXT, "
		+ "finished BOOLEAN, "
		+ "reset INTEGER, "
		+ "reset_tm INTEGER, "
		+ "begin_tm INTEGER, "
		+ "end_tm INTEGER, "
		+ "total_tm INTEGER, "
		+ "moving_tm INTEGER, "
		+ "begin_dist DOUBLE, "
		+ "total_dist DOUBLE, "
		+ "max_dist DOUBLE, "
		+ "last_abs_dist DOUBLE, "
		+ "total_elevation DOUBLE, "
		+ "max_altitude DOUBLE, "
		+ "min_altitude DOUBLE, "
		+ "trackable BOOLEAN, "
		+ "max_speed DOUBLE, "
		+ "max_speed_tm INTEGER, "
		+ "last_speed DOUBLE, "
		+ "avrg_speed DOUBLE, "
		+ "track_id INTEGER, "
		+ "note VARCHAR(255), "
		+ "start_loc_id INTEGER, "
		+ "end_loc_id INTEGER, "
		+ "max_loc_id INTEGER, "
		+ "start_addr VARCHAR(255), "
		+ "end_addr VARCHAR(255)"
		+ ");";

	/**
	 * All the column names
	 */
	public static final String[] COLUMNS = {
		_ID,		 //0 INTEGER PRIMARY KEY LONG,
		"type", 	 //1 INTEGER
		"profile",   //2
		"name",     //3 TEXT,
		"finished",  //4 BOOLEAN,
		"reset",     //5 INTEGER,
		"reset_tm",  //6 INTEGER
		"begin_tm",  //7 INTEGER,
		"end_tm",    //8 INTEGER,
		"total_tm",  //9 INTEGER,
		"moving_tm", //10 INTEGER,

		"begin_dist", 		//11 DOUBLE,
		"total_dist",  		//12 DOUBLE,
		"max_dist",  		//13 DOUBLE,
		"last_abs_dist",  	//14 DOUBLE,
		"total_elevation",  //15 DOUBLE,

		"max_altitude",		//16 DOUBLE,
		"min_altitude", 	//17 DOUBLE,
		"trackable",		//18 BOOLEAN,
		"max_speed",		//19 DOUBLE,
		"max_speed_tm",		//20 INTEGER,
		"last_speed",		//21 DOUBLE,
		"avrg_speed",		//22 DOUBLE,
		"track_id",			//23 INTEGER
		"note",			//24 VARCHAR(255)
		"start_loc_id",		//25 INTEGER
		"end_loc_id",		//26 INTEGER
		"max_loc_id",		//27 INTEGER
		"start_addr",		//28 VARCHAR(255)
		"end_addr",			//29 VARCHAR(255)
	};

	/**
	 * Positional column data types for smarter modification than {@link #COLUMNS}
	 * <li>0 : Unknown Type
	 * <li>1 : Integer
	 * <li>2 : Short/Byte (different smaller primitive signed integers)
	 * <li>3 : Float/Double
	 * <li>4 : Long
	 * <li>5 : Text
	 * <li>6 : Image
	 */
	public static final byte[] COLUMN_TYPES = {
		1, 2, 2, 5, 0, 2, 1, 1, 1, 1,
		1, 4, 4, 4, 4, 3, 3, 3, 0, 3,
		1, 3, 3, 1, 5, 1, 1, 1, 5, 5,
	};


}
