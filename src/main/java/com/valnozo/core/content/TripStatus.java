/*
 * Holds one trip's times, distances, speeds, end-point locations and addresses, and converts them
 * to and from four forms: a semicolon-separated SharedPreferences string, an Android Parcel, a
 * binary object-stream file and CSV text. Each writer has a reader that consumes fields in the
 * same fixed order, so a field added to one must be added at the same position in its partner.
 * Start and end addresses are looked up through two AddressLookupTask instances, each guarded by
 * its own lock. A lookup asked for before its location exists is parked and later fired by the
 * location setter. Results arrive in onAddressResult, which notifies the matching listener list.
 */
package com.valnozo.core.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valnozo.core.ResourceIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.AddressLookupTask;
import com.valnozo.lib.CsvReader;
import com.valnozo.lib.LookupRequest;
import com.valnozo.lib.UtilityHelpers;
import com.valnozo.lib.storage.FileUtils;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class TripStatus describes and tracks user's trip information. 
 * This information may be loaded from a CSV file, from a binary file,
 * from shared preferences or from an android parcel.
 * 
 * Class is also responsible for knowing units for displayed information
 * and is able to convert distance and speed into these units.
 */

public class TripStatus implements Parcelable, AddressLookupTask.LookupListener {
    
    /**
     * defaultReset is the initial reset mode and the fallback restoreFromString uses when the
     * stored reset value does not parse.
     */
    public static int defaultReset = 0;
    public static int statusIdle = 1;
    public static int statusPaused = 2;
    public static int statusStarted = 3;
    public static int statusFinished = 4;
    public static int statusStopped = 5;
    
    /**
     * Parcelable factory that rebuilds a TripStatus by delegating to the private Parcel
     * constructor, which expects exactly the layout writeToParcel produces.
     */
    public static final Parcelable.Creator<TripStatus> CREATOR = new Parcelable.Creator<TripStatus>() {
	    @Override
	    public TripStatus createFromParcel(Parcel in) {
	        return new TripStatus(in); 
	    }
	    
	    @Override
	    public TripStatus[] newArray(int size) {
	        return new TripStatus[size];
	    }
	};
	
	/**
	 * Identifier where -1 means none assigned; copyFrom copies it, but no serializer writes it, so
	 * it does not survive parcels, files or preferences.
	 */
	private long     tripId = -1;     // Trip IDentificator
	private long     creationTime = 0L;
    /**
     * Held only through its accessors: copyFrom does not copy it and no serializer writes it.
     */
    private long     lastTime = 0L;
    private String   name = "";   
    private int      reset = defaultReset;     //last reset mode
    private long     resetTime = 0L;  //last reset time
    private boolean  finished = false;
    private boolean  trackable = true;
    /**
     * Epoch milliseconds, with -1 meaning not yet set; reset() restores -1 and toCsv turns them
     * into time and date columns.
     */
    private long     beginTime = -1;
    private long     endTime = -1;
    /**
     * Durations in milliseconds; totalTime minus movingTime is the idle time that toCsv exports.
     */
    private long     totalTime = 0L;
    private long     movingTime = 0L;
    /**
     * -1 marks no maximum yet and reset() restores it, while restoreFromString falls back to 0,
     * not -1, when the stored field does not parse.
     */
    private long     maxTime = -1;
    	
    /**
     * gpsDistance is cleared by reset() but never serialized; totalDistance, in metres, is the
     * figure every serializer and toCsv use.
     */
    private double   gpsDistance = 0.0d;    // Measured by GPS
    private double   totalDistance = 0.0d;
    /**
     * Like maxTime, -1 means no maximum recorded yet.
     */
    private double   maxDistance = -1.0d;
    private double   lastAbsDistance = 0.0f;
    private double   elevationGain = 0.0d;
    /**
     * Raw speed and elevation loss live only in memory: reset() clears neither and no serializer
     * writes them.
     */
    private double   rawSpeed = 0.0d;
    private double   elevationLoss = 0.0d;
    
    /**
     * Speeds in metres per second; toCsv multiplies them by speedFactor, so 10 m/s times 3.6 gives
     * 36 km/h.
     */
    private double   maxSpeed = 0.0d;
    private double   lastSpeed = 0.0d;
    private double   averageSpeed = 0.0d;
    
    /**
     * Only the Parcel form carries the track; preferences, the binary file and CSV leave it out,
     * and copyFrom only copies into a track that already exists.
     */
    private Track    track = null;         // track
    
    private String   note = "";
    // row fields of the meters table
    private long     type = 0;
    private long     profileId = 0;
    private double   beginDistance = 0.0d;
    private double   maxAltitude = 0.0d;
    private double   minAltitude = 0.0d;
    private int      trackId = 0;
    private long     startLocationId = -1;
    private long     endLocationId = -1;
    private long     maxLocationId = -1;
    private long     lastIdleTime = 0L;    // length of the current stop
    private boolean  movingFlag = false;
    /**
     * In the string and Parcel forms a location with provider "none" stands for an absent one, and
     * the readers turn it back into null.
     */
    private Location startLocation = null;     // start location
    private Location endLocation = null;   // finish location
    /**
     * Travels only in the Parcel; serialize, saveToFile and loadFromPreferences ignore it.
     */
    private Location currentLocation = null;   // last location
    private String   startAddress = "";    // Address of the start point
    private String   endAddress = "";      // Address of the finish point
    /**
     * Set by onAddressResult when a lookup returns no address, after passing through
     * UtilityHelpers.wrapText with width 20.
     */
    public String   startAddressError = "";      // Error of the start point address
    public String   endAddressError = "";      // Error of the finish point address
    /**
     * Cleared by reset(); otherwise only set and read through its accessors.
     */
    private long     addressTime = 0L;
   
    /**
     * Set only through setPending and cleared by reset(); it is separate from the startPending and
     * endPending lookup flags.
     */
    private boolean  pending = false;
    /**
     * Carried as the last field of the string and Parcel forms; restoreFromString falls back to
     * the caller's key when the string ends too early.
     */
    private String   key = "";
    /**
     * Becomes true once a constructor has filled the object from a parcel, a binary file or a
     * readable CSV row; it stays false for empty or unreadable input.
     */
    private boolean  loaded = false;
    
    /**
     * Display units chosen by loadUnits; until it runs, the defaults convert metres to kilometres
     * and metres per second to km/h, with empty labels.
     */
    protected int distanceUnits = 0;
    protected int speedUnits = 0;
    protected double distanceFactor = 0.001d;
    protected double speedFactor = 3.6d;
    protected String distanceUnitLabel = "";
    protected String speedUnitLabel = "";
	
    // address lookup machinery
    private volatile AddressLookupTask startLookupTask = null;
    /**
     * Each task reference is replaced and cleared only while holding its lock. The pending flag
     * records a lookup requested before its location was known, and the matching location setter
     * consumes it.
     */
    private Object startLock = new Object();
    private boolean startPending = false;
    
    private AddressLookupTask endLookupTask = null;
    private Object endLock = new Object();
    private boolean endPending = false;
    
    /**
     * Lookup progress callback: type is 0 for the start address and 1 for the end address, and
     * status and progress are passed through from the lookup.
     */
    public interface StatusListener {
    	void onStatusChanged(int type, int status, int progress);
    }
    /**
     * Every add, remove and notification synchronizes on the list itself.
     */
    private ArrayList<StatusListener> startListeners = new ArrayList<StatusListener>();
	private ArrayList<StatusListener> endListeners = new ArrayList<StatusListener>();
	
	/**
	 * Calls each listener of the chosen list while holding that list's lock and iterating it, so a
	 * listener must not add or remove itself on the same list from inside the callback. Any type
	 * other than 0 or 1 notifies nobody.
	 */
	private void notifyListeners(int type, int status, int progress) { 
		if (type == 0) {
			synchronized (startListeners) {
				for ( StatusListener l : startListeners )
					l.onStatusChanged(0, status, progress);
			}
		} else if (type== 1) {
			synchronized (endListeners) {
				for ( StatusListener l : endListeners )
					l.onStatusChanged(1, status, progress);
			}
		}
    }
	
    /**
     * Leaves every field at its declared default, with loaded false.
     */
    public TripStatus() {
    }
    
    /**
     * Sets only the name; loaded stays false.
     */
    public TripStatus(String name) {
    	this.name = name;
    }
    
