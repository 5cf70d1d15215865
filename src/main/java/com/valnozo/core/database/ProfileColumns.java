package com.valnozo.core.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema and URI constants for the profiles table. COLUMNS and COLUMN_TYPES follow the column
 * order of CREATE_TABLE.
 */
public class ProfileColumns implements BaseColumns {
	/**
	 * The name of the table with profiles
	 */
	public static final String TABLE_NAME = "profiles";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI =  Uri.parse("content://com.valnozo.speedometer/"+TABLE_NAME);

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of profiles.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.valnozo.profile";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single profile.
	 */
	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.valnozo.profile";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = _ID;

	/**
	 * SQLite has no separate boolean storage class, so "current" is stored as an integer. That is
	 * why its COLUMN_TYPES entry is 0, the unknown type.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE "
		+ TABLE_NAME
		+ " ("
		+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "name TEXT, "
		+ "note TEXT, "
		+ "current BOOLEAN);";

	/**
	 * All the column names
	 */
	public static final String[] COLUMNS = {
		_ID,	//0 INTEGER PRIMARY KEY LONG,
		"name", //1 TEXT,
		"note", //2 TEXT,
		"current", // 3 BOOLEAN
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
		1, //_ID,
		5, // "name",
		5, // "note",
		0, // "current",
	};


}
