package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackPoint;

import java.util.Iterator;
import java.util.List;

/**
 * AUTHORITY is the same authority string that SpeedometerProvider registers with its UriMatcher.
 */
public interface SpeedometerProviderUtils {

	// // //
	// Constants
	// // //
	
	public final String AUTHORITY = "com.valnozo.speedometer";
	/**
	 * Each call returns a new TrackPoint tagged with the GPS provider name.
	 */
	public final LocationFactory DEFAULT_LOCATION_FACTORY = new LocationFactory() {
        public Location createLocation() {
            return new TrackPoint(LocationManager.GPS_PROVIDER);
        }
    };
	

	// // //
	// Trip, profile management
	// // //	
    
    public TripStatus getMeter(long meterId);
	
	public TripStatus getLastMeter();
	
	public List<TripStatus> getAllMeters();
	
	public Cursor getMeterCursor(String where, String[] whereArgs, String sortBy);

	public Uri insertMeter(TripStatus meter);
	
	public void updateMeter(TripStatus meter);

	public void deleteAllMeters();
	
	public void deleteMeter(long meterId);
	
	public TripStatus createMeter(Cursor cursor);
	
	
    public Profile getProfile(long profileId);
	
	public Profile getCurrentProfile();
	
	public List<Profile> getAllProfiles();
	
	public Cursor getProfileCursor(String where, String[] whereArgs, String sortBy);

	public Uri insertProfile(Profile profile);
	
	public void updateProfile(Profile profile);

	public void deleteAllProfiles();
	
	public Profile createProfile(Cursor cursor);
	
	public void deleteProfile(long profileId);
	
	// // //
	// Track management
	// // //

	public Uri insertTrackPoint(Location location, long trackId);

	/**
	 * minTrackPointId sets the starting point id, maxSize caps the number of rows, and descending
	 * reverses the order.
	 */
	public Cursor getTrackPointCursor(long trackId, long minTrackPointId, int maxSize, boolean descending);
	
    /**
     * Creates a track from the cursor.
     * 
     * @param cursor points to a track
     * @return a track
     */
	public Track createTrack(Cursor cursor);
    
    /**
     * Creates a track point from the cursor.
     * 
     * @param cursor points to a track point
     * @return a track point
     */
    public Location createTrackPoint(Cursor cursor);

	/**
	 * Inserts a list of track points.
	 * 
	 * @param trackPoints the track points array
	 * @param length the number of track points to insert
	 * @param trackId track id of the track points
	 */
	public int bulkInsertTrackPoint(Location[] trackPoints, int length, long trackId);

	public long getFirstTrackPointId(long trackId);

	public long getLastTrackPointId(long trackId);

	public Location getLastValidTrackPoint();

	public Location getLastValidTrackPoint(long trackId);

	/**
	 * Inserts a track.
	 * 
	 * @param track an empty track
	 * @return the track URI
	 */
	public Uri insertTrack(Track track);
	
	public Track getTrack(long trackId);
    
	/**
	 * Gets the last track.
	 *  
	 * @return the last track
	 */
	public Track getLastTrack();

	/**
	 * Gets tracks in the database.
	 * 
	 * @param selection The selection
	 * @param selectionArgs The arguments for the selection
	 * @param sortOrder The sort order of the resulting tracks
	 * @return a cursor with tracks
	 */
	public Cursor getTrackCursor(String selection, String[] selectionArgs, String sortOrder);

	/**
	 * Gets all the tracks in the database.
	 * @return a list of tracks
	 */
	public List<Track> getAllTracks();

	/**
	 * Returns an iterator of {@link Location} of a track.
	 *
	 * @param trackId the track id
	 * @param startId the starting track point id
	 * @param descending true to listing track points from last to first
	 * @param locationFactory a location factory
	 * @return an iterator of {@link Location} of a track
	 */
	public LocationIterator getTrackPointLocationIterator(long trackId, long startId, boolean descending, LocationFactory locationFactory);

	/**
	 * Updates a track.
	 * 
	 * @param track the track
	 */
	public void updateTrack(Track track);

	/**
	 * Deletes a track.
	 * 
	 * @param trackId the track id
	 */
	public void deleteTrack(long trackId);

	/**
	 * Deletes all the tracks.
	 */
	public void deleteAllTracks();
	
	
	/**
	 * Callers should call close once iteration is finished.
	 */
	public interface LocationIterator extends Iterator<Location> {

	    /**
	     * Closes the iterator.
	     */
	    public void close();

	    /**
	     * Gets the current location id.
	     */
	    public long getLocationId();
	}

	/**
	 * Factory class for creating location instances.
	 */
	public interface LocationFactory {

	    /**
	     * Creates a location.
	     */
	    public Location createLocation();
	}

	
	/**
	 * A process-wide holder. overrideInstance replaces the instance for every later get call,
	 * including calls made through other contexts.
	 */
	public static class Factory {
		private static Factory instance = new Factory();
		
	    public static Factory getInstance() {
			return instance;
		}
		
	    public static void overrideInstance(Factory factory) {
			instance = factory;
		}
	
	    /**
	     * Protected so that a subclass passed to overrideInstance can return another
	     * implementation.
	     */
	    protected SpeedometerProviderUtils newForContext(Context context) {
	    	
	        return new SpeedometerProviderUtilsImpl(context.getContentResolver());
	    }

		/**
		 * Builds a new utils object on every call, bound to the given context's ContentResolver.
		 */
		public static SpeedometerProviderUtils get(Context context) {
			return instance.newForContext(context);
		}
	}
	
}