    /**
     * Loads a trip either from a binary file or from an exported CSV file.
     * @param context can be null when pathName is set
     * @param pathName absolute path to file
     * @param fileName file name for external file or just a key suffix for internal one
     * @param binary true to read the binary format, false to read CSV
     */
    public TripStatus(Context context, String pathName, String fileName, boolean binary) {
    	// Binary files go through restoreFromFile, whose success becomes loaded; on failure the
    	// fields keep their defaults.
    	if (binary) {
    		loaded = restoreFromFile(context, pathName, fileName);
    	} else {
    		InputStream ins = null;
    		// An external path takes precedence over the context; with neither, ins stays null and
    		// the object is left unloaded.
    		if (pathName != null)
    			ins = FileUtils.openExternalTrack(pathName, fileName);
    		else if (context != null)
    			ins = FileUtils.openInternalTrack(fileName, context);
    		if ( ins != null ) {
    			List<String[]> rows = new ArrayList<String[]>();
    			CsvReader reader = new CsvReader(new InputStreamReader(ins));
    			try {
    				// Reads every row to the end; an IOException stops reading but keeps the rows
    				// already read.
    				while (true) {
    					String[] row = reader.readNext();
    					if (row == null)
    						break;
    					rows.add(row);
    				}
    			} catch (IOException e) {
    				Log.e("TripStatus", e.toString());
    			} finally {
    				try {
    					reader.close();
    				} catch (Exception e) {
    				}
    			}
    			// An empty file leaves loaded false.
    			if (rows.isEmpty())
    				return;
    			// with a header line the data is on the second row
    			String[] values = rows.get(rows.size() == 2 ? 1 : 0);
    			// with a header line the unit labels are in the first row
    			String[] labels = rows.size() == 2 ? rows.get(0) : values;
    			// The data row follows toCsv's column order: name, begin time, begin date, end
    			// time, end date, distance, duration, average speed, moving average speed and
    			// maximum speed. A row shorter than ten columns, or a non-numeric distance, throws
    			// out of the constructor, since only the duration and speed columns go through
    			// tolerant parsers.
    			name = values[0];
    			beginTime = parseDateTime(values[1], values[2]);
    			endTime = parseDateTime(values[3], values[4]);
    			double distance = Double.parseDouble(values[5]);
    			// The localized unit labels come from the context's resources; without a context
    			// only the fixed labels are matched.
    			Resources res = context != null ? context.getResources() : null;
    			// Column 6 of the label row picks the distance unit, first against the localized
    			// labels and then against fixed ones, and anything else means kilometres. Dividing
    			// by the factor brings the value back to metres: 12.5 under "(km)" gives 12.5 /
    			// 0.001 = 12500, and 10 under "(ml)" gives about 16103. With a single row the
    			// labels are the data itself, so kilometres are assumed.
    			String kmLabel = unitLabel(res, ResourceIds.dist_units_km);
    			String milesFLabel = unitLabel(res, ResourceIds.dist_units_miles_f);
    			String milesYLabel = unitLabel(res, ResourceIds.dist_units_miles_y);
    			String navalLabel = unitLabel(res, ResourceIds.dist_units_naval);
    			double distFactor = 0.001d;
    			if (labels[6].equals(kmLabel))
    				distFactor = 0.001d;
    			else if (labels[6].equals(milesFLabel) || labels[6].equals(milesYLabel))
    				distFactor = 0.000621d;
    			else if (labels[6].equals(navalLabel))
    				distFactor = 0.00054d;
    			else if (labels[6].equals("(km)"))
    				distFactor = 0.001d;
    			else if (labels[6].equals("(ml)"))
    				distFactor = 0.000621d;
    			else if (labels[6].equals("(nm)"))
    				distFactor = 0.00054d;
    			totalDistance = distance / distFactor;
    			
    			// Column 9 of the label row picks the speed unit the same way, defaulting to km/h;
    			// dividing by the factor brings speeds back to metres per second, so 36 under
    			// "(km/h)" gives 10.
    			String kmhLabel = unitLabel(res, ResourceIds.speed_units_km);
    			String mphLabel = unitLabel(res, ResourceIds.speed_units_ml);
    			String knotsLabel = unitLabel(res, ResourceIds.speed_units_knots);
    			double spdFactor;
    			if (labels[9].equals(kmhLabel))
    				spdFactor = 3.6d;
    			else if (labels[9].equals(mphLabel))
    				spdFactor = 2.236936d;
    			else if (labels[9].equals(knotsLabel))
    				spdFactor = 1.943844d;
    			else if (labels[9].equals("(km/h)"))
    				spdFactor = 3.6d;
    			else if (labels[9].equals("(mph)"))
    				spdFactor = 2.236936d;
    			else if (labels[9].equals("(knots)"))
    				spdFactor = 1.943844d;
    			else
    				spdFactor = 3.6d;
    			
    			// The row holds no moving time, so movingTime is set equal to the total duration.
    			totalTime = parseDuration(values[6]);
    			averageSpeed = parseFloat(values[7]) / spdFactor;
    			movingTime = totalTime;
    			double maxSpeedValue = parseFloat(values[9]) / spdFactor;
    			// maxSpeed starts at 0 here, so a negative or unparsable value leaves it at 0.
    			maxSpeed = Math.max(maxSpeed, maxSpeedValue);
    			loaded = true;
    		}
    	}
    }
   
    @Override
    public String toString() {
    		// Labelled, human-readable summary; its "name:" style fields differ from the
    		// unlabelled layout restoreFromString reads, so it is not a storage format.
    		StringBuilder sb = new StringBuilder();
    		sb.append("ver:");  sb.append(2); sb.append(";");
    		sb.append("name:");  sb.append(name); sb.append(";");
    		sb.append("note:");  sb.append(note); sb.append(";");
    		sb.append("reset:");  sb.append(reset); sb.append(";");
    		sb.append("reset time:");  sb.append(resetTime); sb.append(";");
    		sb.append("isFinished:");  sb.append(finished ? 1 : 0); sb.append(";");
    		sb.append("isTrackable:");  sb.append(trackable ? 1 : 0); sb.append(";");
    		sb.append("begin time:");  sb.append(beginTime); sb.append(";");
    		sb.append("end time:");  sb.append(endTime); sb.append(";");
    		sb.append("total time:");  sb.append(totalTime); sb.append(";");
    		sb.append("moving time:");  sb.append(movingTime); sb.append(";");
    		sb.append("max time:");  sb.append(maxTime); sb.append(";");
    		sb.append("total dist:");  sb.append(totalDistance); sb.append(";");
    		sb.append("last abs dist:");  sb.append(lastAbsDistance); sb.append(";");
    		sb.append("max dist:");  sb.append(maxDistance); sb.append(";");
    		sb.append("elevation gain:");  sb.append(elevationGain); sb.append(";");
    		sb.append("max speed:");  sb.append(maxSpeed); sb.append(";");
    		sb.append("last speed:");  sb.append(lastSpeed); sb.append(";");
    		sb.append("average speed:");  sb.append(averageSpeed); sb.append(";");
    		return sb.toString();
    }
    
    /**
     * Restore TripStatus from the whole brand new parcel
     * @param inParcel structure data
     */
    private TripStatus(Parcel inParcel) {
    	// The version decides only whether the location and key block follows; every earlier field
    	// is read unconditionally in writeToParcel's order.
    	int version = inParcel.readInt();
    	name = inParcel.readString();
    	note = inParcel.readString();
    	reset = inParcel.readInt();
    	resetTime = inParcel.readLong();
    	// Booleans travel as single bytes, with 1 meaning true.
    	finished = inParcel.readByte() == 1 ? true : false;
		trackable  = inParcel.readByte() == 1 ? true : false;
    	beginTime = inParcel.readLong();
		endTime = inParcel.readLong();
		totalTime = inParcel.readLong();
		movingTime = inParcel.readLong();
		maxTime = inParcel.readLong();
		totalDistance = inParcel.readDouble();
		lastAbsDistance = inParcel.readDouble();
		maxDistance = inParcel.readDouble();
		elevationGain = inParcel.readDouble();
		maxSpeed = inParcel.readDouble();
		lastSpeed = inParcel.readDouble();
		averageSpeed = inParcel.readDouble();
		// A flag byte says whether a Track follows; if it does, Track.CREATOR rebuilds it from the
		// same parcel position.
		boolean cachedTrack = inParcel.readByte() == 0 ? false: true;
        if (cachedTrack)
        	track = Track.CREATOR.createFromParcel(inParcel);
        else
        	track = null;
        
        // Version 1 parcels end after the track, so their locations, addresses and key keep the
        // declared defaults.
        if ( version > 1 ) {
        	startLocation = readLocation(inParcel);
        	startAddress = inParcel.readString();
        	endLocation = readLocation(inParcel);
        	endAddress = inParcel.readString();
        	currentLocation = readLocation(inParcel);
        	key = inParcel.readString();
        }
        // Marks the object loaded whatever version was read.
        loaded = true;
    }
    
