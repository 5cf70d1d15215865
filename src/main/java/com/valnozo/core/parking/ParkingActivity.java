/*
 * Activity that hosts a ParkingMapFragment and feeds it data. onCreate applies the window flags,
 * pushes the last known GPS or network location into PoiStore, and either creates the fragment or
 * recovers the one restored by the fragment manager. Listening only happens between onResume and
 * onPause. During that time, PoiStore car-parking changes and EventBus LocationHolder events are
 * both forwarded to the fragment. For the store changes, the last POI in the store's collection is
 * passed to addPoi. For the location events, the location goes to onLocationChanged. While
 * fragment is null, every forward is skipped.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.location.model.LocationHolder;

import com.valnozo.core.AnimRes;
import com.valnozo.core.AppHelper;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.util.ApiFeatures;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.PoiStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ParkingActivity extends FragmentActivity implements PoiStore.PoiListener {

    private static String logTag = "ParkingActivity";
    static final int sdkVersion = Build.VERSION.SDK_INT;

    ParkingMapFragment fragment = null;
    /**
     * Reused holder that is filled from the platform's last known location in onCreate.
     */
    private GpsLocation lastLocation = new GpsLocation("");

    /**
     * Starts true, so full screen is kept when no profile preferences are available.
     */
    private boolean fullScreen = true;

    public void updateFullScreen() {
        // If no preferences are returned, fullScreen keeps its previous value, which is initially
        // true.
        SharedPreferences settings = ProfileManager.getCurrentSharedPreferences(this);
        if (settings != null) {
            fullScreen = settings.getBoolean("PREF_FULL_SCREEN", true);
        }
        if (fullScreen) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPoiUpdated(int type) {

    }

    @Override
    public void onPoiChanged(int type) {
        // The collection is copied into a list only to reach its last element by index. Which POI
        // counts as last depends on the iteration order of the collection PoiStore returns.
        Collection<IPoi> poiSet = PoiStore.getInstance(getApplicationContext()).getPois(IPoi.POI_CAR_PARKING);
        List<IPoi> poiList = new ArrayList<>();
        for (IPoi poi : poiSet) {
            poiList.add(poi);
        }

        // An empty store adds nothing. Before onCreate has attached a fragment, changes are
        // ignored.
        if (fragment != null && poiList.size() > 0) {
            fragment.addPoi(poiList.get(poiList.size() - 1), true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(LayoutIds.map_activity);
        getIntent();

        updateFullScreen();

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;
        try {
            // getLastKnownLocation throws SecurityException when location permission is missing.
            // The catch logs it and leaves lastKnownLocation null, so the PoiStore seeding below
            // is skipped.
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The network provider is tried only when GPS has no cached fix.
            if (lastKnownLocation == null)
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.e(logTag, "SecurityException on try to get last known location");
        }

        getResources();

        if (sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // hide window title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        /**
         * Enable animations
         */
        ApiFeatures.getInstance().getAdapter().overridePendingTransition(this, AnimRes.zoom_enter, AnimRes.zoom_exit);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without any cached fix, lastLocation stays empty and PoiStore is not told a position.
        if (lastKnownLocation != null) {
            lastLocation.set(lastKnownLocation);
            // A null bundle means a fresh start rather than a recreation, so the store is updated
            // only once per real launch.
            if (savedInstanceState == null) {
                PoiStore.getInstance(getApplicationContext()).updateLocation(IPoi.POI_PARKING, lastLocation, 0.0);
            }
        }

        // If the layout lacks the container, no fragment is created and fragment stays null.
        if (findViewById(ViewIds.fragment_container) != null) {
            if (savedInstanceState != null) {
                // On recreation the fragment manager has already restored the fragment. Returning
                // here reuses it instead of adding a second one on top.
                fragment = (ParkingMapFragment) getSupportFragmentManager().findFragmentById(ViewIds.fragment_container);
                return;
            }
            fragment = new ParkingMapFragment();
            // Intent extras become the fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            // attach the fragment to the fragment container
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ViewIds.fragment_container, fragment);
            transaction.commit();
        }

    }

    /**
     * Delivered on the main thread. It only arrives while registered, which is between onResume
     * and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocationHolder event) {
        if (fragment != null) {
            fragment.onLocationChanged(event.location);
        }
    }

    @Override
    protected void onPause() {
        AppHelper.setAppActive(this, false);
        // Listener removal and EventBus unregistration undo the registrations made in onResume.
        // Because of this, no updates reach the fragment while the activity is paused.
        PoiStore.getInstance(getApplicationContext()).removeListener(IPoi.POI_CAR_PARKING, this);
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppHelper.setAppActive(this, true);
        EventBus.getDefault().register(this);
        PoiStore.getInstance(getApplicationContext()).addListener(IPoi.POI_CAR_PARKING, this);
        // Changes made while paused were not delivered, so resuming re-sends the newest
        // car-parking POI once.
        if (fragment != null) {
            Collection<IPoi> poiSet = PoiStore.getInstance(getApplicationContext()).getPois(IPoi.POI_CAR_PARKING);
            List<IPoi> poiList = new ArrayList<>();
            for (IPoi poi : poiSet) {
                poiList.add(poi);
            }

            if (poiList.size() > 0) {
                fragment.addPoi(poiList.get(poiList.size() - 1), true);
            }
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (fragment != null) {
            // The fragment writes its state into the same bundle before the activity saves its
            // own.
            fragment.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }
}
