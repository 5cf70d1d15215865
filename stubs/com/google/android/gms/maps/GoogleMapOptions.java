// Stand-in for com.google.android.gms.maps.GoogleMapOptions (Google Play services Maps SDK, not served here):
// the stand-in map draws no zoom controls and no compass, so the options are only accepted.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { return this; }
    public GoogleMapOptions compassEnabled(boolean enabled) { return this; }
}