    /**
     * Save TripStatus to the parcel
     * @param destParcel structure to write to
     */
    @Override
    public void writeToParcel(Parcel destParcel, int flags) {
    	// Always writes version 2, so the reader expects the three locations, two addresses and
    	// key at the end; the field order must stay in step with the Parcel constructor.
    	int version = 2;
    	destParcel.writeInt(version);
    	destParcel.writeString(name);
    	destParcel.writeString(note);
    	destParcel.writeInt(reset);
    	destParcel.writeLong(resetTime);
    	destParcel.writeByte((byte) (finished? 1 : 0));
    	destParcel.writeByte((byte) (trackable? 1 : 0));
    	destParcel.writeLong(beginTime);
		destParcel.writeLong(endTime);
		destParcel.writeLong(totalTime);
		destParcel.writeLong(movingTime);
		destParcel.writeLong(maxTime);
		destParcel.writeDouble(totalDistance);
		destParcel.writeDouble(lastAbsDistance);
		destParcel.writeDouble(maxDistance);
		destParcel.writeDouble(elevationGain);
		destParcel.writeDouble(maxSpeed);
		destParcel.writeDouble(lastSpeed);
		destParcel.writeDouble(averageSpeed);
		
		// A presence byte precedes the track so the reader knows whether to call Track.CREATOR.
		destParcel.writeByte(track == null ? (byte) 0: (byte) 1);
        if ( track != null )
        	track.writeToParcel(destParcel, flags);
        // The three locations are written without a presence flag; a missing one is written with
        // provider "none" and read back as null. The reader of a version 2 parcel always reads three locations.
        (startLocation != null ? startLocation : new Location("none")).writeToParcel(destParcel, flags);
    	destParcel.writeString(startAddress);
    	(endLocation != null ? endLocation : new Location("none")).writeToParcel(destParcel, flags);
    	destParcel.writeString(endAddress);
    	(currentLocation != null ? currentLocation : new Location("none")).writeToParcel(destParcel, flags);
    	destParcel.writeString(key);
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
    
    /**
     * Reads a location written by writeToParcel; provider "none" marks a missing one.
     */
    private static Location readLocation(Parcel in) {
    	// Every location in a version 2 parcel is present; this turns the placeholder back into
    	// null.
    	Location loc = Location.CREATOR.createFromParcel(in);
    	return "none".equals(loc.getProvider()) ? null : loc;
    }
    
    /**
     * Returns the localized unit label in parentheses, or null when no resources are available.
     */
    private static String unitLabel(Resources res, int id) {
    	// The parentheses match the "(label)" columns toCsv writes. A null result makes every
    	// equals test in the CSV constructor fail, leaving only the fixed labels to match.
    	return res == null ? null : "(" + res.getString(id) + ")";
    }
    
    /**
     * Replaces each semi-colon with the "[;]" substitution; null gives an empty string.
     */
    private static String escapeField(String value) {
    	// Lets free text such as names, notes and addresses survive the semicolon-separated form,
    	// and restoreFromString reverses it; for example "a;b" becomes "a[;]b".
    	return value == null ? "" : value.replace(";", "[;]");
    }
    
    private float parseFloat(String value) {
    	// Unparsable text gives 0 instead of throwing, so the CSV constructor treats a bad speed
    	// as zero.
    	float flVal = 0.0f;
		try { flVal = Float.parseFloat(value); }
		catch (NumberFormatException e) { }
		return flVal;
    }
    
    private long parseDuration(String value) {
    	// Needs exactly three colon-separated parts: "1:02:03" gives 1000 * (3600 + 120 + 3) =
    	// 3723000 ms, while any other shape or a non-number gives 0. The product is computed in
    	// int before widening, so more than about 596 hours wraps around.
    	String[] stime = value.split(":");
    	if ( stime.length == 3 )
			try {
				int hour = Integer.parseInt(stime[0]);
		    	int min = Integer.parseInt(stime[1]);
		    	int sec = Integer.parseInt(stime[2]);
		    	return 1000 * (hour*3600 + min*60 + sec);
			} catch (NumberFormatException nfe) {
				return 0L;
			}
    	return 0L;
    }
    
    /**
     * Reads the "H:M:S" and "D/M/Y" pair that toCsv writes, in UTC as toCsv writes it.
     * Malformed input gives 0.
     */
    private long parseDateTime(String timeVal, String dateVal) {
    	// Both parts must split into exactly three numbers. The unpadded values toCsv writes, such
    	// as "9:5:3", parse the same as padded ones. clear() zeroes milliseconds and every other
    	// calendar field before set, so the result is in whole seconds.
    	String[] stime = timeVal.split(":");
    	String[] sdate = dateVal.split("/");
    	if ( stime.length == 3 && sdate.length == 3 )
			try {
				int hour = Integer.parseInt(stime[0]);
		    	int min = Integer.parseInt(stime[1]);
		    	int sec = Integer.parseInt(stime[2]);
		    	int day = Integer.parseInt(sdate[0]);
		    	int month = Integer.parseInt(sdate[1]);
		    	int year = Integer.parseInt(sdate[2]);
		    	// the date is written with a 1-based month, the calendar expects a 0-based one
		    	GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		    	gc.clear();
		    	gc.set(year, month - 1, day, hour, min, sec);
		    	return gc.getTimeInMillis();
			} catch (NumberFormatException nfe) {
				return 0L;
			}
    	return 0L;
    }
    
    private int parseLocation(String[] array, int pos, Location loc) {
    	// Consumes eight consecutive fields in appendLocation's order, longitude first, and
    	// returns the index just past them so the caller can continue. A missing field throws
    	// ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
    	loc.setLongitude(Double.parseDouble(array[pos++]));
		loc.setLatitude(Double.parseDouble(array[pos++]));
		loc.setAltitude(Float.parseFloat(array[pos++]));
		loc.setAccuracy(Float.parseFloat(array[pos++]));
		loc.setBearing(Float.parseFloat(array[pos++]));
		loc.setSpeed(Float.parseFloat(array[pos++]));
		loc.setTime(Long.parseLong(array[pos++]));
		loc.setProvider(array[pos++]);
		return pos;
    }
    
    
    /** 
     * Deserialize TripStatus object from string (essentially loading from Preferences
     * @param defkey ID of object, used as key if the data is incomplete
     * @param info string with serialized data
     */
    public void restoreFromString(String defkey, String info) {
    	// The regex splits on semicolons except the "[;]" substitution kept inside a field.
    	String[] array = info.split("(?<!\\[);|;(?!\\])");
    	// replace our substitution for semi-colon with proper character
    	for (int i = 0; i < array.length; i++)
    		array[i] = array[i].replace("[;]", ";");
    	
    	// For example "a[;]b;c" splits into "a[;]b" and "c", and the replacement above then turns
    	// the first into "a;b".
    	try {
	    	// pos counts the fields consumed and is 19 after field 18, so the start location fills
	    	// indices 19 to 26 and its address is 27. The end location fills 28 to 35, its address
	    	// is 36 and the key is 37. A string with fewer than 19 fields ends the loop early, and
	    	// the location read that follows then overruns the array.
	    	int pos = 0;
	    	boolean done = false;
	    	
	    	for ( String val : array ) {
	    		switch (pos++) {
	    		case  0:
	    			// The version field is parsed, but its value does not change the layout read.
	    			UtilityHelpers.parseIntOr(val, 2);
	    			break;
	    		case  1:
	    			name  = val;
	    			break;
	    		case  2:
	    			note  = val;
	    			break;
	    		case  3:
	    			// Numeric fields fall back to fixed defaults when unparsable, so one damaged
	    			// value does not stop the restore.
	    			reset = UtilityHelpers.parseIntOr(val, defaultReset);
	    			break;
	    		case  4:
	    			resetTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  5:
	    			finished  = UtilityHelpers.parseIntOr(val, 0) == 0 ? false : true;
	    			break;
	    		case  6:
	    			trackable  = UtilityHelpers.parseIntOr(val, 0) == 0 ? false : true;
	    			break;
	    		case  7:
	    			beginTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  8:
	    			endTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  9:
	    			totalTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  10:
	    			movingTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  11:
	    			maxTime  = UtilityHelpers.parseLongOr(val, 0L);
	    			break;
	    		case  12:
	    			totalDistance  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  13:
	    			lastAbsDistance  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  14:
	    			maxDistance  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  15:
	    			elevationGain  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  16:
	    			maxSpeed  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  17:
	    			lastSpeed  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			break;
	    		case  18:
	    			averageSpeed  = UtilityHelpers.parseFloatOr(val, 0.0f);
	    			// all remaining data (starting with location) are read after the loop
	    			done = true;
	    			break;
	    		default:
	    			break;
	    		}
	    		if (done)
	    			break;
	    	}
	    	
	    	// first location
    		Location loc = new Location("none");
    		pos = parseLocation(array, pos, loc);
    		// A "none" provider marks the placeholder serialize writes for a missing location.
    		if (loc.getProvider().equals("none"))
    			startLocation = null;
    		else
    			startLocation = loc;
    		startAddress = array[pos++];
    		
    		// second location
    		Location loc2 = new Location("none");
    		pos = parseLocation(array, pos, loc2);
    		if (loc2.getProvider().equals("none"))
    			endLocation = null;
    		else
    			endLocation = loc2;
			endAddress = array[pos++];
			// The key is the last field read; anything after it is ignored.
			key = array[pos];
    	} catch (ArrayIndexOutOfBoundsException ae) {
    		// An index overrun from a short or truncated string keeps the fields already restored
    		// and falls back to the caller's key. Other exceptions, such as a
    		// NumberFormatException from parseLocation, propagate to the caller.
    		key = defkey;
    	}
    }
    

    
    /**
     * Writes eight fields per location, in the order parseLocation reads them.
     */
    private StringBuilder appendLocation(StringBuilder sb, Location loc) {
		sb.append(loc.getLongitude());  sb.append(";");
    	sb.append(loc.getLatitude());  sb.append(";");
    	sb.append(loc.getAltitude());  sb.append(";");
    	sb.append(loc.getAccuracy());  sb.append(";");
    	sb.append(loc.getBearing());  sb.append(";");
    	sb.append(loc.getSpeed());  sb.append(";");
    	sb.append(loc.getTime());  sb.append(";");
    	sb.append(loc.getProvider());  sb.append(";");
    	return sb;
    }
    
    /**
     * Serialize all TripStatus object into string, (no track is saved here)
     * @return serialized data as string
     */
    public String serialize() {
   		// Produces 38 semicolon-terminated fields: the version, 18 trip fields, the start location
   		// (8 fields) and its address, the end location (8 fields) and its address, and the key.
   		// currentLocation and the track are not included.
   		StringBuilder sb = new StringBuilder();
   		sb.append(2);  sb.append(";");
   		sb.append(escapeField(name));  sb.append(";");
   		sb.append(escapeField(note));  sb.append(";");
   		sb.append(reset);  sb.append(";");
   		sb.append(resetTime);  sb.append(";");
   		sb.append(finished ? 1 : 0);  sb.append(";");
   		sb.append(trackable ? 1 : 0);  sb.append(";");
   		sb.append(beginTime);  sb.append(";");
   		sb.append(endTime);  sb.append(";");
   		sb.append(totalTime);  sb.append(";");
   		sb.append(movingTime);  sb.append(";");
   		sb.append(maxTime);  sb.append(";");
   		sb.append(totalDistance);  sb.append(";");
   		sb.append(lastAbsDistance);  sb.append(";");
   		sb.append(maxDistance);  sb.append(";");
   		sb.append(elevationGain);  sb.append(";");
   		sb.append(maxSpeed);  sb.append(";");
   		sb.append(lastSpeed);  sb.append(";");
   		sb.append(averageSpeed);  sb.append(";");
   		// add locations
   		Location curLoc;
   		// A missing location is written as a "none" placeholder, so the field count stays fixed.
   		if ( startLocation == null )
   			curLoc = new Location("none");
   		else
   			curLoc = startLocation;
   		appendLocation(sb, curLoc);
   		sb.append(escapeField(startAddress));  sb.append(";");
   		if ( endLocation == null )
   			curLoc = new Location("none");
   		else
   			curLoc = endLocation;
   		appendLocation(sb, curLoc);
   		sb.append(escapeField(endAddress));  sb.append(";");
   		// The trailing semicolon adds no field on restore, since String.split drops trailing empty
   		// strings.
   		sb.append(key);  sb.append(";");
    
   		return sb.toString();
    }
    

    /**
     * Serialize data into the given builder
     * @param sb string builder to append data to
     * @return content of the builder after appending
     */
    public String serializeTo(StringBuilder sb) {
    	// Same layout as serialize, appended to the caller's builder; the returned string also
    	// includes whatever the builder held before.
    	sb.append(2);  sb.append(";");
    	sb.append(escapeField(name));  sb.append(";");
    	sb.append(escapeField(note));  sb.append(";");
    	sb.append(reset);  sb.append(";");
    	sb.append(resetTime);  sb.append(";");
    	sb.append(finished ? 1 : 0);  sb.append(";");
    	sb.append(trackable ? 1 : 0);  sb.append(";");
    	sb.append(beginTime);  sb.append(";");
    	sb.append(endTime);  sb.append(";");
    	sb.append(totalTime);  sb.append(";");
    	sb.append(movingTime);  sb.append(";");
    	sb.append(maxTime);  sb.append(";");
    	sb.append(totalDistance);  sb.append(";");
    	sb.append(lastAbsDistance);  sb.append(";");
    	sb.append(maxDistance);  sb.append(";");
    	sb.append(elevationGain);  sb.append(";");
    	sb.append(maxSpeed);  sb.append(";");
    	sb.append(lastSpeed);  sb.append(";");
    	sb.append(averageSpeed);  sb.append(";"); 
    	Location curLoc;
    	if ( startLocation == null )
    		curLoc = new Location("none");
    	else
    		curLoc = startLocation;
    	appendLocation(sb, curLoc);
    	sb.append(escapeField(startAddress));  sb.append(";");
    	if ( endLocation == null )
    		curLoc = new Location("none");
    	else
    		curLoc = endLocation;
    	appendLocation(sb, curLoc);
    	sb.append(escapeField(endAddress));  sb.append(";");
    	sb.append(key);  sb.append(";"); 
    	
    	return sb.toString();
    }
    
    /**
     * Copies all trip data (except the track object itself) from another status
     * @param status source, may be null
     */
    public void copyFrom(TripStatus status) {
    	// A null source changes nothing. Locations are shared by reference with the source.
    	// lastTime, gpsDistance, rawSpeed, elevationLoss, the row fields and the lookup state keep
    	// their current values.
    	if (status != null) {
    		tripId = status.tripId;
    		creationTime = status.creationTime;
    		name = status.name;
    		note = status.note;
    		reset = status.reset;
    		resetTime = status.resetTime;
    		finished = status.finished;
    		trackable = status.trackable;
    		beginTime = status.beginTime;
    		endTime = status.endTime;
    		totalTime = status.totalTime;
    		movingTime = status.movingTime;
    		maxTime = status.maxTime;
    		totalDistance = status.totalDistance;
    		lastAbsDistance = status.lastAbsDistance;
    		maxDistance = status.maxDistance;
    		elevationGain = status.elevationGain;
    		maxSpeed = status.maxSpeed;
    		lastSpeed = status.lastSpeed;
    		averageSpeed = status.averageSpeed;
    		startLocation = status.startLocation;
    		endLocation = status.endLocation;
    		currentLocation = status.currentLocation;
    		startAddress = status.startAddress;
    		endAddress = status.endAddress;
    		key = status.key;
    		// The track is updated in place only when this object already has one; a null track
    		// stays null.
    		if ( track != null )
    			track.set(status.track);
    	}
    }
    
    
    /** 
     * Load trip info from SharedPreferences. Do not load track.
     * If the serialized form exists, the trip is restored from it; otherwise
     * the older per-field format is read, saved in the new form and removed.
     * @param prefs data source
     * @param key ID to search
     */
    public void loadFromPreferences( SharedPreferences prefs, String key) {
    	// first try to get the serialized data
    	String serialized = prefs.getString(key+"_body", "");
    	// An empty body means the trip is stored in the older per-key layout or not at all. In the
    	// second case most fields keep their current values, the locations become null and the key
    	// becomes empty, and a body is still written.
    	if (serialized.length() == 0) {
    		// serialized information not found, let's check if we have older format
    		
	    	int ver = prefs.getInt(key+"_ver", 2);
	    	
	    	name = prefs.getString(key+"_name", name);
	    	note = prefs.getString(key+"_note", note);
	    	reset = prefs.getInt(key+"_reset", reset);
	    	resetTime = prefs.getLong(key+"_resetTime", resetTime);
	    	finished = prefs.getBoolean(key+"_finished", finished);
	    	trackable = prefs.getBoolean(key+"_trackable", trackable);
	    	beginTime = prefs.getLong(key+"_beginTime", beginTime);
	    	endTime = prefs.getLong(key+"_endTime", endTime);
	    	totalTime = prefs.getLong(key+"_totalTime", totalTime);
	    	movingTime = prefs.getLong(key+"_movingTime", movingTime);
	    	maxTime = prefs.getLong(key+"_maxTime", maxTime);
	    	// The old layout stored distances and speeds as floats, so these values carry only
	    	// float precision.
	    	totalDistance = (double) prefs.getFloat(key+"_totalDistance", (float) totalDistance);
	    	lastAbsDistance = (double) prefs.getFloat(key+"_lastAbsDistance", (float) lastAbsDistance);
	    	maxDistance = (double) prefs.getFloat(key+"_maxDistance", (float) maxDistance);
	    	elevationGain = (double) prefs.getFloat(key+"_totalElevationGain", (float) elevationGain);
	    	maxSpeed = (double) prefs.getFloat(key+"_maxSpeed", (float) maxSpeed);
	    	lastSpeed = (double) prefs.getFloat(key+"_lastSpeed", (float) lastSpeed);
	    	averageSpeed = (double) prefs.getFloat(key+"_averageSpeed", (float) averageSpeed);
	    	if (ver > 1) {
	    		Location loc = new Location("none");
	    		// A location whose stored provider is missing or "none" comes back as null.
	    		loadLocation(prefs, key+"_start_", loc);
	    		if ( loc.getProvider().equals("none"))
	    			startLocation = null;
	    		else
	    			startLocation = loc;
	    		startAddress =  prefs.getString(key+"_startAddress", "");
	    		loc = new Location("none");
	    		loadLocation(prefs, key+"_end_", loc);
	    		if ( loc.getProvider().equals("none"))
	    			endLocation = null;
	    		else
	    			endLocation = loc;
	    		endAddress =  prefs.getString(key+"_endAddress", "");
	    		this.key = prefs.getString(key+"_key", "");
			}
	    	// updated trip status object with values from the older version of data
	    	saveToPreferences(prefs, key, true);
	    	
	    	// now delete old values
	    	SharedPreferences.Editor editor = prefs.edit();
	        // The new body is committed before the old keys are removed, so an interruption
	        // between the two leaves a body that the next load uses, with the stale old keys left
	        // behind.
	        if (editor != null) {
        		editor.remove(key+"_ver");
	            editor.remove(key+"_name");
	            editor.remove(key+"_note");
	            editor.remove(key+"_reset");
	            editor.remove(key+"_resetTime");
	            editor.remove(key+"_finished");
	            editor.remove(key+"_trackable");
	            editor.remove(key+"_beginTime");
	            editor.remove(key+"_endTime");
	            editor.remove(key+"_totalTime");
	            editor.remove(key+"_movingTime");
	            editor.remove(key+"_maxTime");
	            
	            editor.remove(key+"_totalDistance");
	            editor.remove(key+"_lastAbsDistance");
	            editor.remove(key+"_maxDistance");
	            editor.remove(key+"_totalElevationGain");
	            
	            editor.remove(key+"_maxSpeed");
	            editor.remove(key+"_lastSpeed");
	            editor.remove(key+"_averageSpeed");
	            editor.remove(key+"_start_tdl_lng");
	            editor.remove(key+"_start_tdl_lat");
	            editor.remove(key+"_start_tdl_alt");
	            editor.remove(key+"_start_tdl_acc");
	            editor.remove(key+"_start_tdl_brg");
	            editor.remove(key+"_start_tdl_spd");
	            editor.remove(key+"_start_tdl_tm");
	            editor.remove(key+"_start_tdl_prv");
	            editor.remove(key+"_startAddress");
	            editor.remove(key+"_end_tdl_lng");
	            editor.remove(key+"_end_tdl_lat");
	            editor.remove(key+"_end_tdl_alt");
	            editor.remove(key+"_end_tdl_acc");
	            editor.remove(key+"_end_tdl_brg");
	            editor.remove(key+"_end_tdl_spd");
	            editor.remove(key+"_end_tdl_tm");
	            editor.remove(key+"_end_tdl_prv");
	            editor.remove(key+"_endAddress");
	            editor.remove(key+"_key");
	            editor.commit();
	        }
    	} else {
        	// When a body exists it is parsed, with this key as the fallback key.
        	restoreFromString(key, serialized);
    	}
    }
     
    private static void loadLocation(SharedPreferences prefs, String prefx, Location loc) {
    	// The old layout stored coordinates as millionths of a degree in a long, so 12345678
    	// becomes 12.345678. Absent keys give zero values and a "none" provider.
    	loc.setLongitude(((double)prefs.getLong(prefx+"tdl_lng", 0L))/1E6);
		loc.setLatitude(((double)prefs.getLong(prefx+"tdl_lat", 0L))/1E6);
		loc.setAltitude(prefs.getFloat(prefx+"tdl_alt", 0f));
		loc.setAccuracy(prefs.getFloat(prefx+"tdl_acc", 0f));
		loc.setBearing(prefs.getFloat(prefx+"tdl_brg", 0f));
		loc.setSpeed(prefs.getFloat(prefx+"tdl_spd", 0f));
		loc.setTime(prefs.getLong(prefx+"tdl_tm", 0L));
		loc.setProvider(prefs.getString(prefx+"tdl_prv", "none"));
    }
    
    /** 
     * Save all information except track into Shared Preferences
     * @param prefs data source for storing
     * @param key ID of the trip
     * @param saveAll whether to commit the changes
     */
    public void saveToPreferences( SharedPreferences prefs, String key, boolean saveAll ) {
    	// The whole trip goes into a single "<key>_body" string built by serialize.
    	SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
        	String work = serialize();
        	editor.putString(key+"_body", work);
        	// Only commit() stores the change.
        	if (saveAll) {
        		try {
	        		editor.commit(); 
	        	} catch (OutOfMemoryError me) {
	        		String msg = me.toString();
	    	        if ( msg != null)
	    	            Log.e("TripStatus", msg);
	        	} catch (Exception me) {
	        		String msg = me.toString();
	    	        if ( msg != null)
	    	            Log.e("TripStatus", msg);
	        	}
        	}
        }
    }

