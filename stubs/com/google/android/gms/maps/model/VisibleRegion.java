// Stand-in for com.google.android.gms.maps.model.VisibleRegion (Google Play services Maps SDK, not served here).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
