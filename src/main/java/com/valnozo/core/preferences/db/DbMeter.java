/*
 * Wraps a TripStatus trip record as a named, profile-scoped value and maps it onto one SQLite
 * table with a column per trip statistic. The setName, setId and setProfile overrides copy each
 * change into the TripStatus as well. getContent reads the name back from the TripStatus, so the
 * two copies must stay in step. getContent turns the record into ContentValues for an insert or
 * update and encodes the start and end locations as text through LocationCodec.
 */
package com.valnozo.core.preferences.db;

import android.content.ContentValues;
import android.location.Location;

import com.valnozo.core.content.TripStatus;
import com.valnozo.core.location.LocationCodec;

public class DbMeter  extends DbGenericValue {
	
	/**
	 * The argument constructors store whatever is passed. If this is null, setName, setId,
	 * setProfile, toString and getContent throw NullPointerException.
	 */
	TripStatus val = null;

	/**
	 * Builds a usable empty meter with a fresh TripStatus. "default" is set only on name, not on
	 * the TripStatus, so getContent writes the TripStatus's own name unless setName is called.
	 */
	public DbMeter() {
		super();
		name = "default";
		val = new TripStatus();
	}

	/**
	 * Assigns fields directly, so id, name and profile are not copied into val the way the setters
	 * copy them.
	 */
	public DbMeter(int id, String name, TripStatus val, long profile) {
		super();
		this.id = id;
		this.name = name;
		this.val = val;
		this.profile = profile;
	}
	
	public DbMeter(String name, TripStatus val) {
		super();
		this.name = name;
		this.val = val;
	}
	
	public DbMeter(String name, TripStatus val, long profile) {
		super();
		this.name = name;
		this.val = val;
		this.profile = profile;
	}

	
	private static final String TABLE_METERS = "odometers";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROFILE = "profile";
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
	private static final String KEY_NOTE = "note";
	
	// Table Create Statement
    private static final String CREATE_TABLE_METERS = "CREATE TABLE " + TABLE_METERS 
    		+ "("
    		+ KEY_ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
    		+ KEY_NAME 			+ " TEXT,"
    		+ KEY_TYPE 			+ " INTEGER,"
    		+ KEY_FINISHED 		+ " BOOLEAN,"
    		+ KEY_RESET 		+ " INTEGER,"
    		+ KEY_RESET_TIME 	+ " INTEGER,"
    		+ KEY_BEGIN_TIME 	+ " INTEGER,"
    		+ KEY_END_TIME 		+ " INTEGER,"
    		+ KEY_TOTAL_TIME 	+ " INTEGER,"
    		+ KEY_MOVING_TIME 	+ " INTEGER,"
    		+ KEY_BEGIN_DIST 	+ " REAL,"
    		+ KEY_TOTAL_DIST 	+ " REAL,"
    		+ KEY_MAX_DIST 		+ " REAL,"
    		+ KEY_LAST_ABS_DIST 	+ " REAL,"
    		+ KEY_TOTAL_ELEV 	+ " REAL,"
    		+ KEY_MAX_ALT 		+ " REAL,"
    		+ KEY_MIN_ALT 		+ " REAL,"
    		+ KEY_TRACKABLE 	+ " BOOLEAN,"
    		+ KEY_MAX_SPEED 	+ " REAL,"
    		+ KEY_MAX_SPEED_TIME + " INTEGER,"
    		+ KEY_LAST_SPEED 	+ " REAL,"
    		+ KEY_AVR_SPEED 	+ " REAL,"
    		+ KEY_START_LOC 	+ " TEXT,"
    		+ KEY_END_LOC 		+ " TEXT,"
    		+ KEY_START_ADR 	+ " TEXT,"
    		+ KEY_END_ADR 		+ " TEXT,"
    		+ KEY_PROFILE 		+ " INTEGER"
    		+ ")";

    @Override
    public TripStatus getValue() {
		return val;
	}
    
    public void setValue(TripStatus val) {
		this.val = val;
	}
    
    @Override
    public void setName(String name) {
    	this.name = name;
    	// Needed because getContent fills the name column from val.getName(), not from this name.
    	val.setName(name);
    }
    
    @Override
    public void setId(long id) {
    	this.id = id;
    	// Mirrors the id into the trip record so both copies carry the same row id.
    	val.setId(id);
    }

    @Override
    public void setProfile(long id) {
    	profile = id;
    	// The TripStatus gets the same profile id, keeping it equal to the profile column that
    	// getContent writes.
    	val.setProfileId(id);
    }

