/*
 * A fragment showing a map of points of interest with zoom, track and help buttons, driven by one
 * of three follow modes. FOLLOW_CAR keeps the camera on the device location, FOLLOW_USER keeps a
 * spot the user clicked, and FOLLOW_BOTH frames the device and a selected POI. onLocation feeds
 * fixes: the first fix, once a controller exists, centres a 1000 m box and sets mapIsSet, and
 * later fixes go through syncView. Map and POI clicks switch modes and save the zoom once, so
 * resetSelection can return to it. The mode, selected POI, last fix and clicked centre go into the
 * saved bundle and are restored in onCreateView after the map is built.
 */
package com.valnozo.core.parking;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnozo.core.R;
import com.valnozo.core.map.IMapEvents;
import com.valnozo.core.map.INMapController;
import com.valnozo.core.map.INMapView;
import com.valnozo.core.map.MapControlButton;
import com.valnozo.core.map.MapInfoView;
import com.valnozo.core.map.MapViewFactory;
import com.valnozo.toolcore.geometry.NGeoBounds;
import com.valnozo.toolcore.help.HelpOverlayView;
import com.valnozo.toolcore.location.INGeoPoint;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;

public class PoiMapFragment2 extends Fragment implements View.OnClickListener, MapControlButton.ActionListener, IMapEvents {
    private static final String TAG = "PoiMapFragment2";
    private static final float INITIAL_RADIUS = 1000;
    /**
     * Default radius for the clicked-centre area when the bundle holds none.
     */
    private static final float DEFAULT_DATA_RADIUS = 5000;
    private Context mContext;
    private INMapView mMap = null;
    private INMapController mController = null;
    private HelpOverlayView mHelpView = null;
    private LinksView mLinks = null;
    private MapInfoView mInfoView = null;
    private MapControlButton btnZoomIn = null;
    private MapControlButton btnZoomOut = null;
    private MapControlButton btnTrack = null;
    private MapControlButton btnHelp = null;
    /**
     * mLocation is the latest fix. mLastLocation is moved to it only in FOLLOW_CAR, once the
     * device is more than 2500 m away.
     */
    private final GpsLocation mLocation = new GpsLocation("gps");
    private final GpsLocation mLastLocation = new GpsLocation("gps");
    /**
     * Stays false until the first usable fix centres the map; syncView does nothing before then.
     */
    private boolean mapIsSet = false;
    private static int FOLLOW_USER = 0;
    private static int FOLLOW_CAR = 1;
    private static int FOLLOW_BOTH = 2;
    private int followMode = FOLLOW_CAR;
    /**
     * True once saveZoomLevel has stored lastZoom, and cleared only by resetSelection. lastZoom
     * therefore keeps the zoom from before the first click of a run, with 11 as the fallback.
     */
    private boolean zoomedOnClick = false;
    private float lastZoom = 11f;
    /**
     * This is the centre and radius of the clicked view in FOLLOW_USER. onMapClick and
     * onCameraChange update them, and they are saved only in that mode.
     */
    private GpsLocation mViewCenterLoc = new GpsLocation("gps");
    private float mViewCenterRadius = DEFAULT_DATA_RADIUS;
    private IPoi mSelectedPoi = null;
    /**
     * The last visible bounds and zoom reported by onCameraChange.
     */
    private NGeoBounds mCurrVisRect = null;
    private float mCurrZoom = 0;

    /**
     * An empty array used only as a lock around controller calls from onLocation and centerMap.
     */
    private int[] mtxController = new int[0];

    @Override
    public void onClick(View v) {

    }

