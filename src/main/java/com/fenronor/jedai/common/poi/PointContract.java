/*
 * Defines the SQLite schema for a Point table of latitude/longitude vertices, each tied to a
 * polygon by polygon_id and ordered within it by indx.
 */
package com.fenronor.jedai.common.poi;

import android.provider.BaseColumns;

public class PointContract implements BaseColumns{
    public static final String TABLE_NAME = "Point",
            COLUMN_LATITUDE = "latitude",
            COLUMN_LONGITUDE = "longitude",
            COLUMN_POLYGON_ID = "polygon_id",
            COLUMN_INDEX = "indx";

    /**
     * Cursor column positions, valid only for queries using PROJECTION_ALL, whose order is _ID,
     * indx, latitude, longitude, polygon_id.
     */
    public static final int COLUMN_ID_ID = 0,
            COLUMN_ID_INDEX = 1,
            COLUMN_ID_LATITUDE = 2,
            COLUMN_ID_LONGITUDE = 3,
            COLUMN_ID_POLYGON = 4;

    public static final String[] PROJECTION_ALL = new String[]{
            _ID,
            COLUMN_INDEX,
            COLUMN_LATITUDE,
            COLUMN_LONGITUDE,
            COLUMN_POLYGON_ID
    };

    public static final String CREATE_TABLE = "create table "
            + TABLE_NAME + "("
            + _ID + " integer primary key, "
            + COLUMN_INDEX + " integer, "
            + COLUMN_LATITUDE + " float, "
            + COLUMN_LONGITUDE + " float, "
            + COLUMN_POLYGON_ID + " integer"
            + ")";
}
