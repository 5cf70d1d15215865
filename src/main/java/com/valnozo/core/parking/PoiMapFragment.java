/*
 * Fragment that shows a map with the device's current position and heading, nearby POIs read from
 * a PoiCache, a line to the selected POI, an info panel for that POI and a hand-off to external
 * navigation apps. Location fixes arrive through onLocation, either from outside or from the
 * compass callback that reapplies the last fix with a fresh azimuth. Each fix is stored in
 * mLocation, drives the camera according to followMode, and when enough distance has been covered
 * it refreshes the POI query whose results feed the map markers and the POI list. followMode
 * starts as FOLLOW_CAR, becomes FOLLOW_BOTH when a POI is selected and FOLLOW_USER when the map is
 * tapped, and resetSelection returns it to FOLLOW_CAR. Follow mode, selection, location and view
 * centre survive recreation through the saved-state Bundle, and most paths that touch mMap or
 * mController expect onCreateView to have created the map first.
 */
package com.valnozo.core.parking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valnozo.core.R;
import com.valnozo.core.map.IMapEvents;
import com.valnozo.core.map.INMapController;
import com.valnozo.core.map.INMapView;
import com.valnozo.core.map.MapChip;
import com.valnozo.core.map.MapControlButton;
import com.valnozo.core.map.MapInfoView;
import com.valnozo.core.map.MapInfoView.CellDef;
import com.valnozo.core.map.MapViewFactory;
import com.valnozo.core.parking.LinksView.LinkLine;
import com.valnozo.core.parking.PoiList.ListLink;
import com.valnozo.core.tools.DataConverter;
import com.valnozo.core.views.ArrowView;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.geometry.NGeoBounds;
import com.valnozo.toolcore.help.HelpOverlayView;
import com.valnozo.toolcore.location.INGeoPoint;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.parking.Parking;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.poi.PoiCache;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.GeoUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.valnozo.toolcore.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the listener for the map control buttons, for map events, for the help overlay click
 * and for the POI list, so every user input reaches the map through this class.
 */
