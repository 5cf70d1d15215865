// Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services Maps SDK, not served here):
// the stand-in needs no initialisation, so it reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static synchronized int initialize(Context context) {
        return 0;
    }
}
