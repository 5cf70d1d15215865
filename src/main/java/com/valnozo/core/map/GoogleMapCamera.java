/*
 * Drives a Google Maps camera once the map, requested asynchronously from the MapView, has been
 * delivered to onMapReady. Until then every move method does nothing. The exception is fitBounds,
 * which stores the requested box in pendingBounds so that onMapReady can apply it later with the
 * remembered animation flag. Fitting happens in two steps. First a bounds update chooses the zoom.
 * Then a camera position made from that zoom, the box centre and the earlier tilt and bearing is
 * moved or animated to.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valnozo.toolcore.location.GeoPoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * GoogleMapCamera responsibility is to operate the Google Map camera
 * 
 */
public class GoogleMapCamera implements MapCamera, OnMapReadyCallback {
	@SuppressWarnings("unused")
	private final MapView mapView;
	private final Context context;
	/**
	 * Null until onMapReady; isMapReady tests it.
	 */
	private GoogleMap map = null;
	/**
	 * Box waiting to be applied; cleared after a successful fit.
	 */
	private LatLngBounds pendingBounds = null;
	private boolean animateOnFit = false;

	public GoogleMapCamera(MapView mapView, Context context) {
		this.mapView = mapView;
		this.context = context;
		if (mapView != null) {
			mapView.getMapAsync(this);
		}
	}

	private boolean isMapReady() {
		return map != null;
	}

	private void fitPendingBounds(boolean animation) {
		try {
			if (isMapReady()) {
				// Captured before the bounds move so the previous tilt and bearing can be restored
				// afterwards.
				CameraPosition pos = map.getCameraPosition();

				LatLng target = pendingBounds.getCenter();
				// 40 pixels of padding around the box. The zoom read from the camera right after
				// this move is the one that fits the box.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(pendingBounds, 40));

				CameraPosition cp = (new CameraPosition.Builder()).target(target).zoom(map.getCameraPosition().zoom).tilt(pos.tilt).bearing(pos.bearing).build();
				if (animation) {
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
				} else {
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
				}
				pendingBounds = null;
			}

		} catch (IllegalStateException e) {
			// newLatLngBounds without explicit dimensions throws IllegalStateException when the
			// map has not been laid out yet. This fallback passes 90% of the display size instead,
			// e.g. 1080x1920 gives 972x1728.
			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			w -= w / 10;
			int h = metrics.heightPixels;
			h -= h / 10;
			if (isMapReady()) {
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(pendingBounds, w, h, 40));
			}
		}
	}

	@Override
	public void animateToLocation(Location location, float tilt, float zoomScale) {
		if (isMapReady()) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			float z = map.getCameraPosition().zoom;
			// zoomScale multiplies the current zoom, e.g. zoom 10 with scale 1.2 gives 12.
			z = z * zoomScale;
			CameraPosition cp = (new CameraPosition.Builder()).target(latLng).zoom(z).tilt(tilt).bearing(location.getBearing()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
		}
	}

	@Override
	public void animateToLocationKeepZoom(Location location, float tilt) {
		if (isMapReady()) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cp = (new CameraPosition.Builder()).target(latLng).zoom(map.getCameraPosition().zoom).tilt(tilt).bearing(location.getBearing()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
		}
	}

	@Override
	public void animateToLocationWithZoom(Location location, float tilt, float zoom) {
		if (isMapReady()) {
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			CameraPosition cp = (new CameraPosition.Builder()).target(latLng).zoom(zoom).tilt(tilt).bearing(location.getBearing()).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
		}
	}

	@Override
	public void fitBounds(GeoPoint min, GeoPoint max, boolean animation) {
		animateOnFit = animation;
		// Corners are normalised with min/max, so argument order does not matter: (10,20) and
		// (5,30) give southwest (5,20) and northeast (10,30).
		pendingBounds = new LatLngBounds(new LatLng(Math.min(min.getLatitude(), max.getLatitude()), Math.min(min.getLongitude(), max.getLongitude())), new LatLng(Math.max(min.getLatitude(),
				max.getLatitude()), Math.max(min.getLongitude(), max.getLongitude())));
		fitPendingBounds(animation);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		
		// Applies a fit that was requested before the map was available.
		if (pendingBounds != null) {
			fitPendingBounds(animateOnFit);
		}
	}

	@Override
	public boolean zoomIn() {
		if (isMapReady()) {
			map.animateCamera(CameraUpdateFactory.zoomIn());
			return true;
		}
		// False tells the caller that nothing happened because the map is not ready yet.
		return false;
	}

	@Override
	public boolean zoomOut() {
		if (isMapReady()) {
			map.animateCamera(CameraUpdateFactory.zoomOut());
			return true;
		}
		return false;
	}

}