    @Override
    public void buttonDown(int id) {
        // Button ids map to actions: 4 zooms in, 5 zooms out, 6 resets to car tracking and 7 shows
        // the help overlay. Any other id is ignored.
        switch (id) {
            case 4:
                mController.zoomIn();
                break;
            case 5:
                mController.zoomOut();
                break;
            case 6:
                resetSelection();
                break;
            case 7:
                mHelpView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void buttonUp(int id) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate and used in onCreateView to build the map and the buttons.
        mContext = getActivity();

        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View rootView = inflater.inflate(
                R.layout.fragment_poi_map, container, false);

        PoiMapContainer mContainer = (PoiMapContainer) rootView.findViewById(R.id.map_container);

        // get map
        mMap = MapViewFactory.getMap(mContext, 0);
        // The factory may return no map; then the controller stays null and only the buttons are
        // added.
        if (mMap != null) {
            mController = mMap.getNController();
            mMap.onCreate(savedInstanceState);
            mMap.setMapEventsListener(this);
            mContainer.add(mMap.getView(), 0);
        }

        // zoom and track controls
        btnZoomIn = addButton(mContext, mContainer, 1, R.string.fa_search_plus);
        // The track button starts inactive; updateButtonState activates it later.
        btnZoomIn.setActivated(true);

        btnZoomOut = addButton(mContext, mContainer, 2, R.string.fa_search_minus);
        btnZoomOut.setActivated(true);

        btnTrack = addButton(mContext, mContainer, 3, R.string.fa_car);
        btnTrack.setActivated(false);

        btnHelp = addButton(mContext, mContainer, 4, R.string.fa_question);
        btnHelp.setActivated(true);

        // restore state from bundle
        restoreInstanceState(savedInstanceState);

        // update visual info
        updateInfoView();

        return rootView;
    }

    /**
     * Each button gets an icon, reports to this fragment, and is placed in the container under
     * buttonId.
     */
    private MapControlButton addButton(Context ctx, PoiMapContainer container, int buttonId, int resource) {
        MapControlButton btn;
        btn = new MapControlButton(ctx);
        btn.setIcon(resource);
        btn.addActionListener(this);
        container.add(btn, buttonId);
        return btn;
    }

    @Override
    public void onPause() {
        if (mMap != null)
            mMap.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mMap != null) {
            mMap.onResume();
            // A location with either coordinate within 1e-7 of zero, such as restored defaults of
            // 0, is not drawn.
            if (Math.abs(mLocation.getLatitude()) > 0.0000001
                    && Math.abs(mLocation.getLongitude()) > 0.0000001) {
                mMap.showLocationAndDirection(mLocation, true);
            }
        }
        // The line to the selected POI is drawn again after resuming.
        if (mSelectedPoi != null) {
            mMap.showLineToPoi(mSelectedPoi);
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The point keys are written only in FOLLOW_USER, matching the restore branch that reads
        // them.
        outState.putInt("follow", followMode);
        if (mSelectedPoi != null) {
            outState.putLong("selPoi", mSelectedPoi.getHash());
            outState.putBundle("poi", mSelectedPoi.getBundle());
        } else {
            // 0 marks "nothing selected", which restore tests with hash != 0.
            outState.putLong("selPoi", 0);
        }
        outState.putDouble("lat", mLocation.getLatitude());
        outState.putDouble("lon", mLocation.getLongitude());
        outState.putDouble("alt", mLocation.getAltitude());
        outState.putFloat("bear", mLocation.getBearing());
        if (followMode == FOLLOW_USER) {
            outState.putDouble("latPt", mViewCenterLoc.getLatitude());
            outState.putDouble("lonPt", mViewCenterLoc.getLongitude());
            outState.putDouble("altPt", mViewCenterLoc.getAltitude());
            outState.putFloat("radPt", mViewCenterRadius);
        }

        if (mMap != null)
            mMap.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key falls back to FOLLOW_CAR.
            followMode = savedInstanceState.getInt("follow", FOLLOW_CAR);
            long hash = savedInstanceState.getLong("selPoi", 0);
            double lat = savedInstanceState.getDouble("lat", 0);
            double lon = savedInstanceState.getDouble("lon", 0);
            double alt = savedInstanceState.getDouble("alt", 0);
            float bear = savedInstanceState.getFloat("bear", 0);
            // Saved coordinates apply only while mLocation reports no accuracy, so a fix carrying
            // accuracy is kept.
            if (!mLocation.hasAccuracy()) {
                mLocation.setLatitude(lat);
                mLocation.setLongitude(lon);
                mLocation.setAltitude(alt);
                mLocation.setBearing(bear);
            }

            // A selected POI is rebuilt from its bundle and forces FOLLOW_BOTH, as in onPoiClick.
            if (hash != 0) {
                Bundle b = savedInstanceState.getBundle("poi");

                Poi poi = new Poi(b);

                // The zoom is saved before selecting so resetSelection can return to it.
                saveZoomLevel();
                selectPoi(poi);
                followMode = FOLLOW_BOTH;

                syncView();

            } else if (followMode == FOLLOW_CAR) {
                // restore while tracking car
                syncView();
            } else {
                // restore while following user
                double latPt = savedInstanceState.getDouble("latPt", 0);
                double lonPt = savedInstanceState.getDouble("lonPt", 0);
                double altPt = savedInstanceState.getDouble("altPt", 0);
                mViewCenterRadius = savedInstanceState.getFloat("radPt", DEFAULT_DATA_RADIUS);
                mViewCenterLoc.setLatitude(latPt);
                mViewCenterLoc.setLongitude(lonPt);
                mViewCenterLoc.setAltitude(altPt);
                // Mirrors onMapClick: 1.1 when this call saves the zoom, 1.0 when it was already
                // saved.
                float z = 1.0f;
                if (!zoomedOnClick) {
                    z = 1.1f;
                    saveZoomLevel();
                }
                mController.movementTo(mViewCenterLoc, 30f, z);

                selectPoi(null);
            }
        }
    }

