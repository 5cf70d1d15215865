// Stand-in for com.google.android.gms.maps.Projection (Google Play services Maps SDK, not served here):
// Web Mercator arithmetic of a camera over a view, 256 dp tiles, the camera target at the view centre, the
// map turned by the camera bearing (tilt is not drawn).
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.ShapeLayer;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection implements ShapeLayer.Projector {
    private final double cx, cy, scale, sin, cos;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        cx = worldX(camera.target.longitude);
        cy = worldY(camera.target.latitude);
        scale = 256 * density * Math.pow(2, camera.zoom);
        double b = Math.toRadians(camera.bearing);
        sin = Math.sin(b);
        cos = Math.cos(b);
    }

    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    @Override
    public PointF toScreen(LatLng p) {
        double dx = worldX(p.longitude) - cx;
        if (dx > 0.5) dx -= 1; else if (dx < -0.5) dx += 1;
        dx *= scale;
        double dy = (worldY(p.latitude) - cy) * scale;
        return new PointF((float) (width / 2.0 + dx * cos + dy * sin), (float) (height / 2.0 - dx * sin + dy * cos));
    }

    @Override
    public float pixelsPerMeter(double latitude) {
        return (float) (scale / (2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude))));
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - width / 2.0, y = point.y - height / 2.0;
        double dx = (x * cos - y * sin) / scale, dy = (x * sin + y * cos) / scale;
        return new LatLng(latitude(cy + dy), longitude(cx + dx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nl = fromScreenLocation(new Point(0, height)), nr = fromScreenLocation(new Point(width, height));
        LatLng fl = fromScreenLocation(new Point(0, 0)), fr = fromScreenLocation(new Point(width, 0));
        double s = Math.min(Math.min(nl.latitude, nr.latitude), Math.min(fl.latitude, fr.latitude));
        double n = Math.max(Math.max(nl.latitude, nr.latitude), Math.max(fl.latitude, fr.latitude));
        double w = Math.min(Math.min(nl.longitude, nr.longitude), Math.min(fl.longitude, fr.longitude));
        double e = Math.max(Math.max(nl.longitude, nr.longitude), Math.max(fl.longitude, fr.longitude));
        // The real SDK's VisibleRegion exposes all four corner points as fields, but this stub's
        // VisibleRegion drops them and keeps only latLngBounds.
        return new VisibleRegion(nl, nr, fl, fr, new LatLngBounds(new LatLng(s, w), new LatLng(n, e)));
    }
}