    /**
     * Saves trip into a regular file. If path name is declared it opens
     * an external File directly. Otherwise, if Context is declared, it opens an internal File.
     * If both are null, nothing is done
     * @param context can be null
     * @param pathName absolute path to file
     * @param fileName file name for external file or just a key suffix for internal one
     * @return result of operation
     */
    public boolean saveToFile(Context context, String pathName, String fileName) {
		FileOutputStream outs = null;
		// The external path wins over the context; with neither, or when opening fails, the method
		// returns false without writing.
		if (pathName != null)
			outs = FileUtils.openExternalOutputNoContext(pathName, fileName, false);
		else if (context != null)
			outs = FileUtils.openInternalOutput(null, fileName, context);
		if ( outs == null )
			return false;
		try {
			ObjectOutputStream oos = new ObjectOutputStream(outs);
			int version = 2;
			// The version is written as a long, and restoreFromFile reads that long and ignores
			// it; every field that follows must keep the same order as its reads.
			oos.writeLong(version);
			
			// writeUTF throws UTFDataFormatException, an IOException, for text over 65535 encoded
			// bytes, and this method reports that as false.
			oos.writeUTF(name);
    		oos.writeUTF(note);
    		oos.writeInt(reset);
    		oos.writeLong(resetTime);
    		oos.writeBoolean(finished);
    		oos.writeBoolean(trackable);
    		oos.writeLong(beginTime);
    		oos.writeLong(endTime);
    		oos.writeLong(totalTime);
    		oos.writeLong(movingTime);
    		oos.writeLong(maxTime);
    		oos.writeDouble(totalDistance);
    		oos.writeDouble(lastAbsDistance);
    		oos.writeDouble(maxDistance);
    		oos.writeDouble(elevationGain);
    		oos.writeDouble(maxSpeed);
    		oos.writeDouble(lastSpeed);
    		oos.writeDouble(averageSpeed);
    		// locations
    		TrackPoint startTP;
    		// Both points are always written so the reader can read two points unconditionally; a
    		// missing location is replaced by a fresh Location with provider "ulysse".
    		if ( startLocation == null )
    			startTP = new TrackPoint(new Location("ulysse"));
    		else
    			startTP = new TrackPoint(startLocation);
    		TrackPoint endTP;
       		if ( endLocation == null )
       			endTP = new TrackPoint(new Location("ulysse"));
       		else
       			endTP = new TrackPoint(endLocation);
       		startTP.writeToObjectStream(oos);
       		endTP.writeToObjectStream(oos);
    		
       		// Null or empty addresses are written as a single space, which restoreFromFile turns
       		// back into an empty string.
       		if ( startAddress != null && startAddress.length() > 0)
       			oos.writeUTF(startAddress);
       		else
       			oos.writeUTF(" "); // default value
       		if ( endAddress != null && endAddress.length() > 0)
       			oos.writeUTF(endAddress);
       		else
       			oos.writeUTF(" "); // default value
       		// Closing the object stream flushes it and closes the file stream beneath it.
       		oos.close();
			return true;
		} catch (IOException ie) {
			Log.e("TripStatus", ie.toString());
			// On failure the file stream is closed directly, and the partly written file stays
			// where it is.
			try {
				outs.close();
			} catch (IOException e) {
			}
		}	
		return false;
	}
    