    private void resetSelection() {
        // reset selection
        if (followMode != FOLLOW_CAR) {
            // The camera moves back only when leaving another mode. It returns to lastZoom and
            // clears zoomedOnClick so the next click saves again; the selection is cleared either
            // way.
            followMode = FOLLOW_CAR;
            zoomedOnClick = false;
            mController.movementToZoom(mLocation, 45f, lastZoom);
        }

        selectPoi(null);

        updateButtonState();
    }

    /**
     * Only the first call in a run stores the zoom. For example, a map click at zoom 15 stores 15;
     * zooming to 16 and clicking a POI leaves 15.
     */
    private void saveZoomLevel() {
        if (!zoomedOnClick) {
            zoomedOnClick = true;
            if (mMap != null)
                lastZoom = mMap.getCurrentZoom();
        }
    }

    /**
     * Scales the camera to the box the given radius spans around loc, holding the controller lock.
     */
    private void centerMap(Location loc, float radius) {
        NGeoBounds bounds = new NGeoBounds(loc, radius);
        synchronized (mtxController) {
            mController.scaleToRect(bounds.topLeft, bounds.bottomRight, false);
        }
    }

    private void selectPoi(IPoi pPoi) {

        // Shows a line to the new POI or hides it for null, then refreshes the track button.
        mSelectedPoi = pPoi;

        // set line to selected item
        if (mSelectedPoi != null) {
            mMap.showLineToPoi(mSelectedPoi);
        } else {
            mMap.hideLineToPoi(null);
        }

        updateButtonState();
        updateInfoView();

    }

    private void syncView() {
        // update map when data is already set
        if (mapIsSet) {
            // FOLLOW_CAR pans to the fix and FOLLOW_USER leaves the camera alone. Every mode
            // redraws the device marker.
            if (followMode == FOLLOW_CAR) {
                mController.movementTo(mLocation, 45f);
            } else if (followMode == FOLLOW_BOTH) {
                if (mSelectedPoi != null) {
                    // If both the device and the POI lie inside the adjusted view bounds, the
                    // camera pans to their midpoint at the same zoom. Otherwise it also zooms out
                    // half a level, for example from 14 to 13.5.
                    NGeoBounds bounds = mMap.getViewBounds().extend(0.9f);
                    Location middle = mLocation.midpointWith(mSelectedPoi.getLatitude(), mSelectedPoi.getLongitude());
                    middle.setBearing(mLocation.getBearing());
                    float zoom = mMap.getCurrentZoom();
                    if (bounds.inBounds(mLocation) && bounds.inBounds(mSelectedPoi.getLatitude(), mSelectedPoi.getLongitude())) {
                        mController.movementTo(middle, 30f);
                    } else {
                        mController.movementToZoom(middle, 30f, zoom - 0.5f);
                    }
                }
            }
            // update user position and bearing
            mMap.showLocationAndDirection(mLocation, true);
        }
    }

