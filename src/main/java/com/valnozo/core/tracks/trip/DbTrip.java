/*
 * Holds the statistics of one recorded trip and maps them to and from a row of the SQLite table
 * trips. A trip is either loaded whole through readFromDB, or built up live: addLocation and
 * addDistance feed samples, correctLastAbsDistance folds in odometer readings, and the setters
 * fill in the rest. getContent and toXml then write the state out. Column order is fixed in three
 * places (CREATE_TABLE_COMMAND, TABLE_TRIPS_COLUMNS and the *_INDEX constants), and the three must
 * stay in step. The three smoothing filters are static, so every DbTrip instance feeds and reads
 * the same ones.
 */
package com.valnozo.core.tracks.trip;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.valnozo.core.location.LocationCodec;
import com.valnozo.core.preferences.db.DbGenericValue;
import com.valnozo.lib.DoubleFilter;
import com.valnozo.lib.track.MinMaxValue;

import java.util.Calendar;

/**
 * Describes a single table: getTablesNum returns 1, and getTableName and getTableCreateString
 * ignore their index and always describe the trips table.
 */
public class DbTrip extends DbGenericValue {

	public static final String TABLE_TRIPS = "trips";

	/**
	 * Primary key column; getContent leaves it out while the in-memory id is still 0, so SQLite
	 * assigns one on insert.
	 */
	public static final String KEY_ID = "id";
	private static final String KEY_PROFILE = "profile";
	private static final String KEY_NAME = "name";
	private static final String KEY_FINISHED = "finished";
	public static final String KEY_BEGIN_TIME = "begin_tm";
	public static final String KEY_END_TIME = "end_tm";
	public static final String KEY_TOTAL_TIME = "total_tm";
	public static final String KEY_MOVING_TIME = "moving_tm";
	public static final String KEY_BEGIN_DIST = "begin_dist";
	public static final String KEY_TRIP_DIST = "trip_dist";
	/**
	 * Column for the raw odometer reading that correctLastAbsDistance takes differences against.
	 */
	public static final String KEY_LAST_ABS_DIST = "last_abs_dist";
	public static final String KEY_TOTAL_ELEV = "total_elev";
	public static final String KEY_AVR_SPEED = "avrg_speed";
	public static final String KEY_MAX_SPEED = "max_speed";
	public static final String KEY_MAX_SPEED_TIME = "max_speed_tm";
	public static final String KEY_MAX_ALT = "max_alt";
	public static final String KEY_MIN_ALT = "min_alt";
	
	public static final String KEY_START_LOC = "start_loc";
	public static final String KEY_END_LOC = "end_loc";

	public static final String KEY_START_ADR = "start_addr";
	public static final String KEY_END_ADR = "end_addr";
	
	public static final String KEY_MAX_LAT = "max_lat";
	public static final String KEY_MIN_LAT = "min_lat";
	public static final String KEY_MAX_LON = "max_lon";
	public static final String KEY_MIN_LON = "min_lon";
	public static final String KEY_MAX_GRADE = "max_grade";
	public static final String KEY_MIN_GRADE = "min_grade";
	private static final String KEY_TRACK_NAME = "track";
	private static final String KEY_NOTE = "note";

	private static final String KEY_ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
	private static final String KEY_PROFILE_TYPE = "INTEGER";
	private static final String KEY_NAME_TYPE = "TEXT";
	/**
	 * Whatever ContentValues stores for the boolean, readFromDB treats any nonzero integer in this
	 * column as finished.
	 */
	private static final String KEY_FINISHED_TYPE = "BOOLEAN";
	public static final String KEY_BEGIN_TIME_TYPE = "INTEGER";
	public static final String KEY_END_TIME_TYPE = "INTEGER";
	public static final String KEY_TOTAL_TIME_TYPE = "INTEGER";
	public static final String KEY_MOVING_TIME_TYPE = "INTEGER";
	public static final String KEY_BEGIN_DIST_TYPE = "REAL";
	public static final String KEY_TRIP_DIST_TYPE = "REAL";
	public static final String KEY_LAST_ABS_DIST_TYPE = "REAL";
	public static final String KEY_TOTAL_ELEV_TYPE = "REAL";
	public static final String KEY_AVR_SPEED_TYPE = "REAL";
	public static final String KEY_MAX_SPEED_TYPE = "REAL";
	public static final String KEY_MAX_SPEED_TIME_TYPE = "INTEGER";
	public static final String KEY_MAX_ALT_TYPE = "REAL";
	public static final String KEY_MIN_ALT_TYPE = "REAL";
	public static final String KEY_START_LOC_TYPE = "TEXT";
	public static final String KEY_END_LOC_TYPE = "TEXT";
	public static final String KEY_START_ADR_TYPE = "TEXT";
	public static final String KEY_END_ADR_TYPE = "TEXT";
	public static final String KEY_MAX_LAT_TYPE = "INTEGER";
	public static final String KEY_MIN_LAT_TYPE = "INTEGER";
	public static final String KEY_MAX_LON_TYPE = "INTEGER";
	public static final String KEY_MIN_LON_TYPE = "INTEGER";
	public static final String KEY_MAX_GRADE_TYPE = "REAL";
	public static final String KEY_MIN_GRADE_TYPE = "REAL";
	private static final String KEY_TRACK_NAME_TYPE = "TEXT";
	private static final String KEY_NOTE_TYPE = "TEXT";