public class PoiMapFragment extends Fragment implements MapControlButton.ActionListener, IMapEvents, View.OnClickListener,
        PoiList.PoiListListener {

    private static final String TAG = "PoiMapFragment";

    // POI search radius around current location
    private static final float  DEFAULT_DATA_RADIUS     = 5000f; // 5 km
    /**
     * Radius in metres of the first centring of the map, used both for the last known location in
     * onCreateView and for the first fix in onLocation before mapIsSet becomes true.
     */
    private static final float  INITIAL_RADIUS          = 1000f;

    /**
     * Follow modes, compared by value against followMode: FOLLOW_USER keeps the camera where the
     * user tapped, FOLLOW_CAR tracks mLocation, FOLLOW_BOTH frames mLocation together with
     * mSelectedPoi.
     */
    private static int FOLLOW_USER    = 0;   // follow user
    private static int FOLLOW_CAR     = 1;   // follow location arrow on the map
    private static int FOLLOW_BOTH    = 2;   // show both simultaneously

    private Context         mContext    = null;
    private INMapView       mMap        = null;
    private INMapController mController = null;
    private ParkingMapWorkspace mWorkspace = null;
    private HelpOverlayView mHelpView   = null;

    private PoiList         mPoiList    = null;
    private LinksView       mLinks      = null;

    private MapInfoView     mInfoView   = null;

    private MapControlButton btnZoomIn  = null;
    private MapControlButton btnZoomOut = null;
    private MapControlButton btnTrack   = null;
    private MapControlButton btnHelp    = null;

    /**
     * Cell definitions handed to MapInfoView.setView in createInfoView; each CellDef.view stays
     * null until that call fills it, which is why every info-view update checks for null first.
     */
    ArrayList<CellDef> mDefList     = new ArrayList<CellDef>();
    private CellDef infoArrow       = new CellDef(R.id.arrow);
    private CellDef infoName        = new CellDef(R.id.parkName);
    private CellDef infoAge         = new CellDef(R.id.parkAge);
    private CellDef infoDist        = new CellDef(R.id.parkDist);
    private CellDef infoDistUnit    = new CellDef(R.id.distUnit);
    private CellDef infoAccessIcon  = new CellDef(R.id.accessIcon);
    private CellDef infoAllowed     = new CellDef(R.id.parkAllowed);
    private CellDef infoNaviButton  = new CellDef(R.id.navi);

    /**
     * Fixed POIs are kept here so that onCreateView can put them on a map created after
     * addFixedPoi was called.
     */
    List<IPoi> mFixedPois = new ArrayList<IPoi>();
    private PoiCache            mCache      = null;
    private TimedMessage        msgNoConnection = null;

    private boolean             mapIsSet    = false;
    private boolean             showLinks   = false;

    /**
     * mLocation is the latest fix with the compass azimuth applied as its bearing; mLastLocation
     * is the anchor for cache refreshes and the reference point passed to the cache when new POIs
     * are inserted.
     */
    private final GpsLocation    mLocation   = new GpsLocation("gps");
    private final GpsLocation    mLastLocation   = new GpsLocation("gps");

    /**
     * Access labels shown in the info panel only when the selected parking has no name; which one
     * is chosen depends on isPaid and getAccess in updateInfoView.
     */
    private String              accessUnknown       = "";
    private String              accessFree          = "Free access";
    private String              accessPaid          = "Paid";
    private String              accessPermissive    = "Permissive";
    private String              accessCustomers     = "Customers";

    /**
     * Glyph strings for the access icon view, which createInfoView gives the FontAwesome typeface;
     * each glyph is paired with the access label of the same kind.
     */
    private String              accessUnknownIcon       = "\uf128";
    private String              accessFreeIcon          = "\uf118";
    private String              accessPaidIcon          = "\uf0d6";
    private String              accessPermissiveIcon    = "\uf084";
    private String              accessCustomersIcon     = "\uf07a";

    private PoiMapCompass       compass             = null;
    /**
     * Time in milliseconds of the last azimuth-driven location update; starting at 0 lets the
     * first compass reading through at once.
     */
    private long                lastAzimuthCorrection = 0;
    private final static long   AzimuthUpdateTimeout = 1000; // ms

    /**
     * Set in onMapReady; until then compass readings update mAzimuth only and do not move the map.
     */
    boolean enableAzimuth       = false;
    MapChip btnMapChip          = null;

	/**
	 * Last visible bounds and zoom reported by onCameraChange.
	 */
	private NGeoBounds mCurrVisRect = null;
	private float mCurrZoom = 0f;

    // FixedPoi we want to link our navigation to
    private IPoi fixedPoi = null;

    /**
     * Zero-length array used only as a lock object around controller calls made from onLocation
     * and centerMap.
     */
    private int[] mtxController = new int[0];
    /**
     * Every POI returned by cache queries, keyed by hash, so a POI seen again replaces its older
     * copy and the list shows the union of all queries rather than only the latest one.
     */
    final HashMap<Long, IPoi> mMergeMap = new HashMap<Long, IPoi>();
    /**
     * The order matters: buildNaviArray uses index 0 with makeGoogleNavIntent and index 1 with
     * makeWazeNavIntent.
     */
    private static final String[] naviNames = {
            "com.google.android.apps.maps",
            "com.waze"
    };


    /**
     * Buffers reused by synchPointers on each camera change instead of allocating new objects
     * every time.
     */
    private int[] orgList = new int[2];
    private Rect rcWork = new Rect();
    private float mAzimuth = 0f;

    /**
     * Follow mode is saved and restored under the key "follow"; FOLLOW_CAR is the fallback when
     * the Bundle lacks it.
     */
    private int followMode  = FOLLOW_CAR; // we start in FOLLOW_CAR mode by default
    /**
     * True once the zoom level before a selection session has been recorded in lastZoom;
     * resetSelection clears it and zooms back to lastZoom.
     */
    private boolean zoomedOnClick = false;
    /**
     * Zoom restored by resetSelection; 11 applies only if no zoom was ever recorded by
     * saveZoomLevel.
     */
    private float lastZoom = 11;

    /**
     * View centre and query radius used only in FOLLOW_USER, set by map taps and camera changes
     * and saved under "latPt", "lonPt", "altPt" and "radPt".
     */
    private GpsLocation mViewCenterLoc   = new GpsLocation("gps");
    private float   mViewCenterRadius   = DEFAULT_DATA_RADIUS;

    /**
     * Currently selected POI, or null; only selectPoi assigns it, which keeps the map line, the
     * POI list, the track button and the info panel in step.
     */
    private IPoi mSelectedPoi = null;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves follow mode, selection and location so that restoreInstanceState can rebuild the
        // same view after recreation.
        outState.putInt("follow", followMode);

        // A selection is saved as its hash plus its own Bundle; a hash of 0 tells
        // restoreInstanceState that nothing was selected.
        if (mSelectedPoi != null) {
            outState.putLong("selPoi", mSelectedPoi.getHash());
            outState.putBundle("poi", mSelectedPoi.getBundle());
        }
        else
            outState.putLong("selPoi", 0);

        outState.putDouble("lat", mLocation.getLatitude());
        outState.putDouble("lon", mLocation.getLongitude());
        outState.putDouble("alt", mLocation.getAltitude());
        outState.putFloat("bear", mLocation.getBearing());

        // The view centre is written only in FOLLOW_USER, because only that mode reads it back;
        // other modes rebuild the camera from the location or the selection.
        if (followMode == FOLLOW_USER) {
            outState.putDouble("latPt", mViewCenterLoc.getLatitude());
            outState.putDouble("lonPt", mViewCenterLoc.getLongitude());
            outState.putDouble("altPt", mViewCenterLoc.getAltitude());
            outState.putFloat("radPt", mViewCenterRadius);
        }

        // The map view saves its own state into the same Bundle.
        if (mMap != null)
            mMap.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * Creates an icon button that reports presses to this fragment's buttonDown and places it in
     * mWorkspace at the given slot.
     */
    private MapControlButton addButton(Context context, int position, int resource) {
        MapControlButton btn = new MapControlButton(context);
        btn.setIcon(resource);
        btn.addActionListener(this);
        mWorkspace.add(btn, position);
        
        return btn;
    }

    /**
     * Same as the workspace variant but adds the button to the given PoiMapContainer; onCreateView
     * uses this one for zoom in, zoom out and track.
     */
    private MapControlButton addButton(Context context, PoiMapContainer container, int position, int resource) {
        MapControlButton btn = new MapControlButton(context);
        btn.setIcon(resource);
        btn.addActionListener(this);
        container.add(btn, position);
        
        return btn;
    }

    @Override
    public void buttonDown(int action) {
        // Action codes match the container slots used in onCreateView: 1 zoom in, 2 zoom out, 3
        // track, and 4 shows the help overlay.
        switch(action) {
        case 1:
            mController.zoomIn();
            break;
        case 2:
            mController.zoomOut();
            break;
        // The track button leaves any selection or user-driven view and returns to following the
        // car.
        case 3:
            resetSelection();
            break;
        case 4:
            if (mHelpView != null)
                mHelpView.setVisibility(View.VISIBLE);
            break;
        }
    }

    @Override
    public void buttonUp(int action) { }

    /* (non-Javadoc)
     * @see com.valnozo.core.map.IMapEvents#onCameraChange(com.valnozo.toolcore.geometry.NGeoBounds, float)
     */
    @Override
    public void onCameraChange(NGeoBounds rect, float zoom) {
		// Stored first so synchPointers and later logic work with the bounds just reported.
		mCurrVisRect = rect;
		mCurrZoom = zoom;
		
		if (showLinks)
			synchPointers();
		
        if (msgNoConnection != null) msgNoConnection.stop();

        // Only in FOLLOW_USER does panning the map change the query centre; the radius is half the
        // reported radius, so a view radius of 4000 m queries 2000 m around the centre.
        if (followMode == FOLLOW_USER) {
        	Location center = rect.getCenterLocation();
        	mViewCenterLoc.setLatitude(center.getLatitude());
        	mViewCenterLoc.setLongitude(center.getLongitude());
        	mViewCenterLoc.setBearing(mLocation.getBearing());
        	mViewCenterRadius = (float)rect.radius() / 2f;
        }
        // Re-queries the cache for the new centre or, in other modes, for the current location.
        updatePoiFromCache();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        // A tap on the help overlay hides it again after the help button showed it.
        if (view == mHelpView) {
            mHelpView.setVisibility(View.INVISIBLE);
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Context context = getActivity();
        
        // The cache is built on the application context so it does not hold on to the activity.
        if (mCache == null)
            mCache = new PoiCache(context.getApplicationContext());

        // Compass readings arrive here as whole degrees; each one updates mAzimuth, which
        // onLocation stamps as the bearing of every later fix.
        compass = new PoiMapCompass(context, new PoiMapCompass.IOrientation() {

            @Override
            public void onAzimuthChanged(float azimuth) {
                // Copies mLocation so that setting the bearing does not change the stored fix
                // before onLocation applies it.
                Location mapLoc = new Location(mLocation);
                mapLoc.setBearing(azimuth);
                mAzimuth = azimuth;

                if (enableAzimuth) {
                    // Throttles map corrections to one per AzimuthUpdateTimeout: with readings at
                    // 0, 400 and 1100 ms after a correction, only the one at 1100 ms re-runs
                    // onLocation.
                    long now = System.currentTimeMillis();
                    // do not do it too often
                    if (now - lastAzimuthCorrection > AzimuthUpdateTimeout) {

                        PoiMapFragment.this.onLocation(mapLoc);
                        lastAzimuthCorrection = now;
                    }
                }
            }
        });

        // mContext is later used to build the map and the buttons in onCreateView.
        mContext = getActivity();
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the view tree: map at slot 0, buttons at 1 to 3 and the navigation chip at 4 of
        // the container, then restores state and positions the map.
        View rootView = inflater.inflate(R.layout.fragment_poi_map, container, false);

        PoiMapContainer container2 = (PoiMapContainer) rootView.findViewById(R.id.map_container);

        // The factory may return null; later calls such as mMap.showLocationAndDirection in this
        // method are not guarded against that.
        mMap = MapViewFactory.getMap(mContext, 0);
 
        if (mMap != null) {
            mController = mMap.getNController();
            mMap.onCreate(savedInstanceState);
            mMap.setMapEventsListener(this);

            // The map view goes in slot 0, under the control buttons.
            container2.add(mMap.getView(), 0);
        }


        // The track button starts inactive; updateButtonState reactivates it and picks its icon as
        // soon as a selection or the map becomes ready.
        btnZoomIn  = addButton(mContext, container2, 1, R.string.fa_search_plus);
        btnZoomIn.setActivated(true);
        btnZoomOut = addButton(mContext, container2, 2, R.string.fa_search_minus);
        btnZoomOut.setActivated(true);
        btnTrack   = addButton(mContext, container2, 3, R.string.fa_car);
        btnTrack.setActivated(false);

        // The chip opens the navigation app picker for the selected POI; onLocation writes the
        // distance to fixedPoi into its title.
        btnMapChip = new MapChip(mContext);
        btnMapChip.setNote("click for Navigation");
        btnMapChip.setIcon(FontUtils.FontMaps.get(mContext), "E");
        btnMapChip.addActionListener(new MapChip.ActionListener() {
            @Override
            public void buttonDown(int action) {
                onNavigationClick();
            }

            @Override
            public void buttonUp(int action) {}
        });
        container2.add(btnMapChip, 4);

        // Runs before the last known location is applied; syncView does nothing here until
        // mapIsSet becomes true.
        restoreInstanceState(savedInstanceState);

        updateInfoView();

        // try to initiate current picture by the last known location
        Location lastLocation = SystemUtils.getLastKnownLocation(getActivity());
        // Seeds both locations from the system's last fix so the map starts near the user, and
        // marks the map as set so later fixes only sync the view instead of re-centring.
        if (lastLocation != null) {
            mLocation.set(lastLocation);
            mLastLocation.set(lastLocation);
            centerMap(lastLocation, INITIAL_RADIUS);
            mMap.showLocationAndDirection(lastLocation, true);
            mapIsSet = true;
        }

        // put fixed items to the map
        if (mFixedPois.size() > 0) {
            // Puts fixed POIs that were added before the map existed onto the map and selects the
            // most recently added one.
            mMap.addPoi(mFixedPois);
            // make the last PoI selected
            selectPoi(mFixedPois.get(mFixedPois.size() - 1));
        }
        return rootView;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // Clearing mMap and mController here stops later callbacks from using a destroyed map;
        // onDestroy then skips the map unless onDestroyView did not run.
        if (mMap != null) {
            mMap.onDestroy();
            mMap = null;
            mController = null;
        }
        super.onDestroyView();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Also tears down the workspace if one was set.
        if (mMap != null)
            mMap.onDestroy();
        if (mWorkspace != null)
            mWorkspace.onDestroy();
        super.onDestroy();
    }


    /**
     * Builds a view intent for a maps URL with the POI as destination address, for example
     * daddr=48.1,11.5.
     */
    private Intent makeGoogleNavIntent(IPoi poi) {
        String uri = "http://maps.google.com/maps?&daddr=" + String.valueOf(poi.getLatitude()) + "," + String.valueOf(poi.getLongitude()); // GPS coordinates of the destination point
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        return it;
    }

    /**
     * Builds a view intent for the waze: URI scheme with the POI coordinates and navigation turned
     * on.
     */
    private Intent makeWazeNavIntent(IPoi poi) {
        String uri = "waze://?ll=" + String.valueOf(poi.getLatitude()) + "," + String.valueOf(poi.getLongitude()) + "&navigate=yes"; // GPS coordinates of the destination point
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        return it;
    }

    /**
     * Returns one entry for each name in naviNames whose package is installed, labelled with the
     * app name and paired with its intent for mSelectedPoi.
     */
    private ArrayList<NaviApp> buildNaviArray() {

        ArrayList<NaviApp> array = new ArrayList<NaviApp>();
        PackageManager pm = getActivity().getPackageManager();
        for (int i = 0; i < naviNames.length; i++) {
            String name = naviNames[i];
            String appName = null;
            Intent it = null;

            try {
                // Throws NameNotFoundException when the package is not installed; the empty catch
                // below just skips that app.
                ApplicationInfo ai = pm.getApplicationInfo(name, PackageManager.GET_META_DATA);
                appName = (String) pm.getApplicationLabel(ai);

                // The index ties each package name to its intent builder; any index beyond 1
                // leaves the intent null and the entry is dropped.
                switch (i) {
                case 0:
                    it = makeGoogleNavIntent(mSelectedPoi);
                    break;
                case 1:
                    it = makeWazeNavIntent(mSelectedPoi);
                    break;
                }

            } catch (PackageManager.NameNotFoundException e) {
            }

            // Only apps with both a label and an intent are offered.
            if (appName != null && it != null)
                array.add(new NaviApp(appName, it));
        }


        return array;
    }

    /**
     * Does nothing without a selection; otherwise launches navigation directly or lets the user
     * pick an app.
     */
    private void onNavigationClick() {
        if (mSelectedPoi != null) {

            Intent it = null;
            final ArrayList<NaviApp> naviList = buildNaviArray();
            // With fewer than two installed apps there is nothing to choose, so the maps URL
            // intent is launched directly whether or not that app is present.
            if (naviList == null || naviList.size() < 2)
                it = makeGoogleNavIntent(mSelectedPoi);

            if (it == null) {
                // choose between navigation systems

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);
                for (NaviApp navi : naviList)
                    arrayAdapter.add(navi.name);

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
                builderSingle.setIcon(R.drawable.ic_launcher);
                builderSingle.setTitle("Choose Navigation app");
                builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // The index the user taps matches the adapter order, which is the order of
                // naviList.
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String name = naviList.get(which).name;
                        PoiMapFragment.this.startActivity(naviList.get(which).intent);

                    }
                });
                builderSingle.show();
            }
            else {
                // Only the direct launch sends the ACTION_CONTROL broadcast; a launch chosen in
                // the dialog does not.
                startActivity(it);
                // send a control broadcast to the main app
                Intent navIntent = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
                // The extra value 2 is the control code the receiver of this broadcast reads.
                navIntent.putExtra("extra", 2);
                getActivity().sendBroadcast(navIntent);
            }
        }
    }

    @Override
    public void onListItemSelected(int position, long id) {
        if (mCache == null)
            return;

        // The list row id is the POI hash, used to look the POI up in the cache.
        IPoi poi = mCache.getPoi(id);

        // Reselecting the POI that is already selected does not move the camera; any other POI, or
        // the first selection, saves the zoom and switches to FOLLOW_BOTH.
        if (mSelectedPoi == null || (poi != null && mSelectedPoi.getHash() != poi.getHash())) {
            saveZoomLevel();
            selectPoi(poi);
            // move map so we can see both current location and selected park
            followMode = FOLLOW_BOTH;
            // Frames both the user and the newly selected POI.
            syncView();
        }

        updateButtonState();
    }

    /**
     * Applies a new location fix to the map, the POI list and the info view.
     */
    public void onLocation(final Location location) {
        if (mCache == null)
            return;

        // Holds the controller lock while the fix is stored and the camera moves, so
        // compass-driven and external calls do not interleave; Java monitors are reentrant, so
        // centerMap taking the same lock inside this block is allowed.
        synchronized(mtxController) {
            // set azimuth
            if (location != null) {
                // The compass azimuth replaces any bearing the fix carried, so the arrow follows
                // the device heading rather than the direction of travel.
                location.setBearing(mAzimuth);
                mLocation.set(location);
            }

            // After the first centring, fixes only follow the current mode; the first fix with a
            // controller centres the map at INITIAL_RADIUS and sets mapIsSet.
            if (mController != null && location != null && mapIsSet) {
                // sync map view
                syncView();
            }
            else if (mController != null && location != null) {
                // move our map to current location
                centerMap(location, INITIAL_RADIUS);
                mMap.showLocationAndDirection(mLocation, true);
                mapIsSet = true;
            }

            // Shows the distance to the fixed POI in kilometres with one decimal and a dot
            // separator, for example 1234 m becomes "1.2 km".
            if (fixedPoi != null) {
                float distance = (float)GeoUtils.distanceToFast(location.getLatitude(), location.getLongitude(), fixedPoi.getLatitude(), fixedPoi.getLongitude());
                btnMapChip.setTitle(String.format(Locale.US, "%.1f km",distance/1000f));
            }
        }

        // for actual PoiList
        if (mPoiList != null)
            mPoiList.onLocation(mLocation);

        if (showLinks)  synchPointers();
        updatePoiInfo();

        // Only FOLLOW_CAR re-queries by distance travelled; the other modes re-query on camera
        // changes.
        if (followMode == FOLLOW_CAR)
            checkForUpdatePoi(mLocation);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        if (mMap != null)
            mMap.onLowMemory();
        super.onLowMemory();
    }

    /* (non-Javadoc)
     * @see com.valnozo.core.map.IMapEvents#onMapClick(com.valnozo.toolcore.location.INGeoPoint, float)
     */
    @Override
    public void onMapClick(INGeoPoint location, float direction) {
        // A tap makes the tapped point the new query centre, with half the visible radius as query
        // radius.
        mViewCenterLoc.setLatitude(location.getLatitude());
        mViewCenterLoc.setLongitude(location.getLongitude());
        mViewCenterLoc.setBearing(mLocation.getBearing());
        mViewCenterRadius = (float)mMap.getViewBounds().radius() / 2f;
        float newZoom;
        // Only the first tap of a selection session records lastZoom and passes 1.1; later taps
        // pass 1.0.
        if (! zoomedOnClick) {
            newZoom = 1.1f; // zoom in but only once per selection session
            saveZoomLevel();
        }
        else
            newZoom = 1.0f;

        // set to user mode
        followMode = FOLLOW_USER;
        // Switching to FOLLOW_USER before the move makes the following onCameraChange update the
        // view centre, and the tap also clears any selection.
        mController.movementTo(mViewCenterLoc, 30f, newZoom);
        selectPoi(null);
        updatePoiFromCache();
    }

    /* (non-Javadoc)
     * @see com.valnozo.core.map.IMapEvents#onMapReady()
     */
    @Override
    public void onMapReady() {
        // Compass readings may move the map only from this point on.
        enableAzimuth = true;
        updateButtonState();
    }

    @Override
    public void onNothingSelected() {
        resetSelection();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Pausing also persists the POI cache and stops compass updates; onResume registers the
        // compass again.
        if (mMap != null)
            mMap.onPause();
        if (mCache != null)
            mCache.save();

        if (mWorkspace != null)
            mWorkspace.onPause();
        if (compass != null)
                compass.onPause();

        super.onPause();
    }

    /* (non-Javadoc)
     * @see com.valnozo.core.map.IMapEvents#onPoiClick(com.valnozo.toolcore.poi.IPoi)
     */
    @Override
    public void onPoiClick(IPoi poi) {
        // Selecting a marker switches to FOLLOW_BOTH after recording the zoom, so resetSelection
        // can later return to it.
        if (poi == null)
            return;

        followMode = FOLLOW_BOTH;
        saveZoomLevel();
        selectPoi(poi);
        syncView();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        // Registers the compass again after onPause unregistered it.
        if (compass != null)
                compass.onResume();
        if (mMap != null) {
            mMap.onResume();
            // A location with latitude and longitude both within 1e-7 of zero is treated as unset
            // and not drawn; a fix exactly on the equator or the prime meridian is skipped as
            // well.
            if (Math.abs(mLocation.getLatitude()) > 1e-7 && Math.abs(mLocation.getLongitude()) > 1e-7)
                mMap.showLocationAndDirection(mLocation, true);
        }
        updatePoiFromCache();

        // Redraws the line to the selection.
        if (mSelectedPoi != null)
            mMap.showLineToPoi(mSelectedPoi);
        super.onResume();
    }

    /**
     * Add fixed POI to our map and optionally select it.
     * 
     * @param poi
     * @param select 
     */
    public void addFixedPoi(IPoi poi, boolean select) {
        // The newest fixed POI becomes fixedPoi, whose distance onLocation shows on the chip.
        this.mFixedPois.add(poi);
        this.fixedPoi = poi;
        // Without a map the POI is only stored; onCreateView later draws the whole list and
        // selects its last entry, whatever the select flag said.
        if (this.mMap != null) {
            this.mMap.addPoi(mFixedPois);
            if (select)
                selectPoi(poi);
        }
    }


    public void setParkingInfo(List<IPoi> poiList, Context context) {
        // New POIs go into the cache with mLastLocation as reference, then a fresh query updates
        // the map and the list.
        if (mCache != null)
            mCache.addOrUpdatePoi(poiList, mLastLocation);
        updatePoiFromCache();

        // if there is current selection and we have not selected item in the poi list, try to select the the current poi in the list
        if (mSelectedPoi != null && mPoiList != null && mPoiList.getSelectedHash() == 0) {
            // Restores the list highlight when the list arrived after the selection was made.
            mPoiList.selectPoi(mSelectedPoi);
        }
    }


    private void checkForUpdatePoi(Location location) {
    	// Re-queries only after moving more than 2500 m from the anchor: a fix 3 km away refreshes
    	// the POIs and becomes the new anchor, one 2 km away does nothing.
    	if (mLastLocation.distanceMetersTo(location) > 2500) {
    		mLastLocation.set(location);
    		updatePoiFromCache();
    	}
    }

    private void centerMap(Location location, float radius) {
        // Builds bounds of the given radius around the location and fits the map to them without
        // animation.
        NGeoBounds bounds = new NGeoBounds(location, radius);
        synchronized (mtxController) {
            mController.scaleToRect(bounds.topLeft, bounds.bottomRight, false);
        }
    }

    private void centerMap(NGeoBounds bounds) {
        synchronized (mtxController) {
            mController.scaleToRect(bounds.topLeft, bounds.bottomRight, false);
        }
    }

    /**
     * Places the info panel at container slot 3 and binds the cells from the parking_info layout
     * through mDefList.
     */
    private void createInfoView(Context context, PoiMapContainer container) {
        mInfoView = new MapInfoView(context);
        container.add(mInfoView, 3);

        // The order here is the order in which the cells are handed to MapInfoView.setView.
        mDefList.add(infoAge);
        mDefList.add(infoName);
        mDefList.add(infoDist);
        mDefList.add(infoDistUnit);
        mDefList.add(infoAccessIcon);
        mDefList.add(infoAllowed);
        mDefList.add(infoArrow);
        mDefList.add(infoNaviButton);

        // setView fills each CellDef.view, so the null checks below and in updateInfoView run
        // after it.
        mInfoView.setView(R.layout.parking_info, mDefList);

        // additional custom settings for extra views
        // set FontAwesome to the parking access TextView
        if (infoAccessIcon.view != null)
            ((TextView)infoAccessIcon.view).setTypeface(FontUtils.FontAwesome.get(context));


        // The navigation button in the panel takes the configured units colour and opens the same
        // app picker as the chip.
        if (infoNaviButton.view != null) {
            MapControlButton navi = (MapControlButton)infoNaviButton.view;
            int unitsColor = AppConfig.getInstance(context).getUnitsColor();
            navi.setFrameColor(unitsColor);
            navi.setIconColor(unitsColor);
            navi.setIcon(R.string.fa_flag_checkered);
            navi.setActivated(true);
            navi.addActionListener(new MapControlButton.ActionListener() {

                @Override
                public void buttonDown(int action) {
                    onNavigationClick();
                }

                @Override
                public void buttonUp(int action) {
                }
            });
        }
    }

    private void resetSelection() {
        // Only a non-car mode returns to the car position at the zoom saved before the selection;
        // the selection is cleared in every case.
        if (followMode != FOLLOW_CAR) {
            followMode = FOLLOW_CAR;
            zoomedOnClick = false;
            mController.movementToZoom(mLocation, 45f, lastZoom);
        }

        selectPoi(null);
        updateButtonState();
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores follow mode and location, then either reselects the saved POI or rebuilds
            // the saved camera for the restored mode.
            followMode = savedInstanceState.getInt("follow", FOLLOW_CAR);

            long poiId = savedInstanceState.getLong("selPoi", 0);

            // restore location in any way
            double lat = savedInstanceState.getDouble("lat", 0);
            double lon = savedInstanceState.getDouble("lon", 0);
            double alt = savedInstanceState.getDouble("alt", 0);
            float bear = savedInstanceState.getFloat("bear", 0f);

            // A location that already has accuracy came from a real fix and is kept; only an empty
            // location takes the saved values.
            if (! mLocation.hasAccuracy()) {
                mLocation.setLatitude(lat);
                mLocation.setLongitude(lon);
                mLocation.setAltitude(alt);
                mLocation.setBearing(bear);
            }

            // The POI is rebuilt from its saved Bundle rather than looked up in the cache, so it
            // is restored even when the cache no longer holds it.
            if (poiId != 0 && mCache != null) {
                Bundle poiItemBundle = savedInstanceState.getBundle("poi");
                final IPoi poi = new Poi(poiItemBundle);
                saveZoomLevel();

                // move map so we can see both current location and selected park
                selectPoi(poi);

                followMode = FOLLOW_BOTH;
                // sync view
                syncView();
            }
            else {
                // FOLLOW_CAR just follows the location again; FOLLOW_USER moves to the saved view
                // centre and radius.
                if (followMode == FOLLOW_CAR)
                    syncView();
                else {
                    // get center point and view radius
                    double latCenter = savedInstanceState.getDouble("latPt", 0);
                    double lonCenter = savedInstanceState.getDouble("lonPt", 0);
                    double altCenter = savedInstanceState.getDouble("altPt", 0);
                    mViewCenterRadius = savedInstanceState.getFloat("radPt", DEFAULT_DATA_RADIUS);

                    mViewCenterLoc.setLatitude(latCenter);
                    mViewCenterLoc.setLongitude(lonCenter);
                    mViewCenterLoc.setAltitude(altCenter);

                    // Mirrors onMapClick: 1.1 on the first move of a session, 1.0 after the zoom
                    // has been saved.
                    float zoom = 1f;
                    if (! zoomedOnClick) {
                        zoom = 1.1f; // zoom in but only once per selection session
                        saveZoomLevel();
                    }
                    mController.movementTo(mViewCenterLoc, 30f, zoom);
                    selectPoi(null);
                }
            }
        }
    }

    private void saveZoomLevel() {
        // Records the zoom only at the start of a selection session, so a chain of selections
        // still returns to the zoom from before the first one.
        if (! zoomedOnClick) {
            zoomedOnClick = true;
            if (mMap != null)
                lastZoom = mMap.getCurrentZoom();
        }
    }

    private void selectPoi(IPoi poi) {
        // Single point of selection change: updates the line on the map, the list highlight, the
        // track button and the info panel together; null clears all of them.
        mSelectedPoi = poi;

        if (poi != null) {
            mMap.showLineToPoi(mSelectedPoi);
        }
        else {
            mMap.hideLineToPoi(null);
        }

        // mPoiList is optional; without it only the map and the info panel change.
        if (mPoiList != null)
            mPoiList.selectPoi(poi);
        updateButtonState();
        updatePoiInfo();
    }

    private void syncView() {
        // Camera moves wait until mapIsSet, that is until a first location has centred the map;
        // FOLLOW_USER leaves the camera alone.
        if (mapIsSet) {
            if (followMode == FOLLOW_CAR) {
                mController.movementTo(mLocation, 45f);
            }
            else if (followMode == FOLLOW_BOTH) {
                if (mSelectedPoi != null) {
                	// The pair counts as visible only if both the user and the POI lie inside the
                	// current bounds as changed by extend(0.9f).
                	final NGeoBounds bounds = mMap.getViewBounds().extend(0.9f);
                	
                	//Get middle location
	                Location middle = mLocation.midpointWith(mSelectedPoi.getLatitude(), mSelectedPoi.getLongitude());
	                middle.setBearing(mLocation.getBearing());
	                
	                float zoom = mMap.getCurrentZoom();
	                // If both points are visible the camera pans to their midpoint; otherwise it
	                // zooms out half a level from the current zoom, for example from 15 to 14.5,
	                // while panning there.
	                if (bounds.inBounds(mLocation) && bounds.inBounds(mSelectedPoi.getLatitude(), mSelectedPoi.getLongitude()))
	                	mController.movementTo(middle, 30f);
	                else
	                	mController.movementToZoom(middle, 30f, zoom - 0.5f);
                }
            }
    
            // Redraws the location arrow after every sync, whatever the mode.
            mMap.showLocationAndDirection(mLocation, true);
        }
    }

    private void synchPointers() {

        if (mPoiList != null) {
        	// The origin of the links view on screen is subtracted from list item coordinates so
        	// both ends of a line use that view's local coordinates.
        	mLinks.getLocationOnScreen(orgList);
            int originX = orgList[0];
            int originY = orgList[1];
            List<ListLink> items = mPoiList.getVisibleItems();
        	
            mWorkspace.get(0);
            // construct a rect where all pointer lines must reside
            rcWork.set(0,0, mPoiList.getLeft(), mLinks.getHeight());
            
            if (items != null && items.size() > 0) {
                ArrayList<LinkLine> links = new ArrayList<LinkLine>();
                for (ListLink link : items) {
                    final Point poiPt = mMap.getScreenCoord(link.poi.getLatitude(), link.poi.getLongitude());
                    // The list end point sits 5 px left of the reported item position.
                    Point listPt = new Point(link.xScreen - originX - 5, link.yScreen - originY);
                    
                    // Only lines whose POI point and list point both lie between the view's left
                    // edge and the list's left edge are drawn.
                    if (rcWork.contains(poiPt.x, poiPt.y) && rcWork.contains(listPt.x, listPt.y))
                    	links.add(new LinkLine(link.poi.getHash(), poiPt, listPt));
                }

                mLinks.setLines(links);
            }

        }
    }

    private void updateButtonState() {

        // The marker icon shows only in plain car-follow with no saved zoom and no selection; any
        // selection or user view shows the car icon, and the button is active in both cases.
        if (followMode == FOLLOW_CAR && ! zoomedOnClick && mSelectedPoi == null) {
            btnTrack.setIcon(R.string.fa_map_marker);
            btnTrack.setActivated(true);
        }
        else {
            btnTrack.setIcon(R.string.fa_car);
            btnTrack.setActivated(true);
        }
    }

    private void updateInfoView() {

        // Without a selection every cell is cleared and the navigation button disabled, so no data
        // from a previous POI remains on screen.
        if (mSelectedPoi == null) {
            if (infoDist.view != null)
                ((TextView)infoDist.view).setText("");
            if (infoDistUnit.view != null)
                ((TextView)infoDistUnit.view).setText("");
            if (infoArrow.view != null)
                ((ArrowView)infoArrow.view).setAngle(0);
            if (infoName.view != null)
                ((TextView)infoName.view).setText("");
            if (infoAllowed.view != null)
                ((TextView)infoAllowed.view).setText("");
            if (infoAge.view != null)
                ((TextView)infoAge.view).setText("");
            if (infoAccessIcon.view != null)
                ((TextView)infoAccessIcon.view).setText("");
            if (infoNaviButton.view != null)
                ((MapControlButton)infoNaviButton.view).setActivated(false);

            return;
        }

        if (infoDist.view != null) {
            final DataConverter dc = DataConverter.getInstance(null);
            // Uses distance slot 0, which updatePoiFromCache fills with the distance from
            // mLocation.
            String dist = dc.getDistanceString(mSelectedPoi.getDistance(0), 2);

            ((TextView)infoDist.view).setText(dist);
        }

        if (infoDistUnit.view != null)
            ((TextView)infoDistUnit.view).setText(DataConverter.getInstance(null).getDistanceUnits());

        // The arrow angle is the bearing to the POI relative to the device heading, with no
        // wrap-around: a bearing of 90 with a heading of 30 gives 60, one of 10 with a heading of
        // 350 gives -340.
        double alpha = mLocation.bearingTo(mSelectedPoi.getLatitude(), mSelectedPoi.getLongitude()) - mLocation.getBearing();
        if (infoArrow.view != null)
            ((ArrowView)infoArrow.view).setAngle((float) alpha);
         


        // hasName decides below whether the access label is shown.
        boolean hasName = true;
        if (infoName.view != null) {
            String name = mSelectedPoi.getName();
            TextView tv = (TextView)infoName.view;
            if (name != null && name.length() > 0)
                tv.setText(name);
            else {
                hasName = false;
                tv.setText("");
            }
        }
        else
            hasName = false;

        // type 100 is a parking POI
        if (mSelectedPoi.getType() == 100 && mSelectedPoi instanceof Parking) {
            String access = "";
            // try to get Access string value from the Parking POI
            final Parking parking = (Parking)mSelectedPoi;

            if (infoAccessIcon.view != null) {
                TextView tv = (TextView)infoAccessIcon.view;
                // A paid parking always shows the paid label and icon, whatever its access code.
                if (parking.isPaid() > 0) {
                	access = accessPaid;
                    tv.setText(accessPaidIcon);
                } else {
                    // Access codes 0, 1 and 2 map to free, permissive and customers; any other
                    // value uses the unknown label and icon.
                    switch (parking.getAccess()) {
                    default:
                    	access = accessUnknown;
                        tv.setText(accessUnknownIcon);
                        break;
                    case 0:
                    	access = accessFree;
                        tv.setText(accessFreeIcon);
                        break;
                    case 1:
                    	access = accessPermissive;
                        tv.setText(accessPermissiveIcon);
                        break;
                    case 2:
                    	access = accessCustomers;
                        tv.setText(accessCustomersIcon);
                        break;
                    }
                }
            }

            // the access text is shown only when there is no name
            if (infoAllowed.view != null) {
                TextView tv = (TextView)infoAllowed.view;
                // The access label shares space with the name, so it is shown only when there is
                // no name.
                if (!hasName)
                    tv.setText(access);
                else
                    tv.setText("");
            }

            // Shows how old the parking data is, as text from StringUtils.timeSpanToString.
            if (infoAge.view != null)
                ((TextView)infoAge.view).setText(StringUtils.timeSpanToString(parking.getAge()));
        }

        if (infoNaviButton.view != null) {
            ((MapControlButton)infoNaviButton.view).setActivated(true);
        }
    }

    private void updatePoiFromCache() {
        List<IPoi> list = null;
        
        if (mCache != null) {
            // In FOLLOW_USER the query centres on the tapped or panned view; other modes query
            // DEFAULT_DATA_RADIUS around the current location.
            if (followMode == FOLLOW_USER)
                list =  mCache.get(mViewCenterLoc, mViewCenterRadius);
            else
            	list =  mCache.get(mLocation, DEFAULT_DATA_RADIUS);
        }

        if (list != null) {
        	
        	// Each result gets its distance from the current location in slot 0 and is merged by
        	// hash, so the same POI from an earlier query is replaced, not duplicated.
        	for (IPoi poi : list) {
        		double distToPoi = poi.distanceTo(mLocation.getLatitude(), mLocation.getLongitude());
        		poi.setDistance(0, distToPoi);
        		mMergeMap.put(poi.getHash(), poi);
        	}
        	
            // The map receives only the newest query result, before the same list object is
            // cleared and refilled.
            if (mMap != null)
            	mMap.addPoi(list);
            
            if (mPoiList != null) {
                // The list is refilled with every merged POI, not only the latest query, and
                // sorted by distance, nearest first.
                Collection<IPoi> c = mMergeMap.values();
                list.clear();
            	for (IPoi poi : c)
            		list.add(poi);
            	
           		Collections.sort(list, Poi.Comparators.distance);
            	
           		mPoiList.setParkingInfo(list);
            }
        }
    }

    private void updatePoiInfo() {
        updateInfoView();
    }

    /**
     * Pairs an installed navigation app label with the intent that opens it, for the picker
     * dialog.
     */
    private class NaviApp {
        public final String name;
        public final Intent intent;

        public NaviApp(String name, Intent intent) {
            this.name = name;
            this.intent = intent;
        }
    }


    /**
     * Reads the orientation sensor and reports the azimuth to a single listener; registration
     * follows the fragment's onResume and onPause.
     */
    private static class PoiMapCompass implements SensorEventListener  {
        public interface IOrientation { void onAzimuthChanged(float azimuth); }

        private final IOrientation mListener;
        private final Context mContext;

        private SensorManager mSensorManager;

        public PoiMapCompass(Context context, IOrientation listener) {
            mContext = context;
            mListener = listener;

            // The sensor manager is fetched once; the listener is registered only in onResume.
            mSensorManager =  (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onPause() {
            mSensorManager.unregisterListener(this);
        }

        public void onResume() {
            // Uses the orientation sensor at the normal rate; events reach onSensorChanged.
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        /**
         * Reports the azimuth rounded to whole degrees, so 123.6 becomes 124.0; the listener check
         * allows a null listener.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The elements of orientation are:
            // the azimuth, rotation around the Z axis (0<=azimuth<360).
            float newAzimuth = Math.round(event.values[0]);
            if (mListener != null)
                mListener.onAzimuthChanged(newAzimuth);
        }}

    /**
     * Helper class to show a timed message on the screen
     */
    private class TimedMessage {
        /**
         * The Handler is created on the thread that builds the message, and the Toast is posted to
         * that thread's looper.
         */
        private Handler timedMessageHandler = new Handler();

        private final String mMsg;

        public TimedMessage(String msg, long delay) {
            mMsg = msg;
            runTimedMessage(delay);
        }

        /**
         * Shows the message as a long Toast when the delay has passed.
         */
        private Runnable showTimedMessage = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), mMsg, Toast.LENGTH_LONG).show();
            }
        };

        /**
         * Cancelling any pending post first means at most one copy of the message is scheduled.
         */
        private void runTimedMessage(long delay) {
            timedMessageHandler.removeCallbacks(showTimedMessage);
            timedMessageHandler.postDelayed(showTimedMessage, delay);
        }

        /**
         * Cancels a message that has not been shown yet; onCameraChange calls this when the map
         * moves.
         */
        public void stop() {
            timedMessageHandler.removeCallbacks(showTimedMessage);
        }
    }
}