    private void updateButtonState() {
        // The track button always ends up active. It shows the map-marker icon only in plain car
        // tracking with no saved zoom and no selection, and the car icon otherwise.
        if (followMode == FOLLOW_CAR) {
            if (!zoomedOnClick && mSelectedPoi == null) {
                // default state - tracking the car, nothing selected
                btnTrack.setActivated(true);
                btnTrack.setIcon(R.string.fa_map_marker);
            } else {
                btnTrack.setActivated(true);
                btnTrack.setIcon(R.string.fa_car);
            }
        } else {
            btnTrack.setActivated(true);
            btnTrack.setIcon(R.string.fa_car);
        }
    }

    private void updateInfoView() {
    }

    public void onLocation(Location location) {
        // A null location changes nothing under the lock. The first fix with a controller centres
        // a 1000 m box; later fixes go through syncView.
        synchronized (mtxController) {
            if (location != null) {
                mLocation.set(location);
            }

            if (mapIsSet && mController != null && location != null) {
                syncView();
            } else {
                if (mController != null && location != null) {
                    centerMap(location, 1000);
                    mMap.showLocationAndDirection(location, true);
                    mapIsSet = true;
                }
            }
        }
        updateInfoView();
        if (followMode == FOLLOW_CAR) {
            // For example, a device 3000 m from mLastLocation moves it there, while 1000 m leaves
            // it.
            double distance = mLastLocation.distanceMetersTo(mLocation);
            if (distance > 2500) {
                mLastLocation.set(mLocation);
            }
        }
    }


    @Override
    public void onCameraChange(final NGeoBounds bounds, float zoom) {
        mCurrVisRect = bounds;
        mCurrZoom = zoom;
        Location loc;

        // Only FOLLOW_USER tracks the camera centre, with half the bounds radius, so a saved state
        // restores the view the user panned to.
        if (followMode == FOLLOW_USER) {
            loc = bounds.getCenterLocation();
            mViewCenterLoc.setLatitude(loc.getLatitude());
            mViewCenterLoc.setLongitude(loc.getLongitude());
            mViewCenterLoc.setBearing(mLocation.getBearing());
            mViewCenterRadius = (float) (bounds.radius()) / 2;
        }

    }

    @Override
    public void onMapClick(final INGeoPoint where, final float zoom) {
        // A click switches to FOLLOW_USER centred on the clicked point and clears the selection.
        // The third movement argument is 1.1 on the first click of a run and 1.0 after.
        float z = 1.1f;
        mViewCenterLoc.setLatitude(where.getLatitude());
        mViewCenterLoc.setLongitude(where.getLongitude());
        mViewCenterLoc.setBearing(mLocation.getBearing());
        mViewCenterRadius = (float) (mMap.getViewBounds().radius()) / 2;
        if (!zoomedOnClick) {
            z = 1.1f;
            saveZoomLevel();
        } else {
            z = 1.0f;
        }
        followMode = FOLLOW_USER;
        mController.movementTo(mViewCenterLoc, 30f, z);
        selectPoi(null);

    }

    /**
     * Selects without changing the follow mode or moving the camera.
     */
    public void setPoi(IPoi poi) {
        selectPoi(poi);
    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onPoiClick(final IPoi sPoi) {
        // A null POI is ignored. Otherwise the fragment frames the device and the POI together,
        // saving the zoom first.
        if (sPoi == null) return;
        followMode = FOLLOW_BOTH;
        saveZoomLevel();
        selectPoi(sPoi);
        syncView();
    }
}
