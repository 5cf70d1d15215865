// Stand-in for com.google.android.gms.maps.model.Polyline (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    final ShapeLayer layer;
    List<LatLng> points;
    final int color;
    final float width;
    boolean visible = true;

    Polyline(ShapeLayer layer, PolylineOptions o) {
        this.layer = layer;
        points = new ArrayList<>(o.points); color = o.color; width = o.width;
    }

    public void remove() { layer.polylines.remove(this); layer.changed(); }
    public void setPoints(List<LatLng> p) { points = new ArrayList<>(p); layer.changed(); }
    public void setVisible(boolean v) { visible = v; layer.changed(); }
    public boolean isVisible() { return visible; }
}
