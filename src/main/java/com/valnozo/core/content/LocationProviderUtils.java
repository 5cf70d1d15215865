package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.valnozo.lib.track.TrackPoint2;

import java.util.List;

/**
 * Reads and writes track location rows through the content provider, as Location or TrackPoint2
 * objects.
 */
public interface LocationProviderUtils {

	/**
	 * Same authority string as ProfileProviderUtils; both talk to one provider.
	 */
	public static final String AUTHORITY = "com.valnozo.speedometer";
	
	public Location createLocation(Cursor c);
    public TrackPoint2 createTrackPoint(Cursor c);
    public void delete(long id);
    public void deleteAllLocations();
    public List<TrackPoint2> getAllLocations();
    public Location getLocation(long id);
    public Cursor getLocationCursor(String selection, String[] selectionArgs, String sortOrder);
    public TrackPoint2 getTrackPoint(long id);
    public Uri insert(Location location);
    public Uri insert(TrackPoint2 location);
    public void update(long id, Location location);
    public void update(TrackPoint2 location);


    public static class Factory {

        /**
         * Replaceable through overrideInstance, so get() always builds through whichever factory
         * was installed last.
         */
        private static Factory instance = new Factory();

        /**
         * Get instance.
         *
         * @return The instance.
         */
        public static LocationProviderUtils get(Context c) {
            // Builds a new provider object on every call; nothing is cached.
            return instance.newForContext(c);
        }

        /**
         * Returns the factory instance.
         */
        public static Factory getInstance() {
            return instance;
        }

        /**
         * Override instance.
         *
         * @param factory The mock.
         */
        public static void overrideInstance(Factory factory) {
            // Affects every later get() call in the process.
            instance = factory;
        }

        /**
         * Constructs a new location provider.
         *
         * @param c The context.
         * @return The provider a new instance of the provider.
         */
        protected LocationProviderUtils newForContext(Context c) {
            return new LocationProviderUtilsImpl(c.getContentResolver());
        }
    }
}
