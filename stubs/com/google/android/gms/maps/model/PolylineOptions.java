// Stand-in for com.google.android.gms.maps.model.PolylineOptions (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10;

    public PolylineOptions add(LatLng p) { points.add(p); return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    /**
     * The flag is ignored here, while the real SDK draws great-circle segments.
     */
    public PolylineOptions geodesic(boolean g) { return this; }
}
