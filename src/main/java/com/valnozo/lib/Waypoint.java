/*
 * Stores a named point with times, a radius, an icon and two locations, and passes it between
 * Android components as a Parcelable. writeToParcel and Creator must handle the same fields in the
 * same order, starting with a version int.
 */
package com.valnozo.lib;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;

public class Waypoint implements Parcelable {
	private long key;
	private long createdAt;

	private String name = "";
	private String description = "";
	private String type = "";
	private String note = "";
	private long time = 0;
	private long duration = 0;
	private float radius = 0.0f;
	private String icon = "";
	
	private Location location;
	private Location target;
	private float accuracy = 0f;
	
	/**
	 * One shared placeholder Location, used for both the location and the target of every newly
	 * built waypoint until they are replaced.
	 */
	private static final Location emptyLocation = new Location("EMPTY_LOC"); 
	
	private long updatedAt = 0;
	
	public Waypoint() {
		location = emptyLocation;
		target = emptyLocation;
		type = "WAYPOINT";
		createdAt = System.currentTimeMillis();
	}
	
	public String toString() {
		// Formats time as hour and minute separated by a dot, in the default time zone and locale.
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm");
		
		return type + ": " + sdf.format(time) +": " + location.toString() + " "+ name;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Written first so readers can tell layouts apart; Creator reads it and does not act on
		// it.
		dest.writeInt(1);	// version
		
		dest.writeLong(key);
		dest.writeLong(createdAt);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(note);
		dest.writeLong(time);
		dest.writeLong(duration);
		dest.writeFloat(radius);
		dest.writeString(icon);
		// Written with flags 0; Creator reads both back using this class's class loader.
		dest.writeParcelable(location, 0);
		dest.writeParcelable(target, 0);
		dest.writeFloat(accuracy);
		dest.writeLong(updatedAt);
	}

	public int describeContents() {
		return 0;
	}

    public static final Waypoint.Creator CREATOR = new Waypoint.Creator();

    /**
     * Recreates a Waypoint from the values written by writeToParcel.
     */
    public static class Creator implements Parcelable.Creator<Waypoint> {
        public Waypoint createFromParcel(Parcel in) {
        	// Starts from the default constructor, so createdAt and the placeholder locations are
        	// set before the parcel's values overwrite them.
        	Waypoint wpt = new Waypoint();
            
            @SuppressWarnings("unused")
			int version = in.readInt();
            
            ClassLoader myLoader = Waypoint.Creator.class.getClassLoader();
            
            wpt.key = in.readLong();
            wpt.createdAt = in.readLong();
            wpt.name = in.readString();
            wpt.description = in.readString();
            wpt.type = in.readString();
            wpt.note = in.readString();
            wpt.time = in.readLong();
            wpt.duration = in.readLong();
            wpt.radius = in.readFloat();
            wpt.icon = in.readString();
            wpt.location = in.readParcelable(myLoader);
            wpt.target = in.readParcelable(myLoader);
            wpt.accuracy = in.readFloat();
            wpt.updatedAt = in.readLong();
            
            return wpt;
        }

        public Waypoint[] newArray(int size) {
            return new Waypoint[size];
        }
    }
}
