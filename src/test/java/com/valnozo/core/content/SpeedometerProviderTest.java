/*
 * Registers SpeedometerProvider under its authority and runs one insert, query, update and delete
 * round through the application's ContentResolver for each tested column: a text and a numeric
 * column of meters, then profiles and locations. crud expects its table to be empty on entry,
 * because it reads the first row of the whole table and expects a count of zero at the end; each
 * call empties the table again, so two calls on meters work in a row.
 */
package com.valnozo.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valnozo.core.database.LocationColumns;
import com.valnozo.core.database.MetersColumns;
import com.valnozo.core.database.ProfileColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedometerProviderTest {

    /** Insert, query by id, update, delete: one row of the table behind uri. */
    static void crud(ContentResolver cr, Uri uri, String column, Object first, Object second) {
        // Values are compared as strings, so a long such as 7L must read back as "7".
        ContentValues v = new ContentValues();
        put(v, column, first);
        Uri row = cr.insert(uri, v);
        // Stripping the last path segment must give back the table URI, so the inserted row's URI
        // has to be the table URI plus the id, for example table/5 gives table.
        assertEquals(uri.toString(), row.toString().substring(0, row.toString().lastIndexOf('/')));
        try (Cursor c = cr.query(row, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(String.valueOf(first), c.getString(c.getColumnIndexOrThrow(column)));
        }
        // Reusing v replaces this column's value, so the update sets only that column, matched by
        // _id.
        put(v, column, second);
        assertEquals(1, cr.update(uri, v, "_id=?", new String[] {String.valueOf(ContentUris.parseId(row))}));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(String.valueOf(second), c.getString(c.getColumnIndexOrThrow(column)));
        }
        assertEquals(1, cr.delete(uri, "_id=?", new String[] {String.valueOf(ContentUris.parseId(row))}));
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    static void put(ContentValues v, String column, Object value) {
        // Any non-String value is cast to Long, so callers must pass longs such as 7L; an Integer
        // would throw ClassCastException.
        if (value instanceof String) v.put(column, (String) value);
        else v.put(column, (Long) value);
    }

    @Test
    public void metersProfilesAndLocationsHaveInsertQueryUpdateDelete() {
        // The provider is registered under this authority, which the tested content URIs must use
        // for the resolver to reach it.
        Robolectric.setupContentProvider(SpeedometerProvider.class, "com.valnozo.speedometer");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        crud(cr, MetersColumns.CONTENT_URI, "note", "first", "second");
        crud(cr, MetersColumns.CONTENT_URI, "track_id", 7L, 8L);
        crud(cr, ProfileColumns.CONTENT_URI, "name", "Car", "Bike");
        crud(cr, LocationColumns.CONTENT_URI, "provider", "gps", "network");
    }
}
