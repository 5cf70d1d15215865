// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps SDK, not served here):
// keeps the camera, the map type and the shapes the app adds; camera moves apply at once (no animation)
// and are reported to the camera listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.ShapeLayer;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final MapView view;
    final ShapeLayer layer;
    int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnCameraChangeListener cameraListener;
    OnMapClickListener clickListener;
    OnMarkerClickListener markerListener;

    GoogleMap(MapView view) {
        this.view = view;
        layer = new ShapeLayer(view::shapesChanged);
    }

    public Marker addMarker(MarkerOptions options) { return layer.add(options); }
    public Polyline addPolyline(PolylineOptions options) { return layer.add(options); }
    public Circle addCircle(CircleOptions options) { return layer.add(options); }
    public void clear() { layer.clear(); }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    /**
     * This stub never checks the thread; the real GoogleMap throws when it is used off the main
     * thread.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition c = update.move.apply(this);
        camera = new CameraPosition(c.target, Math.max(2, Math.min(21, c.zoom)), c.tilt, c.bearing);
        view.shapesChanged();
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void cameraChanged() {
        if (cameraListener != null) cameraListener.onCameraChange(camera);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }
}
