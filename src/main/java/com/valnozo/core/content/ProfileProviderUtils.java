package com.valnozo.core.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Reads and writes profile rows through the content provider.
 */
public interface ProfileProviderUtils {
	
	/**
	 * Same authority string as LocationProviderUtils; both talk to one provider.
	 */
	public static final String AUTHORITY = "com.valnozo.speedometer";	

	/**
     * Creates Profile instance from the cursor. Does not close it.
     */
    public Profile createProfile(Cursor c);
    public void deleteAllProfiles();
    public void deleteProfile(long id);
    public List<Profile> getAllProfiles();
    public Profile getCurrentProfile();
    public Profile getProfile(long id);	
    public Cursor getProfileCursor(String selection, String[] selectionArgs, String sortOrder);
    public Uri insertProfile(Profile profile);
    public void updateProfile(Profile profile);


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
        public static ProfileProviderUtils get(Context c) {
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
         * Constructs a new profile provider.
         *
         * @param c The context.
         * @return The provider a new instance of the provider.
         */
        protected ProfileProviderUtils newForContext(Context c) {
            return new ProfileProviderUtilsImpl(c.getContentResolver());
        }
    }
}