	/**
	 * The trailing numbers are column positions, and they must equal the matching *_INDEX
	 * constants and the order of TABLE_TRIPS_COLUMNS. A new column has to go at the same position
	 * in all three places. getUpdateTableString returns this same command.
	 */
	public static final String CREATE_TABLE_COMMAND = "CREATE TABLE " + TABLE_TRIPS
													    + "(" + KEY_ID 		+ 		" " + KEY_ID_TYPE			// 0
													    + "," + KEY_PROFILE + 		" " + KEY_PROFILE_TYPE		// 1
													    + "," + KEY_NAME + 			" " + KEY_NAME_TYPE        	// 2
													    + "," + KEY_FINISHED + 		" " + KEY_FINISHED_TYPE        	// 3
	    												+ "," + KEY_BEGIN_TIME + 	" " + KEY_BEGIN_TIME_TYPE       // 4
	    												+ "," + KEY_END_TIME + 		" " + KEY_END_TIME_TYPE        	// 5
	    												+ "," + KEY_TOTAL_TIME + 	" " + KEY_TOTAL_TIME_TYPE       // 6
	    												+ "," + KEY_MOVING_TIME + 	" " + KEY_MOVING_TIME_TYPE		// 7
	    												+ "," + KEY_BEGIN_DIST + 	" " + KEY_BEGIN_DIST_TYPE      	// 8
	    												+ "," + KEY_TRIP_DIST + 	" " + KEY_TRIP_DIST_TYPE       	// 9
	    												+ "," + KEY_LAST_ABS_DIST +	" " + KEY_LAST_ABS_DIST_TYPE    // 10	    											
	    												+ "," + KEY_TOTAL_ELEV + 	" " + KEY_TOTAL_ELEV_TYPE       // 11
	    												+ "," + KEY_MAX_ALT + 		" " + KEY_MAX_ALT_TYPE          // 12
	    												+ "," + KEY_MIN_ALT + 		" " + KEY_MIN_ALT_TYPE          // 13
	    												+ "," + KEY_TRACK_NAME + 	" " + KEY_TRACK_NAME_TYPE       // 14
	    												+ "," + KEY_MAX_SPEED + 	" " + KEY_MAX_SPEED_TYPE        // 15
	    												+ "," + KEY_MAX_SPEED_TIME +" " + KEY_MAX_SPEED_TIME_TYPE  // 16
	    												+ "," + KEY_AVR_SPEED +		" " + KEY_AVR_SPEED_TYPE		// 17
	    												+ "," + KEY_START_LOC +		" " + KEY_START_LOC_TYPE    	// 18
	    												+ "," + KEY_END_LOC +		" " + KEY_END_LOC_TYPE      	// 19	    												
	    												+ "," + KEY_START_ADR + 	" " + KEY_START_ADR_TYPE    	// 20
	    												+ "," + KEY_END_ADR +		" " + KEY_END_ADR_TYPE			// 21	    												
	    												+ "," + KEY_MAX_LAT + 		" " + KEY_MAX_LAT_TYPE        	// 22
	    												+ "," + KEY_MIN_LAT + 		" " + KEY_MIN_LAT_TYPE        	// 23
	    												+ "," + KEY_MAX_LON + 		" " + KEY_MAX_LON_TYPE        	// 24
	    												+ "," + KEY_MIN_LON + 		" " + KEY_MIN_LON_TYPE        	// 25
	    												+ "," + KEY_MAX_GRADE + 	" " + KEY_MAX_GRADE_TYPE        // 26
	    												+ "," + KEY_MIN_GRADE + 	" " + KEY_MIN_GRADE_TYPE        // 27
														+ "," + KEY_NOTE + 			" " + KEY_NOTE_TYPE         // 28
	    												+ ")";



