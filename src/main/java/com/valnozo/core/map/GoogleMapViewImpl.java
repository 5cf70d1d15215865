/*
 * Wraps a Google Maps MapView behind INMapView and draws the app's overlays on it: POI markers, a
 * recorded track with begin and end flags, a rotating location arrow, speed and elevation markers,
 * and a line from the location to a chosen POI. The constructor starts asynchronous map loading
 * and pre-renders icon bitmaps from profile colours. Until onMapReady supplies the GoogleMap,
 * calls that need it are dropped or parked in theTrack, delayedPois and pointedPoi, then replayed
 * there. POI markers are tracked by hash in visibleMarkers and currentPoi and faded in or out by
 * animatePoiChange. Camera, click and marker events go to the IMapEvents listener, and the host's
 * lifecycle calls go to the MapView.
 */
package com.valnozo.core.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.valnozo.core.R;
import com.valnozo.core.preferences.ProfileManager;
import com.valnozo.lib.UlysseConstants;
import com.valnozo.lib.track.Track;
import com.valnozo.lib.track.TrackParams;
import com.valnozo.lib.track.TrackPoint;
import com.valnozo.toolcore.config.AppConfig;
import com.valnozo.toolcore.config.Chroma;
import com.valnozo.toolcore.geometry.NGeoBounds;
import com.valnozo.toolcore.location.GpsLocation;
import com.valnozo.toolcore.location.NGeoPoint;
import com.valnozo.toolcore.poi.IPoi;
import com.valnozo.toolcore.utils.FontUtils;
import com.valnozo.toolcore.utils.StringUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleMapViewImpl implements INMapView, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

	private static final String TAG = "GoogleMapViewImpl";
	private final static int MAX_POIS = 20;

	private static final int MARKER_BEGIN_TRACK = 0;
	private static final int MARKER_END_TRACK = 1;
	private static final int MARKER_CAR_POSITION = 2;

	/**
	 * Stroke width in screen pixels for the POI line and the outline of its circle.
	 */
	private static final float BEARING_STROKE_WIDTH = 7;
	/**
	 * Width in screen pixels of the track polyline.
	 */
	private static final float TRACK_STROKE_WIDTH = 10;

	/**
	 * Shadow and stroke sizes that also enter the bitmap and text-size arithmetic of the
	 * prepare*Bitmap methods.
	 */
	private static final float DEF_SHADOW_RADIUS = 3;
	private static final int DEF_SHADOW_OFFSET = 3;
	/**
	 * Starting value only: the constructor replaces markerSize with AppConfig's defUiRadius.
	 */
	private static final int DEF_MARKER_SIZE = 66;
	private static final int DEF_MARKER_STROKE = 5;

	/**
	 * These colours are static, so they are shared by every instance, and each constructor that
	 * finds preferences overwrites them for all instances.
	 */
	private static int mColorTrack = Color.RED;
	private static int mClrSpeed = Color.WHITE;
	private static int mClrElevation = Color.GREEN;
	private static int mColorLocation = Color.CYAN;
	private static int mColorParking = Color.BLUE;
	private static int mColorBearingLine = Color.RED;

	/**
	 * Created in the constructor and returned by getView; the host must forward its lifecycle
	 * calls to it through onCreate, onResume, onPause and the others.
	 */
	private MapView mMapView = null;

	private UiSettings mUiSettings = null;
	/**
	 * Ensures the camera, click and marker listeners are registered on the map once, even if
	 * onMapReady runs more than once.
	 */
	private boolean mapListeneterSet = false;

	/**
	 * Each info type uses a pair of markers at the same spot with the same icon; the visibility
	 * helpers show just one of the pair, chosen by whether the timed snippet is empty.
	 */
	private Marker mSpeedInfo = null;
	private Marker mSpeedInfoTimed = null;

	private Marker mElevationInfo = null;
	private Marker mElevationInfoTimed = null;

	/**
	 * The flag markers are created by prepareMarkers on first use and then moved and retitled, not
	 * rebuilt.
	 */
	private Marker mBeginTrack = null;
	private Marker mEndTrack = null;
	/**
	 * showLineToPoi draws nothing until this marker exists, because the line ends at its position.
	 */
	private Marker mLocation = null;

	private final Context mContext;
	/**
	 * Rendered once in the constructor, so they keep the colours in effect at construction time.
	 */
	private final Bitmap bmpParking;
	private final Bitmap bmpCarParking;
	private final Bitmap bmpPoi;
	private final Bitmap bmpCar;

	private Chroma mKooler = new Chroma();
	/**
	 * Side length in pixels of the square bitmaps made by prepareBeginEndMarkerBitmap and the
	 * four-argument prepareMarkerBitmap.
	 */
	private int markerSize = DEF_MARKER_SIZE;

	/**
	 * Null until onMapReady; nearly every method checks it before touching the map.
	 */
	private GoogleMap map = null;
	/**
	 * Created lazily by getNController; setCurrentTrack calls scaleToRect on it, so getNController
	 * must have been called before a track is drawn.
	 */
	private INMapController controller = null;

	/**
	 * Kept even when the map is not ready, so onMapReady can draw a track added earlier.
	 */
	private Track theTrack = null;
	Polyline mTrackPoly = null;
	/**
	 * Filled by prepareMarkers from the first and last track points and used as the flags' titles
	 * and snippets.
	 */
	String mBeginDate = "";
	String mBeginTime = "";
	String mEndDate = "";
	String mEndTime = "";
	boolean firstCorrection = true;

	/**
	 * Maps a POI hash to the marker now on the map for it; a hash with no entry has no marker.
	 */
	private HashMap<Long, Marker> visibleMarkers = new HashMap<>();
	/**
	 * Maps a POI hash to every POI handed in so far, including those without a marker;
	 * onMarkerClick uses it to turn a marker back into its POI.
	 */
	private HashMap<Long, IPoi> currentPoi = new HashMap<>();
	private IMapEvents mEventsListener = null;
	
	/**
	 * Scratch list reused by showLocationAndDirection to move the end of the POI line.
	 */
	private ArrayList<LatLng> points = new ArrayList<LatLng>();

	/**
	 * POIs passed to addPoi before the map was ready; onMapReady adds them and empties the list.
	 */
	List<IPoi> delayedPois = new ArrayList<>();

	private Circle poiCircle = null;
	private Polyline poiLine = null;
	/**
	 * Holds a POI whose line could not yet be drawn because the map or the location marker was
	 * missing; showLineToPoi clears it once the line exists.
	 */
	private IPoi pointedPoi = null;

	/**
	 * MapsInitializer runs before the MapView is built, and getMapAsync later delivers the
	 * GoogleMap to onMapReady. Preferences are read before any bitmap is rendered so the icons use
	 * the profile's colours. When preferences exist, the location colour defaults to the base UI
	 * colour and the bearing-line colour always becomes that base.
	 */
	public GoogleMapViewImpl(Context context) {
		mContext = context;
		MapsInitializer.initialize(mContext);
		markerSize = AppConfig.getInstance(mContext).defUiRadius;
		GoogleMapOptions options = new GoogleMapOptions().zoomControlsEnabled(false).compassEnabled(false);
		mMapView = new MapView(context, options);
		if (mMapView != null)
			mMapView.getMapAsync(this);

		SharedPreferences prefs = ProfileManager.getCurrentSharedPreferences(context);
		if (prefs != null) {
			mColorTrack = prefs.getInt("PREF_MAP_TRACK_COLOR", Color.RED);
			mClrSpeed = prefs.getInt("PREF_MAP_SPEED_MARK_COLOR", Color.WHITE);
			mClrElevation = prefs.getInt("PREF_MAP_ELEVATION_MARK_COLOR", Color.GREEN);
			int base = prefs.getInt("PREF_BASE_UI_COLOR", UlysseConstants.DEF_UI_COLOR);

			mColorLocation = prefs.getInt("PREF_MAP_LOCATION_MARK_COLOR", base);
			mColorParking = prefs.getInt("PREF_MAP_POI_PARKING_COLOR", UlysseConstants.DEF_PARKING_COLOR);
			mKooler.setBase(base);
			mColorBearingLine = base;
		}

		// The three POI icons share the parking colour and draw the map_poi_fill glyph in white
		// beneath the icon glyph as a backdrop, using the FontMaps typeface.
		bmpParking = prepareMarkerBitmap(mColorParking, mContext.getResources().getString(R.string.map_parking),
				mContext.getResources().getString(R.string.map_poi_fill), FontUtils.FontMaps.get(mContext));
		bmpCarParking = prepareMarkerBitmap(mColorParking, mContext.getResources().getString(R.string.map_car_parking),
				mContext.getResources().getString(R.string.map_poi_fill), FontUtils.FontMaps.get(mContext));
		bmpPoi = prepareMarkerBitmap(mColorParking, mContext.getResources().getString(R.string.map_poi),
				mContext.getResources().getString(R.string.map_poi_fill), FontUtils.FontMaps.get(mContext));
		// This overload draws no backdrop and uses the FontAwesome typeface.
		bmpCar = prepareMarkerBitmap(mColorLocation, mContext.getResources().getString(R.string.fa_arrow_up));
	}

	/**
	 * Merges rather than replaces: every POI is recorded in currentPoi under its hash, and a
	 * marker is added only for a hash not already shown. A hash repeated within the list gets one
	 * marker. Markers start transparent and are faded in; nothing is removed here.
	 */
	private void addItemsToMap(List<IPoi> points, GoogleMap googleMap) {
		ArrayList<Marker> toRemove = new ArrayList<Marker>();
		ArrayList<Marker> toAdd = new ArrayList<Marker>();

		for (IPoi p : points) {
			currentPoi.put(p.getHash(), p);
			if (!visibleMarkers.containsKey(p.getHash())) {
				Marker marker = googleMap.addMarker(getMarkerForPoi(p));
				toAdd.add(marker);
				visibleMarkers.put(p.getHash(), marker);
			}
		}

		if (toRemove.size() != 0 || toAdd.size() != 0)
			animatePoiChange(toRemove, toAdd);
	}

	/**
	 * Animates on a Handler bound to the calling thread's looper, re-posting itself every 16 ms.
	 * With the default AccelerateInterpolator the curve is t squared: at 500 ms t is 0.5, so v is
	 * 0.75, new markers have alpha 0.25 and anchor y 2.5, which lifts them above their point
	 * before they drop into place. v falls to 0.01 at about 995 ms, and the final pass snaps new
	 * markers to anchor y 1 and alpha 1 and removes the old ones.
	 */
	private void animatePoiChange(final ArrayList<Marker> toRemove, final ArrayList<Marker> toAdd) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final Interpolator interpolator = new AccelerateInterpolator();
		final float durationInMs = 1000;

		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = elapsed / durationInMs;
				// Past one second the interpolation exceeds 1, and the max clamps v at zero so
				// alpha stays in range.
				float v = Math.max(1 - interpolator.getInterpolation(t), 0f);

				if (toRemove != null)
					for (Marker m : toRemove)
						m.setAlpha(v);

				if (toAdd != null)
					for (Marker m : toAdd) {
						m.setAnchor(0.5f, 1f + 2 * v);
						m.setAlpha(1 - v);
					}

				// Repeat until the animation is complete.
				if (v > 0.01) {
					handler.postDelayed(this, 16);
				} else {
					if (toAdd != null)
						for (Marker m : toAdd) {
							m.setAnchor(0.5f, 1f);
							m.setAlpha(1f);
						}
					if (toRemove != null) {
						for (Marker m : toRemove) {
							m.remove();
						}
					}
					// Drops any repeat of this runnable still queued on the handler.
					handler.removeCallbacks(this);
				}
			}
		});
	}

	/**
	 * Drops every overlay reference before map.clear wipes the whole map, so later show* calls
	 * create new markers instead of updating removed ones. currentPoi is kept, so the POIs stay
	 * known. mTrackPoly is not reset here, although clear removes the polyline from the map.
	 */
	private void clearAllMarkers() {
		visibleMarkers.clear();
		removeMarker(mSpeedInfo);
		mSpeedInfo = null;
		removeMarker(mSpeedInfoTimed);
		mSpeedInfoTimed = null;
		removeMarker(mElevationInfo);
		mElevationInfo = null;
		removeMarker(mElevationInfoTimed);
		mElevationInfoTimed = null;
		removeMarker(mBeginTrack);
		mBeginTrack = null;
		removeMarker(mEndTrack);
		mEndTrack = null;
		removeMarker(mLocation);
		mLocation = null;
		if (poiLine != null) {
			poiLine.remove();
			poiLine = null;
		}
		if (poiCircle != null) {
			poiCircle.remove();
			poiCircle = null;
		}
		if (mMapView != null && map != null) {
			map.clear();
		}
	}

	/**
	 * Types 100 and 101 select the parking and car-parking bitmaps; any other type gets the
	 * generic POI bitmap. The marker starts at alpha 0 with its bottom centre on the point, and it
	 * is shown only when animatePoiChange fades it in.
	 */
	private MarkerOptions getMarkerForPoi(IPoi p) {
		Bitmap icon = bmpPoi;
		switch (p.getType()) {
		case 100:
			icon = bmpParking;
			break;
		case 101:
			icon = bmpCarParking;
			break;
		default:
			break;
		}
		return new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))
				.icon(BitmapDescriptorFactory.fromBitmap(icon)).flat(false).rotation(0).alpha(0)
				.infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 1f);
	}

	/**
	 * Draws the flag in two passes over the same spot: a filled fa_flag in green for the begin
	 * flag or white for the end flag, with a shadow, then the fa_flag_o or fa_flag_checkered glyph
	 * in black without a shadow on top. For a 66-pixel bitmap, fontSize is 66 - 9 = 57, the text
	 * size is 62, and the baseline is 33 + 62 * 0.33, about 53.5.
	 */
	private Bitmap prepareBeginEndMarkerBitmap(boolean begin) {
		Bitmap bmp = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888); // picture is square
		Canvas canvas = new Canvas(bmp);

		int clrBrush = begin ? Color.GREEN : Color.WHITE;
		int fontSize = (int) (bmp.getWidth() - DEF_SHADOW_OFFSET * 3.0f);

		Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setShadowLayer(DEF_SHADOW_RADIUS, 3, 3, Color.argb(128, 0, 0, 0));
		pnt.setColor(clrBrush);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setTypeface(FontUtils.FontAwesome.get(mContext));

		pnt.setTextAlign(Paint.Align.CENTER);
		pnt.setTextSize(fontSize + DEF_MARKER_STROKE);
		String iconStr = mContext.getResources().getString(R.string.fa_flag);
		canvas.drawText(iconStr, bmp.getWidth() / 2, bmp.getWidth() / 2 + (fontSize + DEF_MARKER_STROKE) * 0.33f,
				pnt);

		iconStr = begin ? mContext.getResources().getString(R.string.fa_flag_o)
				: mContext.getResources().getString(R.string.fa_flag_checkered);
		clrBrush = Color.BLACK;

		pnt.setColor(clrBrush);
		// A zero radius turns the shadow layer off, so the black glyph casts none.
		pnt.setShadowLayer(0, 0, 0, Color.argb(128, 0, 0, 0));
		canvas.drawText(iconStr, bmp.getWidth() / 2, bmp.getWidth() / 2 + (fontSize + DEF_MARKER_STROKE) * 0.33f,
				pnt);

		return bmp;
	}

	/**
	 * Shorthand for an icon at markerSize with no backdrop glyph, in FontAwesome.
	 */
	private Bitmap prepareMarkerBitmap(int color, String iconStr) {
		return prepareMarkerBitmap(color, iconStr, null, FontUtils.FontAwesome.get(mContext));
	}

	/**
	 * The bitmap leaves room for the stroke and shadow around the icon: width is size + 19. For a
	 * size of 40, width is 59, iconSize is (59 - 9) + 5 = 55, the text size is 49.5, and the
	 * baseline is 29 + 49.5 * 0.33, about 45.8. The glyph is rotated about the centre only when
	 * the angle is above 0.01, so zero or negative angles draw it unrotated.
	 */
	private Bitmap prepareMarkerBitmap(int color, String iconStr, int size, float angle) {
		int width = (int) (size + DEF_MARKER_STROKE * 2 + DEF_SHADOW_RADIUS + DEF_SHADOW_OFFSET * 2);
		Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888); // picture is square

		Canvas canvas = new Canvas(bmp);

		Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setShadowLayer(DEF_SHADOW_RADIUS, -DEF_SHADOW_OFFSET, DEF_SHADOW_OFFSET, Color.argb(128, 0, 0, 0));

		pnt.setColor(color);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setTypeface(FontUtils.FontAwesome.get(mContext));

		pnt.setTextAlign(Paint.Align.CENTER);
		float iconSize = (int) (bmp.getWidth() - DEF_SHADOW_OFFSET * 3.0f) + DEF_MARKER_STROKE;
		pnt.setTextSize(iconSize * 0.90f);

		if (angle > 0.01) {
			Matrix mat = new Matrix();
			mat.setRotate(angle, width / 2, width / 2);
			// save and restore bracket the replaced matrix so the canvas returns to its previous
			// transform.
			canvas.save();
			canvas.setMatrix(mat);
		}
		canvas.drawText(iconStr, bmp.getWidth() / 2, bmp.getWidth() / 2 + iconSize * 0.90f * 0.33f, pnt);
		if (angle > 0.01) {
			canvas.restore();
		}

		return bmp;
	}

	/**
	 * For a 66-pixel markerSize, iconSize is 66 - 12 = 54, the text size is 48.6, and both glyphs
	 * share the baseline 33 + 24.3 = 57.3. The backdrop is drawn first so the coloured icon lies
	 * over it.
	 */
	private Bitmap prepareMarkerBitmap(int color, String iconStr, String shadow, Typeface face) {
		Bitmap bmp = Bitmap.createBitmap(markerSize, markerSize, Bitmap.Config.ARGB_8888); // picture is square

		Canvas canvas = new Canvas(bmp);

		Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setShadowLayer(DEF_SHADOW_RADIUS, 0, DEF_SHADOW_OFFSET, Color.argb(64, 0, 0, 0));

		pnt.setStyle(Paint.Style.FILL);
		pnt.setTypeface(face);

		pnt.setTextAlign(Paint.Align.CENTER);
		float iconSize = (int) (bmp.getWidth() - DEF_SHADOW_OFFSET * 4.0f);
		pnt.setTextSize(iconSize * 0.90f);

		if (shadow != null) {
			pnt.setColor(Color.WHITE);
			canvas.drawText(shadow, bmp.getWidth() / 2, bmp.getWidth() / 2 + iconSize * 0.90f * 0.5f, pnt);
		}

		pnt.setColor(color);
		canvas.drawText(iconStr, bmp.getWidth() / 2, bmp.getWidth() / 2 + iconSize * 0.90f * 0.5f, pnt);

		return bmp;
	}

	/**
	 * Reads the first and last points, so the track must not be empty; addTrack and onMapReady
	 * check its size first. Dates and times use the default locale's formats. Existing flags keep
	 * their icon and get only a new position, title and snippet.
	 */
	private void prepareMarkers(Track track, GoogleMap map) {

		TrackPoint tp = track.get(0);
		TrackPoint tp1 = track.get(track.size() - 1);

		DateFormat df = DateFormat.getDateInstance();
		DateFormat tf = DateFormat.getTimeInstance();

		mBeginDate = df.format(new Date(tp.getTime()));
		mBeginTime = tf.format(new Date(tp.getTime()));
		mEndDate = df.format(new Date(tp1.getTime()));
		mEndTime = tf.format(new Date(tp1.getTime()));

		if (mBeginTrack == null) {
			Bitmap bmp = prepareBeginEndMarkerBitmap(true);
			// An anchor of 0.1, 0.9 puts a spot near the bitmap's lower left corner on the first
			// point.
			mBeginTrack = map.addMarker(new MarkerOptions() //
					.position(new LatLng(tp.getLatitude(), tp.getLongitude())) //
					.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(mBeginDate).snippet(mBeginTime)
					.infoWindowAnchor(0.5f, 0).anchor(0.1f, 0.9f));
		} else {
			mBeginTrack.setPosition(new LatLng(tp.getLatitude(), tp.getLongitude()));
			mBeginTrack.setTitle(mBeginDate);
			mBeginTrack.setSnippet(mBeginTime);
		}

		if (mEndTrack == null) {
			Bitmap bmp = prepareBeginEndMarkerBitmap(false);
			mEndTrack = map.addMarker(new MarkerOptions() //
					.position(new LatLng(tp1.getLatitude(), tp1.getLongitude())) //
					.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(mEndDate).snippet(mEndTime)
					.infoWindowAnchor(0.5f, 0).anchor(0.1f, 0.9f));
		} else {
			mEndTrack.setPosition(new LatLng(tp1.getLatitude(), tp1.getLongitude()));
			mEndTrack.setTitle(mEndDate);
			mEndTrack.setSnippet(mEndTime);
		}
	}

	private void removeMarker(Marker mrk) {
		if (mrk != null)
			mrk.remove();
	}

	/**
	 * The polyline stops at the first null point, even if later points exist. The old polyline is
	 * replaced only after the new options are built. The camera is then fitted to the corner with
	 * the largest latitude and smallest longitude and the corner with the smallest latitude and
	 * largest longitude, taken from the track's statistics.
	 */
	private void setCurrentTrack(Track currentTrack) {
		PolylineOptions plo = new PolylineOptions();
		for (int ii = 0, n = currentTrack.size(); ii < n; ii++) {
			TrackPoint tp = currentTrack.get(ii);
			if (tp == null)
				break;
			plo.add(new LatLng(tp.getLatitude(), tp.getLongitude()));
		}

		plo.color(mColorTrack);
		plo.width(TRACK_STROKE_WIDTH);
		plo.geodesic(false);
		if (mTrackPoly != null)
			mTrackPoly.remove();
		mTrackPoly = map.addPolyline(plo);

		prepareMarkers(currentTrack, map);

		TrackParams ps = currentTrack.getStat();
		// fit the map to the track's bounding box
		NGeoPoint p1 = new NGeoPoint(ps.getMaxLatitudeE6(), ps.getMinLongitudeE6());
		NGeoPoint p2 = new NGeoPoint(ps.getMinLatitudeE6(), ps.getMaxLongitudeE6());
		controller.scaleToRect(p1, p2, false);
	}

	/**
	 * A non-empty snippet shows the timed marker and its info window and hides the plain one; an
	 * empty or null snippet does the reverse. Either marker may be null and is then skipped.
	 */
	private void setElevationInfoVisibility(String snippet) {
		if (StringUtils.isNonEmpty(snippet)) {
			if (mElevationInfoTimed != null) {
				mElevationInfoTimed.setVisible(true);
				mElevationInfoTimed.showInfoWindow();
			}
			if (mElevationInfo != null) {
				mElevationInfo.hideInfoWindow();
				mElevationInfo.setVisible(false);
			}
		} else {
			if (mElevationInfo != null) {
				mElevationInfo.setVisible(true);
				mElevationInfo.showInfoWindow();
			}
			if (mElevationInfoTimed != null) {
				mElevationInfoTimed.hideInfoWindow();
				mElevationInfoTimed.setVisible(false);
			}
		}
	}

	/**
	 * Replaces rather than merges: every shown marker is queued for fade-out and removal,
	 * currentPoi is reset, and each item gets a new marker. A POI present in both the old and new
	 * sets therefore crossfades between two markers.
	 */
	private void setItemsToMap(List<IPoi> items, GoogleMap googleMap) {
		ArrayList<Marker> toRemove = new ArrayList<Marker>();
		ArrayList<Marker> toAdd = new ArrayList<Marker>();

		// first - remove all
		Iterator<Map.Entry<Long, Marker>> iterator = visibleMarkers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Marker> mrkPair = iterator.next();
			Marker marker = mrkPair.getValue();
			toRemove.add(marker);
			iterator.remove(); // avoids a ConcurrentModificationException
		}

		currentPoi.clear();
		for (IPoi p : items) {
			currentPoi.put(p.getHash(), p);

			Marker marker = googleMap.addMarker(getMarkerForPoi(p));
			toAdd.add(marker);
			visibleMarkers.put(p.getHash(), marker);
		}

		if (toRemove.size() != 0 || toAdd.size() != 0)
			animatePoiChange(toRemove, toAdd);
	}

	/**
	 * Same selection as setElevationInfoVisibility, applied to the speed marker pair.
	 */
	private void setSpeedInfoVisibility(String snippet) {
		if (StringUtils.isNonEmpty(snippet)) {
			if (mSpeedInfoTimed != null) {
				mSpeedInfoTimed.setVisible(true);
				mSpeedInfoTimed.showInfoWindow();
			}
			if (mSpeedInfo != null) {
				mSpeedInfo.hideInfoWindow();
				mSpeedInfo.setVisible(false);
			}
		} else {
			if (mSpeedInfo != null) {
				mSpeedInfo.setVisible(true);
				mSpeedInfo.showInfoWindow();
			}
			if (mSpeedInfoTimed != null) {
				mSpeedInfoTimed.hideInfoWindow();
				mSpeedInfoTimed.setVisible(false);
			}
		}
	}

	/**
	 * Syncs markers with a bounds test and no animation: a POI inside the bounds gets a marker
	 * once per hash, and a POI outside has its marker removed and its entry dropped.
	 */
	private void updateVisible(GoogleMap googleMap, NGeoBounds bounds) {
		for (IPoi p : currentPoi.values()) {
			if (bounds.inBounds(p.getLatitude(), p.getLongitude())) {
				if (!visibleMarkers.containsKey(p.getHash())) {
					visibleMarkers.put(p.getHash(), googleMap.addMarker(getMarkerForPoi(p)));
				}
			} else {
				Marker m = visibleMarkers.get(p.getHash());
				if (m != null) {
					m.remove();
					visibleMarkers.remove(p.getHash());
				}
			}
		}
	}

	/**
	 * Adds a new marker for every known POI, replacing any entry under the same hash. It then
	 * removes and queues for fade-out every entry whose position lies outside the visible region
	 * as the map reports it. Before the map is ready it does nothing.
	 */
	private void updateVisible2() {
		if (mMapView == null || map == null)
			return;

		LatLngBounds googleBounds = map.getProjection().getVisibleRegion().latLngBounds;
		NGeoBounds bounds = new NGeoBounds(googleBounds.northeast.latitude, googleBounds.northeast.longitude,
				googleBounds.southwest.latitude, googleBounds.southwest.longitude);
		bounds.extend(1.2f); // make this map a bit bigger

		ArrayList<Marker> toRemove = new ArrayList<Marker>();
		ArrayList<Marker> toAdd = new ArrayList<Marker>();
		for (IPoi p : currentPoi.values()) {
			Marker marker = map.addMarker(getMarkerForPoi(p));
			toAdd.add(marker);
			visibleMarkers.put(p.getHash(), marker);
		}

		Iterator<Map.Entry<Long, Marker>> iterator = visibleMarkers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Marker> mrkPair = iterator.next();
			if (!googleBounds.contains((mrkPair.getValue().getPosition()))) {
				toRemove.add(mrkPair.getValue());
				iterator.remove(); // avoids a ConcurrentModificationException
			}
		}

		if (toRemove.size() != 0 || toAdd.size() != 0)
			animatePoiChange(toRemove, toAdd);
	}

	// ==========================================================================

	@Override
	public void addPoi(List<IPoi> items) {
		// Without a view the call is ignored. With a map, the items are merged through
		// addItemsToMap, and a null list is ignored.
		if (mMapView == null)
			return;

		if (map != null) {
			LatLngBounds googleBounds = map.getProjection().getVisibleRegion().latLngBounds;

			if (items == null) {
				return;
			}

			NGeoBounds bounds = new NGeoBounds(googleBounds.northeast.latitude, googleBounds.northeast.longitude,
					googleBounds.southwest.latitude, googleBounds.southwest.longitude);
			bounds.extend(1.2f); // make this map a bit bigger

			addItemsToMap(items, map);
		} else {
			// Parked until onMapReady, which passes this list back here and then empties it.
			delayedPois.addAll(items);
		}
	}

	/**
	 * The track is stored first so a later onMapReady can draw it. Returns 1 when it is drawn now,
	 * and 0 when the map is missing or the track is empty.
	 */
	@Override
	public int addTrack(Track track) {
		theTrack = track;
		if (map == null || track.size() <= 0)
			return 0;

		setCurrentTrack(track);

		return 1;
	}

	/**
	 * The type is not consulted: everything on the map goes, including the track, flags, location
	 * and info markers, not only POIs.
	 */
	@Override
	public void clearPoi(int type) {
		if (map != null) {
			clearAllMarkers();
		}
	}

	/**
	 * Returns 0 before the map is ready; getMaximalZoom below does the same.
	 */
	@Override
	public float getCurrentZoom() {
		return map != null ? map.getCameraPosition().zoom : 0.0f;
	}

	@Override
	public float getMaximalZoom() {
		return map != null ? map.getMaxZoomLevel() : 0.0f;
	}

	/**
	 * Returns the same controller on each call once it has been created; create it before adding a
	 * track, since setCurrentTrack uses it.
	 */
	@Override
	public INMapController getNController() {
		if (controller == null) {
			controller = new GoogleMapControllerImpl(mMapView, mContext);
		}
		return controller;
	}

	/**
	 * Returns null before the map is ready.
	 */
	@Override
	public Point getScreenCoord(double lat, double lon) {
		if (map != null) {
			return map.getProjection().toScreenLocation(new LatLng(lat, lon));
		}

		return null;
	}

	@Override
	public View getView() {
		return mMapView;
	}

	/**
	 * Returns the visible region without the 1.2 extension used elsewhere, or null before the map
	 * is ready.
	 */
	@Override
	public NGeoBounds getViewBounds() {
		if (map != null) {
			LatLngBounds googleBounds = map.getProjection().getVisibleRegion().latLngBounds;
			NGeoBounds bounds = new NGeoBounds(googleBounds.northeast.latitude, googleBounds.northeast.longitude,
					googleBounds.southwest.latitude, googleBounds.southwest.longitude);
			return bounds;
		}
		return null;
	}

	/**
	 * The argument is not used. The circle and line are hidden, not removed, so
	 * showLocationAndDirection stops moving the line, which it updates only while visible.
	 */
	@Override
	public void hideLineToPoi(IPoi poi) {		
		if (poiCircle != null)
			poiCircle.setVisible(false);
		if (poiLine != null)
			poiLine.setVisible(false);
	}

	/**
	 * Reads the bounds and zoom from the map itself rather than from the passed position, and
	 * sends nothing until both a listener and the map exist.
	 */
	@Override
	public void onCameraChange(CameraPosition arg0) {
		if (mEventsListener == null || mMapView == null || map == null)
			return;

		LatLngBounds googleBounds = map.getProjection().getVisibleRegion().latLngBounds;
		mEventsListener.onCameraChange(new NGeoBounds(googleBounds.northeast.latitude, googleBounds.northeast.longitude,
				googleBounds.southwest.latitude, googleBounds.southwest.longitude), map.getCameraPosition().zoom);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (mMapView != null) {
			mMapView.onCreate(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		mEventsListener = null;
	}

	@Override
	public void onLowMemory() {
		if (mMapView != null) {
			mMapView.onLowMemory();
		}
	}

	/**
	 * Turns a fixed on-screen radius into meters: the click is moved right by defUiRadius pixels,
	 * converted back to a LatLng, and the distance is measured. At a zoom where one pixel covers
	 * about 2 m, a 66-pixel radius yields about 132 m, which the listener receives as the click
	 * tolerance.
	 */
	@Override
	public void onMapClick(LatLng lnt) {
		if (mEventsListener == null || mMapView == null || map == null)
			return;

		NGeoPoint point = new NGeoPoint(lnt.latitude, lnt.longitude);

		Projection projection = map.getProjection();
		Point clickPoint = projection.toScreenLocation(lnt);
		clickPoint.x += AppConfig.getInstance(mContext).defUiRadius;
		LatLng defClickPoint = projection.fromScreenLocation(clickPoint);

		float meters = GpsLocation.distanceMeters(lnt.latitude, lnt.longitude, defClickPoint.latitude,
				defClickPoint.longitude);

		mEventsListener.onMapClick(point, meters);
	}

	/**
	 * Replays in a fixed order: listeners are registered once, a stored track is drawn, which
	 * needs the controller, the listener is told the map is ready, parked POIs are added, and a
	 * pending POI line is tried.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		map = googleMap;
		if (map != null) {
			if (!mapListeneterSet) {
				map.setOnCameraChangeListener(this);
				map.setOnMapClickListener(this);
				map.setOnMarkerClickListener(this);
				mapListeneterSet = true;
			}
			if (theTrack != null && theTrack.size() > 0)
				setCurrentTrack(theTrack);

			if (mEventsListener != null)
				mEventsListener.onMapReady();

			if (delayedPois.size() != 0) {
				// map is set by now, so addPoi takes the merge branch and does not append the list
				// to itself; the list is emptied only after the call has used it.
				addPoi(delayedPois);
				delayedPois.clear();
			}
			
			if(pointedPoi != null) {
				// The line still needs the location marker; if it does not exist yet, the POI
				// stays parked until showLocationAndDirection creates the marker.
				showLineToPoi(pointedPoi);
			}
		}
	}

	/**
	 * Always returns true, which tells Google Maps the click is handled, so its default camera
	 * move and info window do not occur. The POI is found by comparing positions with the shown
	 * markers, and the first match wins.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (mEventsListener == null)
			return true;

		LatLng markerLatLng = marker.getPosition();

		Iterator<Map.Entry<Long, Marker>> iterator = visibleMarkers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, Marker> mrkPair = iterator.next();
			if (markerLatLng.equals(mrkPair.getValue().getPosition())) {
				IPoi theItem = currentPoi.get(mrkPair.getKey());
				mEventsListener.onPoiClick(theItem);
				break;
			}
		}

		return true;
	}

	@Override
	public void onPause() {
		clearAllMarkers();
		if (mMapView != null)
			mMapView.onPause();
	}

	@Override
	public void onResume() {
		if (mMapView != null)
			mMapView.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void removeMapEventsListener() {
		mEventsListener = null;
	}

	@Override
	public void removeTrack() {
		if (mTrackPoly != null)
			mTrackPoly.setVisible(false);
	}

	@Override
	public void setMapEventsListener(IMapEvents listener) {
		mEventsListener = listener;
	}

	@Override
	public void setMapType(int type) {
		if (map != null)

		{
			switch (type) {
			case 0:
				map.setMapType(GoogleMap.MAP_TYPE_NONE);
				break;
			case 1:
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				break;
			case 2:
				map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				break;
			case 3:
				map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				break;
			case 4:
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			default:
				map.setMapType(1);
				break;
			}
		}
	}

	/**
	 * Only type 100 is handled, and the colour is not used. Unlike addPoi, calls made before the
	 * map is ready are dropped, not parked.
	 */
	@Override
	public void setPoi(int type, List<IPoi> items, int color) {
		if (type != 100)
			return;

		if (mMapView == null)
			return;

		if (map != null) {
			LatLngBounds googleBounds = map.getProjection().getVisibleRegion().latLngBounds;

			if (items == null) {
				return;
			}

			NGeoBounds bounds = new NGeoBounds(googleBounds.northeast.latitude, googleBounds.northeast.longitude,
					googleBounds.southwest.latitude, googleBounds.southwest.longitude);
			bounds.extend(1.2f); // make this map a bit bigger

			setItemsToMap(items, map);
		}
	}

	@Override
	public void setTrafficEnabled(boolean enabled) {
		if (map != null)
			map.setTrafficEnabled(enabled);
	}

	/**
	 * The first call with a ready map builds both markers from one bitmap, flat on the map and
	 * rotated to the location's bearing; later calls move and retitle both. Calls made before the
	 * map is ready change nothing.
	 */
	@Override
	public void showElevationInfo(Location location, String info, String infoTimed) {
		LatLng pnt = new LatLng(location.getLatitude(), location.getLongitude());

		if (mElevationInfo == null) {
			if (map != null) {
				Bitmap bmp = prepareMarkerBitmap(mClrElevation, mContext.getResources().getString(R.string.fa_arrow_up));

				MarkerOptions mo = new MarkerOptions().position(pnt) //
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(info).flat(true)
						.rotation(location.getBearing()).infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f);

				if (mo != null)
					mElevationInfo = map.addMarker(mo);

				mo = new MarkerOptions().position(pnt) //
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(info).flat(true)
						.rotation(location.getBearing()).snippet(infoTimed).infoWindowAnchor(0.5f, 0.5f)
						.anchor(0.5f, 0.5f);

				if (mo != null)
					mElevationInfoTimed = map.addMarker(mo);

				setElevationInfoVisibility(infoTimed);
			}
		} else {
			mElevationInfo.setPosition(pnt);
			mElevationInfo.setTitle(info);
			mElevationInfo.setRotation(location.getBearing());

			mElevationInfoTimed.setPosition(pnt);
			mElevationInfoTimed.setTitle(info);
			mElevationInfoTimed.setSnippet(infoTimed);
			mElevationInfoTimed.setRotation(location.getBearing());

			setElevationInfoVisibility(infoTimed);
		}
	}

	/**
	 * Draws a circle with a 20 m radius, filled in the bearing colour with a red outline, around
	 * the POI, and a straight line from the POI to the location marker. The circle is reused,
	 * while the line is rebuilt on each call. When the map or the location marker is missing, the
	 * POI is parked in pointedPoi.
	 */
	@Override
	public void showLineToPoi(IPoi poi) {		
		if (map != null && mLocation != null) {
			if (poiCircle == null) {
				CircleOptions cro = new CircleOptions();
				cro.center(new LatLng(poi.getLatitude(), poi.getLongitude()));
				cro.fillColor(mColorBearingLine);
				cro.radius(20);
				cro.strokeColor(Color.RED);
				cro.strokeWidth(BEARING_STROKE_WIDTH);

				poiCircle = map.addCircle(cro);
			} else {
				poiCircle.setCenter(new LatLng(poi.getLatitude(), poi.getLongitude()));
				poiCircle.setVisible(true);
			}

			if (poiLine != null)
				poiLine.remove();
			
			PolylineOptions plo = new PolylineOptions();
			plo.add(new LatLng(poi.getLatitude(), poi.getLongitude()));
			plo.add(mLocation.getPosition());

			plo.color(mColorBearingLine);
			plo.width(BEARING_STROKE_WIDTH);
			plo.geodesic(false);

			poiLine = map.addPolyline(plo);
			pointedPoi = null;
		} else {
			pointedPoi = poi;
		}
	}

	/**
	 * The first call with a ready map creates the arrow, drawn rotated by 315 degrees in its
	 * bitmap and rotated by the bearing on the map, and draws any parked POI line. Later calls
	 * only move and rotate it. The visibility flag is applied on every call.
	 */
	@Override
	public void showLocationAndDirection(Location location, boolean visibility) {
		LatLng pnt = new LatLng(location.getLatitude(), location.getLongitude());

		if (mLocation == null) {
			if (map != null) {
				Bitmap bmp = prepareMarkerBitmap(mColorLocation,
						mContext.getResources().getString(R.string.fa_location_arrow),
						AppConfig.getInstance(mContext).defUiRadius, 315);

				MarkerOptions mo = new MarkerOptions().position(pnt) //
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).flat(true).rotation(location.getBearing())
						.infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f);

				if (mo != null)
					mLocation = map.addMarker(mo);
				
				if(pointedPoi != null) {
					showLineToPoi(pointedPoi);
				}
			}
		} else {
			mLocation.setPosition(pnt);
			mLocation.setRotation(location.getBearing());
		}
		if (mLocation != null)
			mLocation.setVisible(visibility);
		
		// Only a visible line follows the location; its start stays at the circle centre, which is
		// the POI.
		if(poiLine != null && poiLine.isVisible()) {
			points.clear();
			points.add( poiCircle.getCenter());
			points.add(pnt);
			poiLine.setPoints(points);
		}
	}

	/**
	 * Same flow as showElevationInfo, with the speed colour and the speed marker pair.
	 */
	@Override
	public void showSpeedInfo(Location location, String info, String infoTimed) {
		LatLng pnt = new LatLng(location.getLatitude(), location.getLongitude());

		if (mSpeedInfo == null) {
			if (map != null) {
				Bitmap bmp = prepareMarkerBitmap(mClrSpeed, mContext.getResources().getString(R.string.fa_arrow_up));

				MarkerOptions mo = new MarkerOptions().position(pnt) //
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(info).flat(true)
						.rotation(location.getBearing()).infoWindowAnchor(0.5f, 0.5f).anchor(0.5f, 0.5f);

				if (mo != null)
					mSpeedInfo = map.addMarker(mo);

				mo = new MarkerOptions().position(pnt) //
						.icon(BitmapDescriptorFactory.fromBitmap(bmp)).title(info).flat(true)
						.rotation(location.getBearing()).snippet(infoTimed).infoWindowAnchor(0.5f, 0.5f)
						.anchor(0.5f, 0.5f);

				if (mo != null)
					mSpeedInfoTimed = map.addMarker(mo);

				setSpeedInfoVisibility(infoTimed);
			}
		} else {
			mSpeedInfo.setPosition(pnt);
			mSpeedInfo.setTitle(info);
			mSpeedInfo.setRotation(location.getBearing());

			mSpeedInfoTimed.setPosition(pnt);
			mSpeedInfoTimed.setTitle(info);
			mSpeedInfoTimed.setSnippet(infoTimed);
			mSpeedInfoTimed.setRotation(location.getBearing());

			setSpeedInfoVisibility(infoTimed);
		}
	}

	/**
	 * Inflates one content view and reuses it for every marker, filling in the marker's title and
	 * snippet. getInfoWindow returns null, so Google Maps keeps its default frame around these
	 * contents.
	 */
	class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View myContentsView;

		MyInfoWindowAdapter() {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			myContentsView = inflater.inflate(R.layout.map_infowindow, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
			tvTitle.setText(marker.getTitle());
			TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
			tvSnippet.setText(marker.getSnippet());

			return myContentsView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
}
