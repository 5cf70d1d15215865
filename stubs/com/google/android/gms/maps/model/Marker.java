// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

public final class Marker {
    final ShapeLayer layer;
    LatLng position;
    final BitmapDescriptor icon;
    String title, snippet;
    float anchorU, anchorV, rotation, alpha;
    final float infoU, infoV;
    boolean visible = true;

    Marker(ShapeLayer layer, MarkerOptions o) {
        this.layer = layer;
        position = o.position; icon = o.icon; title = o.title; snippet = o.snippet;
        anchorU = o.anchorU; anchorV = o.anchorV; rotation = o.rotation; alpha = o.alpha;
        infoU = o.infoU; infoV = o.infoV;
    }

    public void remove() { layer.markers.remove(this); hideInfoWindow(); layer.changed(); }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng p) { position = p; layer.changed(); }
    public void setTitle(String t) { title = t; }
    public void setSnippet(String s) { snippet = s; }
    public void setRotation(float r) { rotation = r; layer.changed(); }
    public void setAlpha(float a) { alpha = a; layer.changed(); }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; layer.changed(); }
    public void setVisible(boolean v) { visible = v; if (!v) hideInfoWindow(); layer.changed(); }

    /** One info window shows at a time, with the title and the snippet, while the marker is visible. */
    public void showInfoWindow() {
        if (visible && (title != null || snippet != null)) { layer.infoMarker = this; layer.changed(); }
    }

    public void hideInfoWindow() {
        if (layer.infoMarker == this) { layer.infoMarker = null; layer.changed(); }
    }
}
