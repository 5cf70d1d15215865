/*
 * Maps one overlay item onto two SQLite tables, overlays and overlay_apps. It supplies their
 * CREATE statements, a profile-filtered join query, and a ContentValues row for the overlays
 * table. Callers pick a table by index through getTableName and getTableCreateString, or the
 * static S variants, then use getSelectOp to read a profile's overlays joined to their application
 * rows. Position and size for the vertical and horizontal layouts live in four mutable Points; the
 * setters change these in place and fill copies them out column by column. The name, id and
 * profile fields are inherited from DbGenericValue.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.graphics.Point;

public class DbOverlay extends DbGenericValue {

	public static final String KEY_ALPHA              = "alpha";
	
	/**
	 * Index 0 is the overlays table and 1 is overlay_apps; the instance and static table lookups
	 * accept only these two values and return an empty string for any other.
	 */
	public static final int TABLE_OVERLAYS_INDEX = 0;
	public static final int TABLE_APPLICATIONS_INDEX = TABLE_OVERLAYS_INDEX + 1;
	private static final String TABLE_OVERLAYS       = "overlays";
	private static final String TABLE_APPLICATIONS       = "overlay_apps";
	private static final String KEY_ID               = "id";
	private static final String KEY_NAME             = "name";
	private static final String KEY_TYPE             = "type";
	private static final String KEY_APPLICATION_ID   = "app";
	private static final String KEY_CX_V             = "cx_v";
	private static final String KEY_CY_V             = "cy_v";
	private static final String KEY_CX_H             = "cx_h";
	private static final String KEY_CY_H             = "cy_h";
	private static final String KEY_WIDTH_V          = "width_v";
	private static final String KEY_HEIGHT_V         = "height_v";
	private static final String KEY_WIDTH_H          = "width_h";
	private static final String KEY_HEIGHT_H         = "height_h";
	private static final String KEY_PARAM            = "param";
	private static final String KEY_ON               = "on";
	private static final String KEY_PROFILE          = "profile";
	/**
	 * One row per overlay, with separate position (cx, cy) and size (width, height) columns for
	 * the vertical and horizontal layouts, the on flag as 0 or 1, and app holding an overlay_apps
	 * id.
	 */
	private static final String CREATE_OVERLAYS_TABLE = "CREATE TABLE " + TABLE_OVERLAYS 
	+ "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	+ "," + KEY_NAME + " TEXT" 
	+ "," + KEY_TYPE + " INTEGER" 
	+ "," + KEY_APPLICATION_ID + " INTEGER"
	+ "," + KEY_CX_V + " INTEGER"
	+ "," + KEY_CY_V + " INTEGER"
	+ "," + KEY_WIDTH_V + " INTEGER"
	+ "," + KEY_HEIGHT_V + " INTEGER"
	+ "," + KEY_CX_H + " INTEGER"
	+ "," + KEY_CY_H + " INTEGER"
	+ "," + KEY_WIDTH_H + " INTEGER"
	+ "," + KEY_HEIGHT_H + " INTEGER"
	+ "," + KEY_ON + " INTEGER"
	+ "," + KEY_PARAM + " TEXT"
	+ "," + KEY_PROFILE + " INTEGER "
	+ "," + "FOREIGN KEY( " + KEY_APPLICATION_ID + ")"
	+ " " + "REFERENCES " + TABLE_APPLICATIONS + "(" + KEY_ID + ")"
	+ " " + ")";

	/**
	 * Each application name may appear only once; alpha and profile are kept per application row,
	 * and fill never writes this table.
	 */
	private static final String CREATE_APPLICATIONS_TABLE = "CREATE TABLE " + TABLE_APPLICATIONS 
	+ "(" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	+ "," + KEY_NAME + " TEXT UNIQUE NOT NULL" 
	+ "," + KEY_ALPHA + " INTEGER"
	+ "," + KEY_PROFILE + " INTEGER"
	+ ")";

	/**
	 * Type codes run from 0 to 4 and double as indexes into type2name, so a new type needs its
	 * name appended at the same position.
	 */
	public static final int TYPE_SPEEDOMETER = 0;
	public static final int TYPE_COMPASS     = TYPE_SPEEDOMETER + 1;
	public static final int TYPE_ALTIMETER    = TYPE_COMPASS + 1;
	public static final int TYPE_TRIP        = TYPE_ALTIMETER + 1;
	public static final int TYPE_PARK        = TYPE_TRIP + 1;
	
	public static String NAME_SPEEDOMETER = "Speedometer";
	public static String NAME_COMPASS = "Compass";
	public static String NAME_ALTIMETER = "Elevation";
	public static String NAME_TRIP = "Trip";
	public static String NAME_PARK = "Park";
	
	/**
	 * Ordered to match the TYPE_ codes, so index 2 (TYPE_ALTIMETER) gives Elevation.
	 */
	private static final String[] type2name = { 
		NAME_SPEEDOMETER,
		NAME_COMPASS,
		NAME_ALTIMETER,
		NAME_TRIP,
		NAME_PARK
	};

	/**
	 * Until set otherwise the item has app id -1, the speedometer type, alpha 255 and is off.
	 */
	private String mAppName = "";
	private long mAppId = -1;
	private int mType = TYPE_SPEEDOMETER;
	private Point mPtVertical = new Point();
	private Point mPtHorizontal = new Point();
	private Point mSizeVertical = new Point();
	private Point mSizeHorizontal = new Point();
	private String mParam = "";
	private int mAlpha = 255;
	private boolean mOn = false;
	
	/**
	 * @return the type
	 */
	public final int getTipe() {
		return mType;
	}

	/**
	 * @return the ptVertical
	 */
	public final Point getPtVertical() {
		// Returns the live Point rather than a copy, so changes a caller makes to it show up in
		// the next fill.
		return mPtVertical;
	}

	/**
	 * @return the ptHorizontal
	 */
	public final Point getPtHorizontal() {
		return mPtHorizontal;
	}

	/**
	 * @return the appName
	 */
	public final String getAppName() {
		return mAppName;
	}

	@Override
	public int getTablesNum() {
		return 2;
	}

	
	@Override
	public String getTableName(final int aIndex) {
		return getTableNameS(aIndex);
	}

	@Override
	public String getTableCreateString(final int aIndex) {
		return getTableCreateStringS(aIndex);
	}

	public static String getTableNameS(final int aIndex) {
		if (aIndex == TABLE_OVERLAYS_INDEX) return TABLE_OVERLAYS;
		if (aIndex == TABLE_APPLICATIONS_INDEX) return TABLE_APPLICATIONS;
		return "";
	}
	
	public static String getTableCreateStringS(final int aIndex) {
		if (aIndex == TABLE_OVERLAYS_INDEX) return CREATE_OVERLAYS_TABLE;
		if (aIndex == TABLE_APPLICATIONS_INDEX) return CREATE_APPLICATIONS_TABLE;
		return "";
	}

	public static int getTablesNumS() {
		return 2;
	}

	
	public static String getNameByType(final int aType) {
		// Out-of-range codes yield an empty string; for example 5 or -1 gives "", while 3 gives
		// Trip.
		if (aType < 0 || aType >= type2name.length) return "";
		return type2name[aType];
	}
	
	/**
	 * Joins each overlay to its application row and also selects the application's id and alpha.
	 * The statement ends with the profile comparison left open, so it is only complete through
	 * getSelectOp.
	 */
	private static final String  
		selectByProfile = "SELECT " 
			+ TABLE_OVERLAYS + "." + KEY_ID 
			+ ", " + TABLE_OVERLAYS + "." + KEY_NAME
			+ ", " + TABLE_OVERLAYS + "." + KEY_TYPE 
			+ ", " + TABLE_OVERLAYS + "." + KEY_APPLICATION_ID 
			+ ", " + TABLE_APPLICATIONS 	+ "." + KEY_ID 
			+ ", " + TABLE_APPLICATIONS + "." + KEY_ALPHA 
			+ ", " + TABLE_OVERLAYS + "." + KEY_CX_V 
			+ ", " + TABLE_OVERLAYS + "." + KEY_CY_V 
			+ ", " + TABLE_OVERLAYS + "." + KEY_CX_H 
			+ ", " + TABLE_OVERLAYS + "." + KEY_CY_H 
			+ ", " + TABLE_OVERLAYS + "." + KEY_WIDTH_V 
			+ ", " + TABLE_OVERLAYS + "." + KEY_HEIGHT_V 
			+ ", " + TABLE_OVERLAYS + "." + KEY_WIDTH_H 
			+ ", " + TABLE_OVERLAYS + "." + KEY_HEIGHT_H 
			+ ", " + TABLE_OVERLAYS + "." + KEY_ON 
			+ ", " + TABLE_OVERLAYS + "." + KEY_PARAM
			+ " FROM " 
			+ TABLE_OVERLAYS + ", " + TABLE_APPLICATIONS 
			+ " WHERE " + TABLE_OVERLAYS + "." + KEY_APPLICATION_ID + " = " + TABLE_APPLICATIONS + "." + KEY_ID
			+ " AND " + TABLE_OVERLAYS + "." + KEY_PROFILE + " = ";

	public static String getSelectOp(long aProfileId) {
		// The profile id is appended as decimal text. For example, 7 gives "... AND
		// overlays.profile = 7".
		return selectByProfile + Long.toString(aProfileId);
	}
	
	/**
	 * Copies each overlays column except id into aVals, using the inherited name and profile; the
	 * app name and alpha are not written, and the link to the application is mAppId alone.
	 */
	public void fill(ContentValues aVals) {
		aVals.put(KEY_NAME, name);
		aVals.put(KEY_TYPE, mType);
		// Still -1 here unless setAppId was called first.
		aVals.put(KEY_APPLICATION_ID, mAppId);
		aVals.put(KEY_CX_V, mPtVertical.x);
		aVals.put(KEY_CY_V, mPtVertical.y);
		aVals.put(KEY_CX_H, mPtHorizontal.x);
		aVals.put(KEY_CY_H, mPtHorizontal.y);
		aVals.put(KEY_WIDTH_V, mSizeVertical.x);
		aVals.put(KEY_HEIGHT_V, mSizeVertical.y);
		aVals.put(KEY_WIDTH_H, mSizeHorizontal.x);
		aVals.put(KEY_HEIGHT_H, mSizeHorizontal.y);
		// Stored as 1 or 0; setOn reads any nonzero value back as on.
		aVals.put(KEY_ON, mOn ? 1 : 0);
		aVals.put(KEY_PARAM, mParam);
		aVals.put(KEY_PROFILE, profile);
	}


	public DbOverlay() {
		super();
	}


	/**
	 * The display name is derived from the type, so an unknown type leaves name empty; profile
	 * keeps its inherited default.
	 */
	public DbOverlay(final int aType, final String aAppName) {
		name = getNameByType(aType);
		mType = aType;
		mAppName = aAppName;
	}
	
	public DbOverlay(final int aType, final String aAppName, final long aProfile) {
		name = getNameByType(aType);
		mType = aType;
		mAppName = aAppName;
		profile = aProfile;
	}

	public DbOverlay(final int itemId, final int aType, final String aAppName, final long aProfile) {
		id = itemId;
		name = getNameByType(aType);
		mType = aType;
		mAppName = aAppName;
		profile = aProfile;
	}


	public final long getAppId() {
		return mAppId;
	}

	
	public final Point getSizeVertical() {
		return mSizeVertical;
	}

	
	public final Point getSizeHorizontal() {
		return mSizeHorizontal;
	}


	
	public void setAlpha(final int aAlpha) {
		mAlpha = aAlpha;
	}

	
	public void setAppId(final long aAppId) {
		mAppId = aAppId;
	}

	
	public void setAppName(final String aAppName) {
		mAppName = aAppName;
	}

	
	/**
	 * Writes the horizontal size, not the position: fill stores this value under width_h, while
	 * setXH feeds cx_h.
	 */
	public void setCxH(final int aCxH) {
		mSizeHorizontal.x = aCxH;
	}

	
	public void setCxV(final int aCxV) {
		mSizeVertical.x = aCxV;
	}

	
	public void setCyH(final int aCyH) {
		mSizeHorizontal.y = aCyH;
	}

	
	public void setCyV(final int aCyV) {
		mSizeVertical.y = aCyV;
	}

	
	/**
	 * Any nonzero value turns the overlay on; for example 2 and 1 both give true.
	 */
	public void setOn(final int aOn) {
		mOn = (aOn != 0);
	}

	
	public void setParam(final String aParam) {
		mParam = aParam;
	}
	
	public void setType(final int aType) {
		mType = aType;
	}


	
	public void setXH(final int aXh) {
		mPtHorizontal.x = aXh;
	}


	
	public void setXV(final int aXv) {
		mPtVertical.x = aXv;
	}

	
	public void setYH(final int aYh) {
		mPtHorizontal.y = aYh;
	}


	
	public void setYV(final int aYv) {
		mPtVertical.y = aYv;
	}



	
	
}