	/**
	 * Projection whose order matches the table; readFromDB reads by position, so a cursor must
	 * list its columns in exactly this order.
	 */
	public static final String[] TABLE_TRIPS_COLUMNS = new String[] {
		KEY_ID,
		KEY_PROFILE,
		KEY_NAME,
		KEY_FINISHED,
		KEY_BEGIN_TIME,
		KEY_END_TIME,
		KEY_TOTAL_TIME,
		KEY_MOVING_TIME,
		KEY_BEGIN_DIST,
		KEY_TRIP_DIST,
		KEY_LAST_ABS_DIST,
		KEY_TOTAL_ELEV,
		KEY_MAX_ALT,
		KEY_MIN_ALT,
		KEY_TRACK_NAME,
		KEY_MAX_SPEED,
		KEY_MAX_SPEED_TIME,
		KEY_AVR_SPEED,
		KEY_START_LOC,
		KEY_END_LOC,
		KEY_START_ADR,
		KEY_END_ADR,
		KEY_MAX_LAT,
		KEY_MIN_LAT,
		KEY_MAX_LON,
		KEY_MIN_LON,
		KEY_MAX_GRADE,
		KEY_MIN_GRADE,
		KEY_NOTE
	};

	// Field indices
	private static final int KEY_ID_INDEX = 0;	
	/**
	 * Positions follow the table order, not the order the KEY_ names are declared: KEY_TRACK_NAME
	 * sits at 14, which pushes KEY_MAX_SPEED to 15 and KEY_AVR_SPEED to 17.
	 */
	private static final int KEY_PROFILE_INDEX = 1;	
	private static final int KEY_NAME_INDEX = 2;	
	private static final int KEY_FINISHED_INDEX = 3;	
	private static final int KEY_BEGIN_TIME_INDEX = 4;	
	private static final int KEY_END_TIME_INDEX = 5;	
	private static final int KEY_TOTAL_TIME_INDEX = 6;	
	private static final int KEY_MOVING_TIME_INDEX = 7;	
	private static final int KEY_BEGIN_DIST_INDEX = 8;	
	private static final int KEY_TRIP_DIST_INDEX = 9;	
	private static final int KEY_LAST_ABS_DIST_INDEX = 10;	
	private static final int KEY_TOTAL_ELEV_INDEX = 11;	
	private static final int KEY_MAX_ALT_INDEX = 12;	
	private static final int KEY_MIN_ALT_INDEX = 13;	
	private static final int KEY_TRACK_NAME_INDEX = 14;	
	private static final int KEY_MAX_SPEED_INDEX = 15;	
	private static final int KEY_MAX_SPEED_TIME_INDEX = 16;	
	private static final int KEY_AVR_SPEED_INDEX = 17;	
	private static final int KEY_START_LOC_INDEX = 18;	
	private static final int KEY_END_LOC_INDEX = 19;	
	private static final int KEY_START_ADR_INDEX = 20;	
	private static final int KEY_END_ADR_INDEX = 21;		
	private static final int KEY_MAX_LAT_INDEX = 22;		
	private static final int KEY_MIN_LAT_INDEX = 23;
	private static final int KEY_MAX_LON_INDEX = 24;		
	private static final int KEY_MIN_LON_INDEX = 25;		
	private static final int KEY_MAX_GRADE_INDEX = 26;		
	private static final int KEY_MIN_GRADE_INDEX = 27;			
	private static final int KEY_NOTE_INDEX = 28;				