    /**
     * Load trip from regular file.
     * 
     * If path name is declared it opens an external File directly.
     * Otherwise, if Context is declared, it opens an internal File.
     * If both are null, nothing is done
     * @param context can be null
     * @param pathName absolute path to file
     * @param fileName file name for external file or just a key suffix for internal one
     * @return result of operation
     */
    public boolean restoreFromFile(Context context, String pathName, String fileName) {
		InputStream ins = null;
		// Opens the file the same way saveToFile does: the external path first, then the context.
		if (pathName != null)
			ins = FileUtils.openExternalTrack(pathName, fileName);
		else if (context != null)
			ins = FileUtils.openInternalTrack(fileName, context);
		if ( ins == null )
			return false;
		try {
			// All values are read into locals and assigned only after the whole record is read, so
			// an IOException part way through, or a file that is not an object stream, leaves this
			// object unchanged and returns false.
			ObjectInputStream ios = new ObjectInputStream(ins);
			ios.readLong(); // version
			String name_data = ios.readUTF();
    		String notes_data = ios.readUTF();
    		int reset_data = ios.readInt();
    		long resetTime_data = ios.readLong();
    		boolean finished_data = ios.readBoolean();
    		boolean trackable_data = ios.readBoolean();
    		long beginTime_data = ios.readLong();
    		long endTime_data = ios.readLong();
    		long totalTime_data = ios.readLong();
    		long movingTime_data = ios.readLong();
    		long maxTime_data = ios.readLong();
    		double totalDistance_data = ios.readDouble();
    		double lastAbsDistance_data = ios.readDouble();
    		double maxDistance_data = ios.readDouble();
    		double elevationGain_data = ios.readDouble();
    		double maxSpeed_data = ios.readDouble();
    		double lastSpeed_data = ios.readDouble();
    		double averageSpeed_data = ios.readDouble();
    		// locations
    		TrackPoint startTP = new TrackPoint(ios);
    		TrackPoint endTP = new TrackPoint(ios);
       		
    		// stored addresses; a single space marks an empty one
       		String startAddress_data = ios.readUTF();
       		String endAddress_data = ios.readUTF();
    		
       		ios.close();
       		
       		name = name_data;
       		note = notes_data;
       		reset = reset_data;
       		resetTime = resetTime_data;
       		finished = finished_data;
       		trackable = trackable_data;
       		beginTime = beginTime_data;
       		endTime = endTime_data;
       		totalTime = totalTime_data;
       		movingTime = movingTime_data;
       		maxTime = maxTime_data;
       		totalDistance = totalDistance_data;
       		lastAbsDistance = lastAbsDistance_data;
       		maxDistance = maxDistance_data;
       		elevationGain = elevationGain_data;
       		maxSpeed = maxSpeed_data;
       		lastSpeed = lastSpeed_data;
       		averageSpeed = averageSpeed_data;
       		startLocation = startTP;
       		endLocation = endTP;
       		// A real address consisting of one space also comes back empty.
       		startAddress = " ".equals(startAddress_data) ? "" : startAddress_data;
       		endAddress = " ".equals(endAddress_data) ? "" : endAddress_data;
       		return true;
			
		} catch (IOException ie) {
			try {
				ins.close();
			} catch (IOException e) {
			}
		}	
		return false;
	}
    
    
    
