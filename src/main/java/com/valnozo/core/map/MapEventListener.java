/*
 * Callbacks a map sends to its client: camera moves with visible bounds and zoom, clicks with a
 * point and radius, POI selection, and readiness.
 */
package com.valnozo.core.map;

import app.location.geo.BoundingBox;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.poi.IPoi;

public interface MapEventListener {
    public void onMapPositionChanged(BoundingBox bounds, float zoom);
    public void onMapClick(GeoPoint point, float radius);
    public void onPoiSelected(IPoi poi);
    public void onMapReady();

}