    @Override
	public int getTablesNum() {
		return 1;
	}

	@Override
    public String getTableName(int i) {
    	return (i == 0) ? TABLE_METERS : "";
    }
    
    @Override
    public String getTableCreateString(int i) {
        // Unlike the single-value classes, any index other than 0 gives an empty string rather
        // than the statement.
        return (i == 0) ? CREATE_TABLE_METERS : "";
    }
	
	@Override
	public String toString() {
		// Calls val.toString() explicitly, so a null val throws here.
		return "DbMeter :" + name + ", val:" + val.toString() + ", profile:" + profile + ", id:" + id;
	}
	
	@Override
	public String toShortString(int maxlen) {
		String full = "DbMeter :" + name + ", val:" + val.toString() + ", profile:" + profile + ", id:" + id;
		return full.substring(0, Math.min(maxlen-1, full.length()));
	}
	
	@Override
	public StringBuilder toXml(StringBuilder sb) {
		sb.append("<meter name=\"");
		sb.append(name);
		sb.append("\" value=\"");
		// append(Object) writes the TripStatus's toString output as the attribute text.
		sb.append(val);
		sb.append("\" />\n");
		return sb;
	}
	
	@Override
	public long getId() {
		return this.id;
	}
	
	@Override
	public ContentValues getContent() {
		ContentValues initialValues = new ContentValues();
		if (id != 0) // put ID only when it is set; otherwise it is assigned automatically
			initialValues.put(KEY_ID, id);
		// Uses the TripStatus name, so a name set only on this object never reaches the row.
		initialValues.put(KEY_NAME, val.getName());
		initialValues.put(KEY_PROFILE, profile);
		
		initialValues.put(KEY_TYPE, val.getType());
		initialValues.put(KEY_FINISHED, val.isFinished());
		initialValues.put(KEY_RESET, val.getReset());
		initialValues.put(KEY_RESET_TIME, val.getResetTime());
		initialValues.put(KEY_BEGIN_TIME, val.getBeginTime());
		
		initialValues.put(KEY_END_TIME, val.getEndTime());
		initialValues.put(KEY_TOTAL_TIME, val.getTotalTime());
		initialValues.put(KEY_MOVING_TIME, val.getMovingTime());
		initialValues.put(KEY_BEGIN_DIST, val.getBeginDistance());
		initialValues.put(KEY_TOTAL_DIST, val.getTotalDistance());
		
		initialValues.put(KEY_MAX_DIST, val.getMaxDistance());
		initialValues.put(KEY_LAST_ABS_DIST, val.getLastAbsDistance());
		initialValues.put(KEY_TOTAL_ELEV, val.getTotalElevationGain());
		initialValues.put(KEY_MAX_ALT, val.getMaxAltitude());
		initialValues.put(KEY_MIN_ALT, val.getMinAltitude());
		
		initialValues.put(KEY_TRACKABLE, val.isTrackable());
		initialValues.put(KEY_MAX_SPEED, val.getMaxSpeed());
		// The max_speed_tm column is filled from getMaxTime.
		initialValues.put(KEY_MAX_SPEED_TIME, val.getMaxTime());
		initialValues.put(KEY_LAST_SPEED, val.getLastSpeed());
		initialValues.put(KEY_AVR_SPEED, val.getAverageSpeed());
		
		Location startLoc = val.getStartLocation();
		// A missing location becomes an empty Location with provider "none", so the column always
		// gets an encoded string, never null.
		if (startLoc == null)
			startLoc = new Location("none");
		String sVal = LocationCodec.toSimpleString(startLoc); 
		initialValues.put(KEY_START_LOC, sVal);
		// Reuses startLoc to hold the end location.
		startLoc = val.getEndLocation();
		if (startLoc == null)
			startLoc = new Location("none");
		initialValues.put(KEY_END_LOC, LocationCodec.toSimpleString(startLoc));
		
		// Addresses are put exactly as returned, so a null address is stored as NULL.
		initialValues.put(KEY_START_ADR, val.getStartAddress());
		initialValues.put(KEY_END_ADR, val.getEndAddress());
		
		return initialValues;
	}
	
	/**
	 * Returns the same statement that getTableCreateString(0) returns.
	 */
	public String getCreateTableString() {
		return this.CREATE_TABLE_METERS;
	}
	
	public String getUpdateTableString() {
		return CREATE_TABLE_METERS;
	}
}
