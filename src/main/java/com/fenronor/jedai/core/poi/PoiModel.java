/*
 * Holds one point of interest as public mutable fields, converts it to the immutable Poi through
 * toPoi, and can fill area from the vertex rows stored for its rowId. Equality and hashing rest
 * only on rowId, so two models with the same rowId but different fields compare equal. loadPolygon
 * needs a rowId of at least 1, so a model must first carry the id of a stored row.
 */
package com.fenronor.jedai.core.poi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.fenronor.jedai.common.poi.Poi;
import com.fenronor.jedai.common.poi.Point;
import com.fenronor.jedai.common.poi.PointContract;
import com.fenronor.jedai.common.poi.Polygon;

import java.io.Serializable;

/**
 * A representation of a POI item.
 */
public class PoiModel implements Serializable{
    @SuppressWarnings("unused")
    private final static long serialVersionUID = 3;

    /**
     * A value of -1 marks a model with no stored row; loadPolygon throws for any rowId below 1.
     */
    public long rowId = -1;

    public String name;
    public String category;
    public String address;
    public String phone;
    public String website;
    public Polygon area;
    public double latitude;
    public double longitude;
    public boolean visible;
    public int priority;

    @SuppressWarnings("unused")
    public PoiModel() {}

    @SuppressWarnings("WeakerAccess")
    public PoiModel(long rowId, String name, String category, String address, String phone,
                    String website, Polygon area, double latitude, double longitude,
                    boolean visible, int priority) {
        this.rowId = rowId;
        this.name = name;
        this.category = category;
        this.address = address;
        this.phone = phone;
        this.website = website;
        this.area = area;
        this.latitude = latitude;
        this.longitude = longitude;
        this.visible = visible;
        this.priority = priority;
    }

    @NonNull
    public final Poi toPoi(){
        // A null area yields a Poi without a polygon; otherwise a new Polygon is built from area.
        return new Poi(this.rowId, this.name, this.category, this.address,
                new Point(this.latitude, this.longitude),
                this.area != null ? new Polygon(this.area) : null);
    }

    /**
     * Reads the stored polygon vertices of this POI from the database into {@link #area}.
     */
    public final void loadPolygon(SQLiteDatabase database) {
        // A null database returns silently and leaves area unchanged.
        if(database == null)
            return;

        if(rowId < 1)
            throw new IllegalStateException(decrypt(0,46, '\u8221').intern());

        Cursor cursor = null;
        try{
            // Rows are selected by this model's rowId, passed as a selection argument; columns 2
            // and 3 of each row are read as latitude and longitude.
            cursor = database.query(decrypt(46,5, (char) 0).intern(), PointContract.PROJECTION_ALL, decrypt(51,12, (char) 0).intern(), new String[]{String.valueOf(rowId)}, null, null, decrypt(63,4, (char) 0).intern());
            if(cursor != null){
                Polygon.Builder builder = Polygon.Builder();

                // Each row adds one vertex in cursor order; with zero rows, build runs with no
                // vertices added.
                while(cursor.moveToNext()){
                    builder.addVertex(new Point(cursor.getDouble(2), cursor.getDouble(3)));
                }

                builder.close();

                // area is replaced only when the query returned a cursor.
                area = builder.build();
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if(cursor != null){
                cursor.close();
            }
        }
    }

    @Override
    public String toString() {
        return rowId + decrypt(67,1, (char) 0).intern() + category;
    }

    @Override
    public boolean equals(Object object) {
        if(!(object instanceof PoiModel))
            return false;
        // Only rowId is compared, which matches hashCode so equal models hash alike.
        return rowId == ((PoiModel)object).rowId;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(rowId).hashCode();
    }

    private static char[] table = {};
    private static long key = 4591050073711217100L;

    /**
     * Decodes an obfuscated string stored in the character table.
     */
    public static String decrypt(int pos, int len, char ch) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // The long XOR is cast to char, keeping its low 16 bits; at i = 0 the key term is
            // zero, so the first char is ch XOR table[pos].
            chars[i] = (char) (ch ^ (i * key) ^ table[pos + i]);
        }
        return new String(chars);
    }


}
