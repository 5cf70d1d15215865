/*
 * Maps Profile objects to and from rows of the profile content provider through the given
 * ContentResolver. createContentValues is the one write mapping, used by insert and update, and
 * createProfile the one read mapping, used by every query method. Lookups that return a single
 * profile close their cursor in a finally block, while getProfileCursor leaves the cursor open for
 * the caller. Which profile is current is kept in the "current" column and found by
 * getCurrentProfile.
 */
package com.valnozo.core.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.ProfileColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods to work with the ContentProvider
 *
 */
public class ProfileProviderUtilsImpl implements ProfileProviderUtils {

	private static final String TAG = "ProfileProviderUtilsImpl";
	
	private final ContentResolver contentResolver;
	
	public ProfileProviderUtilsImpl(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
	
	/**
	 * _id is written only when it is zero or more, so a profile whose id is -1 gets its key from
	 * the provider. The boolean current flag goes in through ContentValues and is read back as an
	 * int in createProfile.
	 */
	private ContentValues createContentValues(Profile profile) {
        ContentValues values = new ContentValues();
        
        if (profile.getId() >= 0)
        	values.put("_id", profile.getId());
        values.put("name", profile.getName());
        values.put("note", profile.getNote());
        values.put("current", profile.isCurrent());
        
        return values;
    }
	
	private Cursor getProfileCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return contentResolver.query(ProfileColumns.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }
	
	@Override
	public Profile createProfile(Cursor c) {
		final int idCol = c.getColumnIndexOrThrow("_id");
        final int nameCol = c.getColumnIndexOrThrow("name");
        final int noteCol = c.getColumnIndexOrThrow("note");
        final int currentCol = c.getColumnIndexOrThrow("current");
        
        Profile profile = new Profile();
        
        if (!c.isNull(idCol)) {
        	profile.setId(c.getLong(idCol));
        }
        if (!c.isNull(nameCol)) {
        	profile.setName(c.getString(nameCol));
        }
        if (!c.isNull(noteCol)) {
        	profile.setNote(c.getString(noteCol));
        }
        if (!c.isNull(currentCol)) {
        	// Any nonzero value counts as current, and a null column leaves the Profile's own
        	// default.
        	profile.setCurrent(c.getInt(currentCol) != 0 ? true : false);
        }

        return profile;
    }
	
	@Override
	public void deleteAllProfiles() {
		 // Removes rows with an _id of 1 or more rather than passing a null selection, so any row
		 // with an _id below 1 is kept.
		 final String selection = "_id>=?";
	     final String[] selectionArgs = new String[] {"1" };
	     contentResolver.delete(ProfileColumns.CONTENT_URI, selection, selectionArgs);		
	}
	
	@Override
	public void deleteProfile(long id) {
		// The existence check makes deleting an unknown or negative id return without issuing a
		// delete.
		Profile profile = getProfile(id);
       
        if (profile == null) return;
        
        final String selection = "_id=?";
        final String[] selectionArgs = new String[] {Long.toString(id) };
        contentResolver.delete(ProfileColumns.CONTENT_URI, selection, selectionArgs);
	}

	@Override
	public List<Profile> getAllProfiles() {
		Cursor c = getProfileCursor(null, null, null, "_id");
        ArrayList<Profile> results = new ArrayList<Profile>();
        if (c != null) {
            results.ensureCapacity(c.getCount());
            if (c.moveToFirst()) {
                do {
                    results.add(createProfile(c));
                } while (c.moveToNext());
            }
            c.close();
        }
        return results;
	}

	@Override
	public Profile getCurrentProfile() {
		Cursor c = null;
		try {
            final String selection = "current=?";
            // select the profile marked as current
            final String[] selectionArgs = new String[] { "1" };
            c = getProfileCursor(null, selection, selectionArgs, "_id");
            // Only the first match is returned; if several rows are flagged current, the _id sort
            // makes the lowest one win.
            if (c != null && c.moveToNext()) {
                return createProfile(c);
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
	public Profile getProfile(long id) {
		if (id < 0) return null;

        Cursor c = null;
        try {
            final String selection = "_id=?";
            final String[] selectionArgs = new String[] { Long.toString(id) };
            c = getProfileCursor(null, selection, selectionArgs, "_id");
            if (c != null && c.moveToNext()) {
                return createProfile(c);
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
	public Cursor getProfileCursor(String selection, String[] selectionArgs,
			String sortOrder) {
		return getProfileCursor(null, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insertProfile(Profile profile) {
		// drop profile ID so it is not written
		profile.setId(-1);
        ContentValues values = createContentValues(profile);
        // The caller's Profile is changed by this call: it keeps id -1 afterwards and is not
        // updated from the inserted row.
        return contentResolver.insert(ProfileColumns.CONTENT_URI, values);
	}

	@Override
	public void updateProfile(Profile profile) {
		ContentValues values = createContentValues(profile);
        final String selection = "_id=?";
        // The profile's id selects the row and, when it is zero or more, is also written back into
        // _id unchanged.
        final String[] selectionArgs = new String[] {Long.toString(profile.getId()) };
        contentResolver.update(ProfileColumns.CONTENT_URI, values, selection, selectionArgs);

	}

}
