/*
 * Checks at construction whether fine location permission is granted on API 23 and later,
 * recording the outcome in run and calling start with the activity only when it holds.
 */
package com.valnozo.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;

public class BeaconsInSpace {

	public boolean run = true;

    public BeaconsInSpace(Activity activity) {

        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                run = false;
            }
        }
        if (run)
            start(activity);
    }

    public void start(Activity activity) {

    }
}
