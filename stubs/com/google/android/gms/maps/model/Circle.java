// Stand-in for com.google.android.gms.maps.model.Circle (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

public final class Circle {
    final ShapeLayer layer;
    LatLng center;
    final double radius;
    final int fillColor, strokeColor;
    final float strokeWidth;
    boolean visible = true;

    Circle(ShapeLayer layer, CircleOptions o) {
        this.layer = layer;
        center = o.center; radius = o.radius; fillColor = o.fillColor; strokeColor = o.strokeColor; strokeWidth = o.strokeWidth;
    }

    public void remove() { layer.circles.remove(this); layer.changed(); }
    public LatLng getCenter() { return center; }
    public void setCenter(LatLng c) { center = c; layer.changed(); }
    public void setVisible(boolean v) { visible = v; layer.changed(); }
}
