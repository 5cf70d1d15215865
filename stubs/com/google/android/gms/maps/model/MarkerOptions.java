// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title, snippet;
    float anchorU = 0.5f, anchorV = 1f, infoU = 0.5f, infoV = 0f, rotation, alpha = 1f;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    /**
     * The flag is ignored here, while the real SDK lays a flat marker on the map so it turns with
     * the camera.
     */
    public MarkerOptions flat(boolean f) { return this; }
    public MarkerOptions rotation(float r) { rotation = r; return this; }
    public MarkerOptions alpha(float a) { alpha = a; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions infoWindowAnchor(float u, float v) { infoU = u; infoV = v; return this; }
}
