package com.valnozo.lib.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.valnozo.lib.Waypoint;

import java.util.Iterator;
import java.util.List;

/**
 * Data access to the tracks provider. Factory.get supplies the implementation.
 */
public interface TracksProviderUtils {
   static interface LocationIterator extends Iterator<Location>  {
   
      public void close();

      public long getLocationId();
   }

   /**
    * This must equal the authority registered in TracksProvider's UriMatcher.
    */
   public static final String AUTHORITY = "com.valnozo.ulysse";

   public Uri insertTrack(Track track);

   public boolean trackExists(long trackId);

   public Track getTrack(long trackId);

   public Track getLastTrack();

   public List<Track> getAllTracks();
   
   public Cursor getTracksCursor(String where);

   public void updateTrack(Track track);

   public void deleteTrack(long trackId);
   
   public ContentValues createContentValues(Track track);

   public void deleteAllTracks();

   public long getLastTrackId();

   public Location getLastLocation();

   public long getLastLocationId(long trackId);

   public long getFirstWaypointId(long trackId);

   public Waypoint getFirstWaypoint(long trackId);

   public Waypoint getNextStatisticsWaypointAfter(Waypoint waypoint);

   public Waypoint getWaypoint(long waypointId);

   public boolean updateWaypoint(Waypoint waypoint);

   public Uri insertWaypoint(Waypoint waypoint);

   public void deleteWaypoint(long waypointId);

   public Cursor getWaypointsCursor(long trackId, long startWaypointId, int maxWaypoints);

   public long getLastWaypointId(long trackId);

   public Location getLocation(long locationId);

   public Cursor getLocationsCursor(long trackId, long minLocationId, int maxLocations, boolean descending);

   public interface LocationFactory {
      public Location createLocation();
   }

   /**
    * Returns a new GPS Location on every call, so callers may keep the objects they get.
    */
   public static LocationFactory DEFAULT_LOCATION_FACTORY = new LocationFactory() {
      public Location createLocation() {
         return new Location(LocationManager.GPS_PROVIDER);
      }
   };

   public void fillLocation(Cursor locationsCursor, Location location);

   public Location createLocation(Cursor locationsCursor);

   /**
    * Hands out two reused TrackPoint objects in turn: index 1, then 0, then 1. A returned object
    * is overwritten two calls later, so a caller can rely only on the current and previous ones.
    */
   public class DoubleBufferedLocationFactory implements LocationFactory {
      private final Location[] locs;
      private int lastLoc;
      public DoubleBufferedLocationFactory() {
         // The array's runtime type is TrackPoint[]. Storing any other Location in it throws
         // ArrayStoreException.
         locs = new TrackPoint[] { 
               new TrackPoint(LocationManager.GPS_PROVIDER),
               new TrackPoint(LocationManager.GPS_PROVIDER) };
         lastLoc = 0;
      }
      public Location createLocation() {
         lastLoc = (lastLoc + 1) % locs.length;
         return locs[lastLoc];
      }
   }

   LocationIterator getLocationIterator(final long trackId, final long minLocationId, final boolean ascending, final LocationFactory locFactory);

   /**
    * Inserts a single location for an existing track.
    * 
    * @param location the location
    * @param trackId the associated track ID.
    * @return the URI of the newly inserted location.
    */
   public Uri insertTrackPoint(Location location, long trackId);

   /**
    * Bulk inserts locations into the track points table.
    * 
    * @param locations the source of the location values to insert
    * @param locationCount the location count to insert. Must be less than or equal to the number of
    *          locations provided in <code>locations</code>
    * @param trackId the track id that all locations are to be associated with
    * @return the number of locations inserted.
    */
   public int bulkInsertTrackPoints(Location[] locations, int locationCount, long trackId);

   /**
    * Implementation instance shared by all users of the TracksProviderUtils
    * interface. It can be replaced through overrideInstance.
    */
   public static class Factory {
      /**
       * A single static instance. overrideInstance changes what every later get call returns.
       */
      private static Factory instance = new Factory();

      public static TracksProviderUtils get(Context context) {
         // Each call builds a new implementation for the context's content resolver; nothing is
         // cached.
         return instance.newForContext(context);
      }

      public static Factory getInstance() {
         return instance;
      }

      public static void overrideInstance(Factory overrideInstance) {
         instance = overrideInstance;
      }

      /**
       * Creates the implementation for the given context. Subclasses can
       * override this to provide a specialized implementation.
       */
      protected TracksProviderUtils newForContext(Context context) {
         return new TracksProviderUtilsImpl(context.getContentResolver());
      }
   }
}
