/*
 * Declares the meter storage calls and a replaceable Factory that builds their implementation.
 * Factory.get asks the current factory's newForContext, which wraps the context's ContentResolver
 * in a TripMeterProviderUtilsImpl. overrideInstance swaps that factory, so later get calls build
 * something else.
 */
package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public interface TripMeterProviderUtils {

    static final String AUTHORITY = "com.valnozo.speedometer";

    TripStatus createMeter(Cursor cursor);

    /**
     * Deletes all meters.
     */
    void deleteAllMeters();

    void deleteMeter(long id);

	List<TripStatus> getAllMeters();

	TripStatus getMeter(long id);

    Cursor getMeterCursor(String selection, String[] selectionArgs, String sortOrder);

    Uri insertMeter(TripStatus meter);
    void updateMeter(TripStatus meter);

    class Factory {

        private static Factory instance = new Factory();

        /**
         * Gets a shared instance.
         */
        public static TripMeterProviderUtils get(Context context) {
            // Builds a new object on every call; what is shared is the factory, not the returned
            // object.
            return instance.newForContext(context);
        }

        public static Factory getInstance() {
            return instance;
        }

        /**
         * Overrides the shared instance.
         */
        public static void overrideInstance(Factory newFactory) {
            instance = newFactory;
        }

        /** Creates a new provider utils object for the given context. */
        protected TripMeterProviderUtils newForContext(Context context) {
            return new TripMeterProviderUtilsImpl(context.getContentResolver());
        }

    }
}