	// unique data fields
	private long id = 0;
	/**
	 * Not cleared by reset, so a reset trip keeps its profile.
	 */
	private long profileId = 0;
	private String name = "";
	private boolean finished = false;
	/**
	 * Starts at -1 here, while reset sets it to 0; the first addLocation overwrites it with the
	 * sample time.
	 */
	private long beginTime = -1;
	private long endTime = -1;
	private long totalTime = 0;
	private long movingTime = 0;
	private double beginDistance = 0;
	private double tripDistance = 0;
	private double lastAbsDistance = 0;	// real odometer data
	private double totalElevationGain = 0;
	private String trackName = "";
	private double maxSpeed  = 0;
	/**
	 * Time at which maxSpeed was reached, persisted in the max_speed_tm column.
	 */
	private long maxTime = -1;
	private double averageSpeed = 0;
	/**
	 * Stays null until the first addLocation or setStartLocation; getContent then writes a
	 * placeholder location with provider "none" instead.
	 */
	private Location startLocation = null;
	private Location endLocation = null;
	private String note = "";
	private String startAddress = "";
	private String endAddress = "";
	/**
	 * Each holder is persisted as a max/min column pair and restored through setMax and setMin in
	 * readFromDB.
	 */
	private final MinMaxValue latitudeMinMax = new MinMaxValue();
	private final MinMaxValue longitudeMinMax = new MinMaxValue();
	private final MinMaxValue elevationMinMax = new MinMaxValue();
	private final MinMaxValue gradeMinMax = new MinMaxValue();
	
	/**
	 * Static, so samples from every DbTrip instance pass through the same filters; reset does not
	 * clear them.
	 */
	private static final DoubleFilter elevations = new DoubleFilter(25);
	private static final DoubleFilter distances = new DoubleFilter(25);
	private static final DoubleFilter grade = new DoubleFilter(5); 
	

	/**
	 * Year, then zero-padded month and day separated by hyphens, then hour, minute and second run
	 * together without separators.
	 */
	private static final String filenameFormat = "%d-%02d-%02d-%02d%02d%02d";

	public DbTrip() {
		super();
	}

	public DbTrip(Cursor cur) {
		super();
		readFromDB(cur);
	}