    public void setId(long tripId) {
		this.tripId = tripId;
	}
    public long getId() {
		return tripId;
	}
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
    public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setReset(int reset) {
		this.reset = reset;
	}
	public void setResetTime(long resetTime) {
		this.resetTime = resetTime;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	public void setTrackable(boolean trackable) {
		this.trackable = trackable;
	}
	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
	public void setMovingTime(long movingTime) {
		this.movingTime = movingTime;
	}
    
    public long getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}
	/**
	 * Returns distance as measured by GPS sensor
	 * @return GPS distance
	 */
   	public double getGpsDistance() {
		return gpsDistance;
	}
  	
  	/**
	 * sets current distance measured by GPS sensor
	 * @param gpsDistance distance measured by GPS
	 */
	public void setGpsDistance(double gpsDistance) {
		this.gpsDistance = gpsDistance;
	}
    public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}
	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}
	public void setLastAbsDistance(double lastAbsDistance) {
		this.lastAbsDistance = lastAbsDistance;
	}
	public void setTotalElevationGain(double elevationGain) {
		this.elevationGain = elevationGain;
	}
	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public void setLastSpeed(double lastSpeed) {
		this.lastSpeed = lastSpeed;
	}
	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}
	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}
	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	public long getLastTime() {
		return lastTime;
	}
	public String getName() {
		return name;
	}
	public void setNote(String note) {
		this.note = note;
	}
	/**
	 * Plain accessors for the in-memory row fields; the location ids start at -1 and nothing here
	 * validates them.
	 */
	public long getType() { return type; }
	public void setType(long type) { this.type = type; }
	public long getProfileId() { return profileId; }
	public void setProfileId(long profileId) { this.profileId = profileId; }
	public double getBeginDistance() { return beginDistance; }
	public void setBeginDistance(double distance) { beginDistance = distance; }
	public double getMaxAltitude() { return maxAltitude; }
	public void setMaxAltitude(double altitude) { maxAltitude = altitude; }
	public double getMinAltitude() { return minAltitude; }
	public void setMinAltitude(double altitude) { minAltitude = altitude; }
	public int getTrackId() { return trackId; }
	public void setTrackId(int trackId) { this.trackId = trackId; }
	public long getStartLocationId() { return startLocationId; }
	public void setStartLocationId(long id) { startLocationId = id; }
	public long getEndLocationId() { return endLocationId; }
	public void setEndLocationId(long id) { endLocationId = id; }
	public long getMaxLocationId() { return maxLocationId; }
	public void setMaxLocationId(long id) { maxLocationId = id; }
	public long getLastIdleTime() { return lastIdleTime; }
	public void setLastIdleTime(long time) { lastIdleTime = time; }
	public boolean getMovingFlag() { return movingFlag; }
	public void setMovingFlag(boolean moving) { movingFlag = moving; }
	public String getNote() {
		return note;
	}
	public int getReset() {
		return reset;
	}
	public long getResetTime() {
		return resetTime;
	}
	
	public boolean isFinished() {
		return finished;
	}
	public boolean isTrackable() {
		return trackable;
	}
	public long getBeginTime() {
		return beginTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public long getTotalTime() {
		return totalTime;
	}
	public long getMovingTime() {
		return movingTime;
	}
	public double getTotalDistance() {
		return totalDistance;
	}
	public double getMaxDistance() {
		return maxDistance;
	}
	public double getLastAbsDistance() {
		return lastAbsDistance;
	}
	public double getTotalElevationGain() {
		return elevationGain;
	}
	public double getElevationLoss() {
		return elevationLoss;
	}
	public double getMaxSpeed() {
		return maxSpeed;
	}
	public double getLastSpeed() {
		return lastSpeed;
	}
	public double getAverageSpeed() {
		return averageSpeed;
	}
	
	public Location getStartLocation() {
		return startLocation;
	}
	
	public Location getEndLocation() {
		return endLocation;
	}
	
	/**
	 * Only sets the flag; times and totals are left to the caller.
	 */
	public void finish() {
		this.finished = true;
	}
	
	public String getStartAddress() {
		return startAddress;
	}
	
	public String getEndAddress() {
		return endAddress;
	}
	
	public boolean isPending() {
		return pending;
	}

	public String getKey() {
		return key;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	/**
	 * Sets current measured raw speed
	 * @param speed raw speed
	 */
	public void setRawSpeed(double speed) {
		this.rawSpeed = speed;
	}


    public double getRawSpeed() {
    	return rawSpeed;
    }

	/**
	 * Stores the location first, then, under startLock, fires a lookup parked by
	 * lookupStartAddress. It does so only if a task exists and the new location is non-null and
	 * not a "none" placeholder. The pending flag is cleared before execute so a repeated call
	 * cannot start the request again, and start listeners receive status 1 with progress 0.
	 */
	public void setStartLocation(Location l) {
		startLocation =l;
		synchronized (startLock) {
	    	if ( startPending && startLookupTask != null && l != null && !startLocation.getProvider().equals("none")) {
	    		startPending = false;
		    	startLookupTask.execute(new LookupRequest(startLocation, 100, this));
		    	notifyListeners(0, 1, 0);
	    	}
		}
	}
	
	/**
	 * Mirrors setStartLocation for the end point, using request type 200, endLock and the end
	 * listeners.
	 */
	public void setEndLocation(Location l) {
		this.endLocation = l;
		synchronized (endLock) {
			if ( endPending && endLookupTask != null && l != null && !endLocation.getProvider().equals("none")) {
				endPending = false;
		    	endLookupTask.execute(new LookupRequest(endLocation, 200, this));
		    	notifyListeners(1, 1, 0);
			}
		}
	}
	
	public long getAddressTime() {
		return addressTime;
	}
	
	public void setAddressTime(long addressTime) {
		this.addressTime = addressTime;
	}
	
	public void setElevationLossField(double elevationLoss) {
		this.elevationLoss = elevationLoss;
	}
	
	/**
	 * Joins the address lines with a newline between each pair and skips null lines, so an address
	 * whose highest line index is -1 gives an empty string. A null last line leaves a trailing
	 * newline after the line before it.
	 */
	public static String formatAddress(Address addr) {
		StringBuilder sbaddr = new StringBuilder();
		int maxi = addr.getMaxAddressLineIndex();
		for (int i = 0; i <= maxi; ++i) {
			if ( addr.getAddressLine(i) != null && i < maxi ) {
				sbaddr.append(addr.getAddressLine(i));
				sbaddr.append('\n');
			} else if (addr.getAddressLine(i) != null)
				sbaddr.append(addr.getAddressLine(i));
		}
		return sbaddr.toString(); 
	}
	
	/**
	 * Types other than 0 and 1 are ignored, and removing a listener that is not registered does
	 * nothing.
	 */
	public void removeListener(int type, StatusListener l) {
		if ( type == 0) {
			synchronized (startListeners) {
				startListeners.remove(l);
			}
		} else if ( type == 1 ) {
			synchronized (endListeners) {
				endListeners.remove(l);
			}
		}
    }
    
	/**
	 * Reports every result to the listeners first, as type 0 for request 100 and type 1 for any
	 * other request. Only result 2 goes on to read the address list; any other result leaves the
	 * task reference in place, so getLookupState and the running checks still see it.
	 */
	@Override
	public void onAddressResult(AddressLookupTask task, int requestType,
			int result, int number, List<Address> addressList, String error) {
		// tell our listeners that we have result
		notifyListeners(requestType == 100 ? 0 : 1, result, number);
		
		if ( result != 2 )
			return;

		// Only the first address is used. A null or empty list takes the no-address path, which
		// stores the error text and sets the address to null rather than empty.
		if (addressList != null && addressList.size() > 0) {
			Address addr = addressList.get(0);
		
			if ( requestType == 100 ) {
				// After a successful result the task reference is cleared, so the next
				// lookupStartAddress creates a new task.
				startAddress = formatAddress(addr);
				synchronized(startLock) {
	        		startLookupTask = null;
	        	}
			} else if (requestType == 200) {
				endAddress = formatAddress(addr);
				synchronized(endLock) {
					endLookupTask = null;
	        	}
			}
		} else { // did not get address
			if ( requestType == 100 ) { //startAddress not found
				startAddressError = error;
				startAddress = null;
				
				// A null error text is stored as null, without wrapping.
				if (startAddressError != null)
					startAddressError = UtilityHelpers.wrapText(startAddressError, 20);
				synchronized(startLock) {
            		startLookupTask = null;
            	}
            } else if ( requestType == 200 ) { //endAddress not found
            	endAddressError = error;
            	endAddress = null;
            	
            	if (endAddressError != null)	
            		endAddressError = UtilityHelpers.wrapText(endAddressError, 20);
            	synchronized(endLock) {
            		endLookupTask = null;
            	}
            }
		}
	}
	
	/**
	 * A listener already in the list is not added again, so it is notified once per event; types
	 * other than 0 and 1 are ignored. The else pairs with the type 0 test because the synchronized
	 * block counts as a single statement.
	 */
	public void addListener(int type, StatusListener l) {
		if ( type == 0 )
			synchronized (startListeners) {
				if ( !startListeners.contains(l))
					startListeners.add(l);
			}
		else if ( type == 1 )
			synchronized (endListeners) {
				if ( !endListeners.contains(l))
					endListeners.add(l);
			}
	}
	
	/**
	 * Packs the task state into the low bits and adds the count shifted left by four, so state 1
	 * with count 3 gives 1 + 48 = 49. With no task the result is 0.
	 */
	public int getLookupState(int kind) {
		int state = 0;
		if ( kind == 0) {
			synchronized (startLock) {
				if ( startLookupTask != null)
					state = startLookupTask.getState() + (startLookupTask.getCount() << 4);
			}
		} else if ( kind == 1) {
			synchronized (endLock) {
				if ( endLookupTask != null)
					state = endLookupTask.getState() + (endLookupTask.getCount() << 4);
			}
		}
		
		return state;
	}
	
	/**
	 * Returns true only while the task reports state 1. Any other existing task is cancelled and
	 * dropped as a side effect, so this call also clears a finished or idle lookup.
	 */
	public boolean isEndLookupRunning() {
		synchronized (endLock) {
			if ( endLookupTask != null && endLookupTask.getState() == 1)
				return true;
			if ( endLookupTask != null ) {
				endLookupTask.cancel(true);
				endLookupTask = null;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing without a network. Under endLock it reuses or creates the task and attaches the
	 * context. With no usable end location, null or a "none" placeholder, it parks the request for
	 * setEndLocation; otherwise it executes request type 200 and notifies the end listeners with
	 * status 1.
	 */
	public void lookupEndAddress(Context context) {
		synchronized (this) {
			if ( !UtilityHelpers.isNetworkAvailable(context))
				return;
			
			synchronized (endLock) {
				if ( endLookupTask == null )
					endLookupTask = new AddressLookupTask();

				endLookupTask.context = context;
				if ( endLocation == null || endLocation.getProvider().equals("none")) {
					endPending = true;
					return;
				}
				try {
					endLookupTask.execute(new LookupRequest(endLocation, 200, this));
					notifyListeners(1, 1, 0);
				} catch (IllegalStateException ice) {
					// the task may already have been executed
					Log.d("TripStatus", "Try to execute existing task endAD");
				}
			}
		}
	}
	
	/**
	 * Same rule as isEndLookupRunning: state 1 means running, and any other task is cancelled and
	 * dropped.
	 */
	public boolean isStartLookupRunning() {
		synchronized (startLock) {
			if ( startLookupTask != null &&  startLookupTask.getState() == 1)
				return true;
			if ( startLookupTask != null ) {
				startLookupTask.cancel(true);
				startLookupTask = null;
			}
		}
		return false;
	}
    
	/**
	 * Works like lookupEndAddress, but only a null start location parks the request, and a "none"
	 * placeholder is handed to the lookup as is. The outer lock on this is shared with
	 * lookupEndAddress, so the setup of the two requests never overlaps.
	 */
	public void lookupStartAddress(Context context) {
		synchronized (this) {
			if ( !UtilityHelpers.isNetworkAvailable(context))
				return ;
			
			synchronized (startLock) {
				if ( startLookupTask == null )
					startLookupTask = new AddressLookupTask();
				startLookupTask.context = context;
				
				if ( startLocation == null ) {
					startPending = true; // special case when normal location has not been set at our start
					return ;
				}

				try {
					startLookupTask.execute(new LookupRequest(startLocation, 100, this));
					notifyListeners(0, 1, 0);
				} catch (IllegalStateException ice) {
					// the task may already have been executed
				}
			}
		}
	}
    /**
     * Cancels running Start Lookup
     */
    public void cancelStartLookup() {
    	// The reference is dropped right after cancel(true), so the next lookupStartAddress builds
    	// a fresh task.
    	synchronized (startLock) {
	    	if ( startLookupTask != null ) {
	    		startLookupTask.cancel(true);// try to interrupt. no use to wait
	    		startLookupTask = null;
	    	}
    	}
    }
	
    /**
     * Cancels running End Lookup
     */
    public void cancelEndLookup() {
    	// Same as cancelStartLookup, for the end task under endLock.
    	synchronized (endLock) {
	    	if ( endLookupTask != null ) {
	    		endLookupTask.cancel(true);// try to interrupt. no use to wait
	    		endLookupTask = null;
	    	}
    	}
    }
    
	public void reset() {
		// resetTime records when the reset happened. The name, note, key, reset mode, elevation
		// loss, raw speed, listeners and lookup tasks are kept.
		resetTime = System.currentTimeMillis();
		finished = false;
    	pending = false;

		beginTime = -1L;
		endTime   = -1L;
		totalTime = 0L;
    	movingTime = 0L;
    	addressTime = 0L;
    	maxTime = -1;
    	
    	gpsDistance = 0.0d;
    	totalDistance = 0.0d;
    	maxDistance = -1;
    	lastAbsDistance = 0.0d;
    	elevationGain = 0.0d;
    	trackable = true;
    	
    	maxSpeed = 0.0d;
    	lastSpeed = 0.0d;
    	averageSpeed = 0.0d;
    	
    	// The track is dropped rather than cleared. The addresses become null rather than empty;
    	// serialize, saveToFile and toCsv each handle null.
    	track = null;
    	
    	startLocation = null;
    	startAddress = null;
    	
    	endLocation = null;
    	endAddress = null;
    	
    	currentLocation = null;
	}
	
	public void setCurrentLocation(Location loc) {
		this.currentLocation = loc;
	}
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	public String toCsv(Context context, Resources res, boolean isPro, boolean isHeader) {
		// Refreshes the unit factors and labels from the current profile before any number is
		// written; res is used both by loadUnits and for the header text.
		loadUnits(context, res);
		StringBuilder sb = new StringBuilder();
		
		// One calendar is reused: first for the begin time, then moved to the end time.
		Calendar c = UtilityHelpers.getUtcCalendar(beginTime);
		
		// Unit labels are wrapped in parentheses, the form the CSV constructor compares against.
		String strSpeedUnits = "(" + speedUnitLabel + ")" + ",";
		String strDstanceUnits = "(" + distanceUnitLabel + ")" + ",";
		
		// The header adds a unit column after the distance heading and after each speed heading.
		// Without a pro export the coordinate, address and time headings are marked "(Pro)", but
		// both variants carry the same columns.
		if ( isHeader ) {
			sb.append(res.getString(ResourceIds.csv_trip_name));
			sb.append(res.getString(ResourceIds.csv_trip_begin_time));
			sb.append(res.getString(ResourceIds.csv_trip_begin_date));
			sb.append(res.getString(ResourceIds.csv_trip_end_time));
			sb.append(res.getString(ResourceIds.csv_trip_end_date));
			sb.append(res.getString(ResourceIds.csv_trip_distance));
			sb.append(strDstanceUnits);
			sb.append(res.getString(ResourceIds.csv_trip_duration));
			sb.append(res.getString(ResourceIds.csv_trip_avr_speed));
			sb.append(strSpeedUnits );
			sb.append(res.getString(ResourceIds.csv_trip_mavr_speed));
			sb.append(strSpeedUnits);
			
			sb.append(res.getString(ResourceIds.csv_trip_max_speed));
			sb.append(strSpeedUnits);
			
			if ( isPro ) {
				sb.append(res.getString(ResourceIds.csv_trip_begin_coord_lat)); sb.append(',');
				sb.append(res.getString(ResourceIds.csv_trip_begin_coord_lon)); sb.append(',');
				sb.append(res.getString(ResourceIds.csv_trip_begin_addr)); sb.append(',');
				
				sb.append(res.getString(ResourceIds.csv_trip_end_coord_lat)); sb.append(',');
				sb.append(res.getString(ResourceIds.csv_trip_end_coord_lon)); sb.append(',');
				sb.append(res.getString(ResourceIds.csv_trip_end_addr)); sb.append(',');
				
				sb.append(res.getString(ResourceIds.csv_trip_moving_time)); sb.append(',');
				sb.append(res.getString(ResourceIds.csv_trip_idle_time)); sb.append(',');
				sb.append('\n');
			} else {
				sb.append(res.getString(ResourceIds.csv_trip_begin_coord_lat)); sb.append("(Pro),");
				sb.append(res.getString(ResourceIds.csv_trip_begin_coord_lon)); sb.append("(Pro),");
				sb.append(res.getString(ResourceIds.csv_trip_begin_addr)); sb.append("(Pro),");
				
				sb.append(res.getString(ResourceIds.csv_trip_end_coord_lat)); sb.append("(Pro),");
				sb.append(res.getString(ResourceIds.csv_trip_end_coord_lon)); sb.append("(Pro),");
				sb.append(res.getString(ResourceIds.csv_trip_end_addr)); sb.append("(Pro),");
				
				sb.append(res.getString(ResourceIds.csv_trip_moving_time)); sb.append("(Pro),");
				sb.append(res.getString(ResourceIds.csv_trip_idle_time)); sb.append("(Pro),");
				
				sb.append('\n');
			}
		}
		
		// add trip name
		sb.append(name);
		sb.append(','); 
		// Time and date are written without zero padding, as hours:minutes:seconds and
		// day/month/year with a 1-based month, the form parseDateTime reads back.
		sb.append(c.get(Calendar.HOUR_OF_DAY)); sb.append(":");
		sb.append(c.get(Calendar.MINUTE)); sb.append(":");
		sb.append(c.get(Calendar.SECOND)); sb.append(',');
		
		sb.append(c.get(Calendar.DAY_OF_MONTH)); sb.append("/");
		sb.append(c.get(Calendar.MONTH) + 1); sb.append("/");
		sb.append(c.get(Calendar.YEAR)); sb.append(',');
		
		UtilityHelpers.setCalendarUtc(c, endTime);
		sb.append(c.get(Calendar.HOUR_OF_DAY)); sb.append(":");
		sb.append(c.get(Calendar.MINUTE)); sb.append(":");
		sb.append(c.get(Calendar.SECOND)); sb.append(',');
		
		sb.append(c.get(Calendar.DAY_OF_MONTH)); sb.append("/");
		sb.append(c.get(Calendar.MONTH) + 1); sb.append("/");
		sb.append(c.get(Calendar.YEAR)); sb.append(',');
		
		// Distance is truncated, not rounded, to one decimal in the chosen unit: 12345 m at 0.001
		// gives floor(123.45) / 10 = 12.3.
		double dVal = Math.floor(totalDistance*distanceFactor*10.0d)/10.0d;
		sb.append(dVal); sb.append(',');
		
		// add duration
		long durationMillis = totalTime;
		// Total time becomes H:MM:SS with unbounded hours, so 3723000 ms prints as 1:02:03.
		long second = (durationMillis / 1000) % 60;
		long minute = ((durationMillis / 1000) / 60) % 60;
		long hour = (durationMillis / 1000) / 3600;
		sb.append(String.format(Locale.US, "%d:%02d:%02d", hour, minute, second)); sb.append(',');
		
		// Speeds are truncated to two decimals after conversion.
		dVal = Math.floor(averageSpeed*speedFactor*100.0d)/100.0d;
		sb.append(dVal); sb.append(',');
		
		// Moving average speed is the total distance over whole moving seconds: 12345 m over 3600
		// s is about 3.429 m/s, which times 3.6 gives 12.345, truncated to 12.34 km/h. Zero
		// distance, or less than one second of moving time, writes 0.0.
		double speed = totalDistance;
		if ( speed != 0.0d && movingTime/1000 != 0) {
			speed = speed/(movingTime/1000);
			speed = Math.floor(speed*speedFactor*100.0d)/100.0d;
			sb.append(speed); sb.append(',');
		} else {
			sb.append("0.0"); sb.append(',');
		}
		
		dVal = Math.floor(maxSpeed*speedFactor*100.0d)/100.0d;
		sb.append(dVal);
		
		if ( isPro ) { 
			sb.append(',');
			
			// A missing location leaves two empty columns and a null address one, so the column
			// count stays fixed. Location.convert with format 0 writes decimal degrees.
			if ( startLocation == null ) {
				sb.append(',');
				sb.append(',');
			} else {
				sb.append(Location.convert(startLocation.getLatitude(), 0)); sb.append(',');
				sb.append(Location.convert(startLocation.getLongitude(), 0)); sb.append(',');
			}
			
			// Newlines from formatAddress are replaced by spaces so the address stays on one CSV
			// line.
			if ( startAddress != null ) {
				sb.append(startAddress.replace('\n', ' ')); sb.append(',');
			} else
				sb.append(',');
			
			if ( endLocation == null ) {
				sb.append(',');
				sb.append(',');
			} else {
				sb.append(Location.convert(endLocation.getLatitude(), 0)); sb.append(',');
				sb.append(Location.convert(endLocation.getLongitude(), 0)); sb.append(',');
			}
			
			if ( endAddress != null ) {
				sb.append(endAddress .replace('\n', ' ')); sb.append(',');
			} else
				sb.append(',');
			
			// add moving duration
			durationMillis = movingTime;
			second = (durationMillis / 1000) % 60;
			minute = ((durationMillis / 1000) / 60) % 60;
			hour = (durationMillis / 1000) / 3600;
			sb.append(String.format(Locale.US,"%d:%02d:%02d", hour, minute, second)); sb.append(',');
			
			// add idle duration
			durationMillis = totalTime - movingTime;
			second = (durationMillis / 1000) % 60;
			minute = ((durationMillis / 1000) / 60) % 60;
			hour = (durationMillis / 1000) / 3600;
			sb.append(String.format(Locale.US,"%d:%02d:%02d", hour, minute, second));
		} else {
			// Without a pro export the eight extra columns are still present: six empty ones, then
			// 0 for moving time and 0 for idle time.
			sb.append(',');
			sb.append(',');
			sb.append(',');
			sb.append(',');
			sb.append(',');
			sb.append(',');
			sb.append(',');
			sb.append("0,");
			sb.append("0");
		}
		return sb.toString();
	}
	
	public void loadUnits(Context context, Resources resources) {
		// Units come from the current profile's preferences, stored as strings that hold integers,
		// so a non-numeric value throws NumberFormatException. Without preferences the previous
		// factors and labels stay, which for a fresh object means kilometres and km/h with empty
		// labels.
		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs == null)
			return;
		Integer.parseInt(prefs.getString("PREF_COORDINATES_FORMAT", "0"));
		// Code 1 is the default, so an unset preference selects miles; codes 1 and 2 share the
		// same factor and differ only in their label.
		distanceUnits = Integer.parseInt(prefs.getString("PREF_DISTANCE_UNITS", "1"));
		switch (distanceUnits) {
		case 1:
			distanceUnitLabel = resources.getString(ResourceIds.dist_units_miles_f);
			distanceFactor = 0.000621d;
			break;
		case 2:
			distanceUnitLabel = resources.getString(ResourceIds.dist_units_miles_y);
			distanceFactor = 0.000621d;
			break;
		case 3:
			distanceUnitLabel = resources.getString(ResourceIds.dist_units_naval);
			distanceFactor = 0.00054d;
			break;
		default:
			distanceUnitLabel = resources.getString(ResourceIds.dist_units_km);
			distanceFactor = 0.001d;
			break;
		}
		
		// Speed code 1, also the default, selects miles per hour, and unknown codes fall back to
		// km/h.
		speedUnits = Integer.parseInt(prefs.getString("PREF_SPEED_UNITS", "1"));
		switch (speedUnits) {
		case 1: // Miles
			speedUnitLabel = resources.getString(ResourceIds.speed_units_ml);
			speedFactor = 2.236936d;
			break;

		case 2: // Knots
			speedUnitLabel = resources.getString(ResourceIds.speed_units_knots);
			speedFactor = 1.943844d;
			break;

		default: // km/h
			speedUnitLabel = resources.getString(ResourceIds.speed_units_km);
			speedFactor = 3.6d;
			break;
		}
		
		prefs.getBoolean("PREF_24_CLOCK", false);
	}
}
