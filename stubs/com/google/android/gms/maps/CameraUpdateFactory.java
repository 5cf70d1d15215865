// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate zoomIn() {
        return zoomBy(1);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1);
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cp) {
        return new CameraUpdate(map -> cp);
    }

    /** Like the real SDK, needs a map that has been laid out: else IllegalStateException when applied. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.view.getWidth() == 0 || map.view.getHeight() == 0)
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            return fit(map, bounds, map.view.getWidth(), map.view.getHeight(), padding);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
    }

    private static CameraUpdate zoomBy(final float delta) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(c.target, c.zoom + delta, c.tilt, c.bearing);
        });
    }

    /** The largest zoom at which the bounds fit the size less the padding, centred on them; north up. */
    private static CameraPosition fit(GoogleMap map, LatLngBounds b, int width, int height, int padding) {
        double x0 = Projection.worldX(b.southwest.longitude), x1 = Projection.worldX(b.northeast.longitude);
        if (x1 < x0) x1 += 1;
        double y0 = Projection.worldY(b.northeast.latitude), y1 = Projection.worldY(b.southwest.latitude);
        double tile = 256 * map.view.getResources().getDisplayMetrics().density;
        double zx = Math.log(Math.max(1, width - 2 * padding) / (tile * Math.max(x1 - x0, 1e-9))) / Math.log(2);
        double zy = Math.log(Math.max(1, height - 2 * padding) / (tile * Math.max(y1 - y0, 1e-9))) / Math.log(2);
        LatLng target = new LatLng(Projection.latitude((y0 + y1) / 2), Projection.longitude((x0 + x1) / 2));
        return new CameraPosition(target, (float) Math.min(zx, zy), 0, 0);
    }
}