	/**
	 * Builds a default trip name from the current local time; Calendar.MONTH counts from zero,
	 * hence the +1.
	 */
	public static String getDefName() {
		Calendar cal = Calendar.getInstance();
		String res = String.format(filenameFormat, 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND));
		return res;
	}


	/**
	 * Besides adding to the running total, feeds the step into the distances filter, whose average
	 * is the divisor addLocation uses for grade. So calling this before addLocation for the same
	 * step makes that grade include the step.
	 */
	public double addDistance(double dist) {
		tripDistance += dist;
		distances.average(dist);
		return tripDistance;
	}
	
	/**
	 * The first sample only becomes the start location and sets both begin and end time. It
	 * updates no extremes, and lat/lon extremes are never updated here at all. Later samples are
	 * copied into endLocation, so the caller's object is never kept.
	 */
	public void addLocation(Location loc) {
		if (startLocation == null) {
			startLocation = new Location(loc);			
			setBeginTime(loc.getTime());
			setEndTime(loc.getTime());
		} else {
			if (endLocation == null) {
				endLocation = new Location(loc);
			} else
				endLocation.set(loc);
			
			endTime = loc.getTime();
			
			// Gain is the change in the elevation filter's output caused by this altitude, and
			// only rises count. If the output moves from 100.0 to 100.4, the gain grows by 0.4; a
			// move to 99.8 adds nothing.
			double last = elevations.getAverage();
			double dif = elevations.average(endLocation.getAltitude()) - last;
			if (dif > 0)
				totalElevationGain += dif;
			
			elevationMinMax.update(endLocation.getAltitude());
			
			// Grade is that smoothed elevation change divided by the distance filter's average,
			// passed through the grade filter before updating the extremes. For example, dif 0.4
			// over an average step of 8.0 gives a raw grade of 0.05.
			last = distances.getAverage();
			gradeMinMax.update(grade.average(dif/last));
		}
	}

	
	/**
	 * Applies the odometer delta to the trip distance only while the trip is unfinished, but
	 * always stores the new reading. With a stored 1000 and a new 1250, tripDistance grows by 250;
	 * a lower reading subtracts. After finish, readings are tracked without moving tripDistance.
	 */
	public void correctLastAbsDistance(double dist) {
		if (!finished) {
			double delta = dist - lastAbsDistance;
			tripDistance += delta;
		}
		lastAbsDistance = dist;
	}

	/**
	 * From here on, correctLastAbsDistance no longer changes tripDistance.
	 */
	public void finish() {
		finished = true;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	public double getBeginDistance() {
		return beginDistance;
	}

	public long getBeginTime() {
		return beginTime;
	}

	@Override
	public ContentValues getContent() {
		// The id is added only once assigned, so a new trip is inserted with an autoincremented
		// key, while a loaded one carries its key.
		ContentValues values = new ContentValues();
		if (id != 0)
			values.put(KEY_ID, id);
		values.put(KEY_NAME, name);
		values.put(KEY_NOTE, note);
		values.put(KEY_PROFILE, profileId);
		values.put(KEY_FINISHED, finished);
		values.put(KEY_BEGIN_TIME, beginTime);
		values.put(KEY_END_TIME, endTime);
		values.put(KEY_TOTAL_TIME, totalTime);
		values.put(KEY_MOVING_TIME, movingTime);
		values.put(KEY_BEGIN_DIST, beginDistance);
		values.put(KEY_TRIP_DIST, tripDistance);
		values.put(KEY_LAST_ABS_DIST, lastAbsDistance);
		values.put(KEY_TOTAL_ELEV, totalElevationGain);
		values.put(KEY_MAX_ALT, elevationMinMax.getMax());
		values.put(KEY_MIN_ALT, elevationMinMax.getMin());
		values.put(KEY_MAX_SPEED, maxSpeed);
		values.put(KEY_MAX_SPEED_TIME, maxTime);
		values.put(KEY_AVR_SPEED, averageSpeed);
		
		// A missing location is encoded from an empty Location with provider "none", so the
		// location columns always get a string.
		Location tmpLocation = (startLocation == null) ? new Location("none") : startLocation;
		String value = LocationCodec.toSimpleString(tmpLocation);
		values.put(KEY_START_LOC, value);
		tmpLocation = (endLocation == null) ? new Location("none") : endLocation;
		value = LocationCodec.toSimpleString(tmpLocation);	
		values.put(KEY_END_LOC, value);

		values.put(KEY_START_ADR, startAddress);
		values.put(KEY_END_ADR, endAddress);
		
		values.put(KEY_TRACK_NAME, trackName);
		// Extremes come from the MinMaxValue holders, not from fields, mirroring how readFromDB
		// restores them.
		values.put(KEY_MAX_LAT, latitudeMinMax.getMax());
		values.put(KEY_MIN_LAT, latitudeMinMax.getMin());
		values.put(KEY_MAX_LON, longitudeMinMax.getMax());
		values.put(KEY_MIN_LON, longitudeMinMax.getMin());
		values.put(KEY_MAX_GRADE, gradeMinMax.getMax());
		values.put(KEY_MIN_GRADE, gradeMinMax.getMin());
		return values;
	}

	/**
	 * Same string as CREATE_TABLE_COMMAND; getTableCreateString and getUpdateTableString both
	 * route through here.
	 */
	public String getCreateTableString() {
		
		return CREATE_TABLE_COMMAND;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public Location getEndLocation() {
		// Returns the internal object, which setEndLocation and addLocation later modify in place.
		return endLocation;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * @return the id of the value
	 */
	@Override
	public long getId() {
		return id;
	}

	public double getLastAbsDistance() {
		return lastAbsDistance;
	}

	public double getMaxAltitude() {
		return elevationMinMax.getMax();
	}

	public double getMaxGrade() {
		return gradeMinMax.getMax();
	}

	public double getMaxLatitude() {
		return latitudeMinMax.getMax();
	}

	public double getMaxLongitude() {
		return longitudeMinMax.getMax();
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public double getMinAltitude() {
		return elevationMinMax.getMin();
	}

	public double getMinGrade() {
		return gradeMinMax.getMin();
	}

	public double getMinLatitude() {
		return latitudeMinMax.getMin();
	}

	public double getMinLongitude() {
		return longitudeMinMax.getMin();
	}

	public long getMovingTime() {
		return movingTime;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	/**
	 * @return the profileId
	 */
	@Override
	public long getProfile() {
		return profileId;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public Location getStartLocation() {
		return startLocation;
	}

	/* (non-Javadoc)
	 * @see com.valnozo.core.preferences.db.DbGenericValue#getTableCreateString(int)
	 */
	@Override
	public String getTableCreateString(int index) {
		// This class has only 1 table, so always covers createString.
		return getCreateTableString();
	}

	/* (non-Javadoc)
	 * @see com.valnozo.core.preferences.db.DbGenericValue#getTableName(int)
	 */
	@Override
	public String getTableName(int index) {
		// This class has only 1 table, so always covers TABLE_TRIPS.
		return TABLE_TRIPS;
	}

	/* (non-Javadoc)
	 * @see com.valnozo.core.preferences.db.DbGenericValue#getTablesNum()
	 */
	@Override
	public int getTablesNum() {
		// This class has only 1 table.
		return 1;
	}

	public double getTotalElevationGain() {
		return totalElevationGain;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public String getTrack() {
		return trackName;
	}

	public double getTripDistance() {
		return tripDistance;
	}

	public String getUpdateTableString() {
		// Always the same as the create string
		return getCreateTableString();
	}

	/**
	 * Get DbTrip object having its own fields.
	 * 
	 * @return this
	 */
	@Override
	public DbTrip getValue() {
		return this;
	}

	/**
	 * Shows if the trip was finished or it's current
	 *
	 * @return true if trip is finished.
	 */
	public boolean isFinished() {
		return finished;
	}


	/**
	 * Getter for internal selected property
	 *
	 * @return Returns the selected state.
	 */
	public boolean isSelected() {
		// Selection state is only in memory; getContent and readFromDB do not touch it.
		return selected;
	}

	/**
	 * Read trip data from cursor
	 */
	public void readFromDB(Cursor cur) {
		// Every read is positional through the *_INDEX constants, so the cursor must come from a
		// query using TABLE_TRIPS_COLUMNS or the table's own column order.
		id = cur.getInt(KEY_ID_INDEX);
		name = cur.getString(KEY_NAME_INDEX);
		profileId = cur.getLong(KEY_PROFILE_INDEX);
		// SQLite keeps the boolean as an integer, so any nonzero value means finished.
		finished = cur.getInt(KEY_FINISHED_INDEX) != 0;
		beginTime = cur.getLong(KEY_BEGIN_TIME_INDEX);
		endTime = cur.getLong(KEY_END_TIME_INDEX);
		totalTime = cur.getLong(KEY_TOTAL_TIME_INDEX);
		movingTime = cur.getLong(KEY_MOVING_TIME_INDEX);
		beginDistance = cur.getDouble(KEY_BEGIN_DIST_INDEX);
		tripDistance = cur.getDouble(KEY_TRIP_DIST_INDEX);
		lastAbsDistance = cur.getDouble(KEY_LAST_ABS_DIST_INDEX);
		totalElevationGain = cur.getDouble(KEY_TOTAL_ELEV_INDEX);
		
		elevationMinMax.setMax(cur.getDouble(KEY_MAX_ALT_INDEX));
		elevationMinMax.setMin(cur.getDouble(KEY_MIN_ALT_INDEX));
		
		maxSpeed = cur.getDouble(KEY_MAX_SPEED_INDEX);
		maxTime = cur.getLong(KEY_MAX_SPEED_TIME_INDEX);
		
		averageSpeed = cur.getDouble(KEY_AVR_SPEED_INDEX);
		
		// Locations are decoded with LocationCodec.fromString from the strings getContent wrote
		// with LocationCodec.toSimpleString.
		startLocation = LocationCodec.fromString(cur.getString(KEY_START_LOC_INDEX));
		endLocation = LocationCodec.fromString(cur.getString(KEY_END_LOC_INDEX));
				
		// getString yields null for a NULL column, so text fields may be null after loading;
		// escapeXml passes null through.
		startAddress = cur.getString(KEY_START_ADR_INDEX);
		endAddress = cur.getString(KEY_END_ADR_INDEX);
		
		latitudeMinMax.setMax(cur.getDouble(KEY_MAX_LAT_INDEX));
		latitudeMinMax.setMin(cur.getDouble(KEY_MIN_LAT_INDEX));
		
		longitudeMinMax.setMax(cur.getDouble(KEY_MAX_LON_INDEX));
		longitudeMinMax.setMin(cur.getDouble(KEY_MIN_LON_INDEX));
		
		gradeMinMax.setMax(cur.getDouble(KEY_MAX_GRADE_INDEX));
		gradeMinMax.setMin(cur.getDouble(KEY_MIN_GRADE_INDEX));
		
		trackName = cur.getString(KEY_TRACK_NAME_INDEX);
		
		note = cur.getString(KEY_NOTE_INDEX);		
	}

	/**
	 * Zeroize all values of trip structure
	 */
	public void reset() {
		// Prepares the object for a new trip. The name becomes a fresh timestamp name, and begin,
		// end and max-speed times become 0 rather than the -1 set at construction. profileId, the
		// selected/deleted/exporting flags and the static filters are left as they were.
		id = 0;
		name = DbTrip.getDefName();
		note = "";
		finished = false;
		beginTime = 0;
		endTime = 0;
		totalTime = 0;
		movingTime = 0;
		beginDistance = 0;
		tripDistance = 0;
		lastAbsDistance = 0; 
		totalElevationGain = 0;
		elevationMinMax.reset();
		maxSpeed = 0;
		maxTime = 0;
		averageSpeed = 0;
		startLocation = null;
		endLocation = null;
		startAddress = "";
		endAddress = "";
		latitudeMinMax.reset();
		longitudeMinMax.reset();
		gradeMinMax.reset();
		trackName = "";
	}

	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public void setBeginDistance(double beginDist) {
		this.beginDistance = beginDist;
	}

	public void setBeginTime(long time) {
		beginTime = time;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public void setEndLocation(Location endLocation) {
		// Copies into this object's own Location, reusing it once it exists, so a reference
		// returned earlier by getEndLocation sees the new values.
		if (this.endLocation == null)
			this.endLocation = new Location(endLocation);
		else
			this.endLocation.set(endLocation);
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}	

	@Override
	public void setId(long dbid) {
		id = dbid;
	}

	public void setLastAbsDistance(double lastDist) {
		this.lastAbsDistance = lastDist;
	}

	public void setMaxAltitude(double value) {
		elevationMinMax.setMax(value);
	}

	public void setMaxGrade(double maxGrade) {
		gradeMinMax.setMax(maxGrade);
	}

	public void setMaxLatitude(double value) {
		latitudeMinMax.setMax(value);
	}

	public void setMaxLongitude(double value) {
		longitudeMinMax.setMax(value);
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public void setMinAltitude(double value) {
		elevationMinMax.setMin(value);
	}

	public void setMinGrade(double minGrade) {
		gradeMinMax.setMin(minGrade);
	}

	public void setMinLatitude(double value) {
		latitudeMinMax.setMin(value);
	}

	public void setMinLongitude(double value) {
		longitudeMinMax.setMin(value);
	}

	public void setMovingTime(long timeInMotion) {
		movingTime = timeInMotion;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Set another profile id
	 *
	 * @param profileId the profileId to set
	 */
	@Override
	public void setProfile(long profileId) {
		this.profileId = profileId;
	}
	
	/**
	 * Setter for internal selected property
	 *
	 * @param selected set selected position
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}
	
	public void setStartLocation(Location startLocation) {
		// Copies the caller's location as setEndLocation does, reusing the existing object once it
		// exists.
		if (this.startLocation == null)
			this.startLocation = new Location(startLocation);
		else
			this.startLocation.set(startLocation);
		
		// initialize extremum as main values:
		latitudeMinMax.update(this.startLocation.getLatitude());
		// Within this class, this is the only place a sample updates the latitude and longitude
		// extremes; elsewhere they are just set or reloaded.
		longitudeMinMax.update(this.startLocation.getLongitude());
		elevationMinMax.update(this.startLocation.getAltitude());		
	}

	public void setTotalElevationGain(double elevationUp) {
		totalElevationGain = elevationUp;
	}

	public void setTotalTime(long totalTrackTime) {
		totalTime = totalTrackTime;
	}

	public void setTrackName(String track) {
		this.trackName = track;
	}

	public void setTripDistance(double tripDist) {
		tripDistance = tripDist;
	}

	/**
	 * String representation of trip
	 */
	@Override
	public String toShortString(int maxLen) {
		String res = "DbTrip { id:" + id
				+ ", name:" + name
		 		+ ", profile:"	+ profileId
		 		+ ", finished:" +finished
		 		+ ", begin:" + beginTime
		 		+ ", end:" + endTime
		 		+ ", track:" + trackName
		 		+ ", note:" + note
		 		+ "}";
		// Cuts to maxLen-1 characters: with maxLen 20 and a longer description, 19 characters are
		// returned.
		if (res.length() > maxLen)
			return res.substring(0, maxLen-1);
		else
			return res;
	}
	
	/**
	 * String representation of trip
	 */
	@Override
	public String toString() {
		// Lists every persisted field; LocationCodec.toString is handed the location even when it
		// is still null.
		String res = "DbTrip { id:" + id
				+ ", name:" + name
		 		+ ", profile:"	+ profileId
		 		+ ", finished:" +finished
		 		+ ", begin:" + beginTime
		 		+ ", end:" + endTime
		 		+ ", total time:" + totalTime
		 		+ ", moving time:" + movingTime
		 		+ ", begin dist:" + beginDistance
		 		+ ", total dist:" + tripDistance
		 		+ ", abs dist:" + lastAbsDistance
		 		+ ", total elev:" + totalElevationGain
		 		+ ", max alt:" + getMaxAltitude()
		 		+ ", min alt:"  + getMinAltitude()
		 		+ ", max speed:" + maxSpeed
		 		+ ", max speed time:" + maxTime
		 		+ ", avr speed:" + averageSpeed
		 		+ ", begin coord:" + LocationCodec.toString(startLocation)
		 		+ ", end coord:" + LocationCodec.toString(endLocation)
		 		+ ", begin address:" + startAddress
		 		+ ", end address:" + endAddress
		 		+ ", latitude min:" + latitudeMinMax.getMin()
		 		+ ", latitude max:" + latitudeMinMax.getMax()
		 		+ ", longitude min:" + longitudeMinMax.getMin()
		 		+ ", longitude_max:" + longitudeMinMax.getMax()
		 		+ ", grade_min:" + gradeMinMax.getMin()
		 		+ ", grade_max:" + gradeMinMax.getMax()
		 		+ ", track:" + trackName
		 		+ ", note:" + note
		 		+ "}";
		return res;
	}

	/**
	 * Make an xml content for the trips
	 * 
	 * @param sb builder to append to
	 * @return the same builder
	 */
	@Override
	public StringBuilder toXml(StringBuilder sb) {
		// Appends one self-closing trip element followed by a newline, so repeated calls on one
		// builder yield sibling elements. Some attribute names differ from the columns
		// (total_dist, abs_dist, avr_speed, begin_loc, begin_adr). Only text fields are escaped;
		// numbers and the codec's location strings go in as they are.
		sb.append("<trip name=\"");
		sb.append(escapeXml(name));
		sb.append("\" profile=\"");
		sb.append(profileId);
		sb.append("\" finished=\"");
		sb.append(finished);
		sb.append("\" begin_tm=\"");
		sb.append(beginTime);
		sb.append("\" end_tm=\"");
		sb.append(endTime);
		sb.append("\" total_tm=\"");
		sb.append(totalTime);
		sb.append("\" moving_tm=\"");
		sb.append(movingTime);
		sb.append("\" begin_dist=\"");
		sb.append(beginDistance);
		sb.append("\" total_dist=\"");
		sb.append(tripDistance);
		sb.append("\" abs_dist=\"");
		sb.append(lastAbsDistance);
		sb.append("\" total_elev=\"");
		sb.append(totalElevationGain);
		sb.append("\" max_alt=\"");
		sb.append(getMaxAltitude());
		sb.append("\" min_alt=\"");
		sb.append(getMinAltitude());
		sb.append("\" max_speed=\"");
		sb.append(maxSpeed);
		sb.append("\" max_speed_tm=\"");
		sb.append(maxTime);
		sb.append("\" avr_speed=\"");
		sb.append(averageSpeed);
		sb.append("\" begin_loc=\"");
		sb.append(LocationCodec.toString(startLocation));
		sb.append("\" end_loc=\"");
		sb.append(LocationCodec.toString(endLocation));
		sb.append("\" begin_adr=\"");
		sb.append(escapeXml(startAddress));
		sb.append("\" end_adr=\"");
		sb.append(escapeXml(endAddress));
		sb.append("\" latitude_min=\"");
		sb.append(latitudeMinMax.getMin());
		sb.append("\" latitude_max=\"");
		sb.append(latitudeMinMax.getMax());
		sb.append("\" longitude_min=\"");
		sb.append(longitudeMinMax.getMin());
		sb.append("\" longitude_max=\"");
		sb.append(longitudeMinMax.getMax());
		sb.append("\" grade_min=\"");
		sb.append(gradeMinMax.getMin());
		sb.append("\" grade_max=\"");
		sb.append(gradeMinMax.getMax());
		sb.append("\" track=\"");
		sb.append(escapeXml(trackName));
		sb.append("\" note=\"");
		sb.append(escapeXml(note));
		sb.append("\" />\n");
		return sb;
	}

	/**
	 * TextUtils.htmlEncode escapes the characters that would break a quoted attribute (ampersand,
	 * angle brackets and quotes). A null input stays null, which StringBuilder.append writes as
	 * the text "null".
	 */
	private static String escapeXml(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	

	/**
	 * Neither flag is written by getContent or read by readFromDB, and reset leaves both
	 * unchanged.
	 */
	public boolean deleted = false;

	public boolean exporting = false;
	
	
	/**
	 * In-memory selection state read and written through isSelected and setSelected; never
	 * persisted.
	 */
	protected boolean selected = false;
	
}
