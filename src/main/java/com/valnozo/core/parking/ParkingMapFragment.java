/*
 * Shows parking spots on a map around the user, with a list, an info panel for the selected spot,
 * and a chooser that hands the spot to an installed navigation app. Location fixes, and
 * orientation events that re-send the last location with a new bearing, go through
 * onLocationChanged. That method updates myLocation, moves the camera according to followMode and
 * refreshes the panel. PoI lookups go through PoiCache and are merged into poiMap before reaching
 * the map and the list. Picking a PoI switches to PoI mode, a map click switches to direction
 * mode, and the reset button returns to follow mode. onSaveInstanceState and restoreState
 * round-trip the mode, the location and the selected PoI through a Bundle.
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
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.location.geo.BoundingBox;
import com.valnozo.core.DrawableIds;
import com.valnozo.core.LayoutIds;
import com.valnozo.core.ResourceIds;
import com.valnozo.core.ViewIds;
import com.valnozo.core.map.InflatingFrameLayout;
import com.valnozo.core.map.MapCamera;
import com.valnozo.core.map.MapChip;
import com.valnozo.core.map.MapControlButton;
import com.valnozo.core.map.MapEventListener;
import com.valnozo.core.map.MapHost;
import com.valnozo.core.map.MapViewFactory;
import com.valnozo.core.tools.DistanceUnits;
import com.valnozo.core.views.ArrowView;
import com.valnozo.toolcore.help.HelpView;
import com.valnozo.toolcore.location.GeoPoint;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.parking.Parking;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.poi.Poi;
import com.valnozo.toolcore.poi.PoiCache;
import com.valnozo.toolcore.utils.FormatUtils;
import com.valnozo.toolcore.utils.GeoMath;
import com.valnozo.toolcore.utils.LocationUtils;
import com.valnozo.toolcore.utils.MapIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ParkingMapFragment extends Fragment implements MapControlButton.ButtonListener, MapEventListener,
		View.OnClickListener, PoiList.SelectionListener {

	/**
	 * getNavApps probes these packages in order. Index 0 gets the maps-URL intent and index 1 the
	 * waze: scheme intent, so reordering this array changes which intent each package receives.
	 */
	private static final String[] NAV_PACKAGES = { "com.google.android.apps.maps", "com.waze" };
	/**
	 * Set in onCreate and used to build the map view and controls in onCreateView, so it must be
	 * set before the view is created.
	 */
	private Context activityContext;

	private MapHost mapView = null;
	private MapCamera mapController = null;
	private ParkingLayout listLifecycle = null;
	private HelpView hintView = null;
	private PoiList poiList = null;
	private LinesView parkingOverlay = null;

	private MapControlButton zoomInButton = null;
	private MapControlButton zoomOutButton = null;
	private MapControlButton navButton = null;
	/**
	 * Each ChildView holds only a view id until inflateAndBind in onCreateView fills its view;
	 * before that view is null, which is why updateInfoPanel checks each one.
	 */
	private InflatingFrameLayout.ChildView arrowIndicator = new InflatingFrameLayout.ChildView(ViewIds.arrow);
	private InflatingFrameLayout.ChildView nameField = new InflatingFrameLayout.ChildView(ViewIds.parkName);
	private InflatingFrameLayout.ChildView ageField = new InflatingFrameLayout.ChildView(ViewIds.parkAge);
	private InflatingFrameLayout.ChildView distanceField = new InflatingFrameLayout.ChildView(ViewIds.parkDist);
	private InflatingFrameLayout.ChildView distUnitField = new InflatingFrameLayout.ChildView(ViewIds.distUnit);
	private InflatingFrameLayout.ChildView accessField = new InflatingFrameLayout.ChildView(ViewIds.accessIcon);
	private InflatingFrameLayout.ChildView allowedField = new InflatingFrameLayout.ChildView(ViewIds.parkAllowed);
	private InflatingFrameLayout.ChildView naviField = new InflatingFrameLayout.ChildView(ViewIds.navi);

	/**
	 * Spots added through addPoi. They are shown on the map, and when the view is created the last
	 * one is selected.
	 */
	List<IPoi> parkingPois = new ArrayList<IPoi>();

	// PoI storage
	private PoiCache poiProvider = null;
	// notified whenever the visible map area changes
	private FrameUpdater frameUpdater = null;
	// true if we have at least some location fix
	private boolean hasFix = false;
	// if true, connector lines between the list and the map are redrawn
	private boolean mapTouched = false;

	// data from location provider
	private final GpsLocation myLocation = new GpsLocation(LocationManager.GPS_PROVIDER);

	// base location to trigger list updates
	private final GpsLocation baseLocation = new GpsLocation(LocationManager.GPS_PROVIDER);

	// access descriptions
	private String emptyText = "";
	private String accessFree = "Free access";
	private String accessPaid = "Paid";
	private String accessPermissive = "Permissive";
	private String accessCustomers = "Customers";

	// strings with icons
	private String iconUnknown = "\uf128";
	private String iconFree = "\uf118";
	private String iconPaid = "\uf0d6";
	private String iconPermissive = "\uf084";
	private String iconCustomers = "\uf07a";

	// link to the orientation sensor
	private OrientationSensor orientationSensor = null;

	// Timestamp when last orientation was sent to update
	private long lastOrientationUpdate = 0;

	/**
	 * Set by onMapReady; until then orientation events store the azimuth but push no location
	 * update.
	 */
	boolean ready = false;

	/**
	 * Placed in container slot 4. onLocationChanged writes the distance to activeParking into its
	 * title, and a click opens the navigation chooser.
	 */
	MapChip titleChip = null;

	// last added PoI, its distance is shown on the title chip
	private IPoi activeParking = null;

	// Locks the calls to onLocationChanged;
	private int[] syncLock = new int[0];

	// loaded PoIs by their hash
	final HashMap<Long, IPoi> poiMap = new HashMap<Long, IPoi>();

	// coords of the lines overlay on the screen
	private int[] screenPos = new int[2];

	// the area in which connector lines may be drawn
	private Rect visibleRect = new Rect();

	// last known azimuth from the orientation sensor
	private float azimuth = 0;

	// our map fragment works in 3 modes:
	// 1. Follow user's location (keep him at the center of the map);
	// 2. Follow searched direction
	// 3. Follow searched Poi (keep its location centered at the map)
	private static int MODE_FOLLOW = 1;
	private static int MODE_DIRECTION = 0;
	private static int MODE_POI = 2;

	/**
	 * Stored under the "follow" key by onSaveInstanceState and read back by restoreState, so the
	 * numeric mode values are part of the saved state.
	 */
	private int followMode = MODE_FOLLOW;

	// if true, map user zoom control is enabled
	private boolean followEnabled = false;

	// last auto zoom
	private float zoomLevel = 11;

	/**
	 * Centre of the direction-mode search. onMapClick and onMapPositionChanged set it, and it is
	 * saved under latPt/lonPt/altPt.
	 */
	private GpsLocation targetLocation = new GpsLocation(LocationManager.GPS_PROVIDER);

	/**
	 * Search radius for direction mode, taken as half the visible-bounds radius. The 5000 default
	 * matches the fixed radius used around the user.
	 */
	private float searchRadius = 5000.0f;

	/**
	 * Pairs the label shown in the chooser dialog with the intent started when that label is
	 * picked.
	 */
	private class NavigationApp {
		public final String label;
		public final Intent intent;

		public NavigationApp(String label, Intent intent) {
			this.label = label;
			this.intent = intent;
		}
	};

	/**
	 * The slot numbers passed in onCreateView (1, 2, 3) are the same numbers onButtonPressed
	 * switches on for zoom-in, zoom-out and reset.
	 */
	private MapControlButton createControlButton(Context context, PoiMapContainer container, int slot, int icon) {
		MapControlButton button = new MapControlButton(context);
		button.setIcon(icon);
		button.addListener(this);
		container.addButton(button, slot);
		return button;
	}

	/**
	 * Builds its intents from selectedPoi, so callers must have a selection. A package that is not
	 * installed throws NameNotFoundException, leaves title null and is skipped. The result is
	 * never null but may be empty.
	 */
	private ArrayList<NavigationApp> getNavApps() {
		ArrayList<NavigationApp> navApps = new ArrayList<ParkingMapFragment.NavigationApp>();

		PackageManager pm = getActivity().getPackageManager();
		ApplicationInfo ai;
		for (int i = 0; i < NAV_PACKAGES.length; i++) {
			String packageName = NAV_PACKAGES[i];
			String title = null;
			Intent naviIntent = null;
			try {
				ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				title = (String) pm.getApplicationLabel(ai);
				switch (i) {
				case 0:
					naviIntent = buildGoogleMapsIntent(selectedPoi);
					break;
				case 1:
					naviIntent = buildWazeIntent(selectedPoi);
					break;
				default:
					break;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// app is not installed
			}
			if (title != null && naviIntent != null) {
				navApps.add(new NavigationApp(title, naviIntent));
			}
		}
		return navApps;
	}

	/**
	 * Fits the camera to the corners of a box of the given radius around the location. It holds
	 * syncLock so it cannot interleave with the locked part of onLocationChanged.
	 */
	private void animateToLocation(Location location, float radius) {
		BoundingBox bounds = new BoundingBox(location, radius);
		synchronized (syncLock) {
			mapController.fitBounds(bounds.northWest, bounds.southEast, false);
		}
	}

	/**
	 * Encodes the spot as the daddr coordinate pair. Whichever app resolves ACTION_VIEW for this
	 * URL handles it.
	 */
	private Intent buildGoogleMapsIntent(IPoi poi) {
		String googleMapIntentUri = "http://maps.google.com/maps?&daddr=" + String.valueOf(poi.getLatitude()) + ","
				+ String.valueOf(poi.getLongitude());
		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(googleMapIntentUri));
	}

	private Intent buildWazeIntent(IPoi poi) {
		String wazeIntentUri = "waze://?ll=" + String.valueOf(poi.getLatitude()) + "," + String.valueOf(poi.getLongitude()) + "&navigate=yes";
		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(wazeIntentUri));
	}
	
	/**
	 * Returns at once without a selection. With two or more installed apps, it shows a
	 * single-choice dialog whose item listener starts the picked app's intent. With fewer, it
	 * falls back to the maps-URL intent.
	 */
	private void showNavigationChooser() {
		if (selectedPoi == null)
			return;

		Intent naviIntent = null;
		final ArrayList<NavigationApp> navApps = getNavApps();
		if (navApps != null && navApps.size() >= 2) {
			final ArrayAdapter<String> appList = new ArrayAdapter<String>(getActivity(),
					android.R.layout.select_dialog_singlechoice);
			for (NavigationApp app : navApps){
				appList.add(app.label);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setIcon(DrawableIds.ic_launcher);
			builder.setTitle("Choose Navigation app");
			builder.setNegativeButton(ResourceIds.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
				}
			});
			builder.setAdapter(appList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String selected = navApps.get(item).label;
					startActivity(navApps.get(item).intent);
				}
			});
			builder.show();
			
		} else {
			naviIntent = buildGoogleMapsIntent(selectedPoi);
		}
		// Only the fallback path reaches here with an intent. A dialog pick starts its intent
		// inside the listener and sends no ACTION_CONTROL broadcast.
		if (naviIntent != null){
			startActivity(naviIntent);
			Intent backToNavi = new Intent("com.valnozo.speedometer.action.ACTION_CONTROL");
			backToNavi.putExtra("extra", 2);
			getActivity().sendBroadcast(backToNavi);
		}
	}

	
	/**
	 * Leaving another mode clears followEnabled, so the next beginUserZoom records a fresh zoom,
	 * and animates back to the user at the zoom saved by beginUserZoom. The selection is cleared
	 * in every case.
	 */
	private void resetToFollow() {
		if (followMode != MODE_FOLLOW) {
			followMode = MODE_FOLLOW;
			followEnabled = false;
			mapController.animateToLocationWithZoom(myLocation, 45, zoomLevel);
		}

		selectPoi(null);
		updateNavButton();
	}

	/**
	 * A null bundle changes nothing. There are three outcomes: a saved PoI rebuilds it from the
	 * "poi" bundle and enters PoI mode, follow mode recentres, and direction mode restores the
	 * target and radius. centerOnTarget does nothing here unless hasFix was already set, because
	 * onCreateView sets it only after this call.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {

			followMode = savedInstanceState.getInt("follow", MODE_FOLLOW);
			long poiHash = savedInstanceState.getLong("selPoi", 0);

			double lat = savedInstanceState.getDouble("lat", 0);
			double lon = savedInstanceState.getDouble("lon", 0);
			double alt = savedInstanceState.getDouble("alt", 0);
			float bear = savedInstanceState.getFloat("bear", 0);

			// restore location only if it was not yet updated from the
			// LocationProvider
			if (!myLocation.hasAccuracy()) {
				myLocation.setLatitude(lat);
				myLocation.setLongitude(lon);
				myLocation.setAltitude(alt);
				myLocation.setBearing(bear);
			}

			// A hash of 0 is the "no selection" marker written by onSaveInstanceState.
			if (poiHash != 0 && poiProvider != null) {
				Bundle b = savedInstanceState.getBundle("poi");
				Poi poi = new Poi(b);

				beginUserZoom();
				selectPoi(poi);

				followMode = MODE_POI;
				// center map on the selected PoI
				centerOnTarget();
			} else {
				if (followMode == MODE_FOLLOW){
					centerOnTarget();
				} else {
					double nlat = savedInstanceState.getDouble("latPt", 0);
					double nlon = savedInstanceState.getDouble("lonPt", 0);
					double nalt = savedInstanceState.getDouble("altPt", 0);
					searchRadius = savedInstanceState.getFloat("radPt", 5000.0f);
					targetLocation.setLatitude(nlat);
					targetLocation.setLongitude(nlon);
					targetLocation.setAltitude(nalt);
					// Zoom factor 1.1 when user zoom starts here, 1.0 when it was already active;
					// onMapClick uses the same rule.
					float deltaZoom = 1.0f;
					if (!followEnabled) {
						deltaZoom = 1.1f;
						beginUserZoom();
					}
					mapController.animateToLocation(targetLocation, 30.0f, deltaZoom);
					selectPoi(null);
				}
			}
		}
	}

	/**
	 * Only the first call after a reset records the current map zoom. Later calls leave zoomLevel
	 * alone, so resetToFollow returns to the zoom at the moment user zoom began.
	 */
	private void beginUserZoom() {
		// 0. We should enable proper zoom
		if (!followEnabled) {
			followEnabled = true;
			if (mapView != null) {
				zoomLevel = mapView.getZoom();
			}
		}
	}

	// currently selected PoI
	private IPoi selectedPoi = null;

	/**
	 * mapView must already exist. Passing null clears the highlight and empties the info panel;
	 * the list and the nav button always follow the new selection.
	 */
	private void selectPoi(IPoi poi) {
		selectedPoi = poi;

		if (selectedPoi != null) {
			mapView.highlightPoi(selectedPoi);
		} else {
			mapView.clearPoiHighlight(null);
		}
		if (poiList != null){
			poiList.setSelectedPoi(selectedPoi);
		}
		updateNavButton();
		updateInfoPanel();
	}

	/**
	 * Nothing happens until a fix exists. In PoI mode the camera aims at the midpoint between the
	 * user and the PoI. The zoom is kept while both points lie in the box given by scale(0.9f);
	 * otherwise it steps out by 0.5 per call. Direction mode only moves the user marker.
	 */
	private void centerOnTarget() {
		if (hasFix) {
			if (followMode == MODE_FOLLOW) {
				// Move along with user
				mapController.animateToLocationKeepZoom(myLocation, 45.0f);
			} else if (followMode == MODE_POI) {
				if (selectedPoi != null) {
					// Move along with user keeping PoI in action
					BoundingBox bbMap = mapView.getVisibleBounds().scale(0.9f);
					Location midTarget = myLocation.midpointWith(selectedPoi.getLatitude(), selectedPoi.getLongitude());
					midTarget.setBearing(myLocation.getBearing());
					float zoom = mapView.getZoom();
					if (bbMap.containsLocation(myLocation) && bbMap.containsCoords(selectedPoi.getLatitude(), selectedPoi.getLongitude())) {
						// both in our screen
						mapController.animateToLocationKeepZoom(midTarget, 30.0f);
					} else {
						// at least one is out of the sight
						mapController.animateToLocationWithZoom(midTarget, 30.0f, zoom - 0.5f);
					}
				}
			}
			// The user marker moves in every mode once a fix exists, including direction mode,
			// where the camera itself stays put.
			mapView.moveToLocation(myLocation, true);
		}
	}

	// draws connector lines from the visible list items to their places on the map
	private void updateLines() {
		// item.x and item.y are screen coordinates. Subtracting the overlay's screen origin turns
		// them into overlay coordinates, shifted 5 px left. For example, with the overlay at
		// (0,80), an item at (600,300) gives (595,220). If the list starts at x 560, that point
		// falls outside visibleRect and no line is drawn.
		if (poiList != null) {

			// get our layout absolute location
			parkingOverlay.getLocationOnScreen(screenPos);
			int startLeft = screenPos[0];
			int startTop = screenPos[1];

			List<PoiList.VisibleItem> visibleItems = poiList.getVisibleItems();

			listLifecycle.getSlotView(0);

			int maxLeft = poiList.getLeft();
			// Lines are allowed only between the overlay's left edge and the list's left edge,
			// over the full overlay height.
			visibleRect.set(0, 0, maxLeft, parkingOverlay.getHeight());

			if (visibleItems != null && visibleItems.size() > 0) {
				ArrayList<LinesView.Line> lines = new ArrayList<LinesView.Line>();
				for (PoiList.VisibleItem item : visibleItems) {
					Point s = mapView.toScreenPoint(item.poi.getLatitude(), item.poi.getLongitude());
					Point p = new Point(item.x - startLeft - 5, item.y - startTop);
					if (visibleRect.contains(s.x, s.y) && visibleRect.contains(p.x, p.y)) {
						LinesView.Line line = new LinesView.Line(item.poi.getHash(), s, p);
						lines.add(line);
					}
				}
				parkingOverlay.setLines(lines);
			}
		}
	}

	/**
	 * The map-marker icon appears only in plain follow mode with no user zoom and no selection;
	 * any other state shows the car icon.
	 */
	private void updateNavButton() {
		if (!(followMode == MODE_FOLLOW && !followEnabled && selectedPoi == null)) {
			// Show car icon
			navButton.setIcon(ResourceIds.fa_car);
			navButton.setActivated(true);
		} else {
			// show map icon
			navButton.setIcon(ResourceIds.fa_map_marker);
			navButton.setActivated(true);
		}
	}

	private void updateInfoPanel() {

		// Without a selection, every bound field is blanked and the navigation button is
		// deactivated.
		if (selectedPoi == null) {
			if (distanceField.view != null) {
				((TextView) distanceField.view).setText("");
			}

			if (distUnitField.view != null) {
				((TextView) distUnitField.view).setText("");
			}

			if (arrowIndicator.view != null) {
				((ArrowView) arrowIndicator.view).setAngle(0);
			}

			if (nameField.view != null) {
				((TextView) nameField.view).setText("");
			}

			if (allowedField.view != null) {
				((TextView) allowedField.view).setText("");
			}

			if (ageField.view != null) {
				((TextView) ageField.view).setText("");
			}

			if (accessField.view != null) {
				((TextView) accessField.view).setText("");
			}

			if (naviField.view != null) {
				((MapControlButton) naviField.view).setActivated(false);
			}

		} else {
			if (distanceField.view != null) {
				// Distance slot 0 is written by refreshPois and, for activeParking, by
				// onLocationChanged. It is formatted with 2 decimals in the unit chosen by
				// DistanceUnits.
				String dist = DistanceUnits.getInstance(null).format(selectedPoi.getDistance(0), 2);
				((TextView) distanceField.view).setText(dist);
			}

			if (distUnitField.view != null) {
				((TextView) distUnitField.view).setText(DistanceUnits.getInstance(null).getUnitLabel());
			}

			// The arrow shows the bearing to the spot relative to the user's heading, which is the
			// sensor azimuth. For example, a spot at 90° with heading 30° gives 60°, and with
			// heading 120° gives -30°; the value is not normalised.
			double direct = myLocation.bearingToLatLon(selectedPoi.getLatitude(), selectedPoi.getLongitude());
			double deltaAngle = direct - myLocation.getBearing();
			if (arrowIndicator.view != null) {
				((ArrowView) arrowIndicator.view).setAngle((float) deltaAngle);
			}

			// the access text is shown only when no name is shown
			boolean singleLine = true;
			if (nameField.view != null) {
				String pname = selectedPoi.getName();
				TextView ptv = (TextView) nameField.view;
				if (pname != null && pname.length() > 0) {
					ptv.setText(pname);
					singleLine = false;
				} else {
					ptv.setText("");
				}
			}

			// parking lot
			if (selectedPoi.getType() == IPoi.POI_PARKING && selectedPoi instanceof Parking) {
				Parking lot = (Parking) selectedPoi;
				String access = "";
				if (accessField.view != null) {
					TextView atv = (TextView) accessField.view;
					// A paid lot shows the paid icon whatever its access code is. Codes 0, 1 and 2
					// map to free, permissive and customers; any other code gets the unknown icon
					// and empty text.
					if (lot.isPaid() > 0) {
						access = accessPaid;
						atv.setText(iconPaid);
					} else {
						switch (lot.getAccess()) {
						case 0:
							access = accessFree;
							atv.setText(iconFree);
							break;
						case 1:
							access = accessPermissive;
							atv.setText(iconPermissive);
							break;
						case 2:
							access = accessCustomers;
							atv.setText(iconCustomers);
							break;
						default:
							access = emptyText;
							atv.setText(iconUnknown);
						}
					}
				}

				if (allowedField.view != null) {
					TextView pa = (TextView) allowedField.view;
					if (singleLine) {
						pa.setText(access);
					} else {
						pa.setText("");
					}
				}

				if (ageField.view != null) {
					((TextView) ageField.view).setText(FormatUtils.formatDuration(lot.getAge()));
				}

			}

			if (naviField.view != null) {
				((MapControlButton) naviField.view).setActivated(true);
			}
		}
	}

	/**
	 * In direction mode it searches around targetLocation with searchRadius; otherwise it searches
	 * 5000 around the user. If there is no cache or the query returns null, nothing changes.
	 */
	private void refreshPois() {

		List<IPoi> pois = null;

		if (poiProvider != null) {
			if (followMode == MODE_DIRECTION){
				pois = poiProvider.getPoisNear(targetLocation, searchRadius);
			} else {
				pois = poiProvider.getPoisNear(myLocation, 5000.f);
			}
		}

		if (pois != null) {
			// Each result gets its current distance to the user in slot 0 and is merged into
			// poiMap by hash, replacing an older entry with the same hash. Entries from earlier
			// queries keep their older distances.
			for (IPoi p : pois) {
				p.setDistance(0, p.distanceTo(myLocation.getLatitude(), myLocation.getLongitude()));
				poiMap.put(p.getHash(), p);
			}
			
			if (mapView != null) {
				mapView.showPois(pois);
			}

			// The map shows only this query's results, but the list gets every PoI ever stored in
			// poiMap, sorted by distance.
			if (poiList != null) {
				Collection<IPoi> values = poiMap.values();
				pois.clear();
				for( IPoi p: values ){
					pois.add(p);
				}
				Collections.sort(pois, Poi.Comparators.distanceComparator);
				poiList.setParkingInfo(pois);
			}
		}
	}

	private void refreshInfoPanel() {

		// 3. Show active parking spot name and time + distance on the slider panel
		updateInfoPanel();
	}

	/**
	 * The spot becomes activeParking, whose distance feeds the title chip. Before the view exists,
	 * select is ignored; onCreateView later shows all spots and selects the last one added.
	 */
	public void addPoi(IPoi poi, boolean select) {
		parkingPois.add(poi);
		if (mapView != null) {
			mapView.showPois(parkingPois);
		}

		activeParking = poi;
		if (select && mapView != null) {
			selectPoi(poi);
		}
	}

	public void onLocationChanged(Location location) {

		// There is no cache until onCreate has run, so updates arriving earlier are dropped.
		if (poiProvider == null) {
			return;
		}

		synchronized (syncLock) {

			if (location != null) {
				// The heading is overwritten with the sensor azimuth, so any bearing carried by
				// the incoming fix is not used.
				location.setBearing(azimuth);
				myLocation.set(location);
			}

			// The first fix fits a 1000 radius area around the user and sets hasFix. Later fixes
			// go through centerOnTarget according to the mode.
			if (mapController != null && location != null && hasFix) {
				centerOnTarget();
			} else if (mapController != null && location != null) {
				// fit the area around the location
				animateToLocation(location, 1000);
				mapView.moveToLocation(myLocation, true);
				hasFix = true;
			}

			// 2. Update distance on the title bar
			if (activeParking != null) {
				float distanceToActive = (float) GeoMath.haversineDistance(location.getLatitude(), location.getLongitude(),
						activeParking.getLatitude(), activeParking.getLongitude());

				// The distance is shown in kilometres with one decimal under Locale.US, so 2345 m
				// becomes "2.3 km".
				titleChip.setTitle(String.format(Locale.US, "%.1f km", distanceToActive / 1000.f));
				activeParking.setDistance(0, distanceToActive);
			}
		}

		// 4. Update list
		if (poiList != null) {
			poiList.updateLocation(myLocation);
		}

		// 5. If needed recalculate lines
		if (mapTouched) {
			updateLines();
		}

		refreshInfoPanel();

		// PoIs are requeried only after the user has moved more than 2500 m from baseLocation. For
		// example, 2600 m from the base triggers a refresh and makes the current position the new
		// base.
		if (followMode == MODE_FOLLOW) {
			if (baseLocation.distanceMetersTo(myLocation) > 2500) {
				baseLocation.copyFrom(myLocation);
				refreshPois();
			}
		}

	}

	@Override
	public void onButtonPressed(int button) {
		switch (button) {
		// 4 shows the help overlay, 3 returns to follow mode, and 2 and 1 zoom the map.
		case 4:
			if (hintView != null) {
				hintView.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			resetToFollow();
			break;

		case 2: // zoom-out
			mapController.zoomOut();
			break;
		case 1: // zoom-in
			mapController.zoomIn();
			break;
		default:
			break;
		}
	}

	@Override
	public void onButtonReleased(int button) {

	}

	@Override
	public void onSelectionCleared() {
		// When the list clears its selection, the fragment returns to follow mode.
		resetToFollow();
	}

	@Override
	public void onMapReady() {
		ready = true;
		updateNavButton();
	}

	@Override
	public void onItemSelected(int position, long id) {
		if (poiProvider == null)
			return;

		// It reacts only when nothing is selected or the cached PoI has a different hash. Picking
		// the same spot again only refreshes the nav button.
		IPoi poi = poiProvider.getPoi(id);
		if (selectedPoi == null || ((poi != null) && (selectedPoi.getHash() != poi.getHash()))) {
			beginUserZoom();
			selectPoi(poi);

			followMode = MODE_POI;
			// center map on the selected PoI
			centerOnTarget();
		}
		updateNavButton();
	}

	@Override
	public void onMapPositionChanged(BoundingBox boundingBox, float zoomLevel) {
		if (mapTouched) {
			updateLines();
		}

		if (frameUpdater != null) {
			frameUpdater.update();
		}

		// In direction mode the search follows the camera centre, with half the visible radius.
		// Every camera move then reloads PoIs.
		if (followMode == MODE_DIRECTION) {
			Location center = boundingBox.getCenter();
			targetLocation.setLatitude(center.getLatitude());
			targetLocation.setLongitude(center.getLongitude());
			targetLocation.setBearing(myLocation.getBearing());

			searchRadius = (float) boundingBox.getRadius() / 2.0f;
		}

		refreshPois();
		
	}

	@Override
	public void onCreate(Bundle aSavedInstanceState) {

		Context a = getActivity();

		// initialize POI storage
		if (poiProvider == null) {
			// The cache is created once and kept across view recreation, because the fragment
			// instance outlives its views.
			poiProvider = new PoiCache(a.getApplicationContext());
		}

		// initialize orientation sensor, but not start it
		orientationSensor = new OrientationSensor(a, new OrientationSensor.OrientationCallback() {
			@Override
			public void onAzimuthChanged(float alpha) {
				// The azimuth is stored on every sensor event. A location update is pushed at most
				// once per 1000 ms, and only after the map is ready (onMapReady).
				Location loc = new Location(myLocation);
				loc.setBearing(alpha);
				// The azimuth is stored even when throttled, so the next GPS fix still carries the
				// latest heading.
				azimuth = alpha;
				if (ready) {
					long time = System.currentTimeMillis();
					if (time - lastOrientationUpdate > 1000) {
						onLocationChanged(loc);
						lastOrientationUpdate = time;
					}
				}
			}
		});

		activityContext = getActivity();
		super.onCreate(aSavedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Now inflate our map layout on the fragment
		View rootView = inflater.inflate(LayoutIds.fragment_poi_map, container, false);

		PoiMapContainer mapContainer = (PoiMapContainer) rootView.findViewById(ViewIds.map_container);
		int level = 0;
		// The map takes slot 0 of the container, the zoom and reset buttons take slots 1 to 3, and
		// the chip takes slot 4.
		mapView = MapViewFactory.create(activityContext, level);
		if (mapView != null) {
			mapController = mapView.getCamera();
			mapView.onCreate(savedInstanceState);
			mapView.setEventListener(this);
			mapContainer.addButton(mapView.getView(), level);

		}

		// map control buttons
		zoomInButton = createControlButton(activityContext, mapContainer, 1, ResourceIds.fa_search_plus);
		zoomInButton.setActivated(true);

		zoomOutButton = createControlButton(activityContext, mapContainer, 2, ResourceIds.fa_search_minus);
		zoomOutButton.setActivated(true);

		navButton = createControlButton(activityContext, mapContainer, 3, ResourceIds.fa_car);
		navButton.setActivated(false);

		titleChip = new MapChip(activityContext);
		titleChip.setNote("click for Navigation");
		titleChip.setIconFont(MapIcons.getTypeface(activityContext), "E");
		titleChip.setClickListener(new MapChip.ClickListener() {

			@Override
			public void onChipReleased(int id) {

			}

			@Override
			public void onChipClicked(int id) {
				showNavigationChooser();

			}
		});

		mapContainer.addButton(titleChip, 4);

		// the spot's info panel sits above the map; updateInfoPanel fills the views bound here
		InflatingFrameLayout infoPanel = new InflatingFrameLayout(activityContext);
		infoPanel.inflateAndBind(LayoutIds.parking_info, Arrays.asList(arrowIndicator, nameField, ageField,
				distanceField, distUnitField, accessField, allowedField, naviField));
		((ViewGroup) rootView).addView(infoPanel, 0);

		// Restoring runs before the last-known location is read, so a last-known fix found below
		// replaces the restored coordinates.
		restoreState(savedInstanceState);

		updateInfoPanel();

		Location location = LocationUtils.getLastKnownLocation(getActivity());
		if (location != null) {
			// baseLocation is reset here too, so the 2500 m refresh distance in onLocationChanged
			// is counted from this position.
			myLocation.set(location);
			baseLocation.set(location);
			animateToLocation(location, 1000);
			mapView.moveToLocation(location, true);
			hasFix = true;
		}

		// Spots added through addPoi before the view existed are shown now, and the most recent
		// one is selected.
		if (parkingPois.size() > 0) {
			mapView.showPois(parkingPois);
			selectPoi(parkingPois.get(parkingPois.size() - 1));
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v == hintView) {
			hintView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}

		if (listLifecycle != null) {
			listLifecycle.recalculate();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		if (mapView != null) {
			mapView.onLowMemory();
		}
		super.onLowMemory();
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		// The cache is saved on every pause, and the sensor is stopped so no orientation callbacks
		// arrive while paused.
		if (poiProvider != null) {
			poiProvider.save();
		}
		if (listLifecycle != null) {
			listLifecycle.refreshLayout();
		}
		if (orientationSensor != null) {
			orientationSensor.stop();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (orientationSensor != null) {
			orientationSensor.start();
		}
		if (mapView != null) {
			mapView.onResume();
			// The marker moves only when both coordinates are away from zero. The zeros left by an
			// empty restore are skipped, and so is any position with either coordinate within 1e-7
			// of zero.
			if (Math.abs(myLocation.getLatitude()) > 1e-7 && Math.abs(myLocation.getLongitude()) > 1e-7) {
				mapView.moveToLocation(myLocation, true);
			}
		}
		refreshPois();

		// This repeats the highlight done in selectPoi, because refreshPois has just passed the full
		// list to showPois.
		if (selectedPoi != null) {
			mapView.highlightPoi(selectedPoi);
		}

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// These keys mirror restoreState. selPoi 0 means no selection, and the target keys are
		// written only in direction mode, so restoreState falls back to 0 and 5000 for them
		// otherwise.
		outState.putInt("follow", followMode);
		if (selectedPoi != null) {
			outState.putLong("selPoi", selectedPoi.getHash());
			outState.putBundle("poi", selectedPoi.getBundle());
		} else {
			outState.putLong("selPoi", 0);
		}

		outState.putDouble("lat", myLocation.getLatitude());
		outState.putDouble("lon", myLocation.getLongitude());
		outState.putDouble("alt", myLocation.getAltitude());
		outState.putFloat("bear", myLocation.getBearing());

		if (followMode == MODE_DIRECTION){
			outState.putDouble("latPt", targetLocation.getLatitude());
			outState.putDouble("lonPt", targetLocation.getLongitude());
			outState.putDouble("altPt", targetLocation.getAltitude());
			outState.putFloat("radPt", searchRadius);
		}
		
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Listens to the orientation sensor at normal delay. Each event passes its first value,
	 * rounded to a whole number, to the callback. start and stop must stay paired with onResume
	 * and onPause.
	 */
	private static class OrientationSensor implements SensorEventListener {

		static interface OrientationCallback {
			public void onAzimuthChanged(float azimuth);
		}

		private final Context context;
		private SensorManager sensorManager;
		private final OrientationCallback callback;

		public OrientationSensor(Context context, OrientationCallback callback) {
			this.context = context;
			this.callback = callback;
			// Get an instance of the SensorManager
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}

		public void stop() {
			sensorManager.unregisterListener(this);
		}

		public void start() {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Rounding to whole units, for example 123.6 to 124, limits how often small jitter
			// changes the value.
			float alpha = Math.round(event.values[0]);
			if (callback != null) {
				callback.onAzimuthChanged(alpha);
			}
		};

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		};
	}

	// called whenever the visible map area changes
	private abstract class FrameUpdater {

		public abstract void update();
	}

	@Override
	public void onPoiSelected(IPoi poi) {
		
		// A null PoI is ignored. followMode is set before selectPoi so that the updateNavButton
		// call inside it already sees PoI mode; onItemSelected sets the mode afterwards and calls
		// updateNavButton again.
		if (poi == null) return;
		
		followMode = MODE_POI;					
		beginUserZoom();
		selectPoi(poi);
		centerOnTarget();
	}

	@Override
	public void onMapClick(GeoPoint location, float radius) {
		
		// The clicked point becomes the search centre and keeps the user's heading.
		targetLocation.setLatitude(location.getLatitude());
		targetLocation.setLongitude(location.getLongitude());
		targetLocation.setBearing(myLocation.getBearing());
		
		// The radius is half the visible-bounds radius, the same rule onMapPositionChanged uses.
		searchRadius = (float)mapView.getVisibleBounds().getRadius()/2;
		
		float deltaZoom = 1.0f;
		
		if (!followEnabled) {
			deltaZoom = 1.1f;
			beginUserZoom();
		}
		followMode = MODE_DIRECTION;
		mapController.animateToLocation(targetLocation, 30.0f, deltaZoom);
		// The selection is cleared and PoIs are fetched around the new target at once, without
		// waiting for the camera move to report a new position.
		selectPoi(null);
		refreshPois();
		
	}
}
