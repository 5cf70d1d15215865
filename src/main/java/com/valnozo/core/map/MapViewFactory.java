/*
 * Maps a map-type code to a MapHost: MAP_TYPE_GOOGLE gives a GoogleMapLayer, and any other code
 * returns null.
 */
package com.valnozo.core.map;

import android.content.Context;

public class MapViewFactory {

    public static final int MAP_TYPE_GOOGLE = 0;

    public static MapHost create(Context context, int mapType) {
        if (mapType == MAP_TYPE_GOOGLE) {
            return new GoogleMapLayer(context);
        }
        return null;
    }

}
