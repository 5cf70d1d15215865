/*
 * Maps track locations between Android Location or TrackPoint2 objects and rows of the location
 * content provider, reached through the ContentResolver given to the constructor. Writes go
 * through the two createContentValues overloads, which store latitude and longitude as degrees
 * times 1E6 and put optional fields only when the source reports them. Reads go through
 * createLocation or createTrackPoint, which divide by 1E6 again and set only the columns that are
 * not null. The single-row lookups and getAllLocations open a cursor, convert its rows and close
 * it, while the public getLocationCursor hands its cursor to the caller still open.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.core.database.MetersColumns;
import com.valnozo.lib.track.TrackPoint2;

import java.util.ArrayList;
import java.util.List;

public class LocationProviderUtilsImpl implements LocationProviderUtils {

	private static final String TAG = "LocationProviderUtilsImpl";
	
	private final ContentResolver contentResolver;
	
	public LocationProviderUtilsImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
	
	/**
	 * Converts a Location to column values without an _id, so insert leaves the key to the
	 * provider and update relies on its selection alone. Coordinates are scaled to millionths of a
	 * degree, so latitude 52.123456 is stored as 52123456.0. Elevation, accuracy, speed and
	 * bearing are left out, not set to zero, when the Location lacks them.
	 */
	private ContentValues createContentValues(Location location) {
        ContentValues values = new ContentValues();
                        
        values.put("longitude", location.getLongitude()*1E6);
        values.put("latitude", location.getLatitude()*1E6);
        values.put("time", location.getTime());
        values.put("provider", location.getProvider());
        if (location.hasAltitude())
        	values.put("elevation", location.getAltitude());
        if (location.hasAccuracy())
        	values.put("accuracy", location.getAccuracy());
        if (location.hasSpeed())
        	values.put("speed", location.getSpeed());
        if (location.hasBearing())
        	values.put("bearing", location.getBearing());                
        
        return values;
    }
	
	/**
	 * Same mapping as the Location overload, plus _id when the point's id is zero or more.
	 * Inserting a point that already has an id therefore writes that id, while an id of -1 leaves
	 * the key to the provider. Scale and mgrs are not written.
	 */
	private ContentValues createContentValues(TrackPoint2 location) {
        ContentValues values = new ContentValues();
        
        if (location.getId() >= 0)
        	values.put("_id", location.getId());
        
        values.put("longitude", location.getLongitude()*1E6);
        values.put("latitude", location.getLatitude()*1E6);
        values.put("time", location.getTime());
        values.put("provider", location.getProvider());
        if (location.hasAltitude())
        	values.put("elevation", location.getAltitude());
        if (location.hasAccuracy())
        	values.put("accuracy", location.getAccuracy());
        if (location.hasSpeed())
        	values.put("speed", location.getSpeed());
        if (location.hasBearing())
        	values.put("bearing", location.getBearing());                
        
        return values;
    }
	
	/**
	 * A null projection selects all columns, which createLocation and createTrackPoint need
	 * because they look up every column they read.
	 */
	private Cursor getLocationCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(LocationColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }
	
	@Override
	public Location createLocation(Cursor c) {
        // Each lookup throws if the cursor lacks the column, so the cursor must carry all eight
        // columns even when their values are null.
        final int lonCol = c.getColumnIndexOrThrow("longitude");
        final int latCol = c.getColumnIndexOrThrow("latitude");
        final int timeCol = c.getColumnIndexOrThrow("time");
        final int providerCol = c.getColumnIndexOrThrow("provider");
        final int bearingCol = c.getColumnIndexOrThrow("bearing");
        final int altitudeCol = c.getColumnIndexOrThrow("elevation");
        final int accuracyCol = c.getColumnIndexOrThrow("accuracy");
        final int speedCol = c.getColumnIndexOrThrow("speed");
        
        // Starts with an empty provider name, which is replaced only when the provider column is
        // not null.
        Location p = new Location("");
        
        if (!c.isNull(lonCol)) {
        	// Read as an int and divided, reversing the 1E6 scaling used on write: 52123456
        	// becomes 52.123456 degrees.
        	p.setLongitude((double)(c.getInt(lonCol))/1E6);
        }
        if (!c.isNull(latCol)) {
        	p.setLatitude((double)(c.getInt(latCol))/1E6);
        }
        if (!c.isNull(timeCol)) {
        	p.setTime(c.getLong(timeCol));
        }
        if (!c.isNull(altitudeCol)) {
        	p.setAltitude(c.getFloat(altitudeCol));
        }
        if (!c.isNull(accuracyCol)) {
        	p.setAccuracy(c.getFloat(accuracyCol));
        }
        if (!c.isNull(speedCol)) {
        	p.setSpeed(c.getFloat(speedCol));
        }
        if (!c.isNull(bearingCol)) {
        	p.setBearing(c.getFloat(bearingCol));
        }
        if (!c.isNull(providerCol)) {                
            p.setProvider(c.getString(providerCol));
        }


        return p;
    }

	@Override
	public TrackPoint2 createTrackPoint(Cursor c) {
		// Reads only the current row; the cursor is neither moved nor closed here.
		final int idCol = c.getColumnIndexOrThrow("_id");
		final int lonCol = c.getColumnIndexOrThrow("longitude");
        final int latCol = c.getColumnIndexOrThrow("latitude");
        final int timeCol = c.getColumnIndexOrThrow("time");
        final int providerCol = c.getColumnIndexOrThrow("provider");
        final int mgrsCol = c.getColumnIndexOrThrow("mgrs");
        final int bearingCol = c.getColumnIndexOrThrow("bearing");
        final int altitudeCol = c.getColumnIndexOrThrow("elevation");
        final int accuracyCol = c.getColumnIndexOrThrow("accuracy");
        final int speedCol = c.getColumnIndexOrThrow("speed");
        final int scaleCol = c.getColumnIndexOrThrow("scale");
        
        // These defaults apply when a column is null: id -1, coordinates 0 and an empty mgrs
        // string.
        long id = -1;
        double lon = 0;
		double lat = 0;
		String mgrs = "";
        if (!c.isNull(idCol)) {
        	id = c.getLong(idCol);
        }
        if (!c.isNull(lonCol)) {
	        lon = (double)(c.getInt(lonCol))/1E6;
	    }
	    if (!c.isNull(latCol)) {
	    	lat = (double)(c.getInt(latCol))/1E6;
	    }
		
		if (!c.isNull(mgrsCol)) {
			mgrs = c.getString(mgrsCol);
		}
				
		// The id, position and mgrs go through the constructor; every other field is set
		// afterwards, and only when its column holds a value.
		TrackPoint2 p = new TrackPoint2(id, lat, lon, mgrs);
        
        if (!c.isNull(providerCol)) {                
            p.setProvider(c.getString(providerCol));
        }

        if (!c.isNull(timeCol)) {
        	p.setTime(c.getLong(timeCol));
        }
        if (!c.isNull(altitudeCol)) {
        	p.setAltitude(c.getFloat(altitudeCol));
        }
        if (!c.isNull(accuracyCol)) {
        	p.setAccuracy(c.getFloat(accuracyCol));
        }
        if (!c.isNull(speedCol)) {
        	p.setSpeed(c.getFloat(speedCol));
        }
        if (!c.isNull(bearingCol)) {
        	p.setBearing(c.getFloat(bearingCol));
        }
        if (!c.isNull(scaleCol)) {
        	p.setScale(c.getInt(scaleCol));
        }


        return p;
    }

	@Override
	public void delete(long id) {
		// Looks the row up first and returns without deleting when no row has this id, which
		// includes any negative id.
		TrackPoint2 location = getTrackPoint(id);
       
        if (location == null) return;
        
        final String selection = "_id=?";
        final String[] selectionArgs = new String[] {Long.toString(id) };
        contentResolver.delete(LocationColumns.CONTENT_URI, selection, selectionArgs);

	}

	@Override
	public void deleteAllLocations() {
		// A null selection matches every row of the location table.
		final String selection = null;
        final String[] selectionArgs = null;
        contentResolver.delete(LocationColumns.CONTENT_URI, selection, selectionArgs);
		
	}

	@Override
	public List<TrackPoint2> getAllLocations() {
		// Rows are ordered by _id ascending, and a null cursor yields an empty list rather than
		// null.
		Cursor c = getLocationCursor(null, null, null, "_id");
        ArrayList<TrackPoint2> results = new ArrayList<TrackPoint2>();
        if (c != null) {
            results.ensureCapacity(c.getCount());
            if (c.moveToFirst()) {
                do {
                    results.add(createTrackPoint(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        return results;
	}

	@Override
	public Location getLocation(long id) {
		// Negative ids are rejected before any query, so -1, the id a point gets when its row had
		// no _id, never reaches the provider.
		if (id < 0) return null;

	        Cursor c = null;
	        try {
	            final String selection = "_id=?";
	            final String[] selectionArgs = new String[] { Long.toString(id) };
	            c = getLocationCursor(null, selection, selectionArgs, "_id");
	            // On a fresh cursor moveToNext lands on the first row, and only that row is
	            // converted. The finally block closes the cursor on both the return and the null
	            // path.
	            if (c != null && c.moveToNext()) {
	                return createLocation(c);
	            } else {
	                return null;
	            }
	        } finally {
	            if (c != null) {
	                c.close();
	            }
	        }
	}

	@Override
	public Cursor getLocationCursor(String selection, String[] selectionArgs, String sortOrder) {
		// The returned cursor is open and belongs to the caller, who must close it.
		return getLocationCursor(null, selection, selectionArgs, sortOrder);
	}

	@Override
	public TrackPoint2 getTrackPoint(long id) {
		if (id < 0) return null;

        Cursor c = null;
        try {
            final String selection = "_id=?";
            final String[] selectionArgs = new String[] { Long.toString(id) };
            c = getLocationCursor(null, selection, selectionArgs, "_id");
            if (c != null && c.moveToNext()) {
                return createTrackPoint(c);
            } else {
                return null;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
	}

	@Override
	public Uri insert(Location location) {
		ContentValues values = createContentValues(location);
        return contentResolver.insert(LocationColumns.CONTENT_URI, values);
	}
	
	@Override
	public Uri insert(TrackPoint2 location) {
		ContentValues values = createContentValues(location);
        return contentResolver.insert(LocationColumns.CONTENT_URI, values);
	}

	@Override
	public void update(long id, Location location) {
		ContentValues values = createContentValues(location);
        final String selection = "_id=?";
        final String[] selectionArgs = new String[] { Long.toString(id) };
        contentResolver.update(LocationColumns.CONTENT_URI, values, selection, selectionArgs);

	}

	@Override
	public void update(TrackPoint2 location) {
		ContentValues values = createContentValues(location);
        final String selection = "_id=?";
        // The point's own id selects the row, and createContentValues also writes it into _id when
        // it is zero or more.
        final String[] selectionArgs = new String[] { Long.toString(location.getId()) };
        contentResolver.update(LocationColumns.CONTENT_URI, values, selection, selectionArgs);

	}
}
